/*
 * Posts one day's step count and date, with the JWT, to the web server, and records in preferences
 * whether any HTTP reply came back. registerYesterdayDateStepCount relies on the private push
 * method, which returns null when the API service is missing or the blocking call throws. A 503 is
 * logged as maintenance. Other unsuccessful codes are logged and passed to
 * AppConfig.isNonRetryableStatus.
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

public class YesterdayStepsPusher {
    private Response<JsonArray> pushYesterdayDateStepCountToWeb(String baseUrl, int stepCount, String jwt, String date) {
        logInfo("pushYesterdayDateStepCountToWeb execution");

        // Built from only the count, the token and the date, with no eco-walk fields.
        StepsRequest yesterdayDateStepCountRequest = new StepsRequest(stepCount, jwt, date);
        RetrofitFactory.ApiService apiService = RetrofitFactory.createRetrofit(baseUrl, AppConfig.getBaseHost());
        Response<JsonArray> response;

        // The caller treats a null service as a communication failure.
        if (apiService == null) return null;

        try {
            logInfo("RequestHttps.pushYesterdayDateStepCount execution");
            response = apiService.postSteps(AppConfig.clientUserAgent, yesterdayDateStepCountRequest).execute();
        } catch (IOException | RuntimeException e) {
            logInfo("pushYesterdayDateStepCountToWeb:" + e.getMessage());
            // Any IOException or RuntimeException becomes null, so the caller sets the fail flag.
            return null;
        }

        return response;
    }

    /**
     * WEBサーバにステップ数/日付を登録する
     *
     * @param stepCount 登録する一日の歩数
     * @param date      ステップを登録する日付
     */
    public void registerYesterdayDateStepCount(String baseUrl, int stepCount, String jwt, String date) {

        logInfo("registerYesterdayDateStepCount execution");

        // WEBサーバにステップ数/日付を登録する
        Response<JsonArray> response = pushYesterdayDateStepCountToWeb(baseUrl, stepCount, jwt, date);

        if (response == null) {
            logError("HTTP communication failed");
            // True only when no reply arrived at all.
            PreferenceHelper.setYesterdayStepCountFailResult(AtFwebSiteApplication.getInstance(), true);
            return;
        }

        // Set to false for any reply, including 4xx and 5xx replies.
        PreferenceHelper.setYesterdayStepCountFailResult(AtFwebSiteApplication.getInstance(), false);

        // A 2xx reply with a null body fails this test, and since its code is not 503, it is
        // logged as an error with its 2xx code.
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
