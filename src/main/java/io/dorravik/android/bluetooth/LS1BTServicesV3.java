/*
 * Later sensor layout under the DA56 prefix: it reuses the first layout's service and
 * characteristic keys with new ids and adds Sigfox and firmware-update services plus a keep-alive
 * key. Characteristic ids here are unique across groups, with the second digit naming the group:
 * 10xx config, 11xx test, 12xx cell.
 */
package io.dorravik.android.bluetooth;

public class LS1BTServicesV3 extends LS1BTServices {

    public enum Services implements IService {
        SIGFOX,
        FW_UPDATE
    }

    public enum SigfoxChars implements IChar {
        PAC
    }

    /**
     * A second enum named TestChars; callers need this one for KEEP_ALIVE, while the other test
     * keys stay in the first layout's TestChars.
     */
    public enum TestChars implements IChar {
        KEEP_ALIVE
    }

    public enum FWUpdateChars implements IChar {

    }

    String getUUIDPrefix() {
        return "DA56";
    }

    public LS1BTServicesV3() {
        addService(LS1BTServicesV1.Services.CONFIG, "0001");
        addService(LS1BTServicesV1.Services.TEST, "0002");
        addService(LS1BTServicesV1.Services.CELL, "0003");
        addService(Services.SIGFOX, "0004");
        addService(Services.FW_UPDATE, "0005");
        // Example: MEAS_INTERVAL becomes DA561000-50A8-48AF-96F2-8E6195400475 here, against
        // DA550000-... in the first layout.
        addCharacteristic(LS1BTServicesV1.ConfChars.MEAS_INTERVAL, "1000");
        addCharacteristic(LS1BTServicesV1.ConfChars.MEAS_TX_COUNT, "1001");
        addCharacteristic(LS1BTServicesV1.ConfChars.MEAS_ZERO_LEVEL, "1002");
        addCharacteristic(LS1BTServicesV1.ConfChars.MEAS_SAMPLES_CHAR, "1003");
        addCharacteristic(LS1BTServicesV1.ConfChars.MEAS_ACTIVE_CHAR, "1004");
        addCharacteristic(LS1BTServicesV1.TestChars.MEASURE, "1100");
        addCharacteristic(LS1BTServicesV1.TestChars.REBOOT, "1101");
        addCharacteristic(LS1BTServicesV1.TestChars.TX, "1102");
        // KEEP_ALIVE exists only in this layout, so hasCharacteristic on a first-layout instance
        // returns false for it.
        addCharacteristic(TestChars.KEEP_ALIVE, "1103");
        addCharacteristic(LS1BTServicesV1.CellChars.STATUS, "1200");
        addCharacteristic(LS1BTServicesV1.CellChars.APN, "1201");
    }
}
