/*
 * Checks the Status tab under Robolectric for a sigfox sensor and a cellular sensor, each opened
 * through the discovery screen. The sigfox tab shows the backend's latest message and fetches it
 * again on Update. The cellular tab shows the network status and reads the level from the sensor
 * on Refresh.
 */
package io.dorravik.android.fragment;

import static io.dorravik.android.DeviceScreens.open;
import static io.dorravik.android.DeviceScreens.sensor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.dorravik.stubs.Ls1Sensor;
import io.dorravik.stubs.Phone;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void sigfoxSensorShowsItsLatestMessageAndUpdatesIt() throws Exception {
        phone = new Phone("stubs/sigfox-data.json");
        open(phone, sensor("sigfox"));
        String screen = phone.screen();
        assertTrue(screen.contains("  LS1 - SIGFOX\n  1A2B3C\n  Signal Quality\n  AVERAGE\n  1234\n  Refresh\n"));
        assertFalse(screen.contains("Unknown"));

        // A newer message, stamped with the current time in seconds, makes Update show its link
        // quality.
        phone.backend.recordMessage("1A2B3C", System.currentTimeMillis() / 1000, "EXCELLENT", Arrays.asList("-90"));
        phone.tap("Update");
        assertTrue(phone.screen().contains("  Signal Quality\n  EXCELLENT\n"));
    }

    @Test
    public void cellularSensorShowsNetworkStatusAndRefreshesTheLevel() throws Exception {
        phone = new Phone(null);
        Ls1Sensor sensor = open(phone, sensor("cellular"));
        String screen = phone.screen();
        assertTrue(screen.contains("  LS1 - 2G/3G\n  0C80F1\n  Network Status\n  Registered (home)\n  873\n  Refresh\n"));
        assertFalse(screen.contains("Update"));

        // MEASURE is read low byte first: 0x10 then 0x27 make 0x2710, which is 10000.
        byte[] level = sensor.value("MEASURE");
        level[0] = 0x10;
        level[1] = 0x27;
        phone.tap("Refresh");
        assertTrue(phone.screen().contains("  10000\n  Refresh\n"));
    }
}
