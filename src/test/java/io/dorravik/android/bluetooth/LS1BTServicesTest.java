/*
 * Checks the two Bluetooth layouts as plain JUnit tests, with no device involved. Each named
 * service or characteristic must map to the layout's own UUID, and a name the layout lacks must
 * show as absent. V3 accepts names declared on V1, so one set of names serves both layouts.
 */
package io.dorravik.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

public class LS1BTServicesTest {
    /**
     * Every UUID checked shares this tail, and only the first eight hex digits differ.
     */
    private static UUID uuid(String id) {
        return UUID.fromString(id + "-50A8-48AF-96F2-8E6195400475");
    }

    @Test
    public void v1AndV3GiveEachNameItsLayoutsUuid() {
        LS1BTServices v1 = new LS1BTServicesV1();
        LS1BTServices v3 = new LS1BTServicesV3();
        assertEquals(uuid("DA550002"), v1.getServiceUUID(LS1BTServicesV1.Services.TEST));
        assertEquals(uuid("DA560002"), v3.getServiceUUID(LS1BTServicesV1.Services.TEST));
        // V1 gives MEASURE, a test characteristic, and MEAS_INTERVAL, a configuration
        // characteristic, the same UUID.
        assertEquals(uuid("DA550000"), v1.getCharacteristicUUID(LS1BTServicesV1.TestChars.MEASURE));
        assertEquals(uuid("DA550000"), v1.getCharacteristicUUID(LS1BTServicesV1.ConfChars.MEAS_INTERVAL));
        assertEquals(uuid("DA561100"), v3.getCharacteristicUUID(LS1BTServicesV1.TestChars.MEASURE));
        assertEquals(uuid("DA561201"), v3.getCharacteristicUUID(LS1BTServicesV1.CellChars.APN));
        assertEquals(uuid("DA561103"), v3.getCharacteristicUUID(LS1BTServicesV3.TestChars.KEEP_ALIVE));
    }

    @Test
    public void onlyV3HasTheSigfoxServiceAndNeitherThePacCharacteristic() {
        LS1BTServices v1 = new LS1BTServicesV1();
        LS1BTServices v3 = new LS1BTServicesV3();
        assertFalse(v1.hasService(LS1BTServicesV3.Services.SIGFOX));
        // A service the layout lacks has a null UUID rather than causing a failure.
        assertNull(v1.getServiceUUID(LS1BTServicesV3.Services.SIGFOX));
        assertFalse(v1.hasCharacteristic(LS1BTServicesV3.TestChars.KEEP_ALIVE));
        assertTrue(v3.hasService(LS1BTServicesV3.Services.SIGFOX));
        assertFalse(v3.hasCharacteristic(LS1BTServicesV3.SigfoxChars.PAC));
    }
}
