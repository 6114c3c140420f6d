package io.dorravik.sigfoxapi;

import io.dorravik.errors.BaseError;
import io.dorravik.sigfoxapi.errors.SMError;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Settles its promise from one retrofit call: a 2xx response resolves with the body, any other
 * response rejects with an SMError, and a failed transport rejects with its throwable.
 */
public class ApiPromiseAdapter<T> implements Callback<T> {
    private final Deferred<T, BaseError, Double> deferred = new DeferredObject<>();

    public Promise<T, BaseError, Double> promise() {
        return deferred.promise();
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            deferred.resolve(response.body());
        } else {
            deferred.reject(new SMError(response.code(), response.errorBody()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        deferred.reject(new BaseError(t));
    }
}
