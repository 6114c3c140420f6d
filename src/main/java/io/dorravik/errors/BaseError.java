/*
 * Carries an optional Throwable as the error type for failed operations; the no-argument
 * constructor leaves it null.
 */
package io.dorravik.errors;

import android.support.annotation.Nullable;

public class BaseError {
    public BaseError(Throwable throwable) {
        this.throwable = throwable;
    }

    public BaseError() {
        this(null);
    }

    @Nullable
    public Throwable getThrowable() {
        return throwable;
    }

    @Nullable
    private Throwable throwable;
}
