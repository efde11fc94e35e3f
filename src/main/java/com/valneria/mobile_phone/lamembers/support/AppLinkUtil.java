package com.valneria.mobile_phone.lamembers.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.activity.MainActivity;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.config.AppConfig;

/**
 * App Links (https links that open this app) and the in-app start of site pages.
 * <p>
 * A link that carries a "func" query parameter (and, for func "internalURL", a "url" parameter) is
 * turned by createLinkIntent into an intent with "func"/"url" extras, which MainActivityImpl keeps
 * and runs once the home page is reached. Any other link is a page of the site: its url is the App
 * Link URL that MainActivity hands on as the "url" extra.
 */
public class AppLinkUtil {

    public static final String EXTRA_FUNC = "func";
    public static final String EXTRA_URL = "url";
    public static final String FUNC_INTERNAL_URL = "internalURL";
    public static final String FUNC_MYPAGE = "mypage";

    private final String appLinkUrl;

    /**
     * Reads the App Link URL of a launch intent: the https/http link a VIEW intent carries.
     */
    public AppLinkUtil(Intent intent) {
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && isWebLink(data)) {
            appLinkUrl = data.toString();
        } else {
            appLinkUrl = null;
        }
    }

    public String getAppLinkUrl() {
        return appLinkUrl;
    }

    public boolean hasAppLinkUrl() {
        return appLinkUrl != null && !appLinkUrl.isEmpty();
    }

    private static boolean isWebLink(Uri uri) {
        return uri != null && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()));
    }

    /**
     * Sets the stored jwt (the site's auth token) as cookie of the site when the cookie is missing,
     * so pages opened from links and widgets are signed in.
     */
    public static void initAuthToken() {
        String jwt = PreferenceHelper.getJwt(AtFwebSiteApplication.getInstance());
        if (jwt.isEmpty()) {
            Logger.logDebug("initAuthToken: no jwt");
            return;
        }
        String baseUrl = AppConfig.getBaseUrl();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(baseUrl);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("jwt=")) {
                    return;
                }
            }
        }
        Logger.logDebug("initAuthToken: set jwt cookie");
        cookieManager.setCookie(baseUrl, "jwt=" + jwt);
        cookieManager.flush();
    }

    /**
     * Turns an App Link launch intent with a "func" query parameter into an intent with the
     * "func" and "url" extras.
     *
     * @return the new intent, or null when the intent is no such link
     */
    public static Intent createLinkIntent(Activity activity, Intent intent) {
        Uri data = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || !isWebLink(data)) {
            return null;
        }
        String func = data.getQueryParameter(EXTRA_FUNC);
        if (func == null || func.isEmpty()) {
            return null;
        }
        Logger.logInfo("createLinkIntent func:" + func);
        Intent linkIntent = new Intent(activity, MainActivity.class);
        linkIntent.putExtra(EXTRA_FUNC, func);
        String url = data.getQueryParameter(EXTRA_URL);
        if (url != null && !url.isEmpty()) {
            linkIntent.putExtra(EXTRA_URL, url);
        }
        return linkIntent;
    }

    /**
     * Opens the url in the app's WebView screen. Starts a new task, so it works from a receiver.
     *
     * @return true when the screen was started
     */
    public static boolean startInternalUrl(Context context, String url) {
        Logger.logInfo("startInternalUrl execution");
        Intent intent = new Intent(context, MainActivityImpl.class);
        // CLEAR_TOP brings an existing MainActivityImpl forward instead of stacking another one
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_URL, url);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError("startInternalUrl failed:" + e);
            return false;
        }
        return true;
    }

    /**
     * Runs the function an App Link names.
     *
     * @return true when a screen was started
     */
    public static boolean startAppLinkByFunc(Context context, String func) {
        Logger.logInfo("startAppLinkByFunc:" + func);
        if (FUNC_MYPAGE.equals(func)) {
            return startMypage(context);
        }
        Logger.logDebug("unknown AppLink func:" + func);
        return false;
    }

    public static boolean startMypage(Context context) {
        return startInternalUrl(context, AppConfig.getMypagePath());
    }
}
