/*
 * Holds a fixed list of allowed URL prefixes and origins for the in-app WebView, handed out by
 * getWebViewUrls. Entries mix bare origins, such as the three portal hosts taken from
 * AppConfig.EnvironmentHosts, with path prefixes, some with and some without a trailing slash. How
 * an entry is matched against a URL is left to the caller, so the exact text of each entry
 * matters.
 */
package com.valneria.mobile_phone.lamembers.config;

import com.valneria.mobile_phone.lamembers.support.Logger;

import java.util.Arrays;
import java.util.List;

public class WebViewUrlWhitelist {
    /**
     * Built per instance, so the three AppConfig host fields are read when each whitelist is
     * constructed. Reassigning those fields afterwards does not change an existing list.
     * Arrays.asList gives a fixed-size list: add and remove throw UnsupportedOperationException,
     * and set writes through.
     */
    private final List<String> allowedUrls = Arrays.asList(
            AppConfig.EnvironmentHosts.devLamembersHost,
            AppConfig.EnvironmentHosts.stageLamembersHost,
            AppConfig.EnvironmentHosts.lamembersHost,

            "https://eleminist.com/",

            "https://member.account.example",
            "https://member-stg.account.example",
            "https://member-stg-002.account.example",
            "https://member-dev.account.example",

            "https://service.account.example",
            "https://service-stg.account.example",
            "https://service-stg-002.account.example",
            "https://service-dev.account.example",

            "https://web.example/guide",
            "https://web.vendor.example/guide",
            "https://web2.vendor.example/guide",
            "https://stg-web.example/",

            "https://stage002-deals.community2.example",
            "https://stage-deals.community2.example",
            "https://deals.community2.example",

            "https://stage.community2.example",
            "https://community2.example/",

            "https://stg-onsen.community2.example/",
            "https://onsen.community2.example/",
            "https://stg-onsen.community2.example/",

            "https://docs.google.com/forms/",

            "https://stage.community.example",
            "https://pserv-stg002.stage.community.example",
            "https://base.stage.community.example",
            "https://base.pserv-stg002.stage.community.example",
            "https://member-base-app-stg.firebase.example",
            "https://member-base-app-stg.appspot.example",
            "https://accounts.google.com",
            "https://stage-auth.account.example",
            "https://stage2-auth.account.example",
            "https://daccount.stage.community.example",
            "https://daccount.stage2.community.example",
            "https://id.smt.docomo.ne.jp",
            "https://cfg.smt.docomo.ne.jp",
            "https://member-base-point-stg.appspot.example/",
            "https://member-base-point-stg-002.appspot.example/",
            "https://point.account.example/",
            "https://stg-point.account.example/",
            "https://member-base-app-stg-002.firebase.example",
            "https://stage2-auth.account",

            "https://community.example",
            "https://base.community.example",
            "https://member-base-app.firebase.example",
            "https://member-base-app-prd.firebase.example",
            "https://auth.account.example",
            "https://daccount.community.example",
            "https://accounts.youtube.com",
            "https://accounts.google.co.jp",

            "https://stg-002-event.account.example/",
            "https://event.account.example/",
            "https://stg-event.account.example/"
    );

    /**
     * Returns the instance's own list, not a copy, so every caller shares it, and a set() by one
     * caller changes what later callers see. Each call also writes an info log line.
     */
    public List<String> getWebViewUrls() {
        Logger.logInfo("getWebViewURLList execute");
        return allowedUrls;
    }
}
