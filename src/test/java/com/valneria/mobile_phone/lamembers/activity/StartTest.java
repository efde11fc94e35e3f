/*
 * Follows the launcher intent through MainActivity to the screen it forwards to: the
 * permission-for-use fragment for a new user, the portal for a registered one, the restore screen
 * while a restore login is pending, or an unsupported-device dialog that starts nothing. launch
 * mirrors how the system treats an activity that finishes in onCreate, and next checks both the
 * forwarded class and that MainActivity finished. PortalTest reuses launch to reach the portal.
 */
package com.valneria.mobile_phone.lamembers.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.dialog.PermissionForUseFragment;
import com.valneria.mobile_phone.lamembers.dialog.RestorePermissionFragment;
import com.valneria.mobile_phone.lamembers.host.Host;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher intent into MainActivity and the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context app;

    @Before
    public void setUp() {
        // Every test starts on a supported model with the static restore flag off; single tests
        // override either, and the one that sets the flag restores it in finally because it
        // outlives the test.
        ShadowBuild.setModel("F-51C");
        AppConfig.RestoreState.doingRestoreLogin = false;
        app = RuntimeEnvironment.getApplication();
    }

    private Intent launcherIntent() {
        // The intent the manifest's launcher entry produces, including the FLAG_ACTIVITY_NEW_TASK
        // that the registered-user test expects to be passed on.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Runs MainActivity as the system does: an activity that finishes in onCreate is not resumed. */
    static MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        // Checked right after create, so a MainActivity that forwards and finishes never reaches
        // start or resume.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // Runs work MainActivity posted to the main thread, such as its forward or the device
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Intent next(MainActivity main, Class<?> expected) {
        // Fails with a NullPointerException when MainActivity started nothing.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue("MainActivity finishes after forwarding", main.isFinishing());
        return next;
    }

    private static Fragment shownFragment(Intent intent) {
        FragmentBackgroundActivity screen =
                Robolectric.buildActivity(FragmentBackgroundActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment in the container once the screen is set up and its posted work has run.
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }

    @Test
    public void newUserOnSupportedModelIsAskedForPermissionForUse() {
        MainActivity main = launch(launcherIntent());
        Intent next = next(main, FragmentBackgroundActivity.class);
        assertNull("no unsupported-device dialog", ShadowDialog.getLatestDialog());
        assertTrue(shownFragment(next) instanceof PermissionForUseFragment);
    }

    @Test
    public void registeredUserGoesToThePortal() {
        PreferenceHelper.setRegistedUser(app, true);
        PreferenceHelper.setJwt(app, Host.current().data().issueJwt("100000001"));

        MainActivity main = launch(launcherIntent());
        Intent next = next(main, MainActivityImpl.class);
        assertTrue("launcher flags are passed on",
                (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A widget launch replaces the flags by CLEAR_TOP and hands its extras on.
        Intent widget = launcherIntent().putExtra("widgetName", "widget4x1").putExtra("push", true);
        main = launch(widget);
        next = next(main, MainActivityImpl.class);
        // Exactly CLEAR_TOP: the launcher's NEW_TASK is dropped, not merely joined.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertEquals("widget4x1", next.getStringExtra("widgetName"));
        assertTrue(next.getBooleanExtra("push", false));
    }

    @Test
    public void pendingRestoreOpensTheRestoreScreenEvenForARegisteredUser() {
        PreferenceHelper.setRegistedUser(app, true);
        // Restore status 1 together with the static flag marks a pending restore, and this wins
        // over the registered flag.
        PreferenceHelper.setRestoreLoginStatus(app, 1);
        AppConfig.RestoreState.doingRestoreLogin = true;
        try {
            MainActivity main = launch(launcherIntent());
            Intent next = next(main, FragmentBackgroundActivity.class);
            assertTrue(shownFragment(next) instanceof RestorePermissionFragment);
        } finally {
            AppConfig.RestoreState.doingRestoreLogin = false;
        }
    }

    @Test
    public void unsupportedModelStaysOnTheUnsupportedDeviceDialog() {
        // A model outside the supported set, so the registered flag never gets past the device
        // check.
        ShadowBuild.setModel("Pixel 8");
        PreferenceHelper.setRegistedUser(app, true);

        MainActivity main = launch(launcherIntent());
        assertNull("nothing is started", shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_msg_specific_device),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse("back cannot close it", shadowOf(dialog).isCancelable());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("its button closes the app", main.isFinishing());
    }
}
