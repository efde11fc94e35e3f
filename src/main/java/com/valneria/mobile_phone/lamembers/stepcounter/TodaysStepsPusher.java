/*
 * Posts a day's step count, date and eco-walk figures to the web server, and records in
 * preferences whether the request got any HTTP reply. registerTodaysSteps calls the private
 * pushTodaysStepsToWeb. That method builds a TodaysStepsRequest and runs the call synchronously,
 * returning null if the service cannot be built or the call throws. The outcome is only logged and
 * stored as a fail flag; nothing is returned to the caller.
 */
package com.valneria.mobile_phone.lamembers.stepcounter;

import static com.valneria.mobile_phone.lamembers.support.Logger.logError;
import static com.valneria.mobile_phone.lamembers.support.Logger.logInfo;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.support.RetrofitFactory;
import com.google.gson.JsonArray;

import retrofit2.Response;

import java.io.IOException;

public class TodaysStepsPusher {
    private Response<JsonArray> pushTodaysStepsToWeb(String baseUrl, int steps, String jwt, String date, int ecoWalkSteps, String ecoWalkStartTime, String ecoWalkEndTime) {
        logInfo("pushTodaysStepsToWeb execution");

        // The JWT travels inside the request object together with the step figures. Only the user
        // agent is passed separately.
        TodaysStepsRequest stepRegistRequest = new TodaysStepsRequest(steps, jwt, date, ecoWalkSteps, ecoWalkStartTime, ecoWalkEndTime);
        RetrofitFactory.ApiService apiService = RetrofitFactory.createRetrofit(baseUrl, AppConfig.getBaseHost());
        Response<JsonArray> response;

        if (apiService == null) return null;

        try {
            logInfo("RequestHttps.pushTodaysSteps execution");
            response = apiService.postTodaysSteps(AppConfig.clientUserAgent, stepRegistRequest).execute();
        } catch (IOException | RuntimeException e) {
            logInfo("pushTodaysStepsToWeb:" + e.getMessage());
            // Both exception types map to null, which registerTodaysSteps treats as a
            // communication failure.
            return null;
        }

        return response;
    }

    /**
     * WEBサーバにステップ数/日付/ECOウォークステップ数/ECOウォークの開始時刻/ECOウォークの終了時刻を登録する
     *
     * @param steps       一日の歩数
     * @param date        ステップを登録する日付
     * @param ecoSteps    一日のECOウォークでの歩数
     * @param ecoStartStr ECOウォークの開始時刻
     * @param ecoEndStr   ECOウォークの終了時刻
     */
    public void registerTodaysSteps(String baseUrl, int steps, String jwt, String date, int ecoSteps, String ecoStartStr, String ecoEndStr) {
        // WEBサーバにステップ数/日付を登録する
        logInfo("registerTodaysSteps execution");

        Response<JsonArray> response = pushTodaysStepsToWeb(baseUrl, steps, jwt, date, ecoSteps, ecoStartStr, ecoEndStr);

        if (response == null) {
            logError("HTTP communication failed");
            // The fail flag is set only when no reply came back at all.
            PreferenceHelper.setTodaysStepsFailResult(AtFwebSiteApplication.getInstance(), true);
            return;
        }

        // Cleared for any reply, so a 4xx or 5xx reply still leaves the flag false.
        PreferenceHelper.setTodaysStepsFailResult(AtFwebSiteApplication.getInstance(), false);

        // Counted as success only when isSuccessful() is true and the JSON body is present.
        if (response.isSuccessful() && response.body() != null) {
            logInfo("isSuccessful: True");
            logInfo("statusCode: " + response.code());
        } else {
            // メンテナンス中の場合はスルー
            if (response.code() == 503) {
                logInfo("during server maintenance");
            } else {
                logError("isSuccessful: False");
                logError("statusCode: " + response.code());
                AppConfig.isNonRetryableStatus(response.code());
            }
        }
    }
}
