package io.dorravik.android;

import io.dorravik.stubs.Ls1Sensor;
import io.dorravik.stubs.Phone;

import java.io.IOException;
import java.util.Properties;

/** Opens the device screen as a user does: a search starts, then the sensor comes in range. */
public final class DeviceScreens {
    private DeviceScreens() {
    }

    /** A sensor file from stubs/ with some keys given other values: key, value, key, value... */
    public static Properties sensor(String name, String... keyValues) throws IOException {
        Properties props = Ls1Sensor.load("stubs/" + name + "-sensor.properties");
        for (int i = 0; i < keyValues.length; i += 2) props.setProperty(keyValues[i], keyValues[i + 1]);
        return props;
    }

    /** Returns with DeviceActivity open and the link still to come up. */
    public static Ls1Sensor find(Phone phone, Properties sensor) {
        if (phone.activity() == null) phone.launch();
        phone.tap("Search for sensors");
        return phone.sensor(sensor);
    }

    /** Returns with the sensor's setup read and its screen settled. */
    public static Ls1Sensor open(Phone phone, Properties sensor) {
        Ls1Sensor found = find(phone, sensor);
        phone.waitSeconds(1);
        return found;
    }
}
