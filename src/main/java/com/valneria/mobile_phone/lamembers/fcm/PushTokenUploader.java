/*
 * Sends the FCM token and JWT to the server and logs the outcome. requestPushFcmToken checks both
 * strings, calls postFcmToken for a blocking Retrofit call, and classifies the response as
 * success, maintenance (503) or failure. Nothing is returned to the caller and nothing is retried.
 */
package com.valneria.mobile_phone.lamembers.fcm;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.RetrofitFactory;
import com.google.gson.JsonArray;

import retrofit2.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public class PushTokenUploader {

    /**
     * <p>FCMトークン、JWTをポストし、その応答を取得します。</p>
     *
     * <p>このメソッドはRetrofitライブラリを使用してFCMトークンやJWTなどの情報をサーバーに送信し、その応答を取得します。</p>
     *
     * @param fcmToken FCMトークン
     * @param jwt JWT（JSON Web Token）
     * @return サーバーからの応答（通信に失敗した場合はnull）
     */
    private Response<JsonArray> postFcmToken(String baseUrl, String fcmToken, String jwt) {
        Logger.logInfo("pushFCMTokenResponse execution");

        // A new Retrofit service is built on each call from the given base URL and AppConfig's
        // host; a null service skips the request.
        RetrofitFactory.ApiService api = RetrofitFactory.createRetrofit(baseUrl,AppConfig.getBaseHost());
        TokenRequestBody body = new TokenRequestBody(fcmToken, jwt);

        if (api != null) {
            // Both I/O errors and runtime exceptions end in a null return, which the caller
            // reports as a communication failure.
            try {
                Logger.logInfo("RequestHttps.pushFCMToken execution");
                // execute() runs on the calling thread and blocks until a response or an error
                // arrives.
                return api.postFcmToken(AppConfig.clientUserAgent, body).execute();
            } catch (IOException | RuntimeException e) {
                Logger.logInfo("pushFCMTokenResponse:" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * <p>このメソッドはFCMトークン、JWT（JSON Web Token）をサーバーにポストし、その応答を処理します。</p>
     *
     * <p>具体的な処理内容は以下の通りです：</p>
     * <ul>
     *   <li>FCMトークン、JWTのいずれかが空の場合、ログを出力して処理を終了します。</li>
     *   <li>FCMトークン、JWTをサーバーにポストし、その応答を取得します。</li>
     *   <li>通信に失敗した場合、エラーログを出力して処理を終了します。</li>
     *   <li>応答が成功した場合、ステータスコードをログに出力します。</li>
     *   <li>サーバーメンテナンス中の場合はその旨を、それ以外の失敗の場合はエラーログを出力します。</li>
     * </ul>
     *
     * <p><strong>注意：</strong> 通信は呼び出し元のスレッドで同期的に行われます。</p>
     *
     * @param fcmToken FCMトークン、JWTをサーバーに送信するための文字列
     * @param jwt JWTをサーバーに送信するための文字列
     */
    public void requestPushFcmToken(String baseUrl, String fcmToken, String jwt) {
        Logger.logInfo("requestPushFCMToken execution");

        // Both strings must be non-null; an empty one skips the request with only an info log.
        if (!fcmToken.isEmpty() && !jwt.isEmpty()) {
            Response<JsonArray> response = postFcmToken(baseUrl, fcmToken, jwt);

            if (response == null) {
                Logger.logError("HTTP communication failed");
                return;
            }

            // Success needs a 2xx code and a non-null body. A 2xx reply with no body, such as 204,
            // goes to the else branch and is logged as a failure with its code.
            if (response.isSuccessful() && response.body() != null) {
                // 成功
                Logger.logInfo("isSuccessful: True");
                Logger.logInfo("statusCode: " + response.code());
            } else {
                // A code() value of HTTP_UNAVAILABLE (503) is logged at info level; any other failure
                // is logged at error level.
                if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
                    // サーバーメンテ
                    Logger.logInfo("during server maintenance");
                } else {
                    // 失敗
                    Logger.logError("isSuccessful: False");
                    Logger.logError("statusCode: " + response.code());
                }
            }
        } else {
            Logger.logInfo("fcmToken or jwt is empty. fcmTokenIsEmpty:" + fcmToken.isEmpty() + " jwtIsEmpty:" + jwt.isEmpty());
        }
    }
}
