/*
 * Builds the first-login URL, which carries the stored FCM token as a query parameter, and starts
 * a token fetch when no token is stored yet.
 */
package com.valneria.mobile_phone.lamembers.fcm;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

/**
 * The prefix field is evaluated once, when the class is initialised, so it keeps whatever
 * AppConfig.getBaseUrl() returned at that moment.
 */
public class FirstLoginUrlProvider {

    // ログインURLのFCMトークンより前の部分
    private static final String loginUrlPrefix  =  AppConfig.getBaseUrl() + "/android/login?fcm_token=";


    /**
     * <p>このメソッドはユーザーがログインするための最初のURLを生成します。</p>
     *
     * <p>FCMトークンが未取得の場合は、トークンの取得処理を開始します。</p>
     *
     * <p>生成されるURLは以下の形式に従います：</p>
     *
     * <ul>
     *   <li>パス： "/android/login"</li>
     *   <li>拡張： "?fcm_token={fcmToken}&terms_of_use=2"</li>
     * </ul>
     *
     * <p>ここで、{fcmToken}はこのアプリケーション独自のFirebase CloudMessagingのトークンを示します。</p>
     *
     * @return 最初のログイン時にアクセスするためのURL
     */
    public String getAccessFirstLoginUrl() {
        Logger.logInfo("getAccessFirstLoginURL execution");
        String fcmToken = PreferenceHelper.getFcmToken(AtFwebSiteApplication.getInstance());
        // The fetch is asynchronous, so this call still returns a URL with an empty token, ending
        // "fcm_token=&terms_of_use=2". A later call picks up the stored token.
        if (fcmToken.isEmpty()) {
            FcmTokenHelper fcmTokenHelper = new FcmTokenHelper();
            fcmTokenHelper.fetchFcmToken();
        }
        return loginUrlPrefix + fcmToken +"&terms_of_use=2";
    }
}
