/*
 * Holds process-wide mutable state for the widgets, step counting, charging and article code,
 * together with per-environment host and token maps. Every environment getter goes through
 * selectForEnvironment, which reads the static environment field, so the value of that field at
 * call time decides which host a URL is built on. All the path getters (home, search, article,
 * mypage, terms) build on getBaseUrl. Loading the class runs its field initializers, including
 * clientUserAgent, which needs the application instance. WidgetNames builds its token from the
 * preferences only when that nested class is first loaded.
 */
package com.valneria.mobile_phone.lamembers.config;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.SparseArray;
import android.webkit.WebSettings;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.ScreenEventReceiver;
import com.valneria.mobile_phone.lamembers.directmarketing.BatteryChangedReceiver;
import com.valneria.mobile_phone.lamembers.directmarketing.ChargingFrequencyReceiver;
import com.valneria.mobile_phone.lamembers.support.DigestUtil;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.articles.ArticlesResponse;
import com.valneria.mobile_phone.lamembers.utils.update.AlarmManagerResettingReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Application-wide settings, environment hosts and shared state.
 */
public final class AppConfig {

    /**
     * Returns the staging host.
     *
     * @return the staging host string
     */
    public static final String getStagingHost() {
        return "web-stg.example";
    }

    /**
     * Picks the entry of each per-environment map: 1 and 2 select entries 1 and 2, and every other
     * value, including the initial 0, selects entry 0.
     */
    static public int environment;
    /**
     * The default environment (0, production). A compile-time constant, so reading it does not
     * load AppConfig: AtFwebSiteApplication reads it before its instance is set, and loading
     * AppConfig then would compute clientUserAgent with no context.
     */
    public static final int ENVIRONMENT = 0;
    /**
     * The server type used when none is stored in the preferences; the same default environment.
     */
    public static final int SERVER_TYPE = ENVIRONMENT;
    /**
     * The three widget flags are read together by isAnyWidgetEnabled; each starts false until
     * assigned.
     */
    public static boolean widget4x1Enabled;
    public static boolean widget4x3Enabled;

    /**
     * Returns true if the 4x1, 4x3 or 4x5 widget is enabled.
     */
    public static boolean isAnyWidgetEnabled() {
        // isRefreshing is not part of this check; isAnyWidgetEnabledOrRefreshing() adds it.
        return widget4x1Enabled || widget4x3Enabled || widget4x5Enabled;
    }

    public static boolean widget4x5Enabled;

    /**
     * Returns true if any of those widgets is enabled, or isRefreshing is set.
     */
    public static boolean isAnyWidgetEnabledOrRefreshing() {
        return isAnyWidgetEnabled() || isRefreshing;
    }

    public static boolean isRefreshing;

    public static int selectedArticleSize;
    public static String ACTION_WIDGET_4_1_CLICK = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_1_WIDGET_CLICK";
    public static String ACTION_WIDGET_4_3_CLICK = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_3_WIDGET_CLICK";
    public static String ACTION_WIDGET_4_3_CLICK2 = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_3_WIDGET_CLICK2";
    public static String ACTION_WIDGET_4_3_CLICK3 = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_3_WIDGET_CLICK3";
    public static String ACTION_WIDGET_4_5_CLICK = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_5_WIDGET_CLICK";
    public static String ACTION_WIDGET_4_5_CLICK2 = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_5_WIDGET_CLICK2";
    public static String ACTION_WIDGET_4_5_CLICK3 = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_5_WIDGET_CLICK3";
    public static String ACTION_WIDGET_4_5_CLICK4 = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_5_WIDGET_CLICK4";
    public static String ACTION_WIDGET_4_1_CLICK_STEP = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_1_WIDGET_CLICK_STEP";
    public static String ACTION_WIDGET_4_3_CLICK_STEP = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_3_WIDGET_CLICK_STEP";
    public static String ACTION_WIDGET_4_5_CLICK_STEP = "com.valneria.mobile_phone.lamembers.widget.ACTION_4_5_WIDGET_CLICK_STEP";
    /**
     * Starts at 0 and is not computed anywhere in this class.
     */
    public static int receivedAllReductionEnergy = 0;
    /**
     * Minutes after midnight: 24 * 60 = 1440, the end of the day. With energyPeakStartMinutes at
     * 0, the initial peak window is 0 to 1440, the whole day.
     */
    public static int energyPeakEndMinutes = 24 * 60;
    /**
     * Ordered dev, stage, production, which is the reverse of the environment maps below, where
     * key 0 is production. An index into this array is not an environment code.
     */
    public static final String[] baseUrls = {
            "https://dev.portal.example/home&param2",
            "https://stage.portal.example/home&param2",
            "https://portal.example/home&param2",
    };
    public static int articleCategory4x1 = 0;

