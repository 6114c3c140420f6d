/*
 * A Bluetooth failure with an optional text reason; hasReason reports whether the constructor got
 * a non-null reason.
 */
package io.dorravik.android.bluetooth;

import io.dorravik.errors.BaseError;

public class BluetoothError extends BaseError {
    private String reason;

    public BluetoothError(final String reason) {
        this.reason = reason;
    }

    public boolean hasReason() {
        return reason != null;
    }

    public String getReason() {
        return reason;
    }
}
