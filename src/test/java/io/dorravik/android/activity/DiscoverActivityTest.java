/*
 * Checks the discovery screen under Robolectric, with each test given a fresh Phone whose backend
 * has the sigfox data loaded. The tests cover the start screen, a search that finds a sensor and
 * opens DeviceActivity, a search that times out, the preconditions that stop a search before it
 * starts, and a phone without Bluetooth. A search counts as scanning while the shadow LE scanner
 * holds any scan callback.
 */
package io.dorravik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import io.dorravik.android.DorravikApplication;
import io.dorravik.android.R;
import io.dorravik.android.bluetooth.SwiftletBluetoothDevice;
import io.dorravik.stubs.Ls1Sensor;
import io.dorravik.stubs.Phone;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoverActivityTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private ImageView sensorImage() {
        return (ImageView) phone.activity().findViewById(R.id.sensorImageView);
    }

    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void startShowsActionBarWithIconImageAndSearchButton() {
        phone.launch();
        ActionBar bar = ((AppCompatActivity) phone.activity()).getSupportActionBar();
        assertTrue(bar.isShowing());
        // The DISPLAY_SHOW_HOME flag is what puts the home icon in the action bar.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0);
        assertNotNull(sensorImage().getDrawable());
        assertTrue(phone.screen().endsWith("  Dorravik LS1\n  Search for sensors\n"));
    }

    @Test
    public void searchOpensTheFoundSensorWithItsParsedRecord() throws Exception {
        // The sensor is in range before launch, so the search started by the tap finds it within
        // the second's wait.
        phone.sensor(Ls1Sensor.load("stubs/sigfox-sensor.properties"));
        phone.launch();
        phone.tap("Search for sensors");
        phone.waitSeconds(1);
        assertTrue(phone.activity() instanceof DeviceActivity);
        SwiftletBluetoothDevice device = ((DorravikApplication) RuntimeEnvironment.getApplication()).getSwiftletBluetoothDevice();
        // Serial, firmware version and type come from the sensor's scan record, the fields
        // SwiftletDiscovererTest parses byte by byte, and the scan has stopped once the sensor is
        // found.
        assertEquals("1A2B3C", device.getSerial());
        assertEquals(3, device.getFirmwareVersion());
        assertEquals("beta", device.getFirmwareType());
        assertFalse(scanning());
    }

    @Test
    public void searchWithNoSensorEndsAfter16Seconds() {
        phone.launch();
        phone.tap("Search for sensors");
        assertTrue(phone.screen().contains("Searching... (disabled)"));
        assertNotNull(sensorImage().getAnimation());
        assertTrue(scanning());
        // The search is still running after 14 s and has ended by 16 s: the button text returns,
        // the image animation is cleared and no scan callback remains.
        phone.waitSeconds(14);
        assertTrue(phone.screen().contains("Searching... (disabled)"));
        phone.waitSeconds(2);
        assertTrue(phone.screen().endsWith("  Search for sensors\n"));
        assertNull(sensorImage().getAnimation());
        assertFalse(scanning());
    }

    @Test
    public void bluetoothOffLocationOffOrNoPermissionStartNoSearch() {
        // Each precondition is checked in turn. With Bluetooth off, the tap asks to enable it.
        // With Bluetooth on but location off, it opens the location settings. With both on but no
        // permission, it requests coarse location. Fixing one check lets the next one be reached.
        phone.set("--bluetooth-off");
        phone.launch();
        phone.tap("Search for sensors");
        assertTrue(phone.screen().contains("started: " + BluetoothAdapter.ACTION_REQUEST_ENABLE));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        phone.set("--location-off");
        phone.tap("Search for sensors");
        assertTrue(phone.screen().contains("started: android.settings.LOCATION_SOURCE_SETTINGS"));

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(true);
        phone.set("--no-permission");
        phone.tap("Search for sensors");
        assertTrue(Arrays.asList(shadowOf(phone.activity()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // After the permission request, the screen shows no search in progress and no scan runs.
        assertFalse(phone.screen().contains("Searching"));
        assertFalse(scanning());
    }

    @Test
    public void noAdapterShowsNotCompatible() {
        // With no Bluetooth adapter, the tap shows a dialog offering only Exit instead of
        // searching.
        phone.set("--no-adapter");
        phone.launch();
        phone.tap("Search for sensors");
        assertTrue(phone.screen().contains("  | Not compatible\n  | Your phone does not support Bluetooth\n  | Exit\n"));
    }
}