    // 記事関連
    public static List<ArticlesResponse.Article> articleItems = new ArrayList<>();
    public static List<Bitmap> bitmapCache = new ArrayList<>();
    /**
     * Null until assigned, unlike bitmapCache, which starts as an empty list.
     */
    public static Bitmap[] thumbnails = null;
    /**
     * Starts at 0 and is not bounds-checked here against thumbnails.
     */
    public static int thumbnailIndex = 0;


    /**
     * Both timestamps are null until set, so readers must handle null before comparing them.
     */
    static public Calendar stepCountTime = null;
    static public Calendar sentStepCountTime = null;

    /**
     * -1 is the initial value, which keeps it apart from any real count of zero or more;
     * sentStepCount uses the same start.
     */
    static public long todaysStepCount = -1;
    static public long sentStepCount = -1;
    static public boolean reached2000Steps = false;
    static public boolean sentReached2000Steps = false;
    static public boolean reached8000Steps = false;
    static public boolean sentReached8000Steps = false;


    static public long ecoWalkSteps = 0;
    static public long widgetEcoWalkSteps = 0;
    /**
     * Times of day as "HH:mm" text, so the initial window runs from midnight to a quarter past.
     */
    static public String ecoWalkStartTime = "00:00";
    static public String ecoWalkEndTime = "00:15";
    static public boolean ecoWalkGoalReached = false;
    static public boolean sentEcoWalkGoalReached = false;
    /**
     * True when the busiest three-slot window of the day reaches 2000 steps (4x5 widget label).
     */
    static public boolean widgetEcoWalkGoalReached = false;
    /**
     * The collaborator value of the last schedule charging response.
     */
    static public double collaborator = 0;
    /**
     * The total reduction energy of the last set schedule charging response.
     */
    static public double totalReductionEnergy = 0;
    /**
     * Start of the peak period in minutes after midnight, from the schedule charging response.
     */
    static public int energyPeakStartMinutes = 0;
    /**
     * The number of view types the Discover widget's list may use.
     */
    public static int discoverViewTypeCount = 10;
    /**
     * Same key set as WidgetNames.namesBySize, where 0 maps to "widget_4x1", 1 to "widget_4x3" and
     * 2 to "widget_4x5".
     */
    static public int selectedWidgetSize = 0;
    /**
     * Initial display text until a real time is assigned.
     */
    static public String lastUpdateTimeText = "--:--";
    static public double widgetMarginHorizontal = 0;
    static public boolean widgetFlag = false;
    public static double averageHeight = 0;
    static public boolean lastPollingFlag = false;
    /**
     * All these receiver references stay null until code outside this class assigns them.
     */
    public static ScreenEventReceiver screenEventReceiver4x1 = null;
    public static ScreenEventReceiver screenEventReceiver4x3 = null;
    public static ScreenEventReceiver screenEventReceiver4x5 = null;
    public static int HEIGHT_SIZE = 9;
    public static AlarmManagerResettingReceiver resettingReceiver = null;
    public static ChargingFrequencyReceiver chargingFrequencyReceiver = null;
    public static BatteryChangedReceiver batteryChangedReceiver = null;
    /**
     * Build.MODEL is read once when the class loads. The leading space separates the suffix from
     * the default user agent it is appended to in clientUserAgent.
     */
    public static String userAgentSuffix = " VC/30145296 lamembers/2.1 " + Build.MODEL;
    /**
     * Evaluated once when AppConfig is first loaded, so AtFwebSiteApplication.getInstance() must
     * already return a context at that point. Later changes to userAgentSuffix are not
     * reflected here.
     */
    public static String clientUserAgent = WebSettings.getDefaultUserAgent(AtFwebSiteApplication.getInstance()) + userAgentSuffix;

    /**
     * Returns true if the given HTTP status code must not be retried.
     *
     * @param statusCode The HTTP status code returned from the server
     * @return true if the status code should not be retried
     */
    public static boolean isNonRetryableStatus(int statusCode) {
        Logger.logInfo("containsErrorStatusCode execution");
        boolean nonRetryBreak = false;
        // Only 304, 400 and 404 return true. For example, 500 or 503 logs "possible to retry" and
        // returns false, and so does 200.
        if (
                statusCode == 304
                        || statusCode == 400
                        || statusCode == 404
        ) {
            Logger.logWarn("It is statusCode that retry is prohibited");
            nonRetryBreak = true;
        } else {
            Logger.logDebug("It is possible to retry statusCode");
        }
        return nonRetryBreak;
    }


    /**
     * ホストを識別キーで保持するマップ（SparseArray）
     */
    public static class EnvironmentHosts {

        /**
         * Entry 2 of webHostsByEnvironment. Unlike the other hosts it uses http, not https.
         */
        public static String localHost = "http://192.168.1.121:8080";
        public static String stagingHost = "https://web-stg.example";
        public static String productionHost = "https://web.example";

