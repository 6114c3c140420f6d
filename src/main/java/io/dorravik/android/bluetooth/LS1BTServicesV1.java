/*
 * First sensor layout: registers the config, test and cell services and their characteristics
 * under the DA55 prefix. Service ids are unique, but characteristic ids restart at 0000 in each
 * group, so a characteristic UUID is only meaningful within its service.
 */
package io.dorravik.android.bluetooth;

public class LS1BTServicesV1 extends LS1BTServices {

    public enum Services implements IService {
        CONFIG,
        CELL,
        TEST
    }

    public enum ConfChars implements IChar {
        MEAS_INTERVAL,
        MEAS_TX_COUNT,
        MEAS_ZERO_LEVEL,
        MEAS_SAMPLES_CHAR,
        MEAS_ACTIVE_CHAR
    }

    public enum TestChars implements IChar {
        MEASURE,
        REBOOT,
        TX
    }

    public enum CellChars implements IChar {
        STATUS,
        APN
    }

    String getUUIDPrefix() {
        return "DA55";
    }

    public LS1BTServicesV1() {
        addService(Services.CONFIG, "0001");
        addService(Services.TEST, "0002");
        addService(Services.CELL, "0003");
        // Example: MEAS_INTERVAL, MEASURE and STATUS all map to
        // DA550000-50A8-48AF-96F2-8E6195400475; they stay separate entries because the map key is
        // the constant's name.
        addCharacteristic(ConfChars.MEAS_INTERVAL, "0000");
        addCharacteristic(ConfChars.MEAS_TX_COUNT, "0001");
        addCharacteristic(ConfChars.MEAS_ZERO_LEVEL, "0002");
        addCharacteristic(ConfChars.MEAS_SAMPLES_CHAR, "0003");
        addCharacteristic(ConfChars.MEAS_ACTIVE_CHAR, "0004");
        addCharacteristic(TestChars.MEASURE, "0000");
        addCharacteristic(TestChars.REBOOT, "0001");
        addCharacteristic(TestChars.TX, "0002");

        addCharacteristic(CellChars.STATUS, "0000");
        addCharacteristic(CellChars.APN, "0001");


    }

}
