package io.dorravik.sigfoxapi;

import android.os.Handler;
import android.util.Base64;

import io.dorravik.errors.BaseError;
import io.dorravik.sigfoxapi.endpoints.DevicesEndpoint;
import io.dorravik.sigfoxapi.endpoints.MessagesEndpoint;
import io.dorravik.sigfoxapi.models.Device;
import io.dorravik.sigfoxapi.models.Message;
import io.dorravik.sigfoxapi.models.PageResponse;
import io.dorravik.sigfoxapi.models.RegistrationRequest;
import io.dorravik.sigfoxapi.models.RegistrationResponse;
import io.dorravik.sigfoxapi.models.RegistrationStatus;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.jdeferred.Deferred;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Wraps the Sigfox REST backend and exposes every call as a jdeferred Promise that fails with
 * BaseError.
 */
public class SigfoxRestApi {
    private Retrofit mRetrofit;

    private MessagesEndpoint mMessagesEndpoint;
    private DevicesEndpoint mDevicesEndpoint;
    private OkHttpClient mHttpClient;
    private String mAuthToken;
    /**
     * Counts only "not done" status responses. It is reset to 0 at the start of each
     * pollForJobCompletion.
     */
    private int pollRetries = 0; // the number of retries for polling registration

    public SigfoxRestApi() {
        String user = "YOUR_SIGFOX_API_LOGIN";
        String pw = "YOUR_SIGFOX_API_PASSWORD";
        // The interceptor below reads mAuthToken when each request is sent, so it must be set
        // before the first request.
        setAuthToken(user, pw);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        Interceptor authInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request newRequest  = chain.request().newBuilder()
                        .addHeader("Authorization", "Basic " + mAuthToken)
                        .build();
                return chain.proceed(newRequest);
            }
        };
        // Logging is an application interceptor and auth is a network interceptor. The logged
        // request therefore never carries the Authorization header.
        mHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addNetworkInterceptor(authInterceptor)
                .build();

        mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("sigfox.api.url", "https://backend.sigfox.com"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(mHttpClient)
                .build();

        mMessagesEndpoint = mRetrofit.create(MessagesEndpoint.class);
        mDevicesEndpoint = mRetrofit.create(DevicesEndpoint.class);
    }

    private void setAuthToken(String user, String pw) {
        String concat = user + ":" + pw;
        // NO_WRAP keeps the output on one line, because a line break would corrupt the header
        // value. For example, "a:b" encodes to "YTpi".
        mAuthToken = Base64.encodeToString(concat.getBytes(), Base64.NO_WRAP);
    }

    /**
     * The call runs asynchronously. The returned promise belongs to the adapter that receives the
     * call's callback.
     */
    protected <T> Promise<T, BaseError, Double> promisify(Call<T> call) {
        ApiPromiseAdapter<T> promiseAdapter = new ApiPromiseAdapter<>();
        call.enqueue(promiseAdapter);
        return promiseAdapter.promise();
    }

    /**
     * Gets the most recent message from the device with the given serial number.
     * @param serial The target device's serial number.
     * @return A promise resolving to {@link Message}
     */
    public Promise<Message, BaseError, Double> getLatestMessage(String serial) {
        return promisify(mMessagesEndpoint.getLatestMessage(serial))
                .then(new DonePipe<PageResponse<Message>, Message, BaseError, Double>() {
                    @Override
                    public Promise<Message, BaseError, Double> pipeDone(PageResponse<Message> result) {
                        // An empty page rejects with a BaseError that has no throwable. Otherwise
                        // the first entry is used, which is the newest because the query uses
                        // limit=1.
                        if (result.data.size() == 0) {
                            return new DeferredObject<Message, BaseError, Double>().reject(new BaseError());
                        } else {
                            return new DeferredObject<Message, BaseError, Double>().resolve(result.data.get(0));
                        }
                    }
                });
    }

    /**
     * Returns a Promise that is resolved after the given number of milliseconds.
     * @param ms The number of milliseconds to wait for.
     * @return A promise that will be resolved after the given number of milliseconds.
     */
    public static Promise<Void, BaseError, Double> waitMs(int ms) {
        // Handler() binds to the calling thread's Looper, so waitMs must be called on a Looper
        // thread, and the promise resolves on that thread.
        final Handler handler = new Handler();
        final Deferred<Void, BaseError, Double> deferred = new DeferredObject<>();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deferred.resolve(null);
            }
        }, ms);

        return deferred.promise();
    }

    /**
     * Polls Sigfox's registration status until the given registration job ID completes successfully
     * or fails. Will retry 10 times with a 10 second wait each time.
     * @param jobId The job ID to poll on.
     * @return A {@link Promise} which resolves on job success or rejects on job failure.
     */
    public Promise<Void, BaseError, Double> pollForJobCompletion(final String jobId) {
        pollRetries = 0;
        DonePipe<RegistrationStatus, Void, BaseError, Double> statusDonePipe = new DonePipe<RegistrationStatus, Void, BaseError, Double>() {
            @Override
            public Promise<Void, BaseError, Double> pipeDone(RegistrationStatus result) {
                // Resolves only when every device in the job succeeded. A job that finishes with
                // any device failing rejects the whole poll.
                if (result.jobDone) {
                    // if jobDone and all devices that process successfully, then yay!
                    if (result.total.equals(result.status.success)) {
                        return new DeferredObject<Void, BaseError, Double>().resolve(null);
                    } else {
                        return new DeferredObject<Void, BaseError, Double>().reject(new BaseError());
                    }
                } else {
                    // The 11th "not done" response rejects. That allows 11 checks with 10 waits of
                    // 10 s between them, about 100 s in total.
                    ++pollRetries;
                    if (pollRetries >= 11)
                        // waaaay too long for a job
                        return new DeferredObject<Void, BaseError, Double>().reject(new BaseError());

                    // run the rest of this at some point in the future
                    // create a Promise that will be resolved in 10 seconds (10000ms)
                    return waitMs(10000)
                            .then(new DonePipe<Void, RegistrationStatus, BaseError, Double>() {
                                @Override
                                public Promise<RegistrationStatus, BaseError, Double> pipeDone(Void result) {
                                    // re-check registration status
                                    return promisify(mDevicesEndpoint.getRegistrationStatus(jobId));
                                }
                            }).then(this);
                }
            }
        };

        return promisify(mDevicesEndpoint.getRegistrationStatus(jobId))
                .then(statusDonePipe);
    }

    /**
     * Registers a SIGFOX device to your account.
     * @param serial The serial number to register
     * @param pac    The device's PAC
     * @return The status of this registration.
     */
    public Promise<Void, BaseError, Double> registerDevice(String serial, String pac) {
        return promisify(mDevicesEndpoint.registerDorravikDevice(new RegistrationRequest(serial, pac)))
                .then(new DonePipe<RegistrationResponse, Void, BaseError, Double>() {
                    @Override
                    public Promise<Void, BaseError, Double> pipeDone(RegistrationResponse result) {
                        // If any device failed to transfer, the result rejects at once without
                        // polling the job.
                        if (result.transferFailed.size() > 0)
                            return new DeferredObject<Void, BaseError, Double>().reject(new BaseError());
                        else
                            return pollForJobCompletion(result.jobId);
                    }
                });
    }

    /**
     * Gets the Device's status from Sigfox's API.
     * @param serial The device to check.
     * @return A Promise yielding {@link Device}
     */
    public Promise<Device, BaseError, Double> getDevice(String serial) {
        return promisify(mDevicesEndpoint.getDevice(serial));
    }
}