        public static String devLamembersHost = "https://dev.portal.example";
        public static String stageLamembersHost = "https://stage.portal.example";
        public static String lamembersHost = "https://portal.example";
        public static String versionFileUrl = "https://mbaas.api.nifcloud.com/2013-09-01/applications/YOUR_APPLICATION_KEY/publicFiles/version.txt";

        /**
         * Key 0 is production, 1 is staging and 2 is local, matching the codes that
         * selectForEnvironment reads. getWebHost reads this map.
         */
        public final static SparseArray<String> webHostsByEnvironment = new SparseArray<String>() {{
            append(0, productionHost);
            append(1, stagingHost);
            append(2, localHost);
        }};

        /**
         * Unlike the web and community maps this field is not final, so it can be replaced.
         * getBaseUrl and every path getter read whatever it holds at call time.
         */
        public static SparseArray<String> apiHostsByEnvironment = new SparseArray<String>() {{
            append(0, lamembersHost);
            append(1, stageLamembersHost);
            append(2, devLamembersHost);
        }};

        public static String sandboxBaseHost = "https://base.sandbox.example";
        public static String stageBaseHost = "https://base.stage.community.example";
        public static String baseHost = "https://base.community.example";
        /**
         * Same key layout (0 production, 1 stage, 2 sandbox). getBaseHost reads this map.
         */
        public final static SparseArray<String> communityHostsByEnvironment = new SparseArray<String>() {{
            append(0, baseHost);
            append(1, stageBaseHost);
            append(2, sandboxBaseHost);
        }};

        public static String devMemberHost = "https://member-dev.account.example";
        public static String stgMemberHost = "https://member-stg.account.example";
        public static String memberHost = "https://member.account.example";

        static {
            new SparseArray<String>() {{
                append(0, memberHost);
                append(1, stgMemberHost);
                append(2, devMemberHost);
            }};
        }
    }

    public static class EnvironmentTokens {
        /**
         * Keyed like the host maps; getEnvironmentToken returns the entry for the current
         * environment.
         */
        public final static SparseArray<String> tokensByEnvironment = new SparseArray<String>() {{
            append(0, "TOKEN_PLACEHOLDER_0");
            append(1, "TOKEN_PLACEHOLDER_1");
            append(2, "TOKEN_PLACEHOLDER_2");
        }};
    }

    static {
        String stagingUrl = "https://" + getStagingHost() + "/";
    }

    public static final String[] encodedValuesA = {
            "BAUTW5cMs2tbJbrXHu4BlQ==",
            "gyGMPmS0M8TA3AfERGAU0XWqCOqElv9GasUTdvdNO+A="
    };
    public static final String[] encodedValuesB = {
            "nBySPdUQxQNfy9hj5wrchA==",
            "uDcFtTi79QFkyKHHiPHGiw=="
    };
    public static final String[] encodedValuesC = {
            "I373SsX0R0AK3k8uPyMrXQ==",
            "4ggSj1OXK00iS7wJaa+clw=="
    };
    public static final String[] encodedValuesD = {
            "yoMONpETtmMyEJJFAdnmSA==",
            "jYFIk2S9t/5bstmQ5fYzlQ=="
    };
    public static final String[] encodedValuesE = {
            "YCSlHtg0bZJuRa07BQdXdg==",
            "XkOlngGjQ4Q+6fzz9XfIaQ=="
    };
    public static final String[] encodedValuesF = {
            "G7kTXH3zEcXMjv7FOrGqSw==",
            "QarNumnV+NfKEvdKEyzS7A=="
    };
    public static final String[] encodedValuesG = {
            "F8xgoSa/EaC2Qz7d9b+qGQ==",
            "FRH7QioImLxBpATHjvPyPA=="
    };
    public static final String[] encodedValuesH = {
            "5Cdx4L5iBK77wzn/zuwMQQ==",
            "PVsAkCCX9+9fa/tTW6aQag=="
    };

    public static class RestoreState {
        /**
         * Starts false and is not read or written elsewhere in this class.
         */
        public static boolean doingRestoreLogin = false;
    }

    public static class ScreenIndexHolder {
        public static int UPDATE_HOUR_A = 12;
        public static int UPDATE_HOUR_B = 18;
    }

    public static class WidgetNames {


        /**
         * The same three size codes that key namesBySize.
         */
        public static final int[] SIZE_TYPES = {0, 1, 2};
        /**
         * Computed once, when WidgetNames is first loaded, as "token=<uuid>&digest=<sha256 of that
         * uuid>". getOrCreateUuid is called twice, and both calls must return the same value for
         * the digest to match the token. getHomeUrl ends in "&", so this string can be appended to
         * it directly.
         */
        private static final String user_token = "token=" + PreferenceHelper.getOrCreateUuid() +
                "&digest=" + DigestUtil.sha256(PreferenceHelper.getOrCreateUuid());

