/*
 * Covers the sign-in backup. The agent copies the phone number, the simple-registration id and
 * password and the JWT into an encrypted backup preferences file, and a restore on a device whose
 * key store lacks the old keys still brings them back. backupAndRestoreOnNewDevice replays what
 * the framework does: it hands each saved preferences file to onRestoreFile and reloads shared
 * preferences before onRestoreFinished. The later tests start from that restored state and walk
 * the permission dialogs, the restore login through launch item 105, the stop cases, and the job
 * that resends the FCM token.
 */
package com.valneria.mobile_phone.lamembers.backup;

import static com.valneria.mobile_phone.lamembers.dialog.ConsentSignInTest.idle;
import static com.valneria.mobile_phone.lamembers.dialog.ConsentSignInTest.next;
import static com.valneria.mobile_phone.lamembers.dialog.ConsentSignInTest.settle;
import static com.valneria.mobile_phone.lamembers.dialog.ConsentSignInTest.shown;
import static com.valneria.mobile_phone.lamembers.dialog.ConsentSignInTest.simReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.QueuedWork;
import android.app.backup.BackupAgent;
import android.app.backup.FullBackupDataOutput;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.RequestCode;
import com.valneria.mobile_phone.lamembers.activity.FragmentBackgroundActivity;
import com.valneria.mobile_phone.lamembers.activity.MainActivity;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.dialog.MigrationSignInFragment;
import com.valneria.mobile_phone.lamembers.dialog.RestorePermissionFragment;
import com.valneria.mobile_phone.lamembers.host.FakeAndroidKeyStore;
import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.AesCipherUtil;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Backup of the sign-in through the backup agent, restore on a new device, and the restore login. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * The phone number saved at backup; restoredDevice is given a different one to model a changed
     * number.
     */
    private static final String PHONE = "09012345678";

    private Application app;
    private Host host;

    @Before
    public void setUp() {
        ShadowBuild.setModel("F-51C");
        app = RuntimeEnvironment.getApplication();
        host = Host.current();
        AppConfig.RestoreState.doingRestoreLogin = false;
    }

    @Test
    public void backupThenRestoreOnNewDeviceBringsBackSignInForRestoreLogin() throws Exception {
        // Set before the backup to show what the restore resets: the registered flag becomes
        // false, and the token empties with a request flag raised for the restore job.
        PreferenceHelper.setFcmToken(app, "old-token");
        PreferenceHelper.setRegistedUser(app, true);

        LamembersPrefsBackupAgent agent = backupAndRestoreOnNewDevice("100000001", "pass1234", "jwt-1");

        assertEquals(PHONE, PreferenceHelper.getTelno(app));
        assertEquals("100000001", PreferenceHelper.getSimpleRegistUserId(app));
        assertEquals("pass1234", PreferenceHelper.getSimpleRegistPassword(app));
        assertEquals("jwt-1", PreferenceHelper.getJwt(app));
        assertFalse(PreferenceHelper.isRegistedUser(app));
        assertEquals("", PreferenceHelper.getFcmToken(app));
        assertTrue(PreferenceHelper.isRequestFcmToken(app));
        // Status 1 marks a restore login as pending; the later tests see it move to 4 on success,
        // 12 on a changed number and -100 on a denied permission.
        assertEquals(1, PreferenceHelper.getRestoreLoginStatus(app));
        List<JobInfo> jobs = agent.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(999, jobs.get(0).getId());
        // The single pending job runs RestoreJobService.
        assertEquals(RestoreJobService.class.getName(), jobs.get(0).getService().getClassName());
    }

    @Test
    public void encryptedValuesReadEmptyWhenTheKeysAreGone() {
        PreferenceHelper.setAsid(app, "asid-1");
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FakeAndroidKeyStore.class, "KEYS")).clear();
        assertEquals("", PreferenceHelper.getAsid(app));
    }

    @Test
    public void emptyCredentialsRestoreLoggedOutWithoutRestoreLogin() throws Exception {
        // With an empty id and password the JWT is not kept and no restore login is scheduled,
        // although the phone number still comes back.
        backupAndRestoreOnNewDevice("", "", "jwt-2");

        assertEquals(PHONE, PreferenceHelper.getTelno(app));
        assertEquals("", PreferenceHelper.getSimpleRegistUserId(app));
        assertEquals("", PreferenceHelper.getJwt(app));
        assertEquals(0, PreferenceHelper.getRestoreLoginStatus(app));
    }

    @Test
    public void restoredStartAsksPermissionThenSignsInAutomatically() throws Exception {
        restoredDevice(PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);

        FragmentActivity screen = start(new Intent(app, MainActivity.class));
        assertTrue(shown(screen) instanceof RestorePermissionFragment);
        // With the permission already granted, the restore screen shows the permission-exists
        // dialog, and its positive button forwards to the portal.
        clickDialog(R.string.dialog_msg_restore_tel_permission_exist);
        next(screen, MainActivityImpl.class);

        // The web screen then opens the restore login (launch item 105) on its home page.
        FragmentActivity login = start(new Intent(app, FragmentBackgroundActivity.class)
                .putExtra("launch_item", "105").putExtra("url", host.baseUrl() + "/home"));
        settle();
        assertEquals(4, PreferenceHelper.getRestoreLoginStatus(app));
        // The asid the host holds for member 100000001 is stored encrypted, so it is compared
        // after decrypting.
        assertEquals(host.data().user("100000001").asid, AesCipherUtil.decrypt(PreferenceHelper.getAsid(app)));
        Uri url = Uri.parse(next(login, MainActivityImpl.class).getStringExtra("url"));
        // The portal is sent to the migration login path, and the static flag stays set while that
        // login runs.
        assertEquals("/android/migrationLogin", url.getPath());
        assertTrue(AppConfig.RestoreState.doingRestoreLogin);
    }

    @Test
    public void neverAskAgainOpensTheSettingsAndChecksAgainOnReturn() throws Exception {
        restoredDevice(PHONE);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        // Denied, and not on the first check, so the screen treats the permission as refused for
        // good and its dialog leads to the app's settings.
        PreferenceHelper.setFirstPermissionCheckReadPhoneNumbers(app, false);
        ActivityController<FragmentBackgroundActivity> screen = Robolectric.buildActivity(FragmentBackgroundActivity.class).setup();
        idle();
        clickDialog(R.string.dialog_msg_restore_tel_permission_none);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        // Pausing and resuming re-runs the permission check, which now finds the permission
        // granted and shows the other dialog.
        screen.pause().resume();
        idle();
        clickDialog(R.string.dialog_msg_restore_tel_permission_exist);
        next(screen.get(), MainActivityImpl.class);
    }

    @Test
    public void restoreStopsWhenPhoneNumberChangedOrPermissionDenied() throws Exception {
        // A saved number different from PHONE, so the restore login finds the phone number
        // changed.
        restoredDevice("08000000000");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        FragmentActivity login = start(new Intent(app, FragmentBackgroundActivity.class)
                .putExtra("launch_item", "105"));
        assertTrue(shown(login) instanceof MigrationSignInFragment);
        // Status 12 and the cleared flag end the restore; the sign-in form stays visible, and
        // after the change-number dialog no request has reached the host.
        assertEquals(12, PreferenceHelper.getRestoreLoginStatus(app));
        assertFalse(AppConfig.RestoreState.doingRestoreLogin);
        assertEquals(View.VISIBLE, shown(login).getView().getVisibility());
        clickDialog(R.string.dialog_change_telno);
        assertTrue(host.server().received().isEmpty());

        restoredDevice(PHONE);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        FragmentActivity screen = start(new Intent(app, FragmentBackgroundActivity.class));
        clickDialog(R.string.dialog_msg_restore_tel_permission_none);
        // Delivers a denial straight to the fragment's permission callback, as the system would
        // after the prompt.
        shown(screen).onRequestPermissionsResult(RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal(),
                new String[]{Manifest.permission.READ_PHONE_NUMBERS}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied permission ends the restore with status -100, clears the JWT, and still
        // forwards to the portal.
        assertEquals(-100, PreferenceHelper.getRestoreLoginStatus(app));
        assertFalse(AppConfig.RestoreState.doingRestoreLogin);
        assertEquals("", PreferenceHelper.getJwt(app));
        next(screen, MainActivityImpl.class);
    }

    @Test
    public void restoreJobSendsTheTokenOnlyWhenAsked() throws Exception {
        PreferenceHelper.setJwt(app, host.data().issueJwt("100000001"));
        PreferenceHelper.setFcmToken(app, "restored-token");
        PreferenceHelper.setRequestFcmToken(app, false);
        RestoreJobService service = Robolectric.buildService(RestoreJobService.class).create().get();

        // onStartJob returns false in both cases, so the scheduler treats the job as done. With
        // the request flag off, no token is sent.
        assertFalse(service.onStartJob(null));
        assertTrue(host.server().received("/apis/v1/fcmtoken").isEmpty());

        PreferenceHelper.setRequestFcmToken(app, true);
        assertFalse(service.onStartJob(null));
        // With the flag on, the stored token reaches the host for the JWT's member, and the flag
        // is lowered so it is not sent again.
        assertEquals("restored-token", host.data().user("100000001").fcmToken);
        assertFalse(PreferenceHelper.isRequestFcmToken(app));
    }

    // ---- helpers ----

    /**
     * Full backup through the agent, then what a restore on another device does: a key store
     * without the old keys, the preference files handed to onRestoreFile, the shared preferences
     * reloaded (as the framework does after each file) and onRestoreFinished.
     */
    private LamembersPrefsBackupAgent backupAndRestoreOnNewDevice(String userId, String password, String jwt)
            throws Exception {
        // Written in plain form; the agent's backup produces the encrypted copies that the
        // getBackup getters return.
        PreferenceHelper.setTelno(app, PHONE);
        PreferenceHelper.setSimpleRegistUserId(app, userId);
        PreferenceHelper.setSimpleRegistPassword(app, password);
        PreferenceHelper.setJwt(app, jwt);
        LamembersPrefsBackupAgent agent = Robolectric.buildBackupAgent(LamembersPrefsBackupAgent.class).create().get();
        // Long.MAX_VALUE as the quota, so size never limits the backup.
        agent.onFullBackup(new FullBackupDataOutput(Long.MAX_VALUE));
        // Waits for pending SharedPreferences apply writes, so the files read below already hold
        // the backup values.
        QueuedWork.waitToFinish();
        assertEncrypted(PHONE, PreferenceHelper.getBackupTelno(app));
        assertEncrypted(userId, PreferenceHelper.getBackupSimpleRegistUserId(app));
        assertEncrypted(password, PreferenceHelper.getBackupSimpleRegistPassword(app));
        assertEncrypted(jwt, PreferenceHelper.getBackupJwt(app));
        // The default shared preferences file and its _backup companion, both kept as raw bytes to
        // replay on the new device.
        String mainName = app.getPackageName() + "_preferences";
        String backupName = mainName + "_backup";
        byte[] mainFile = Files.readAllBytes(app.getSharedPreferencesPath(mainName).toPath());
        byte[] backupFile = Files.readAllBytes(app.getSharedPreferencesPath(backupName).toPath());

        ((Map<?, ?>) ReflectionHelpers.getStaticField(FakeAndroidKeyStore.class, "KEYS")).clear();
        // Together with the emptied key store, empty preference files stand for the new device
        // before restore.
        app.getSharedPreferences(mainName, 0).edit().clear().commit();
        app.getSharedPreferences(backupName, 0).edit().clear().commit();
        restoreFile(agent, mainFile, app.getSharedPreferencesPath(mainName));
        restoreFile(agent, backupFile, app.getSharedPreferencesPath(backupName));
        agent.onRestoreFinished();
        QueuedWork.waitToFinish();
        return agent;
    }

    private static void assertEncrypted(String plain, String backedUp) {
        assertEquals(plain, AesCipherUtil.decrypt(backedUp));
        if (!plain.isEmpty()) {
            assertNotEquals(plain, backedUp);
        }
    }

    private static void restoreFile(LamembersPrefsBackupAgent agent, byte[] content, File destination) throws Exception {
        // Writes the saved bytes to a temporary file and passes it as a read-only stream with its
        // full length, TYPE_FILE and mode 0600; try-with-resources closes the descriptor after
        // onRestoreFile.
        File incoming = File.createTempFile("restore", ".xml");
        Files.write(incoming.toPath(), content);
        try (ParcelFileDescriptor data = ParcelFileDescriptor.open(incoming, ParcelFileDescriptor.MODE_READ_ONLY)) {
            agent.onRestoreFile(data, content.length, destination, BackupAgent.TYPE_FILE, 0600, 0);
        }
        // Reloading after each file mirrors the framework, so the agent's later reads, including
        // in onRestoreFinished, see the restored values.
        agent.reloadSharedPreferences();
    }

    /**
     * What the backup agent leaves for the next start: restore login pending for member 1 (the FCM
     * token is the one the host's Firebase Messaging handed in at that start).
     */
    private void restoredDevice(String savedPhone) {
        // The state the agent leaves after restore: member 1's credentials, an old JWT, status 1
        // and the static flag on.
        PreferenceHelper.setSimpleRegistUserId(app, "100000001");
        PreferenceHelper.setSimpleRegistPassword(app, "pass1234");
        PreferenceHelper.setTelno(app, savedPhone);
        PreferenceHelper.setJwt(app, "jwt-old");
        PreferenceHelper.setRestoreLoginStatus(app, 1);
        AppConfig.RestoreState.doingRestoreLogin = true;
        simReady(app);
    }

    /** Starts the activity; a MainActivity is followed to the screen it opens. */
    private FragmentActivity start(Intent intent) {
        // The intent must name a component. A MainActivity is run first, and the
        // FragmentBackgroundActivity it forwards to is built in its place, so the caller always
        // gets a FragmentBackgroundActivity.
        if (MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            idle();
            intent = next(main, FragmentBackgroundActivity.class);
        }
        FragmentActivity screen = Robolectric.buildActivity(FragmentBackgroundActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private void clickDialog(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Identifies the dialog by its message in the app's own dialog layout, then presses its
        // positive button and drains the looper so the click's effects are visible.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        dialog.findViewById(R.id.dialogPositiveButton).performClick();
        idle();
    }
}
