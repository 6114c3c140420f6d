package io.dorravik.sigfoxapi.endpoints;

import io.dorravik.sigfoxapi.models.Message;
import io.dorravik.sigfoxapi.models.PageResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface MessagesEndpoint {
    /**
     * Queries the most recent message (limit=1) from the given device.
     * @param serial The serial # of the target device
     * @return A paged list of messages (most practically 1)
     */
    @GET("api/devices/{deviceId}/messages?limit=1")
    Call<PageResponse<Message>> getLatestMessage(@Path("deviceId") String serial);
}
