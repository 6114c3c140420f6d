/*
 * Checks the discoverer directly, with no screen, in two parts: parsing of the 13-byte scan record
 * and the search timeout. The record helper sets only the bytes the parsers read and leaves the
 * rest zero. The timeout test shows that a match arriving after the search was rejected cannot
 * change its outcome.
 */
package io.dorravik.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import io.dorravik.errors.BaseError;

import java.time.Duration;

import org.jdeferred.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class SwiftletDiscovererTest {
    private final SwiftletDiscoverer discoverer = new SwiftletDiscoverer(RuntimeEnvironment.getApplication());

    /**
     * The helper puts the Bluetooth version in byte 7, the build type in byte 12 and the serial in
     * bytes 8 to 10.
     */
    private static byte[] record(int btVersion, int buildType, int... serialBytes8To10) {
        byte[] record = new byte[13];
        record[7] = (byte) btVersion;
        record[12] = (byte) buildType;
        for (int i = 0; i < 3; i++) record[8 + i] = (byte) serialBytes8To10[i];
        return record;
    }

    @Test
    public void serialReadsBytes10To8AsUnsignedHex() {
        // Worked case: 0x12, 0x34 and 0x56 at bytes 8, 9 and 10 are read from 10 down to 8, giving
        // 563412. The second case shows 0xFF and 0x80 kept unsigned as FF and 80.
        assertEquals("563412", discoverer.parseSerialFromByteArray(record(3, 2, 0x12, 0x34, 0x56)));
        assertEquals("FF80A0", discoverer.parseSerialFromByteArray(record(3, 2, 0xA0, 0x80, 0xFF)));
    }

    @Test
    public void firmwareTypeComesFromByte12OnlyFromBluetoothVersion3() {
        // Build types 0, 1 and 0xF0 give alpha, beta and dev. Type 2 gives an empty string, as
        // does any build type when the Bluetooth version is 2.
        assertEquals("alpha", discoverer.parseFirmwareTypeFromByteArray(record(3, 0, 0, 0, 0)));
        assertEquals("beta", discoverer.parseFirmwareTypeFromByteArray(record(3, 1, 0, 0, 0)));
        assertEquals("", discoverer.parseFirmwareTypeFromByteArray(record(3, 2, 0, 0, 0)));
        assertEquals("dev", discoverer.parseFirmwareTypeFromByteArray(record(3, 0xF0, 0, 0, 0)));
        assertEquals("", discoverer.parseFirmwareTypeFromByteArray(record(2, 0, 0, 0, 0)));
    }

    @Test
    public void aMatchQueuedBeforeTheScanStoppedIsIgnoredAfterTheTimeout() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Promise<SwiftletBluetoothDevice, BaseError, Double> search = discoverer.startDiscovery();
        // Sixteen seconds of main-looper time end the search and reject its promise.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(search.isRejected());

        BluetoothDevice sensor = ShadowBluetoothDevice.newInstance("00:1B:44:11:3A:B7");
        shadowOf(sensor).setName("Dorravik LS1");
        ScanResult late = new ScanResult(sensor, ScanRecord.parseFromBytes(record(3, 2, 1, 2, 3)), -60, 0);
        // A match delivered to the scan callback after the timeout leaves the promise rejected
        // instead of resolving it.
        discoverer.mNewScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, late);
        assertTrue(search.isRejected());
    }
}
