/*
 * Checks the Settings tab under Robolectric for both sensor kinds. The sigfox tab shows the
 * general settings, a measurement switch and the test transmission, while the cellular tab shows
 * only the APN. Each test opens the sensor through the discovery screen and taps the Settings tab
 * before acting. The test transmission is followed from the TX write through the countdown to the
 * result dialog. The tests also cover a sensor that refuses, a message that never reaches the
 * backend, a stopped backend, and a second test asked for while one runs.
 */
package io.dorravik.android.fragment;

import static io.dorravik.android.DeviceScreens.open;
import static io.dorravik.android.DeviceScreens.sensor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.dorravik.android.DorravikApplication;
import io.dorravik.android.activity.DeviceActivity;
import io.dorravik.android.activity.DiscoverActivity;
import io.dorravik.android.bluetooth.BluetoothError;
import io.dorravik.android.bluetooth.SwiftletBluetoothDevice;
import io.dorravik.errors.BaseError;
import io.dorravik.stubs.Ls1Sensor;
import io.dorravik.stubs.Phone;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void sigfoxSensorShowsGeneralSettingsAndTheSwitchWritesMeasurementActive() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
        Ls1Sensor sensor = open(phone, sensor("sigfox"));
        phone.tap("Settings");
        String screen = phone.screen();
        // The 5 minutes shown is the interval that setup wrote to this sigfox sensor.
        assertTrue(screen.contains("  Idle\n  Test transmission\n  3 beta\n  3\n  5 minutes\n  Enabled\n  switch (on)\n"));
        assertFalse(screen.contains("Change APN"));

        // Turning the switch off writes 00 to ACTIVE and relabels the setting Disabled.
        phone.tap("switch");
        assertTrue(sensor.events.contains("write ACTIVE 00"));
        assertTrue(phone.screen().contains("  Disabled\n  switch (off)\n"));
    }

    @Test
    public void cellularSensorShowsOnlyTheApnAndChangingItResetsTheSensor() throws Exception {
        phone = new Phone(null);
        Ls1Sensor sensor = open(phone, sensor("cellular"));
        phone.tap("Settings");
        // The cellular tab shows the sensor's APN and neither an interval nor the test
        // transmission.
        assertTrue(phone.screen().contains("  Settings (selected)\n  telstra.internet\n  Change APN\n"));
        assertFalse(phone.screen().contains("minutes") || phone.screen().contains("Test transmission"));

        // Saving the APN shows the reset dialog. Within 1.5 s, the screen is back on discovery and
        // the sensor holds the new APN as UTF-8 bytes.
        phone.tap("Change APN");
        phone.type("m2m.example");
        phone.tap("Save and Reset");
        assertTrue(phone.screen().contains("  | Resetting Sensor...\n"));
        phone.waitSeconds(1.5);
        assertTrue(phone.activity() instanceof DiscoverActivity);
        assertEquals("m2m.example", new String(sensor.value("APN"), StandardCharsets.UTF_8));

        // The test reconnects and saves an empty APN, after which the sensor holds a single zero
        // byte rather than an empty value.
        phone.tap("Search for sensors");
        phone.waitSeconds(1);
        phone.tap("Settings");
        phone.tap("Change APN");
        phone.type("");
        phone.tap("Save and Reset");
        phone.waitSeconds(1.5);
        assertArrayEquals(new byte[] {0}, sensor.value("APN"));
    }

    @Test
    public void sigfoxTestCountsDownThenShowsTheSensorsMessage() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
        Ls1Sensor sensor = open(phone, sensor("sigfox"));
        phone.tap("Settings");
        // Tapping the test writes 01 to TX and starts a 20 s countdown. When the countdown ends,
        // the dialog shows the newest message's link quality, its best RSSI (the highest of its
        // radio readings) and the number of towers that saw it.
        phone.tap("Test transmission");
        assertTrue(sensor.events.contains("write TX 01"));
        assertTrue(phone.screen().contains("  | Waiting for response... (20s)\n"));
        phone.waitSeconds(20);
        assertTrue(phone.screen().contains("  | Test Results\n  | Signal Quality: GOOD\n  | Best RSSI: -104.25\n  | Towers Seen: 3\n"));
    }

    @Test
    public void sigfoxTestWithoutANewMessageOrBackendFails() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
        // The flag keeps the sensor's test message from reaching the backend, so after 20 s no new
        // message is found.
        open(phone, sensor("sigfox", "messagesReachNetwork", "false"));
        phone.tap("Settings");
        phone.tap("Test transmission");
        phone.waitSeconds(20);
        assertTrue(phone.screen().contains("  | Test Failed\n  | No message received.\n"));

        phone.tap("OK");
        // With the backend stopped, the lookup itself fails, and the dialog reports an error
        // instead of no message.
        phone.backend.stop();
        phone.tap("Test transmission");
        phone.waitSeconds(20);
        assertTrue(phone.screen().contains("  | Error encountered during test procedure.\n"));
    }

    @Test
    public void sigfoxTestTheSensorRefusesEndsWithAnErrorAndNoTestLeftRunning() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
        // The sensor refuses the TX write, so the test ends at once: the status is back to Idle,
        // the error dialog shows, and no sending message is left on screen.
        open(phone, sensor("sigfox", "refuse", "TX"));
        phone.tap("Settings");
        phone.tap("Test transmission");
        String screen = phone.screen();
        assertTrue(screen.contains("  Idle\n"));
        assertTrue(screen.contains("  | Test Failed\n  | Error encountered during test procedure.\n"));
        assertFalse(screen.contains("Sending test measurement..."));
    }

    @Test
    public void secondSigfoxTestWhileOneRunsIsRefused() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
        open(phone, sensor("sigfox"));
        SwiftletBluetoothDevice device = ((DorravikApplication) RuntimeEnvironment.getApplication()).getSwiftletBluetoothDevice();
        // A call made while the first test is pending is rejected with a BluetoothError giving
        // that reason. After the first resolves, a new call is accepted and left pending, and the
        // screen stays on DeviceActivity.
        Promise<Void, BaseError, Double> first = device.performSigfoxTest();
        AtomicReference<BaseError> refused = new AtomicReference<>();
        device.performSigfoxTest().fail(refused::set);
        assertEquals("Test already running", ((BluetoothError) refused.get()).getReason());
        phone.waitSeconds(0.1);
        assertTrue(first.isResolved());
        assertTrue(device.performSigfoxTest().isPending());
        assertTrue(phone.activity() instanceof DeviceActivity);
    }
}
