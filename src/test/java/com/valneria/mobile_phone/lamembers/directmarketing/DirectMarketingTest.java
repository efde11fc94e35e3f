/*
 * Checks the direct-marketing upload under Robolectric. An explicit broadcast to the upload
 * receiver, with the main looper then drained, makes the app pack its event files into a zip in
 * the host's storage folder and arm the next upload alarm. A second test shows that runs without a
 * user id or without a network leave nothing behind, and that a later run still uploads. A third
 * test drives the retry entry point, which fetches the user id and arms the alarm. The last test
 * feeds power and battery broadcasts to the charging receivers and reads the rows they append. All
 * tests reach the app's backend, storage and event files through the shared Host.
 */
package com.valneria.mobile_phone.lamembers.directmarketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class DirectMarketingTest {
    /**
     * Used as the stored user id and also in the uploaded zip's file name and entry prefix, so all
     * three must agree.
     */
    private static final String USER_ID = "000000001";

    private Application app;
    private Host host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = Host.current();
        // The device model set here shows up inside event rows as "model:F-51C", which the row
        // patterns below match.
        ShadowBuild.setModel("F-51C");
        // A static of the uploader: earlier runs in this class loader may have left it set.
        Field inProgress = DirectMarketingUploader.class.getDeclaredField("uploadInProgress");
        inProgress.setAccessible(true);
        // The target is null because the field is static. It is cleared before every test, so each
        // alarm fired below starts from a clear flag.
        inProgress.set(null, false);
    }

    /**
     * The intent names the receiver class explicitly. Idling the main looper afterwards lets the
     * receiver's main-thread work finish before the caller asserts.
     */
    private void fireUploadAlarm() {
        app.sendBroadcast(new Intent(app, UploadDirectMarketingFileReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The location where a finished upload is expected: under directmarketing in the host's
     * storage, named after USER_ID.
     */
    private File uploaded() {
        return new File(host.storageFolder(), "directmarketing/" + USER_ID + ".zip");
    }

    @Test
    public void alarmUploadsTheZipOfEventsAndSetsTheNextAlarm() throws Exception {
        PreferenceHelper.setUserId(app, USER_ID);
        File info2 = new File(app.getCacheDir(), "events2.csv");
        // info2 gets one row dated 40 days ago and one dated 5 days ago. Only the recent row is
        // expected in the zip, so rows between those ages are the ones the upload keeps.
        Files.write(info2.toPath(), Arrays.asList(
                "300101," + LocalDate.now().minusDays(40) + " 10:00:00,old",
                "300101," + LocalDate.now().minusDays(5) + " 10:00:00,recent"));
        File info3 = new File(app.getCacheDir(), "events3.csv");
        Files.write(info3.toPath(), Arrays.asList("400101," + LocalDate.now() + " 09:00:00,steps"));
        host.events().setEventFile("info2", info2);
        host.events().setEventFile("info3", info3);

        fireUploadAlarm();

        // unzip fills a TreeMap, so the keys come back sorted by name. That sorting is what lets
        // the ordered list comparison below pass, whatever order the entries were written in.
        Map<String, String> zip = unzip(uploaded());
        String prefix = USER_ID + "/" + USER_ID;
        assertEquals(Arrays.asList(prefix + "_info1.csv", prefix + "_info2.csv", prefix + "_info3.csv"),
                Arrays.asList(zip.keySet().toArray()));
        // info1 was never given a file by this test, yet its entry holds rows, so those rows come
        // from the app itself. Splitting on \r?\n accepts either line ending.
        String[] info1 = zip.get(prefix + "_info1.csv").split("\r?\n");
        assertTrue(info1[0], info1[0].matches("010101,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d.*,100"));
        assertTrue(info1[1], info1[1].matches("020102,.*,\"size:\\d+,model:F-51C\""));
        // Whole-content equality also pins the trailing newline and proves the 40-day-old row was
        // dropped.
        assertEquals("300101," + LocalDate.now().minusDays(5) + " 10:00:00,recent\n", zip.get(prefix + "_info2.csv"));

        // The temporary zip in the files directory must be gone once the upload is done.
        assertFalse(new File(app.getFilesDir(), USER_ID + ".zip").exists());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next upload is expected 31 days from now. The two-minute tolerance absorbs the time
        // between arming the alarm and this line.
        long in31Days = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(31);
        assertEquals(in31Days, alarms.getNextAlarmClock().getTriggerTime(), TimeUnit.MINUTES.toMillis(2));
        // The trigger time is also stored as a decimal string, and that string must match the
        // alarm that was actually set.
        assertEquals(String.valueOf(alarms.getNextAlarmClock().getTriggerTime()),
                PreferenceHelper.getUploadDirectMarketingFileTriggerTime(app));
    }

    @Test
    public void runsWithoutUserIdOrNetworkAreAbandonedAndTheNextRunUploads() throws Exception {
        // No user id is stored yet, so this run must upload nothing.
        fireUploadAlarm();
        assertFalse(uploaded().exists());

        PreferenceHelper.setUserId(app, USER_ID);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored further down.
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        // A null active network info makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        fireUploadAlarm();
        assertFalse(uploaded().exists());
        // The abandoned run must leave no compress folder behind in the files directory.
        assertFalse(new File(app.getFilesDir(), "compress").exists());

        shadowOf(connectivity).setActiveNetworkInfo(active);
        // The two abandoned runs before this one must not stop it from uploading.
        fireUploadAlarm();
        assertTrue(uploaded().exists());
    }

    @Test
    public void retryFetchesTheUserIdAndArmsTheAlarm() {
        // The jwt identifies the member to the host backend. The backend's getUserInfo answer
        // yields the user id asserted below.
        PreferenceHelper.setJwt(app, host.data().issueJwt("100000002"));
        PreferenceHelper.setFirebaseInitResult(app, true);
        PreferenceHelper.markPermissionForUse(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // The trigger must lie between before and the end of the call: with no stored trigger
        // time, the alarm is armed for the present moment.
        long before = System.currentTimeMillis();
        DirectMarketingRetry.retryDirectMarketing(app);
        assertEquals("000000002", PreferenceHelper.getUserId(app));
        long trigger = alarms.getNextAlarmClock().getTriggerTime();
        assertTrue(trigger >= before && trigger <= System.currentTimeMillis());

        // A trigger time still ahead is kept.
        long later = before + TimeUnit.DAYS.toMillis(10);
        // A stored trigger ten days ahead of before.
        PreferenceHelper.setUploadDirectMarketingFileTriggerTime(app, String.valueOf(later));
        DirectMarketingRetry.retryDirectMarketing(app);
        assertEquals(later, alarms.getNextAlarmClock().getTriggerTime());
        // Only one getUserInfo request arrived across both retries, so the second retry made none.
        assertEquals(1, host.server().received("/apis/v1/getUserInfo").size());
    }

    @Test
    public void powerAndBatteryBroadcastsAppendChargingFrequencyRows() throws Exception {
        // Sent as sticky, so a receiver can read the current level (42) and the charging status at
        // any later time.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Registered as MainActivityImpl.onCreate registers them.
        IntentFilter power = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        power.addAction(Intent.ACTION_POWER_DISCONNECTED);
        app.registerReceiver(new ChargingFrequencyReceiver(), power);
        app.registerReceiver(new BatteryChangedReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // getFileStreamPath resolves the name inside the app's files directory.
        File csv = app.getFileStreamPath("ChargingFrequencyInformationFile.csv");

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver works on its own thread and stores the start level after writing the row.
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 50 ms for up to 10 s. The start level is stored after the row is written, so
        // once 42 appears the row is already on disk.
        while (PreferenceHelper.getPowerConnectedButteryExtraLevel(app) != 42 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        List<String> rows = Files.readAllLines(csv.toPath());
        assertEquals(1, rows.size());
        // The row's date is expected in the Tokyo zone, not the test machine's zone.
        String today = LocalDate.now(ZoneId.of("Asia/Tokyo")).toString();
        assertTrue(rows.get(0), rows.get(0).matches("200102," + today + " \\d\\d:\\d\\d.*,\"battery:42,model:F-51C\""));
        assertEquals(42, PreferenceHelper.getPowerConnectedButteryExtraLevel(app));

        // Full: one 200202 row for the session, none for the next full broadcast.
        Intent full = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
        // Two identical full broadcasts are sent, yet only one more row is expected, so the
        // charging session yields a single full row.
        app.sendBroadcast(full);
        app.sendBroadcast(full);
        shadowOf(Looper.getMainLooper()).idle();
        rows = Files.readAllLines(csv.toPath());
        assertEquals(2, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("200202,") && rows.get(1).endsWith("\"battery:100,model:F-51C\""));
    }

    /**
     * Reads every entry of the zip into a map from entry name to its UTF-8 text, sorted by name.
     */
    private static Map<String, String> unzip(File zip) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // getNextEntry returns null after the last entry. transferTo reads only the current
            // entry's bytes.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                in.transferTo(content);
                entries.put(entry.getName(), content.toString(StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
