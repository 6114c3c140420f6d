package io.dorravik.sigfoxapi.errors;

import io.dorravik.errors.BaseError;

import okhttp3.ResponseBody;

/**
 * An HTTP response outside 2xx; the code is the response's status code.
 */
public class HttpError extends BaseError
{
    private int code;

    public HttpError(int code, ResponseBody responseBody)
    {
        this.code = code;
    }

    public int getCode() { return code; }
}
