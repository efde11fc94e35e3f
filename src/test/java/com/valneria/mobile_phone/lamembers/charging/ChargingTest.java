/*
 * Robolectric tests that drive the portal activity through stop and restart, so that the app posts
 * unsent charging history to the in-process test backend and reads the charging schedule back.
 * Each test seeds rows in the host's charging history, calls leavePortal, and checks three things:
 * what the backend stored or received, the values in the default shared preferences, and the
 * AppConfig static fields. Host.current() supplies both the backend data and the server's request
 * log that the assertions read. Rewriting the AppConfig host maps redirects the app's later
 * requests.
 */
package com.valneria.mobile_phone.lamembers.charging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.activity.PortalTest;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.host.BackendData;
import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChargingTest {
    /**
     * The user id is used both for the JWT issued in setUp and for looking up that user's charges
     * on the backend.
     */
    private static final String UID = "100000001";

    private Application app;
    private Host host;
    private SharedPreferences prefs;
    private ActivityController<MainActivityImpl> portal;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Host.current();
        // The default preferences file name, so the test reads the same file the app writes keys
        // such as "totalEeductionEnergy" into.
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The token and the consent flag are stored before the activity is built, so the app sees
        // them from its first lifecycle callbacks.
        PreferenceHelper.setJwt(app, host.data().issueJwt(UID));
        PreferenceHelper.markPermissionForUse(app); // consent to send device information
        portal = Robolectric.buildActivity(MainActivityImpl.class).setup();
    }

    /**
     * Leaves the app from the portal, which sends the charging history and reads the schedule at
     * once, waits for both, and comes back.
     */
    private void leavePortal() throws InterruptedException {
        portal.pause().stop();
        // Advancing the main looper clock by one second runs the main-thread work that was delayed
        // on pause, before the background executor is drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the process's pause delay
        PortalTest.awaitTaskExecutor();
        // Resuming returns the controller to the state that the next leavePortal call expects to
        // pause from.
        portal.start().resume();
    }

    @Test
    public void chargingHistoryIsPostedAndTheTotalStored() throws Exception {
        host.chargingHistory().addRow("2024/05/01 01:00:00", "2024/05/01 03:30:00", 0, "2024/05/01");
        host.chargingHistory().addRow("2024/05/01 18:00:00", "2024/05/01 18:40:00", 1, "2024/05/01");
        // This row has no end time, so it is not sent, which is why only two charges reach the
        // backend.
        host.chargingHistory().addRow("2024/05/02 22:10:00", null, 0, "2024/05/02"); // still charging

        leavePortal();

        List<BackendData.Charge> charges = host.data().charges(UID);
        assertEquals(2, charges.size());
        assertEquals("2024-05-01", charges.get(0).date);
        assertEquals("01:00:00", charges.get(0).starttime);
        assertEquals("03:30:00", charges.get(0).endtime);
        // The off-peak row earns 10 and the peak row below earns 0, so the stored total is 10.
        assertEquals(10, charges.get(0).reductionEnergy);
        assertEquals(1, charges.get(1).isPeak);
        assertEquals(0, charges.get(1).reductionEnergy);
        assertEquals(10.0, AppConfig.totalReductionEnergy, 0);
        assertEquals(10f, prefs.getFloat("totalEeductionEnergy", -1), 0);
        assertFalse(PreferenceHelper.getSetScheduleChargingFailResult(app));

        // Next time only the new charge is sent; the backend's sum comes back into the app.
        host.chargingHistory().addRow("2024/05/03 02:00:00", "2024/05/03 04:00:00", 0, "2024/05/03");
        leavePortal();
        List<BackendData.Charge> sent = host.data().charges(UID);
        // The count is cumulative on the backend: the 2 earlier charges plus the 1 new one.
        assertEquals(3, sent.size());
        assertEquals(2, host.server().received("/apis/v1/setScheduleCharging").size());
        assertTrue(host.server().received("/apis/v1/setScheduleCharging").get(1).body.contains("2024-05-03"));
        assertFalse(host.server().received("/apis/v1/setScheduleCharging").get(1).body.contains("2024-05-01"));
        // The stored total now equals the backend's sum over its stored charges, 10 + 0 + 10 = 20.
        assertEquals(20f, prefs.getFloat("totalEeductionEnergy", -1), 0);

        // Entries sent by either earlier post are not sent again.
        host.chargingHistory().addRow("2024/05/04 02:00:00", "2024/05/04 03:00:00", 0, "2024/05/04");
        leavePortal();
        assertEquals(4, host.data().charges(UID).size());
        String third = host.server().received("/apis/v1/setScheduleCharging").get(2).body;
        assertTrue(third.contains("2024-05-04"));
        // The third post excludes the dates of both earlier posts, not only the date of the most
        // recent one.
        assertFalse(third.contains("2024-05-01") || third.contains("2024-05-03"));
    }

    @Test
    public void failedPostLeavesTheStoredTotalAndSetsTheFailFlag() throws Exception {
        // The total is seeded with 7 so that any overwrite by a failed post would show.
        prefs.edit().putFloat("totalEeductionEnergy", 7f).commit();
        host.chargingHistory().addRow("2024/05/01 01:00:00", "2024/05/01 03:30:00", 0, "2024/05/01");

        // The backend does not know this token, so the post is rejected and no send date is
        // recorded for the entry.
        PreferenceHelper.setJwt(app, "unknown-token");
        leavePortal(); // 401
        assertEquals(7f, prefs.getFloat("totalEeductionEnergy", -1), 0);
        assertTrue(PreferenceHelper.getSendDateScheduleChargingHistory(app).isEmpty());

        PreferenceHelper.setJwt(app, host.data().issueJwt(UID));
        for (int environment = 0; environment <= 2; environment++) {
            // Port 9 on loopback has no listener. All three environment indexes are rewritten, so
            // the request fails whichever environment is active.
            AppConfig.EnvironmentHosts.apiHostsByEnvironment.put(environment, "http://127.0.0.1:9"); // nothing listens
        }
        leavePortal();
        assertTrue(PreferenceHelper.getSetScheduleChargingFailResult(app));
        assertEquals(7f, prefs.getFloat("totalEeductionEnergy", -1), 0);

        // Once the server is reached again, the entry that failed is sent.
        for (int environment = 0; environment <= 2; environment++) {
            AppConfig.EnvironmentHosts.apiHostsByEnvironment.put(environment, host.baseUrl());
        }
        leavePortal();
        // Exactly one charge is stored, so neither failed attempt left data on the backend.
        assertEquals(1, host.data().charges(UID).size());
        assertFalse(PreferenceHelper.getSetScheduleChargingFailResult(app));
    }

    @Test
    public void scheduleIsReadIntoTheAppState() throws Exception {
        host.data().setPeak("16:30", "20:00");
        host.chargingHistory().addRow("2024/05/01 01:00:00", "2024/05/01 03:30:00", 0, "2024/05/01");
        host.chargingHistory().addRow("2024/05/02 01:00:00", "2024/05/02 03:30:00", 0, "2024/05/02");
        leavePortal(); // the schedule may be read before the history is posted
        leavePortal();

        // Two off-peak rows at 10 each give 20.
        assertEquals(20, PreferenceHelper.getAllReductionEnergy(app));
        assertEquals(1.0, PreferenceHelper.getCollaborator(app), 0);
        // Peak times are stored as minutes since midnight, so 16:30 becomes 990.
        assertEquals(16 * 60 + 30, PreferenceHelper.getEnergyPeakStarttime(app));
        assertEquals(20 * 60, PreferenceHelper.getEnergyPeakEndtime(app));
        assertEquals(16 * 60 + 30, AppConfig.energyPeakStartMinutes);

        // In maintenance nothing stored changes.
        host.data().setMaintenance(true);
        // A different peak is set during maintenance, so the unchanged assertions below prove that
        // the schedule was not read.
        host.data().setPeak("10:00", "11:00");
        leavePortal();
        assertEquals(16 * 60 + 30, PreferenceHelper.getEnergyPeakStarttime(app));
        assertEquals(20 * 60, PreferenceHelper.getEnergyPeakEndtime(app));
    }
}
