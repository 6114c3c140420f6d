/*
 * Checks the device's operation queue and its setup under Robolectric, on sensors opened through
 * the discovery screen. The sensor's events list records each read and write in order, so the
 * tests can check which operations went out and when. The device is taken from the application, as
 * the screens take it. Its private GATT callback is reached through reflection to deliver an
 * answer the sensor never sent.
 */
package io.dorravik.android.bluetooth;

import static io.dorravik.android.DeviceScreens.open;
import static io.dorravik.android.DeviceScreens.sensor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import io.dorravik.android.DorravikApplication;
import io.dorravik.stubs.Ls1Sensor;
import io.dorravik.stubs.Phone;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwiftletBluetoothDeviceTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void queueRunsOneOperationAtATimeAndAnAnswerForAnotherCharacteristicRejectsTheCurrent() throws Exception {
        Ls1Sensor sensor = open(phone, sensor("cellular"));
        SwiftletBluetoothDevice device = ((DorravikApplication) RuntimeEnvironment.getApplication()).getSwiftletBluetoothDevice();
        sensor.events.clear();
        // Two operations are queued back to back: only the read goes out at once, and the write
        // waits until the read is answered.
        device.updateMeasurement();
        device.setMeasurementEnabled(true);
        assertEquals(Arrays.asList("read MEASURE"), sensor.events);
        phone.waitSeconds(0.1);
        assertEquals(Arrays.asList("read MEASURE", "write ACTIVE 01"), sensor.events);
        // The read's answer has reached the status by the time the write goes out.
        assertEquals(873, device.getStatus().lastMeasurement);

        sensor.events.clear();
        device.updateMeasurement();
        device.setMeasurementEnabled(false);
        // An answer for a random characteristic arrives while MEASURE is the pending read. The
        // queue rejects that read and sends the ACTIVE write at once, before the 0.1 s wait.
        Field field = SwiftletBluetoothDevice.class.getDeclaredField("mGattCallback");
        field.setAccessible(true);
        BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        ((BluetoothGattCallback) field.get(device)).onCharacteristicRead(null, other, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList("read MEASURE", "write ACTIVE 00"), sensor.events);
        phone.waitSeconds(0.1);
        assertEquals(0, device.getStatus().lastMeasurement);
    }

    @Test
    public void setupWritesInterval5OnlyOnFirmware3WhenItDiffersAndRefreshReadsBySensorKind() throws Exception {
        Ls1Sensor sigfox = open(phone, sensor("sigfox"));
        // The firmware 3 sensor holds a different interval, so setup writes 5 as four bytes, low
        // byte first: 05 00 00 00.
        assertTrue(sigfox.events.contains("write INTERVAL 05000000"));
        sigfox.events.clear();
        // Within 2 s, the periodic refresh reads KEEP_ALIVE on the sigfox sensor and does not read
        // STATUS.
        phone.waitSeconds(2);
        assertTrue(sigfox.events.contains("read KEEP_ALIVE"));
        assertFalse(sigfox.events.contains("read STATUS"));
        phone.back();
        sigfox.switchOff();

        // A sensor already holding 5 has its interval read but not written.
        Ls1Sensor holdingFive = open(phone, sensor("sigfox", "interval", "5"));
        assertTrue(holdingFive.events.contains("read INTERVAL"));
        assertFalse(holdingFive.events.toString().contains("write INTERVAL"));
        phone.back();
        holdingFive.switchOff();

        Ls1Sensor cellular = open(phone, sensor("cellular"));
        // The cellular sensor gets no interval write, and its refresh reads STATUS instead of
        // KEEP_ALIVE.
        assertFalse(cellular.events.toString().contains("write INTERVAL"));
        cellular.events.clear();
        phone.waitSeconds(2);
        assertTrue(cellular.events.contains("read STATUS"));
        assertFalse(cellular.events.contains("read KEEP_ALIVE"));
    }

    @Test
    public void aReadTheSensorRefusesFailsAndTheQueueMovesOn() throws Exception {
        // The sensor refuses reads of MEASURE. Setup still ends with no dialog, and the refresh
        // goes on to read STATUS, so the refused read did not stall the queue.
        Ls1Sensor sensor = open(phone, sensor("cellular", "refuse", "MEASURE"));
        assertFalse(phone.screen().contains("dialog"));
        sensor.events.clear();
        phone.waitSeconds(2);
        assertTrue(sensor.events.contains("read STATUS"));
    }
}
