/*
 * Checks the sigfox REST client under Robolectric, against the Phone's backend loaded with the
 * sigfox data. The two helpers let pending calls finish, then take the value or error that a
 * promise ended with, asserting it ended that way. The registration tests also advance the clock,
 * because the client polls a job until the job is done. The last two tests check SMError's parsing
 * of error bodies and Message's best RSSI without making any call.
 */
package io.dorravik.sigfoxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.dorravik.errors.BaseError;
import io.dorravik.sigfoxapi.errors.HttpError;
import io.dorravik.sigfoxapi.errors.SMError;
import io.dorravik.sigfoxapi.models.Message;
import io.dorravik.sigfoxapi.models.RadioInfo;
import io.dorravik.stubs.Phone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SigfoxRestApiTest {
    private Phone phone;
    private SigfoxRestApi api;

    @Before
    public void setUp() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
        api = new SigfoxRestApi();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * phone.settle() lets outstanding calls finish first. done() on a promise that is already
     * resolved runs at once, so result is filled before it is returned.
     */
    private <D> D resolved(Promise<D, BaseError, Double> promise) {
        phone.settle();
        AtomicReference<D> result = new AtomicReference<>();
        promise.done(result::set);
        assertTrue(promise.isResolved());
        return result.get();
    }

    private BaseError rejected(Promise<?, BaseError, Double> promise) {
        phone.settle();
        AtomicReference<BaseError> result = new AtomicReference<>();
        promise.fail(result::set);
        assertTrue(promise.isRejected());
        return result.get();
    }

    @Test
    public void getDeviceFindsARegisteredIdAndRejectsAnUnknownOneWith404() {
        assertEquals("1A2B3C", resolved(api.getDevice("1A2B3C")).id);
        // The unknown id rejects with one error that is both an HttpError carrying 404 and an
        // SMError carrying the body's reason. The request sent Basic authorization built from the
        // configured login and password.
        BaseError error = rejected(api.getDevice("FFFFFF"));
        assertEquals(404, ((HttpError) error).getCode());
        assertEquals("Device not found", ((SMError) error).getReason());
        String credentials = "YOUR_SIGFOX_API_LOGIN:YOUR_SIGFOX_API_PASSWORD";
        assertEquals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)),
                phone.backend.lastAuthorization);
    }

    @Test
    public void getLatestMessageGivesTheNewestAndRejectsAnEmptyPage() {
        // Of the two messages, the one with the larger time is returned. A device with no messages
        // rejects with an error that is not an HttpError.
        phone.backend.recordMessage("1A2B3C", 1767225700L, "GOOD", Arrays.asList("-100.0"));
        phone.backend.recordMessage("1A2B3C", 1767225500L, "LIMIT", Arrays.asList("-140.0"));
        Message latest = resolved(api.getLatestMessage("1A2B3C"));
        assertEquals(1767225700L, (long) latest.time);
        assertEquals("GOOD", latest.linkQuality);
        BaseError error = rejected(api.getLatestMessage("0C80F1"));
        assertFalse(error instanceof HttpError);
    }

    @Test
    public void registerDevicePollsUntilTheJobIsDone() {
        // Registration is still pending after the first request and resolves once the backend
        // reports the job done during the 10 s wait.
        Promise<Void, BaseError, Double> registration = api.registerDevice("ABCDEF", "PAC");
        phone.settle();
        assertTrue(registration.isPending());
        phone.waitSeconds(10);
        resolved(registration);
        assertTrue(phone.backend.isRegistered("ABCDEF"));
    }

    @Test
    public void registerDeviceRejectsOnTransferFailureFailedDeviceOrEleventhNotDone() {
        // The backend already holds this id, so registering it is rejected.
        rejected(api.registerDevice("1A2B3C", "PAC"));

        // Two jobs for one id: the job that finishes second finds the device taken.
        Promise<Void, BaseError, Double> first = api.registerDevice("ABCDEF", "PAC");
        Promise<Void, BaseError, Double> second = api.registerDevice("ABCDEF", "PAC");
        phone.settle();
        phone.waitSeconds(10);
        phone.settle();
        assertFalse(first.isPending() || second.isPending());
        assertNotEquals(first.isResolved(), second.isResolved());

        // The job now needs 100 checks to finish. Nine 10 s waits leave the registration pending,
        // and the tenth wait rejects it while the job is still not done.
        phone.backend.checksBeforeDone = 100;
        Promise<Void, BaseError, Double> slow = api.registerDevice("123456", "PAC");
        phone.settle();
        for (int wait = 0; wait < 9; wait++) phone.waitSeconds(10);
        phone.settle();
        assertTrue(slow.isPending());
        phone.waitSeconds(10);
        rejected(slow);
    }

    @Test
    public void smErrorTakesItsReasonOnlyFromAJsonObjectsErrorKey() {
        MediaType json = MediaType.get("application/json");
        // Only a JSON object with an error key gives a reason. HTML, a JSON array and an object
        // without that key all leave hasReason false.
        SMError error = new SMError(400, ResponseBody.create(json, "{\"error\": \"Bad PAC\"}"));
        assertEquals(400, error.getCode());
        assertEquals("Bad PAC", error.getReason());
        assertFalse(new SMError(500, ResponseBody.create(json, "<html>oops")).hasReason());
        assertFalse(new SMError(500, ResponseBody.create(json, "[\"error\"]")).hasReason());
        assertFalse(new SMError(500, ResponseBody.create(json, "{\"message\": \"x\"}")).hasReason());
    }

    @Test
    public void bestRssiIsTheHighestOrMinus200WithNone() {
        // With rinfos null or empty, the best RSSI is -200. Otherwise the largest parsed value
        // wins: -98 from -120.5, -98 and -131.25.
        Message message = new Message();
        assertEquals(-200.0, message.getBestRssi(), 0);
        message.rinfos = new ArrayList<>();
        assertEquals(-200.0, message.getBestRssi(), 0);
        for (String rssi : Arrays.asList("-120.5", "-98", "-131.25")) {
            RadioInfo info = new RadioInfo();
            info.rssi = rssi;
            message.rinfos.add(info);
        }
        assertEquals(-98.0, message.getBestRssi(), 0);
    }
}
