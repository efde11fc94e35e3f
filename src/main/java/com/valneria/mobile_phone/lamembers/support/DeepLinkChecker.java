package com.valneria.mobile_phone.lamembers.support;

import android.net.Uri;
import android.text.TextUtils;

import com.valneria.mobile_phone.lamembers.config.AppConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells the links in the WebView that start another app (MainActivityImpl.launchExternalApp and
 * launchExternalAppFromArticle) from the pages it loads.
 */
public class DeepLinkChecker {

    /** The last path segments MainActivityImpl.launchExternalApp starts an app for. */
    private static final Set<String> PAGE_LINKS = new HashSet<>(Arrays.asList(
            "Pihz", "healthcare", "usersmanual", "home", "applinkssettings", "diagnosissupport"));

    /**
     * An article link names the app by its last path segment "x=package=class".
     */
    public static boolean isDeepLinkFromArticle(String url) {
        String lastSegment = Uri.parse(url).getLastPathSegment();
        if (lastSegment == null) {
            return false;
        }
        String[] parts = lastSegment.split("=");
        return parts.length == 3 && !parts[1].isEmpty() && !parts[2].isEmpty();
    }

    /**
     * A page link names the app by its last path segment. The site's own home page also ends in
     * "home"; it is loaded in the WebView, not launched.
     */
    public static boolean isDeepLinkFromPageLink(String url) {
        Uri uri = Uri.parse(url);
        String lastSegment = uri.getLastPathSegment();
        if (lastSegment == null || !PAGE_LINKS.contains(lastSegment)) {
            return false;
        }
        Uri homeUri = Uri.parse(AppConfig.getHomePath());
        boolean isHomePage = TextUtils.equals(uri.getHost(), homeUri.getHost())
                && uri.getPathSegments().equals(homeUri.getPathSegments());
        return !isHomePage;
    }
}
