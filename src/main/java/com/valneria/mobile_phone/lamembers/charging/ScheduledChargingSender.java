/*
 * Fetches the peak-time window and reduction figures from the web API and stores them in AppConfig
 * statics and preferences. fetchScheduleCharging returns null on a transport failure or when no
 * service can be built. updateScheduleCharging saves values only on a 2xx response with a body:
 * the fetch time, the totals, the collaborator value and the peak window converted to minutes
 * since midnight. Other responses change no stored value, and a 503 is logged as maintenance and
 * returns.
 */
package com.valneria.mobile_phone.lamembers.charging;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.support.RetrofitFactory;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;

public class ScheduledChargingSender {

    /**
     * GetScheduleChargingのWebAPIを呼び出し、レスポンスを返す。
     * 失敗時は null を返す。
     */
    private Response<ScheduleChargingResponse> fetchScheduleCharging(String baseUrl) {
        Logger.logInfo("getGetScheduleChargingResponse execution");

        RetrofitFactory.ApiService service = RetrofitFactory.createRetrofit(baseUrl, AppConfig.getBaseHost());
        if(service != null) {
            try {
                Logger.logInfo("RequestHttps.getGetScheduleChargingResponse execution");
                Call<ScheduleChargingResponse> call = service.getScheduleCharging(AppConfig.clientUserAgent);
                // execute() is synchronous and blocks the caller. A non-2xx status still returns a
                // Response instead of throwing.
                return call.execute();
            } catch (IOException | RuntimeException e) {
                Logger.logInfo("getGetScheduleChargingResponse:" + e.getMessage());
            }
        }
        return null;
    }

    public static String currentTime() {
        // 24-hour format in the default time zone, so 2:05 pm gives "14:05".
        return new SimpleDateFormat("HH:mm").format(
                new java.util.Date(System.currentTimeMillis()));
    }

    /**
     * Webから周知電力時間を取得し、Configに保存する
     *
     */
    public void updateScheduleCharging(String baseUrl) {

        Logger.logInfo("getScheduleChargingFromWeb execution");

        Response<ScheduleChargingResponse> response = fetchScheduleCharging(baseUrl);

        if(response == null) {
            Logger.logError("HTTP communication failed");
            return;
        }

        // The peak times below become minutes since midnight, with seconds dropped: 13:30 gives
        // 13*60+30 = 810.
        if(response.isSuccessful() && response.body() != null)
        {
            Logger.logInfo("isSuccessful: True");
            Logger.logInfo("statusCode: " + response.code());

            // 時刻更新の実時刻を保存
            AppConfig.lastUpdateTimeText = currentTime();
            // 全削減電力
            AppConfig.receivedAllReductionEnergy = response.body().allReductionEnergy;
            // Values are saved in the order written. If a peak time fails to parse,
            // LocalTime.parse throws out of this method after the totals and collaborator have
            // already been stored.
            AppConfig.allReductionEnergy = AppConfig.receivedAllReductionEnergy;
            // config 保存
            PreferenceHelper.setAllReductionEnergy(
                    AtFwebSiteApplication.getInstance().getApplicationContext(),
                    AppConfig.receivedAllReductionEnergy);

            // collaborator
            AppConfig.collaborator = response.body().collaborator;
            // config 保存
            PreferenceHelper.setCollaborator(AtFwebSiteApplication.getInstance().getApplicationContext(),
                    AppConfig.collaborator);

            // ピーク時間帯開始時刻
            LocalTime starttime = LocalTime.parse(response.body().starttime);
            // 分に変換
            AppConfig.energyPeakStartMinutes = starttime.getHour() * 60 + starttime.getMinute();
            // config 保存
            PreferenceHelper.setEnergyPeakStarttime(AtFwebSiteApplication.getInstance().getApplicationContext(),
                    AppConfig.energyPeakStartMinutes);

            // ピーク時間帯終了時刻
            LocalTime endtime = LocalTime.parse(response.body().endtime);
            // 分に変換
            AppConfig.energyPeakEndMinutes = endtime.getHour() * 60 + endtime.getMinute();
            // config 保存
            PreferenceHelper.setEnergyPeakEndtime(AtFwebSiteApplication.getInstance().getApplicationContext(),
                    AppConfig.energyPeakEndMinutes);
        }
        else {
            // 503 時はメンテとして判断させる
            if(response.code() == 503){
                Logger.logInfo("during server maintenance");
                return;
            }

            // Any other non-2xx status logs and returns, leaving all stored values unchanged.
            Logger.logError("isSuccessful: False");
            Logger.logError("statusCode: " + response.code());
            if(response.body() != null) {
                Logger.logError("errorCode: " + response.body().getCode());
                Logger.logError("errorMessage: " + response.body().getMessage());
            }

            AppConfig.isNonRetryableStatus(response.code());
        }
    }
}
