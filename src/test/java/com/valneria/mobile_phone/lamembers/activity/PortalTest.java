/*
 * Drives the WebView portal the way a user reaches it. Each test launches MainActivity with an
 * intent, follows the activity it starts into MainActivityImpl, and checks what the WebView
 * loaded, which cookies were set and how the page's navigations are handled. Navigation calls the
 * WebViewClient's shouldOverrideUrlLoading with a synthetic request: true means the app took the
 * URL (another app, another activity, finishing), and false means the URL is left to the WebView.
 * The update tests also wait on the shared TaskExecutor so the dialogs it produces exist before
 * they are read.
 */
package com.valneria.mobile_phone.lamembers.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.config.TaskExecutor;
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

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WebView portal (MainActivityImpl), reached through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private Context app;
    private Host host;
    /**
     * Set by signIn and compared with cookies and stored preferences; it stays null in tests that
     * never sign in.
     */
    private String jwt;
    /**
     * Kept so later intents can be handed to the same running portal through newIntent, as a
     * singleTop activity receives them.
     */
    private ActivityController<MainActivityImpl> controller;
    private MainActivityImpl portal;
    /**
     * The first WebView found by a depth-first search of the portal's decor view.
     */
    private WebView webView;

    @Before
    public void setUp() {
        // Every test runs as this model; StartTest shows that a model outside the supported set
        // stops on an unsupported-device dialog instead of forwarding.
        ShadowBuild.setModel("F-51C");
        // This flag is static and lives for the whole test run, so each test resets it before
        // launching anything.
        AppConfig.RestoreState.doingRestoreLogin = false;
        app = RuntimeEnvironment.getApplication();
        host = Host.current();
    }

    private void signIn() {
        // A token the host issues for member 100000001. Storing it together with the registered
        // flag is what makes the portal open signed in rather than on the login page.
        jwt = host.data().issueJwt("100000001");
        PreferenceHelper.setRegistedUser(app, true);
        PreferenceHelper.setJwt(app, jwt);
    }

    /** Launches MainActivity with the intent and opens the portal it forwards to. */
    private void open(Intent launch) {
        launch.setClassName(app, MainActivity.class.getName());
        // StartTest.launch skips start and resume when MainActivity finishes in onCreate, as the
        // system does.
        MainActivity main = StartTest.launch(launch);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails with a NullPointerException if MainActivity started nothing, and with a mismatch
        // if it forwarded elsewhere.
        assertEquals(MainActivityImpl.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivityImpl.class, next).setup();
        portal = controller.get();
        webView = find(portal.getWindow().getDecorView());
        // Drains main-thread work queued during setup, such as the first page load, so loaded()
        // reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(portal).clearNextStartedActivities(); // the notification permission request
    }

    /**
     * Searches depth-first, children in index order, and returns the first WebView it meets, or
     * null when none lies under the view.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String loaded() {
        // The last URL passed to loadUrl, not any page the client was only asked about through
        // navigate.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The page asks to navigate to the url, as the WebView asks its client. */
    private boolean navigate(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client is called directly, so nothing actually loads; false only says the client
        // would leave the URL to the WebView.
        return client.shouldOverrideUrlLoading(webView, request(url, true));
    }

    /** A GET the WebView makes, for the page itself (main frame) or for a part of it. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private Intent started() {
        // Pops the oldest intent the portal started, so each call consumes one, and returns null
        // once none are left.
        return shadowOf(portal).getNextStartedActivity();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void registeredUserSeesTheHomePageSignedIn() {
        signIn();
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(AppConfig.getHomePath(), loaded());
        // The JWT reaches the site as a cookie on the host's base URL.
        assertTrue(CookieManager.getInstance().getCookie(host.baseUrl()).contains("jwt=" + jwt));
    }

    @Test
    public void signInRedirectStoresTheAccountFromTheSite() {
        PreferenceHelper.setRegistedUser(app, true);
        open(new Intent(Intent.ACTION_MAIN));
        Uri login = Uri.parse(loaded());
        assertEquals("without jwt the login page opens", "/android/login", login.getPath());
        // The login query also carries the terms version and the FCM token obtained at start.
        assertEquals("2", login.getQueryParameter("terms_of_use"));
        assertFalse("the token handed in at start", login.getQueryParameter("fcm_token").isEmpty());
        PreferenceHelper.setRegistedUser(app, false); // so the redirect's value shows

        jwt = host.data().issueJwt("100000002");
        // The site's redirect carries the account in its query: the JWT, the registered flag, and
        // the simple-registration id and password. The client stores each into preferences and
        // still lets the page load.
        boolean handled = navigate(host.baseUrl() + "/android/redirect?jwt=" + jwt
                + "&registedUser=1&simpleRegistUserId=100000002&simpleRegistUserPw=word5678");
        assertFalse("the redirect page itself loads in the WebView", handled);
        assertEquals(jwt, PreferenceHelper.getJwt(app));
        assertTrue(PreferenceHelper.isRegistedUser(app));
        assertEquals("100000002", PreferenceHelper.getSimpleRegistUserId(app));
        assertEquals("word5678", PreferenceHelper.getSimpleRegistPassword(app));
        assertEquals("the push user id comes from the backend", "000000002", PreferenceHelper.getUserId(app));

        // The same path on another host is not the site's: nothing is stored, it opens outside.
        assertTrue(navigate("https://other.example/android/redirect?jwt=forged&registedUser=0"));
        assertEquals(jwt, PreferenceHelper.getJwt(app));
        assertTrue(PreferenceHelper.isRegistedUser(app));
        // A host other than the site's is handed to another app with ACTION_VIEW rather than
        // loaded.
        assertEquals(Intent.ACTION_VIEW, started().getAction());
    }

    @Test
    public void appLinkOpensItsPageOrRunsItsFunctionOnceHomeIsReached() {
        signIn();
        String article = host.baseUrl() + "/article/12";
        open(view(article));
        assertEquals(article, loaded());

        // func=mypage does not load directly: home loads first, and the function waits until the
        // page navigates to home.
        open(view(host.baseUrl() + "/applink?func=mypage"));
        assertEquals(AppConfig.getHomePath(), loaded());
        // Reaching home makes the client restart MainActivityImpl carrying the pending function,
        // and it returns true so the WebView does not load home itself.
        assertTrue(navigate(AppConfig.getHomePath()));
        Intent mypage = started();
        assertEquals(MainActivityImpl.class.getName(), mypage.getComponent().getClassName());
        controller.newIntent(mypage); // singleTop: the running portal gets it
        assertEquals(AppConfig.getMypagePath(), loaded());
        // The pending function was consumed by the first visit, so a second visit to home is left
        // to the WebView.
        assertFalse("the function runs once", navigate(AppConfig.getHomePath()));

        // Not signed in: the login page comes first, the linked page once the site signs in and goes home.
        PreferenceHelper.setJwt(app, "");
        String page = host.baseUrl() + "/campaign/7";
        // The target page travels URL-encoded in the applink's url parameter.
        open(view(host.baseUrl() + "/applink?func=internalURL&url=" + Uri.encode(page)));
        assertEquals("/android/login", Uri.parse(loaded()).getPath());
        // The redirect stores the earlier token again; this is the sign-in the pending link waits
        // for before it runs.
        navigate(host.baseUrl() + "/android/redirect?jwt=" + jwt);
        assertTrue(navigate(AppConfig.getHomePath()));
        controller.newIntent(started());
        assertEquals(page, loaded());
    }

    @Test
    public void linksToOtherAppsAndSchemesLeaveTheWebView() {
        signIn();
        open(new Intent(Intent.ACTION_MAIN));
        // With checkActivities on, startActivity throws for intents that nothing resolves, which
        // is how the missing mail app and the unexported component end up with no started intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Registers a browser that answers https VIEW intents, so web links outside the site have
        // a target while other schemes such as mailto have none.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        // Page link to an app that is not installed: its store page.
        assertTrue(navigate(host.baseUrl() + "/deeplink/Pihz"));
        Intent store = started();
        assertEquals("play.google.com", store.getData().getHost());
        assertEquals("com.valneria.mobile_phone.rakurakucommunity", store.getData().getQueryParameter("id"));

        // Page link "home": this app's start screen with the home page; the home page itself loads.
        assertTrue(navigate("https://links.example/app/home"));
        Intent home = started();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(AppConfig.getHomePath(), home.getStringExtra("url"));
        // The home path itself is left to the WebView and starts nothing.
        assertFalse(navigate(AppConfig.getHomePath()));
        assertNull(started());

        // Article link to a component of this app that is not exported: refused.
        assertTrue(navigate(host.baseUrl() + "/article/x=" + app.getPackageName() + "="
                + MainActivityImpl.class.getName()));
        assertNull(started());

        // No mail app: the mail link stays handled and nothing opens.
        assertTrue(navigate("mailto:help@example.com"));
        assertNull(started());

        // intent: links with launch_item 1 open the pre-login check for the site's url.
        String page = host.baseUrl() + "/signup";
        // An intent: URI with string extras; launch_item 1 forwards the url extra to
        // FragmentBackgroundActivity and finishes the portal.
        assertTrue(navigate("intent:#Intent;S.launch_item=1;S.url=" + Uri.encode(page) + ";end"));
        Intent check = started();
        assertEquals(FragmentBackgroundActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("1", check.getStringExtra("launch_item"));
        assertEquals(page, check.getStringExtra("url"));
        assertTrue(portal.isFinishing());
    }

    @Test
    public void mailAndOutsideLinksOpenOtherAppsWhileSiteLinksStay() {
        signIn();
        open(new Intent(Intent.ACTION_MAIN));

        assertTrue(navigate("mailto:help@example.com"));
        // checkActivities is off in this test, so the SENDTO intent for mailto is recorded instead
        // of failing to resolve.
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        assertTrue(navigate("https://news.example/story"));
        Intent outside = started();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.example/story", outside.getDataString());
        // This Google Forms address stays in the WebView like the site's own pages, unlike other
        // outside hosts.
        assertFalse(navigate("https://docs.google.com/forms/abc"));
        assertFalse(navigate(host.baseUrl() + "/mypage"));
        assertNull(started());
        assertFalse(portal.isFinishing());

        assertTrue("launch_item 3 closes the portal", navigate("intent:#Intent;S.launch_item=3;end"));
        assertTrue(portal.isFinishing());
    }

    @Test
    public void clearAllDataAlsoSignsOutOfTheSite() {
        signIn();
        open(new Intent(Intent.ACTION_MAIN));
        assertTrue(CookieManager.getInstance().getCookie(host.baseUrl()).contains("jwt=" + jwt));

        // launch_item 2 clears the app's data; the looper then runs so the clearing work posted to
        // it, cookie removal included, completes before the checks.
        assertTrue(navigate("intent:#Intent;S.launch_item=2;end"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PreferenceHelper.getJwt(app));
        String cookies = CookieManager.getInstance().getCookie(host.baseUrl());
        // The cookie store may return null once it is empty, so either outcome passes as long as
        // no jwt cookie remains.
        assertTrue(cookies == null || !cookies.contains("jwt="));
        assertTrue(portal.isFinishing());
    }

    @Test
    public void dynamicLinkOpensThePortalAtItsDeepLink() {
        String deepLink = host.baseUrl() + "/campaign/walk";
        Intent link = view("https://example.page.link/walk");
        // Packs the link data into the intent extra that Firebase Dynamic Links reads, so the
        // activity finds the deep link without a Play services lookup.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(link.getDataString(), deepLink, 0, 0L, null, null),
                link, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        // Resolving through the package manager confirms that the manifest routes the short link
        // to DynamicLinkActivity.
        ActivityInfo target = app.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(DynamicLinkActivity.class.getName(), target.name);

        DynamicLinkActivity activity = Robolectric.buildActivity(DynamicLinkActivity.class,
                link.setClassName(target.packageName, target.name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityImpl.class.getName(), next.getComponent().getClassName());
        // The deep link, not the short link, becomes the portal's url extra.
        assertEquals(deepLink, next.getStringExtra("url"));
        assertTrue(activity.isFinishing());

        // Without the link data the lookup goes to Play services, which fails into the failure listener.
        activity = Robolectric.buildActivity(DynamicLinkActivity.class,
                view("https://example.page.link/walk").setClassName(target.packageName, target.name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /** Waits until every task queued on the shared TaskExecutor so far has run, then runs the main looper. */
    public static void awaitTaskExecutor() throws InterruptedException {
        // Queues processors plus two tasks, each of which blocks until all of them have started.
        // They can only all run at once when that many pool workers are free, so done reaching
        // zero means the work queued ahead of them has been taken up. If the executor cannot run
        // that many tasks together, allBusy never opens and the 30-second wait fails the test.
        int threads = Runtime.getRuntime().availableProcessors() + 2;
        CountDownLatch allBusy = new CountDownLatch(threads);
        CountDownLatch done = new CountDownLatch(threads);
        for (int i = 0; i < threads; i++) {
            TaskExecutor.getInstance().execute(() -> {
                allBusy.countDown();
                try {
                    // The interrupt is swallowed, so an interrupted task still counts down done
                    // and cannot stall the wait.
                    allBusy.await();
                } catch (InterruptedException ignored) {
                }
                done.countDown();
            });
        }
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Results the executor's work posted to the main thread, such as showing the update
        // dialog, run only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog updateDialog(String version) throws InterruptedException {
        host.data().setVersion(version);
        // Cleared so that getLatestDialog returns null when this launch shows no dialog.
        ShadowDialog.reset();
        // Counts requests before the launch; exactly one more request for version.txt proves that
        // this launch checked the version.
        int checks = host.server().received("/version.txt").size();
        open(new Intent(Intent.ACTION_MAIN));
        awaitTaskExecutor();
        assertEquals(checks + 1, host.server().received("/version.txt").size());
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // The click's posted work, such as finishing the portal, runs only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void versionFileDecidesBetweenMustAndOptionalUpdate() throws InterruptedException {
        signIn();
        // Compared with the installed 2.1 (the "same version" case below), a higher major version
        // forces the update, a higher minor version only offers it, and an equal version or an
        // older major version shows nothing.
        Dialog must = updateDialog("3.0");
        assertEquals(app.getString(R.string.must_update), message(must));
        // A required update cannot be dismissed with back, only through its buttons.
        assertFalse(shadowOf(must).isCancelable());
        click(must, DialogInterface.BUTTON_NEGATIVE);
        assertTrue("declining a required update closes the portal", portal.isFinishing());

        Dialog optional = updateDialog("2.2");
        assertEquals(app.getString(R.string.option_update), message(optional));
        assertTrue(shadowOf(optional).isCancelable());
        click(optional, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(portal.isFinishing());

        assertNull("same version", updateDialog("2.1"));
        assertNull("older major, newer minor", updateDialog("1.9"));
    }
}