        static {
            new SparseArray<String>() {
                {
                    append(0, AppConfig.getHomeUrl() + user_token);
                    append(1, AppConfig.getHomeUrl() + user_token);
                    append(2, AppConfig.getHomeUrl() + user_token);
                }
            };
        }

        // widget_size -> widget name
        public static final SparseArray<String> namesBySize = new SparseArray<String>() {
            {

                // Maps a widget size code to its name: 0 is the 4x1 widget, 1 the 4x3 and 2 the
                // 4x5.
                append(0, "widget_4x1");
                append(1, "widget_4x3");
                append(2, "widget_4x5");
            }
        };

        static {
            new SparseArray<String>() {
                {
                    append(0, "https://images.example/at/widget/imgses/s-750x375.png");
                    append(1, "https://images.example/at/widget/imgses/a-750x590.png");
                    append(2, "https://images.example/at/widget/imgses/a-750x590.png");
                }
            };
        }

    }

    public static int allReductionEnergy = 0;

    /**
     * The entry of a per-environment map for the current environment: entry 1 or 2, any other
     * value entry 0. environment is copied to a local once, so a single call always uses one
     * consistent value.
     */
    private static String selectForEnvironment(SparseArray<String> valuesByEnvironment) {
        final int environmentCode = environment;
        final String selectedValue;
        // All four maps passed in this file have keys 0, 1 and 2, so the lookup does not return
        // null for them. For example, an environment of 7 or -1 falls through to entry 0.
        if (environmentCode == 1) {
            selectedValue = valuesByEnvironment.get(1);
        } else if (environmentCode == 2) {
            selectedValue = valuesByEnvironment.get(2);
        } else {
            selectedValue = valuesByEnvironment.get(0);
        }
        return selectedValue;
    }

    /**
     * Returns the token of the current environment, for example entry 1 when environment is 1.
     */
    public static String getEnvironmentToken() {
        return selectForEnvironment(EnvironmentTokens.tokensByEnvironment);
    }

    /**
     * Returns the community host, not the portal host that getBaseUrl returns.
     */
    public static String getBaseHost() {
        return selectForEnvironment(EnvironmentHosts.communityHostsByEnvironment);
    }

    /**
     * Only 3, 4 and 5 map to a path. Any other id is logged and returns null, so callers must
     * check for null before concatenating. For example, 4 gives "/ArticleDiscoverNews".
     */
    public static String getCategoryPath(int categoryId) {
        final String selectedCategoryType;
        switch (categoryId) {
            case 3:
                selectedCategoryType = "/Article";
                Logger.logDebug("category is RSS");
                break;
            case 4:
                selectedCategoryType = "/ArticleDiscoverNews";
                Logger.logDebug("category is RSS Discover News");
                break;
            case 5:
                selectedCategoryType = "/Article2";
                Logger.logDebug("category is RSS");
                break;
            default:
                Logger.logDebug("Illegal categoryId:" + categoryId);
                selectedCategoryType = null;
        }
        return selectedCategoryType;
    }

    /**
     * Ends in "&" so that a query parameter can follow without a separator. In environment 1 it is
     * the stage portal host followed by "/home/?home=home:arrows&".
     */
    public static String getHomeUrl() {
        return getBaseUrl() + "/home/?home=home:arrows&";
    }

    public static String getSearchPath() {
        return getBaseUrl() + "/arrowsToday";
    }

    public static String getArticlePath() {
        return getBaseUrl() + "/article";
    }

    public static String getMypagePath() {
        return getBaseUrl() + "/mypage";
    }

    public static String getHomePath() {
        return getBaseUrl() + "/home";
    }

    /**
     * Despite the name, this reads apiHostsByEnvironment (the portal hosts), and the search,
     * article, mypage, home and terms paths all build on it.
     */
    public static String getBaseUrl() {
        return selectForEnvironment(EnvironmentHosts.apiHostsByEnvironment);
    }

    /**
     * The web host of the current environment, chosen like getBaseUrl().
     */
    public static String getWebHost() {
        return selectForEnvironment(EnvironmentHosts.webHostsByEnvironment);
    }

    /**
     * With termsVersion "2" the path becomes "/fcnt/v2/termsofuse.html" on the current base URL.
     */
    public static String getTermsOfUseUrl() {
        String termsVersion = "2";
        return getBaseUrl() + String.format("/fcnt/v%s/termsofuse.html", termsVersion);
    }

    /**
     * Fixed value that does not depend on environment, unlike the other getters.
     */
    public static String getVersionFileUrl() {
        return EnvironmentHosts.versionFileUrl;
    }
}
