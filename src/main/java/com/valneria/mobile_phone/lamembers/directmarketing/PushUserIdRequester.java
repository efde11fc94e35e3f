/*
 * Exchanges a JWT for a user id over a synchronous Retrofit call and stores the id, zero-padded to
 * nine digits, in preferences. postPushUserId returns the raw response, or null when no service
 * was built or the call threw. requestPushUserId reads that result and writes the id only for a
 * successful response with a body. Because execute blocks, DirectMarketingRetry runs this on a
 * worker thread.
 */
package com.valneria.mobile_phone.lamembers.directmarketing;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.support.RetrofitFactory;

import retrofit2.Response;

import java.io.IOException;

public class PushUserIdRequester {

    /**
     * Stays null when the service is null or the call throws an IOException or RuntimeException,
     * and the caller logs that as a failed connection.
     */
    private Response<TokenRequest> postPushUserId(String baseUrl, String jwt) {
        Response<TokenRequest> response = null;
        Logger.logInfo("pushUserIdResponse execution");
        RetrofitFactory.ApiService apiService = RetrofitFactory.createRetrofit(baseUrl, AppConfig.getEnvironmentToken());

        // debug
        Logger.logDebug("url:" + baseUrl);
        Logger.logDebug("Constant.getAPIKey():" + AppConfig.getEnvironmentToken());

        TokenRequest requestPushToken = new TokenRequest(jwt);

        try {
            if (apiService != null) {
                Logger.logInfo("RequestHttps.pushUserId execution");
                response = apiService.getUserInfo(AppConfig.clientUserAgent, requestPushToken).execute();
            }
        } catch (IOException | RuntimeException e) {
            Logger.logInfo("pushUserIdResponse:" + e);
        }
        return response;
    }

    /**
     * JWTを送信し、受け取った user_id を保存する
     *
     * @param baseUrl 送信先サーバーURL
     * @param jwt 送信する内容
     */
    public void requestPushUserId(String baseUrl, String jwt) {
        Logger.logInfo("requestPushUserId execution");
        // An empty JWT skips the request and leaves the stored id unchanged; a null JWT would
        // throw at isEmpty.
        if (jwt.isEmpty()) {
            Logger.logDebug("jwt is empty");
        } else {
            Response<TokenRequest> response = postPushUserId(baseUrl, jwt);
            if (response != null) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.logDebug("isSuccessful: True");
                    Logger.logDebug("statusCode: " + response.code());
                    Logger.logDebug("user_id: " + response.body().userID);

                    // 桁数を9桁に合わせて 0 でパディングする。
                    // user_id=000000001 の形式で保存する。
                    String pushUserId = String.format("%9s", Integer.valueOf(response.body().userID).toString()).replace(" ", "0");
                    // The application instance supplies the context, because this method is not
                    // given one.
                    PreferenceHelper.setUserId(AtFwebSiteApplication.getInstance().getApplicationContext(),
                            pushUserId);
                } else {
                    // Non-success codes only reach the debug log, with 503 getting its own
                    // message; nothing is stored in either case.
                    if (response.code() == 503) {
                        // STATUS=503 はサーバーのメンテナンスを指しているため、該当する場合はErrorを残さない
                        Logger.logDebug("during server maintenance");
                    } else {
                        Logger.logDebug("isSuccessful: False");
                        Logger.logDebug("statusCode: " + response.code());
                    }
                }
            } else {
                Logger.logError("HTTP communication failed");
            }
        }
    }
}
