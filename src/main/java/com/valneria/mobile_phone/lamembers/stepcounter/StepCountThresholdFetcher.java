/*
 * Downloads step-count thresholds from the web server and stores them in preferences as a JSON
 * string. getStepCountThresholdFromWeb calls the private request method, which returns null when
 * no API service can be built or when the call throws. Only a successful reply that carries a
 * threshold array is stored. Every other outcome is only logged: a 503 counts as maintenance, and
 * other codes are passed to AppConfig.isNonRetryableStatus.
 */
package com.valneria.mobile_phone.lamembers.stepcounter;

import static com.valneria.mobile_phone.lamembers.support.Logger.logError;
import static com.valneria.mobile_phone.lamembers.support.Logger.logInfo;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.support.RetrofitFactory;
import com.google.gson.Gson;

import retrofit2.Response;

import java.io.IOException;

public class StepCountThresholdFetcher {
    private Response<StepCountThresholdResponse> getStepCountThresholdResponse(String baseUrl) {
        logInfo("getStepCountThresholdResponse execution");

        RetrofitFactory.ApiService apiService = RetrofitFactory.createRetrofit(baseUrl, AppConfig.getBaseHost());
        Response<StepCountThresholdResponse> response;

        // The caller treats a null service the same as a failed network call.
        if (apiService == null) return null;

        try {
            logInfo("RequestHttps.getStepCountThreshold execution");
            // execute() is synchronous, so this method must run off the main thread.
            // UpdateYesterdayDateStepCountInfoService calls it from an executor task.
            response = apiService.getStepsThreshold(AppConfig.clientUserAgent).execute();
        } catch (IOException | RuntimeException e) {
            logInfo("getStepCountThresholdResponse:" + e.getMessage());
            // Any RuntimeException thrown during the call also yields null, which the caller logs
            // as a failed HTTP communication.
            return null;
        }

        return response;
    }

    /**
     * WEBサーバからステップ閾値情報を取得して、プリファレンスへ保存する
     */
    public void getStepCountThresholdFromWeb(String baseUrl) {
        // WEBサーバに通信して
        logInfo("getStepCountThresholdFromWeb execution");

        Response<StepCountThresholdResponse> response = getStepCountThresholdResponse(baseUrl);

        if (response == null) {
            logError("HTTP communication failed");
            return;
        }
        // Stores only when isSuccessful() is true and a body with thresholds is present.
        if (response.isSuccessful() && response.body() != null && response.body().stepCountThresholds != null) {
            logInfo("isSuccessful: True");
            logInfo("statusCode: " + response.code());

            //レスポンス情報のステップ閾値をログ出力
            logInfo("stepCountThreshold.size:" + response.body().stepCountThresholds.length);

            // 歩数の閾値をプリファレンスに保存する
            Gson gson = new Gson();
            // Gson turns the int array into a JSON array string. For example, thresholds 1000,
            // 5000 and 8000 become [1000,5000,8000], and an empty array becomes [].
            String stepCountThresholdJSON = gson.toJson(response.body().stepCountThresholds);
            // Reached only on success. No failure path writes anything, so whatever was stored
            // before stays in place.
            PreferenceHelper.setStepCountThreshold(AtFwebSiteApplication.getInstance().getApplicationContext(), stepCountThresholdJSON);
        } else {
            // メンテナンス中の場合はスルー
            if (response.code() == 503) {
                logInfo("during server maintenance");
            } else { // エラーコードが返ってきた場合
                logError("isSuccessful: False");
                logError("statusCode: " + response.code());
                if (response.body() != null) {
                    // Retrofit leaves body() null for a non-2xx reply, so these lines run only for
                    // a 2xx reply that lacks thresholds.
                    logError("errorCode: " + response.body().getCode());
                    logError("errorMessage: " + response.body().getMessage());
                }

                AppConfig.isNonRetryableStatus(response.code());
            }
        }
    }
}
