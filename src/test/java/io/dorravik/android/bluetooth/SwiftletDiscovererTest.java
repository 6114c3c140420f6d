package io.dorravik.android.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwiftletDiscovererTest {
    private final SwiftletDiscoverer discoverer = new SwiftletDiscoverer(RuntimeEnvironment.getApplication());

    private static byte[] record(int btVersion, int buildType, int... serialBytes8To10) {
        byte[] record = new byte[13];
        record[7] = (byte) btVersion;
        record[12] = (byte) buildType;
        for (int i = 0; i < 3; i++) record[8 + i] = (byte) serialBytes8To10[i];
        return record;
    }

    @Test
    public void serialReadsBytes10To8AsUnsignedHex() {
        assertEquals("563412", discoverer.parseSerialFromByteArray(record(3, 2, 0x12, 0x34, 0x56)));
        assertEquals("FF80A0", discoverer.parseSerialFromByteArray(record(3, 2, 0xA0, 0x80, 0xFF)));
    }

    @Test
    public void firmwareTypeComesFromByte12OnlyFromBluetoothVersion3() {
        assertEquals("alpha", discoverer.parseFirmwareTypeFromByteArray(record(3, 0, 0, 0, 0)));
        assertEquals("beta", discoverer.parseFirmwareTypeFromByteArray(record(3, 1, 0, 0, 0)));
        assertEquals("", discoverer.parseFirmwareTypeFromByteArray(record(3, 2, 0, 0, 0)));
        assertEquals("dev", discoverer.parseFirmwareTypeFromByteArray(record(3, 0xF0, 0, 0, 0)));
        assertEquals("", discoverer.parseFirmwareTypeFromByteArray(record(2, 0, 0, 0, 0)));
    }
}
