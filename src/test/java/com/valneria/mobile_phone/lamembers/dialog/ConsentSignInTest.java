/*
 * Robolectric tests of the first-start flow inside FragmentBackgroundActivity: the consent
 * fragment, its terms web page, the pre-login SIM check and the migration sign-in. The consent
 * texts come from a JSON object in host storage with three data sets. Sign-in sends encrypted
 * credentials to the test backend, and the test inspects the intent of the activity started next.
 * The public static helpers (settle, idle, shown, next, simReady) drive the main looper and the
 * app's background executor. Tests change shared state: the Host backend, AppConfig static fields
 * and the app's preferences.
 */
package com.valneria.mobile_phone.lamembers.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.activity.FragmentBackgroundActivity;
import com.valneria.mobile_phone.lamembers.activity.MainActivity;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.activity.PortalTest;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseMigrator;
import com.valneria.mobile_phone.lamembers.host.BackendData;
import com.valneria.mobile_phone.lamembers.host.BackendServer;
import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.AesCipherUtil;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** First start: the consent screen, its terms page and sign-in with registration number and password. */
@RunWith(RobolectricTestRunner.class)
public class ConsentSignInTest {
    /**
     * simReady puts this number on the SIM, and the sign-in assertions compare it after decrypting
     * it.
     */
    private static final String PHONE = "09012345678";

    private Application app;
    private Host host;

    @Before
    public void setUp() {
        // The model set here is checked later as the plain modelno query parameter.
        ShadowBuild.setModel("F-51C");
        app = RuntimeEnvironment.getApplication();
        host = Host.current();
        // This static flag is cleared before every test, so no test starts in restore-login mode.
        AppConfig.RestoreState.doingRestoreLogin = false;
    }

