/*
 * Sets up and releases the main WebView, and copies values from the site's redirect URL into
 * PreferenceHelper. Each save method reads only its own query parameter and stores it only when
 * that parameter is present. So one redirect URL may update any subset of the stored values, and
 * an absent one keeps its old value. The nested client only logs page loads and errors, by path.
 */
package com.valneria.mobile_phone.lamembers.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valneria.mobile_phone.lamembers.config.AppConfig;

/**
 * Set-up and release of the main WebView, and the values the site hands over with its
 * "/android/redirect" URL.
 */
public class WebViewHelper {

    /** Query parameters of the "/android/redirect" URL. */
    public static final String PARAM_JWT = "jwt";
    public static final String PARAM_REGISTED_USER = "registedUser";
    public static final String PARAM_SIMPLE_REGIST_USER_ID = "simpleRegistUserId";
    public static final String PARAM_SIMPLE_REGIST_USER_PW = "simpleRegistUserPw";

    /**
     * True when the app talks to a staging or development server (AppConfig.environment 1 or 2),
     * whose hosts ask for Basic authentication.
     */
    public static boolean isSpecialMode() {
        return AppConfig.environment == 1 || AppConfig.environment == 2;
    }

    /**
     * Turns on JavaScript and DOM storage and sends AppConfig.clientUserAgent as the user agent.
     * Call it before the first page load so that every request carries that agent.
     */
    public static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(AppConfig.clientUserAgent);
    }

    /**
     * The steps run in this order: stop loading, detach from the parent, clear the children, and
     * only then destroy. destroy comes last because a WebView should be out of the view hierarchy
     * when it is destroyed. The view must not be used after this call.
     */
    public static void releaseWebView(WebView webView) {
        webView.stopLoading();
        ViewParent parent = webView.getParent();
        // A WebView with no parent, such as one never attached, skips the removal.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
    }

    public static void saveJwtFromUri(Context context, Uri uri) {
        String jwt = uri.getQueryParameter(PARAM_JWT);
        // An empty value such as "jwt=" counts as present and is stored as an empty string.
        if (jwt != null) {
            Logger.logDebug("save jwt from redirect url");
            PreferenceHelper.setJwt(context, jwt);
        }
    }

    public static void saveRegistedUserFromUri(Context context, Uri uri) {
        String registedUser = uri.getQueryParameter(PARAM_REGISTED_USER);
        if (registedUser != null) {
            Logger.logDebug("save registedUser from redirect url:" + registedUser);
            // Only "1", or "true" in any letter case, stores true. For example "0", "yes" or an
            // empty value all store false.
            PreferenceHelper.setRegistedUser(context, "1".equals(registedUser) || Boolean.parseBoolean(registedUser));
        }
    }

    public static void saveSimpleRegistUserIdFromUri(Context context, Uri uri) {
        String userId = uri.getQueryParameter(PARAM_SIMPLE_REGIST_USER_ID);
        if (userId != null) {
            Logger.logDebug("save simpleRegistUserId from redirect url");
            PreferenceHelper.setSimpleRegistUserId(context, userId);
        }
    }

    public static void saveSimpleRegistUserPwFromUri(Context context, Uri uri) {
        String password = uri.getQueryParameter(PARAM_SIMPLE_REGIST_USER_PW);
        if (password != null) {
            Logger.logDebug("save simpleRegistPassword from redirect url");
            PreferenceHelper.setSimpleRegistPassword(context, password);
        }
    }

    /**
     * The WebViewClient of the main screen: logs the page loads and load errors.
     */
    public static class LamembersWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Without the query: the redirect url carries the jwt and credentials
            Logger.logDebug("onPageStarted:" + Uri.parse(url).getPath());
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.logDebug("onPageFinished:" + Uri.parse(url).getPath());
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the path, the WebViewClient error code and the description are logged; the
            // query is left out, as in the other callbacks.
            Logger.logError("onReceivedError:" + request.getUrl().getPath() + " " + error.getErrorCode()
                    + " " + error.getDescription());
            super.onReceivedError(view, request, error);
        }
    }
}
