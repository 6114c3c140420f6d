/*
 * Retrofit interface for device lookup, asynchronous bulk registration and registration-job
 * status; the last two paths are fixed to one device type id.
 */
package io.dorravik.sigfoxapi.endpoints;

import io.dorravik.sigfoxapi.models.Device;
import io.dorravik.sigfoxapi.models.RegistrationRequest;
import io.dorravik.sigfoxapi.models.RegistrationResponse;
import io.dorravik.sigfoxapi.models.RegistrationStatus;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DevicesEndpoint {
    @GET("api/devices/{deviceId}")
    public Call<Device> getDevice(@Path("deviceId") String deviceId);

    /**
     * The Sigfox device type id for the water watch sensor.
     */
    static String WATER_WATCH_DEVICE_TYPE_ID = "5980175e3c878975c8cfc982";

    /**
     * Interface fields are implicitly static final, so this concatenation is a compile-time
     * constant, which annotation values require; the response carries a jobId, which is then
     * polled with getRegistrationStatus.
     */
    @POST("api/devicetypes/" + WATER_WATCH_DEVICE_TYPE_ID + "/devices/bulk/create/async")
    public Call<RegistrationResponse> registerDorravikDevice(@Body RegistrationRequest request);

    @GET("api/devicetypes/" + WATER_WATCH_DEVICE_TYPE_ID + "/registration/{jobId}")
    Call<RegistrationStatus> getRegistrationStatus(@Path("jobId") String jobId);
}