    @Test
    public void firstStartShowsStoredConsentThenTermsThenStartOpensMain() throws Exception {
        // Only data_set_2 is filled, which is why the stored dataset number is 2.
        host.putStorageObject("permissionforuse/lamembers_permissionforuse.txt", dataSets(
                "", "", "",
                "Walk and save", "Let's go", "start.png",
                "", "", "").getBytes(StandardCharsets.UTF_8));
        // The image named in data set 2 is stored, so the download succeeds and the permission
        // image is visible.
        host.putStorageObject("permissionforuse/start.png", png());

        Activity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle();
        // next asserts that MainActivity started FragmentBackgroundActivity, and the test builds
        // the screen from that same intent.
        FragmentActivity screen = Robolectric.buildActivity(FragmentBackgroundActivity.class,
                next(main, FragmentBackgroundActivity.class)).setup().get();
        idle();
        assertTrue(shown(screen) instanceof PermissionForUseFragment);
        assertEquals("Walk and save", text(screen, R.id.title));
        assertEquals("Let's go", text(screen, R.id.startButton));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.permission).getVisibility());
        assertEquals(2L, (long) PreferenceHelper.getPermissionForUseDatasetNumber(app));

        screen.findViewById(R.id.termsOfUseLink).performClick();
        idle();
        assertTrue(shown(screen) instanceof TermsOfUseFragment);
        WebView terms = screen.findViewById(R.id.agree_webView);
        assertEquals(AppConfig.getTermsOfUseUrl(), shadowOf(terms).getLastLoadedUrl());
        // A missing picture leaves the page; the page itself failing shows the network error.
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // The false flag marks a sub-resource request, so its 404 must not replace the page.
        shadowOf(terms).getWebViewClient().onReceivedHttpError(terms,
                PortalTest.request(AppConfig.getTermsOfUseUrl() + "/logo.png", false), notFound);
        assertNull(shadowOf(terms).getLastLoadDataWithBaseURL());
        // The same 404 on the main-frame request loads the error HTML.
        shadowOf(terms).getWebViewClient().onReceivedHttpError(terms, PortalTest.request(AppConfig.getTermsOfUseUrl(), true), notFound);
        assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.startsWith("Could not connect.<br>"));
        screen.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(shown(screen) instanceof PermissionForUseFragment);

        assertFalse(PreferenceHelper.isAgreed(app));
        screen.findViewById(R.id.startButton).performClick();
        idle();
        // next fails unless MainActivityImpl was the activity started next.
        next(screen, MainActivityImpl.class);
        assertTrue(PreferenceHelper.isAgreed(app));
        assertTrue(PreferenceHelper.isPermissionForUse(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void consentDataWithoutImageOrUnreadableKeepsDefaults() {
        // The Firebase init result is marked as successful before fetchPermissionForUse is called
        // directly, without a start screen.
        PreferenceHelper.setFirebaseInitResult(app, true);
        // Only data set 3 has texts, and it has no image name, so the image result stays false and
        // the permission view is invisible.
        host.putStorageObject("permissionforuse/lamembers_permissionforuse.txt",
                dataSets("", "", "", "", "", "", "Third", "Begin", "").getBytes(StandardCharsets.UTF_8));
        FirebaseMigrator.fetchPermissionForUse(app);
        idle();
        assertEquals("Third", PreferenceHelper.getPermissionForUseTitleText(app));
        assertEquals(3L, (long) PreferenceHelper.getPermissionForUseDatasetNumber(app));
        assertFalse(PreferenceHelper.isPermissionForUseImageDownRoadResult(app));
        FragmentActivity screen = Robolectric.buildActivity(FragmentBackgroundActivity.class).setup().get();
        idle();
        assertEquals("Begin", text(screen, R.id.startButton));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.permission).getVisibility());

        // Not JSON: the stored texts fall back to empty and the default screen.
        PreferenceHelper.setPermissionForUseExecute(app, false);
        host.putStorageObject("permissionforuse/lamembers_permissionforuse.txt", "{oops".getBytes(StandardCharsets.UTF_8));
        FirebaseMigrator.fetchPermissionForUse(app);
        idle();
        assertEquals("", PreferenceHelper.getPermissionForUseTitleText(app));
        assertEquals(0L, (long) PreferenceHelper.getPermissionForUseDatasetNumber(app));
    }

    @Test
    public void signInWithNumberAndPasswordReachesBackendAndOpensMigrationLogin() throws Exception {
        // Launch item "4" with a READY SIM and the phone permission leads to
        // MigrationSignInFragment.
        FragmentActivity screen = openSignIn("4", host.baseUrl() + "/mypage");
        assertTrue(shown(screen) instanceof MigrationSignInFragment);

        login(screen, "100000001", "pass1234");

        // The uid, pwd and telno query values are AES-encrypted and decrypted here with
        // AesCipherUtil. modelno is sent in plain text.
        BackendServer.Received auth = host.server().received("/common/authentication/rkxrkAuthenticate/encryptedToken/").get(0);
        assertEquals("100000001", AesCipherUtil.decrypt(auth.query.get("uid")));
        assertEquals("pass1234", AesCipherUtil.decrypt(auth.query.get("pwd")));
        assertEquals(PHONE, AesCipherUtil.decrypt(auth.query.get("telno")));
        assertEquals("F-51C", auth.query.get("modelno"));
        assertTrue(auth.authorization.startsWith("Basic "));
        BackendData.User user = host.data().user("100000001");
        // The first argument is the assertion message. The backend must have stored the app's FCM
        // token as the user's registration id.
        assertEquals("the token handed in at start", PreferenceHelper.getFcmToken(app), user.registrationId);

        // The asid is kept encrypted in preferences, and the same encrypted string is passed as
        // the query parameter below.
        assertEquals(user.asid, AesCipherUtil.decrypt(PreferenceHelper.getAsid(app)));
        assertEquals("100000001", PreferenceHelper.getSimpleRegistUserId(app));
        assertEquals("pass1234", PreferenceHelper.getSimpleRegistPassword(app));
        assertEquals(PHONE, PreferenceHelper.getTelno(app));
        Uri next = Uri.parse(next(screen, MainActivityImpl.class).getStringExtra("url"));
        assertEquals("/android/migrationLogin", next.getPath());
        assertEquals(PreferenceHelper.getAsid(app), next.getQueryParameter("asid"));
        // The url given at launch is passed through to the migration login page.
        assertEquals(host.baseUrl() + "/mypage", next.getQueryParameter("url"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signInErrorsShowTheirOwnMessage() throws Exception {
        // No url is passed here, because these tests check only error messages and never reach the
        // next activity.
        FragmentActivity screen = openSignIn("4", null);
        BackendData data = host.data();
        data.user("100000002").locked = true;
        // The backend now holds a locked user and a withdrawn user, so each login below hits a
        // different error branch.
        data.addUser("100000003", "gone0000", PHONE, 3).withdrawn = true;

        login(screen, "100000001", "");
        assertEquals(app.getString(R.string.dialog_msg_sign_in_no_require_error), error(screen));
        // The empty password is rejected before any request, so the server log stays empty.
        assertTrue(host.server().received().isEmpty());

        login(screen, "100000001", "wrong");
        assertEquals(app.getString(R.string.dialog_msg_login_ng), error(screen));
        login(screen, "100000009", "pass1234");
        assertEquals(app.getString(R.string.dialog_msg_login_ng), error(screen));
        login(screen, "100000002", "word5678");
        assertEquals(app.getString(R.string.dialog_msg_lock_error), error(screen));
        login(screen, "100000003", "gone0000");
        assertEquals(app.getString(R.string.dialog_msg_withdrawn), error(screen));
        data.setMaintenance(true);
        login(screen, "100000001", "pass1234");
        assertEquals(app.getString(R.string.dialog_msg_maintenance), error(screen));
        // Sign-in uses the web hosts, unlike the charging posts, so the web host map is pointed at
        // a port with no listener.
        for (int environment = 0; environment <= 2; environment++) {
            AppConfig.EnvironmentHosts.webHostsByEnvironment.put(environment, "http://127.0.0.1:9");
        }
        login(screen, "100000001", "pass1234");
        assertEquals(app.getString(R.string.dialog_msg_network_error), error(screen));

        // After every error the button is enabled again, no asid is stored and no activity is
        // started.
        assertTrue(screen.findViewById(R.id.loginButton).isEnabled());
        assertEquals("", PreferenceHelper.getAsid(app));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signInMenuRegistersThePhoneNumberAndOpensSignUpCompletion() throws Exception {
        // Launch item "1" stores the phone number and goes straight to sign-up completion, without
        // a login form.
        FragmentActivity screen = openSignIn("1", host.baseUrl() + "/top");
        idle();
        assertEquals(PHONE, PreferenceHelper.getTelno(app));
        assertEquals("1", PreferenceHelper.getLaunchItem(app));
        Uri next = Uri.parse(next(screen, MainActivityImpl.class).getStringExtra("url"));
        assertEquals("/android/easyRegister2", next.getPath());
        assertEquals(PHONE, AesCipherUtil.decrypt(next.getQueryParameter("telno")));
        assertEquals("community", next.getQueryParameter("sid"));
    }

    @Test
    public void noUsableSimGoesBackToMainWithTheUrl() {
        // An absent SIM makes PreLoginCheckFragment show the no-SIM dialog instead of a sign-in
        // form.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Intent intent = new Intent(app, FragmentBackgroundActivity.class)
                .putExtra("launch_item", "4").putExtra("url", "http://127.0.0.1/back");
        FragmentActivity screen = Robolectric.buildActivity(FragmentBackgroundActivity.class, intent).setup().get();
        idle();
        assertTrue(shown(screen) instanceof PreLoginCheckFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_msg_no_sim),
                ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        dialog.findViewById(R.id.dialogPositiveButton).performClick();
        assertEquals("http://127.0.0.1/back",
                next(screen, MainActivityImpl.class).getStringExtra("url"));
    }

    // ---- helpers ----

    /** A ready SIM whose number is PHONE, readable by the app once it holds the permission. */
    public static void simReady(Application app) {
        // A READY SIM, the phone-numbers permission and PHONE on the default subscription are what
        // openSignIn needs before the screen reads the number.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setReadPhoneNumbersPermission(true);
        shadowOf(subscriptions).setPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID, PHONE);
    }

    private FragmentActivity openSignIn(String launchItem, String url) {
        // The permission is granted before the activity is built, so the pre-login check can read
        // the number.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        simReady(app);
        Intent intent = new Intent(app, FragmentBackgroundActivity.class)
                .putExtra("launch_item", launchItem).putExtra("url", url);
        FragmentActivity screen = Robolectric.buildActivity(FragmentBackgroundActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private void login(FragmentActivity screen, String number, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.editRegistrationNumber)).setText(number);
        ((EditText) screen.findViewById(R.id.editPassword)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        // Clicking only queues the request, and settle runs it and its callbacks before the caller
        // asserts.
        settle();
    }

    private static String error(Activity screen) {
        // The visibility check makes error fail when no error is shown, instead of returning stale
        // text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorTextContainer).getVisibility());
        return ((TextView) screen.findViewById(R.id.errorTextView)).getText().toString();
    }

    /** Runs the background requests and the main-thread callbacks they post, in turn, until done. */
    public static void settle() throws Exception {
        AtFwebSiteApplication app = (AtFwebSiteApplication) AtFwebSiteApplication.getInstance();
        // Each round waits up to 20 seconds for a no-op task submitted to the background executor
        // and then drains the main looper. Four rounds let work that passes between the two
        // threads several times finish.
        for (int i = 0; i < 4; i++) {
            app.getBackgroundExecutor().submit(() -> { }).get(20, TimeUnit.SECONDS);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment shown(FragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The intent of the activity the given one started next, which must be of the given class. */
    public static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        // The component's class name must match exactly, so a subclass of the expected activity
        // fails.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Builds {"data_set_1":{...},"data_set_2":{...},"data_set_3":{...}}. Set n takes title, start
     * button text and image file name from v[3n], v[3n+1] and v[3n+2], so nine values are needed.
     * Values are written without escaping, so they must not contain quotes.
     */
    private static String dataSets(String... v) {
        StringBuilder json = new StringBuilder("{");
        for (int set = 0; set < 3; set++) {
            json.append(set == 0 ? "" : ",").append("\"data_set_").append(set + 1).append("\":{")
                    .append("\"title_text\":\"").append(v[set * 3]).append("\",")
                    .append("\"start_button_text\":\"").append(v[set * 3 + 1]).append("\",")
                    .append("\"image_file_name\":\"").append(v[set * 3 + 2]).append("\"}");
        }
        return json.append("}").toString();
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 8×8 bitmap is compressed into PNG bytes for the storage object.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
