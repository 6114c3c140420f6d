/*
 * Stand-in for the LS1 water-level sensor (a Bluetooth LE device that can't be had here). It plays
 * the sensor against Robolectric's Bluetooth shadows: it advertises to the default adapter's active
 * scans, offers its GATT services to each new connection and acts on writes as the sensor does.
 * It is described by a properties file (stubs/sigfox-sensor.properties, stubs/cellular-sensor.properties).
 */
package io.dorravik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Ls1Sensor {
    private static final String SUFFIX = "-50A8-48AF-96F2-8E6195400475";
    private static final int FORMAT_U8 = BluetoothGattCharacteristic.FORMAT_UINT8;
    private static final int FORMAT_U16 = BluetoothGattCharacteristic.FORMAT_UINT16;
    private static final int FORMAT_U32 = BluetoothGattCharacteristic.FORMAT_UINT32;
    /** Milliseconds a link takes to come up, and an answer to come over the air. */
    private static final long LINK_MS = 200;
    private static final long AIR_MS = 20;

    private final Properties props;
    private final SigfoxBackend backend;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<BluetoothGattCharacteristic, String> names = new IdentityHashMap<>();
    private final Map<String, BluetoothGattCharacteristic> chars = new LinkedHashMap<>();
    private final List<BluetoothGatt> links = new ArrayList<>();
    private boolean on;
    /** What the app did to the sensor, in order: "read NAME" or "write NAME hex-bytes". */
    public final List<String> events = new ArrayList<>();

    public static Properties load(String file) throws IOException {
        Properties props = new Properties();
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        return props;
    }

    public Ls1Sensor(Properties props, SigfoxBackend backend) {
        this.props = props;
        this.backend = backend;
        device = ShadowBluetoothDevice.newInstance(props.getProperty("address"));
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(props.getProperty("name"));
        shadow.setGattConnectionInterceptor(this::onNewConnection);

        // The sensor's own layout: prefix DA55 with ids per service from 0000 below Bluetooth
        // version 3; prefix DA56 with 10xx config, 11xx test and 12xx cell ids from version 3.
        boolean v3 = num("bluetoothVersion") >= 3;
        String omit = props.getProperty("omitService", "");
        if (!omit.equals("config")) {
            BluetoothGattService config = service(v3 ? "DA560001" : "DA550001");
            add(config, "INTERVAL", v3 ? "DA561000" : "DA550000", num("interval"), FORMAT_U32);
            add(config, "TX_COUNT", v3 ? "DA561001" : "DA550001", num("txCount"), FORMAT_U8);
            add(config, "ZERO_LEVEL", v3 ? "DA561002" : "DA550002", num("zeroLevel"), FORMAT_U16);
            add(config, "SAMPLES", v3 ? "DA561003" : "DA550003", num("samples"), FORMAT_U8);
            add(config, "ACTIVE", v3 ? "DA561004" : "DA550004", num("measurementActive"), FORMAT_U8);
        }
        if (!omit.equals("test")) {
            BluetoothGattService test = service(v3 ? "DA560002" : "DA550002");
            add(test, "MEASURE", v3 ? "DA561100" : "DA550000", num("waterLevel"), FORMAT_U16);
            add(test, "REBOOT", v3 ? "DA561101" : "DA550001", 0, FORMAT_U8);
            add(test, "TX", v3 ? "DA561102" : "DA550002", 0, FORMAT_U8);
            if (v3) add(test, "KEEP_ALIVE", "DA561103", 0, FORMAT_U8);
        }
        if (Boolean.parseBoolean(props.getProperty("cellService"))) {
            BluetoothGattService cell = service(v3 ? "DA560003" : "DA550003");
            add(cell, "STATUS", v3 ? "DA561200" : "DA550000", props.getProperty("networkStatus"));
            add(cell, "APN", v3 ? "DA561201" : "DA550001", props.getProperty("apn"));
        }
        if (v3) {
            service("DA560004");
            service("DA560005");
        }
    }

    public String serial() {
        return props.getProperty("serial");
    }

    /** The value the sensor holds under a characteristic's name, such as "APN" or "INTERVAL". */
    public byte[] value(String name) {
        return chars.get(name).getValue();
    }

    public void switchOn() {
        on = true;
        main.post(advertise);
    }

    /** The link drops and advertising stops. */
    public void switchOff() {
        on = false;
        main.removeCallbacks(advertise);
        dropLinks();
    }

    private int num(String key) {
        return Integer.parseInt(props.getProperty(key).trim());
    }

    private BluetoothGattService service(String id) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(id + SUFFIX), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void add(BluetoothGattService service, String name, String id, int value, int format) {
        add(service, name, id, (String) null).setValue(value, format, 0);
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, String name, String id, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(id + SUFFIX),
                // A characteristic named by "refuse" may be neither read nor written.
                name.equals(props.getProperty("refuse")) ? 0 : BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) c.setValue(value);
        service.addCharacteristic(c);
        names.put(c, name);
        chars.put(name, c);
        return c;
    }

    /** Bytes 5 to 12 of the record: hardware, firmware, Bluetooth version, serial LSB first, 0, build type. */
    byte[] scanRecord() {
        int serial = Integer.parseInt(serial(), 16);
        return new byte[] {
                2, 0x01, 0x06,
                10, (byte) 0xFF,
                (byte) num("hardwareVersion"), (byte) num("firmwareVersion"), (byte) num("bluetoothVersion"),
                (byte) serial, (byte) (serial >> 8), (byte) (serial >> 16),
                0, (byte) num("buildType"), 0};
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                // Every scan result here carries a fixed signal strength of -60, unlike a real
                // sensor, whose strength the phone measures on each reception and which changes
                // with distance.
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -60, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            main.postDelayed(this, 1000);
        }
    };

    private void onNewConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services) shadow.addDiscoverableService(service);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            // Each answer comes over the air, later, on the main looper, while the link is up.
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                events.add("read " + names.get(c));
                main.postDelayed(() -> {
                    if (links.contains(g)) app.onCharacteristicRead(g, c, value, status);
                }, AIR_MS);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                main.postDelayed(() -> {
                    if (links.contains(g)) app.onCharacteristicWrite(g, c, status);
                }, AIR_MS);
                onWrite(names.get(c), c.getValue());
            }
        });
        // The link comes up after connectGatt has handed the app its handle.
        main.postDelayed(() -> {
            if (on) {
                links.add(gatt);
                shadow.notifyConnection(device.getAddress());
            }
        }, LINK_MS);
    }

    private void onWrite(String name, byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02X", b));
        events.add("write " + name + " " + hex);
        boolean one = value.length > 0 && value[0] == 1;
        if (name.equals("TX") && one && Boolean.parseBoolean(props.getProperty("messagesReachNetwork"))) {
            backend.recordMessage(serial(), System.currentTimeMillis() / 1000, props.getProperty("linkQuality"),
                    Arrays.asList(props.getProperty("rssi").split(",")));
        } else if (name.equals("REBOOT") && one) {
            chars.get("REBOOT").setValue(0, FORMAT_U8, 0);
            main.postDelayed(this::dropLinks, AIR_MS);
        }
    }

    private void dropLinks() {
        for (BluetoothGatt gatt : links) shadowOf(gatt).notifyDisconnection(device.getAddress());
        links.clear();
    }
}
