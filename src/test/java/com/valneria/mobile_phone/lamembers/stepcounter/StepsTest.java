/*
 * Tests how step counts reach the backend. TodaysStepCountPoller, started when MainActivityImpl
 * opens, uploads today's total and the busiest 45-minute window.
 * UpdateYesterdayDateStepCountInfoService uploads yesterday's total, fetches the step thresholds
 * and records today as the last date it handled. Readings come from the host's fake pedometer in
 * 15-minute slots. Results are read back from the host's backend data and from the app's default
 * shared preferences. The service passes its work to the application's task executor, so
 * startService waits on that executor before any assertion.
 */
package com.valneria.mobile_phone.lamembers.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StepsTest {
    private static final String UID = "100000001";

    private Application app;
    private Host host;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Host.current();
        // The default preferences file, opened directly so tests can seed and read keys by name.
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        PreferenceHelper.setJwt(app, host.data().issueJwt(UID));
        // The app bound the pedometer in onCreate; the connection arrives on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Today's slots: 08:00-08:45 is the busiest 45 minutes (500+1200+900), 3900 steps in all. */
    private void walkToday() {
        // 15-minute slots: index 32 is 08:00 (32 × 15 = 480 minutes). The total is
        // 500+1200+900+300+1000 = 3900. The shifted window over slots 33–35 holds 1200+900+300 =
        // 2400, less than the 2600 of slots 32–34.
        long[] slots = new long[73];
        slots[32] = 500;
        slots[33] = 1200;
        slots[34] = 900;
        slots[35] = 300;
        slots[72] = 1000;
        host.pedometer().setSteps(LocalDate.now(), slots);
    }

    @Test
    public void todaysStepsAndEcoWalkReachTheBackend() throws Exception {
        walkToday();
        TodaysStepCountPoller poller = TodaysStepCountPoller.getInstance();
        // The upload happens once per process, on the first poll: start from that state.
        poller.disconnectToPedometerService();
        Field firstRun = TodaysStepCountPoller.class.getDeclaredField("firstRun");
        firstRun.setAccessible(true);
        firstRun.set(null, true);

        Robolectric.buildActivity(MainActivityImpl.class).setup(); // opening the portal starts the poller
        String today = LocalDate.now().toString();
        // Waits up to 20 s, because the poller uploads off the test thread.
        await(() -> host.data().todaysSteps(UID).containsKey(today));
        // Stops the poller so it does not keep polling into later tests.
        poller.disconnectToPedometerService();

        Map<String, Object> record = host.data().todaysSteps(UID).get(today);
        assertEquals(3900L, record.get("steps"));
        // 2600 = 500+1200+900 from slots 32–34, which span 08:00 to 08:45.
        assertEquals(2600L, record.get("eco_walk_steps"));
        assertEquals("08:00", record.get("eco_walk_starttime"));
        assertEquals("08:45", record.get("eco_walk_endtime"));
    }

    @Test
    public void yesterdaysStepsAndThresholdsReachTheBackendFromTheService() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // Yesterday's readings add up to 100+0+250+4000 = 4350, the value expected at the backend.
        host.pedometer().setSteps(yesterday, 100, 0, 250, 4000);
        host.data().setStepsThresholds(4000, 9000);
        // A stale handled date and a set fail flag: the run below must upload and then clear the
        // flag.
        prefs.edit().putString("yesterdayDate", "1999-1-1").putBoolean("YesterdayStepCountFailResult", true).commit();

        Robolectric.buildActivity(MainActivityImpl.class).setup(); // opening the portal starts the service
        // Opening the activity only queues the service start. The test takes that intent and runs
        // the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateYesterdayDateStepCountInfoService.class.getName(), started.getComponent().getClassName());
        startService(started);

        assertEquals(Integer.valueOf(4350), host.data().steps(UID).get(yesterday.toString()));
        // The thresholds are stored as JSON array text.
        assertEquals("[4000,9000]", prefs.getString("stepCountThreshold", null));
        assertEquals(LocalDate.now().toString(), PreferenceHelper.getYesterdayDate(app));
        assertFalse(PreferenceHelper.getYesterdayStepCountFailResult(app));
    }

    @Test
    public void withoutJwtOnlyTheThresholdsAreFetched() throws Exception {
        // An empty jwt counts as signed out.
        PreferenceHelper.setJwt(app, "");
        host.pedometer().setSteps(LocalDate.now().minusDays(1), 700);

        startService(new Intent());

        // The steps upload is skipped, but thresholds are still fetched once and the handled date
        // still moves to today.
        assertTrue(host.server().received("/apis/v1/steps").isEmpty());
        assertEquals(1, host.server().received("/apis/v1/stepsThreshold").size());
        assertEquals(LocalDate.now().toString(), PreferenceHelper.getYesterdayDate(app));
    }

    @Test
    public void answerWithoutThresholdsKeepsTheStoredOnes() throws Exception {
        prefs.edit().putString("stepCountThreshold", "[1]").commit();
        // The backend's answer now carries no thresholds.
        host.data().setStepsThresholds((int[]) null);
        startService(new Intent());
        assertEquals("[1]", prefs.getString("stepCountThreshold", null));
        assertEquals(LocalDate.now().toString(), PreferenceHelper.getYesterdayDate(app));
    }

    @Test
    public void maintenanceClearsTheFailFlagAndNoAnswerSetsIt() throws Exception {
        host.pedometer().setSteps(LocalDate.now().minusDays(1), 700);
        prefs.edit().putString("stepCountThreshold", "[1]").putBoolean("YesterdayStepCountFailResult", true).commit();
        // During maintenance the upload is not recorded and the fail flag is cleared.
        host.data().setMaintenance(true);
        startService(new Intent());
        assertFalse(PreferenceHelper.getYesterdayStepCountFailResult(app));
        assertTrue(host.data().steps(UID).isEmpty());

        // With the server stopped there is no answer: the fail flag is set and the stored
        // thresholds are kept.
        host.server().stop();
        startService(new Intent());
        assertTrue(PreferenceHelper.getYesterdayStepCountFailResult(app));
        assertEquals("[1]", prefs.getString("stepCountThreshold", null));

        // A direct call to the today pusher against the stopped server sets its own fail flag.
        new TodaysStepsPusher().registerTodaysSteps(host.baseUrl(), 10, PreferenceHelper.getJwt(app), "2024-05-01", 0, "00:00", "00:15");
        assertTrue(prefs.getBoolean("todaysStepsFailResult", false));
    }

    @Test
    public void routeReceiverStartResetsTodayAccessAndTheAchievement() throws Exception {
        host.pedometer().setSteps(LocalDate.now().minusDays(1), 700);
        PreferenceHelper.setAchievementStepCount(app, true);
        PreferenceHelper.setTodayAccess(app, true);

        // Started the way the route receiver starts it, marked by the todayUpdateRoute extra.
        startService(new Intent().putExtra("todayUpdateRoute", "updateRouteReceiver"));

        assertFalse(PreferenceHelper.isTodayAccess(app));
        assertFalse(PreferenceHelper.isAchievementStepCount(app));
        // Yesterday's 700 steps are still uploaded on this route.
        assertEquals(Integer.valueOf(700), host.data().steps(UID).get(LocalDate.now().minusDays(1).toString()));
    }

    /** Runs the service with the intent it is started with and waits for the work it hands to the executor. */
    private void startService(Intent intent) throws Exception {
        Robolectric.buildService(UpdateYesterdayDateStepCountInfoService.class, intent).create().startCommand(0, 1);
        ((AtFwebSiteApplication) app).getTaskExecutor().submit(() -> { }).get();
    }

    /**
     * Polls every 50 ms and fails with an AssertionError after 20 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
