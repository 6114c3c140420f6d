/*
 * Checks the device screen under Robolectric, opening it through the DeviceScreens helpers so that
 * a search comes first, as a user would start one. The tests cover the connection dialogs, the
 * tabs and pager, the unregistered sigfox sensor, and each way the screen closes: an incompatible
 * sensor, a switched-off sensor, no sensor held, back and up. After closing, the application must
 * hold no device. Most assertions match text from phone.screen(), where dialog text appears on
 * lines marked with a bar.
 */
package io.dorravik.android.activity;

import static io.dorravik.android.DeviceScreens.find;
import static io.dorravik.android.DeviceScreens.open;
import static io.dorravik.android.DeviceScreens.sensor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import io.dorravik.android.DorravikApplication;
import io.dorravik.android.R;
import io.dorravik.android.bluetooth.SwiftletBluetoothDevice;
import io.dorravik.stubs.Ls1Sensor;
import io.dorravik.stubs.Phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    /**
     * Each test that needs a Phone assigns it, but openedWithNoSensorHeldCloses builds the
     * activity directly and leaves it null, so tearDown checks first.
     */
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    /**
     * The application holds the connected device, and null there means the screen let the sensor
     * go when it closed.
     */
    private static boolean holdsNoSensor() {
        return ((DorravikApplication) RuntimeEnvironment.getApplication()).getSwiftletBluetoothDevice() == null;
    }

    @Test
    public void connectingShowsDialogsThenTheNamedScreenWithTabsInStepWithPages() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
        find(phone, sensor("sigfox"));
        // The waits step the clock through the connection: first the connect dialog, then the
        // status retrieval, then, a second later, the settled screen with no dialog left.
        phone.waitSeconds(0.05);
        assertTrue(phone.screen().contains("  | Connecting to LS1 Water Level Sensor...\n"));
        phone.waitSeconds(0.2);
        assertTrue(phone.screen().contains("  | Retrieving Status...\n"));
        phone.waitSeconds(1);
        String screen = phone.screen();
        // The tab order, Status then Settings, matches DevicePagerAdapter's positions 0 and 1.
        assertTrue(screen.startsWith("== DeviceActivity\n  Dorravik LS1\n  Navigate up\n  Status (selected)\n  Settings\n  LS1 - SIGFOX\n"));
        assertFalse(screen.contains("dialog"));
        assertEquals("Dorravik LS1", ((AppCompatActivity) phone.activity()).getSupportActionBar().getTitle());

        // Tabs and pager move together both ways: tapping the Settings tab turns the pager to page
        // 1, and setting the pager back to 0 selects the Status tab.
        phone.tap("Settings");
        ViewPager pager = (ViewPager) phone.activity().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(phone.screen().contains("  Test transmission\n"));
        pager.setCurrentItem(0);
        assertTrue(phone.screen().contains("  Status (selected)\n"));
    }

    @Test
    public void sigfoxSensorUnknownToTheBackendIsReportedUnregistered() throws Exception {
        // With no backend data file, the backend knows no device with this sensor's serial.
        phone = new Phone(null);
        open(phone, sensor("sigfox"));
        String screen = phone.screen();
        assertTrue(screen.contains("  | Unregistered Sensor\n"));
        // Without any message the status tab knows no signal quality or transmit time.
        assertTrue(screen.contains("  Signal Quality\n  Unknown\n  1234\n  Refresh\n  Unknown\n"));
    }

    @Test
    public void sensorWithoutTheTestServiceIsNotCompatible() throws Exception {
        phone = new Phone(null);
        // The extra key pair makes the sensor lack the test service, so the screen goes back to
        // discovery with a toast and lets the device go.
        open(phone, sensor("sigfox", "omitService", "test"));
        assertTrue(phone.activity() instanceof DiscoverActivity);
        assertEquals("Sensor not Compatible", ShadowToast.getTextOfLatestToast());
        assertTrue(holdsNoSensor());
    }

    @Test
    public void sensorSwitchedOffClosesTheScreen() throws Exception {
        phone = new Phone(null);
        open(phone, sensor("cellular"));
        // The link drops while the device screen is open, and no back or up comes first.
        phone.sensorsOff();
        assertTrue(phone.activity() instanceof DiscoverActivity);
        assertEquals("Disconnected From Sensor", ShadowToast.getTextOfLatestToast());
        assertTrue(holdsNoSensor());
    }

    @Test
    public void openedWithNoSensorHeldCloses() {
        // The activity is built with no search first, so the application holds no device when it
        // starts.
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("Disconnected From Sensor", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backRebootsABluetoothVersion1SensorThenCloses() throws Exception {
        phone = new Phone(null);
        Ls1Sensor sensor = open(phone, sensor("cellular"));
        // Back on this sensor shows the restart dialog within 0.016 s, and by 0.1 s it has written
        // 01 to REBOOT and returned to discovery.
        phone.activity().onBackPressed();
        phone.waitSeconds(0.016);
        assertTrue(phone.screen().contains("  | Restarting Sensor...\n"));
        phone.waitSeconds(0.1);
        assertTrue(sensor.events.contains("write REBOOT 01"));
        assertTrue(phone.activity() instanceof DiscoverActivity);
        assertTrue(holdsNoSensor());
    }

    @Test
    public void backWhileTheLinkDropsStillCloses() throws Exception {
        phone = new Phone(null);
        open(phone, sensor("cellular"));
        // Back is pressed and the link then drops before the reboot finishes, and the screen must
        // still reach discovery holding no device.
        phone.activity().onBackPressed();
        phone.sensorsOff();
        phone.waitSeconds(1);
        assertTrue(phone.activity() instanceof DiscoverActivity);
        assertTrue(holdsNoSensor());
    }

    @Test
    public void recreatedScreenShowsTheSensorAndLeavesNoOldListenerOnIt() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
        open(phone, sensor("sigfox"));
        AppCompatActivity old = (AppCompatActivity) phone.activity();
        // The two fragments plus the activity make the three old objects counted below, and none
        // of them may remain a listener on the device after recreation.
        List<Object> gone = new ArrayList<Object>(old.getSupportFragmentManager().getFragments());
        gone.add(old);
        old.recreate();
        // The system's recreation lays the new window out at once, so frames run meanwhile.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowChoreographer.setPaused(true);
        // The second's wait lets the new activity and its fragments register with the device and
        // load the sensor.
        phone.waitSeconds(1);
        assertNotSame(old, phone.activity());
        String screen = phone.screen();
        assertTrue(screen.contains("  LS1 - SIGFOX\n"));
        assertFalse(screen.contains("dialog"));
        // Reads the device's private listener list: it holds three entries, as many as were
        // collected, and none of them is an old object.
        Field field = SwiftletBluetoothDevice.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(((DorravikApplication) RuntimeEnvironment.getApplication()).getSwiftletBluetoothDevice());
        assertEquals(3, gone.size());
        assertEquals(3, listeners.size());
        assertTrue(Collections.disjoint(gone, listeners));
    }

    @Test
    public void upClosesABluetoothVersion3SensorWithoutReboot() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
        Ls1Sensor sensor = open(phone, sensor("sigfox"));
        // Up on this sensor closes straight away: nothing is written to REBOOT, no device is held
        // and no toast is shown.
        phone.tap("Navigate up");
        assertFalse(sensor.events.toString().contains("REBOOT"));
        assertTrue(phone.activity() instanceof DiscoverActivity);
        assertTrue(holdsNoSensor());
        assertNull(ShadowToast.getLatestToast());
    }
}
