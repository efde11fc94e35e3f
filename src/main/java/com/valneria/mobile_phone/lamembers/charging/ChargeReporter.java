/*
 * Sends scheduled-charging history entries that the server has not yet accepted and records what
 * was sent. registerSetScheduleCharging drives the flow. postSetScheduleCharging reads the full
 * history and the sent history from preferences, drops entries already sent, turns the remaining
 * JSON strings into ChargingHistoryItem objects and POSTs them with the token. The pending list is
 * stored before the POST, and it is added to the sent history only after a successful response, so
 * that save must come first. A successful body also updates the total reduction energy in
 * AppConfig and preferences.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeReporter {
    /**
     * yyyy/MM/dd HH:mm:ss 形式の現在のタイムスタンプを返します。
     */
    public static String currentTimestamp()
    {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads. The output uses the default time zone with zero-padded fields, so 9:05:03 am
        // gives "09:05:03" after the date.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(
                new java.util.Date(System.currentTimeMillis()));
    }

    /**
     * 充電履歴を登録
     *
     * 　充電履歴からポストするJsonを作成する
     */

    private Response<ScheduleChargingRegisterResponse> postSetScheduleCharging(String baseUrl, String requestToken) {

        Logger.logInfo("pushSetScheduleChargingToWeb execution");
        List<ChargingHistoryItem> chargingHistoryItems = new ArrayList<>();


        // 充電履歴
        ArrayList<String> chargingHistoryArray = PreferenceHelper.getScheduleChargingHistory(AtFwebSiteApplication.getInstance());
        // Copied so that removeAll below changes only this local list.
        List<String> chargingHistoryList = new ArrayList<>(chargingHistoryArray);
        Logger.logDebug("chargingHistoryList :" + chargingHistoryList);

        List<String> chargingHistoryListSender = null;
        // 送信済み充電履歴
        if(PreferenceHelper.getSetScheduleChargingFailResult(AtFwebSiteApplication.getInstance())) {
            Logger.logDebug("check send list : false" + chargingHistoryList);
            // 前回の送信に失敗した場合も、送信済みの充電履歴と比較する（送信できなかった履歴は再送する）
            ArrayList<String> sendDateScheduleChargingHistory = PreferenceHelper.getSendDateScheduleChargingHistory(AtFwebSiteApplication.getInstance());
            chargingHistoryListSender = new ArrayList<>(sendDateScheduleChargingHistory);
        } else {
            Logger.logDebug("check send list : true" + chargingHistoryList);
            // 前回の送信に成功した場合、送信済みの充電履歴と比較する
            ArrayList<String> sendDateScheduleChargingHistory = PreferenceHelper.getSendDateScheduleChargingHistory(AtFwebSiteApplication.getInstance());
            chargingHistoryListSender = new ArrayList<>(sendDateScheduleChargingHistory);
        }

        Logger.logDebug("duplicated check :start");
        // 充電履歴から送信済みの履歴を除く
        boolean diffList = chargingHistoryList.removeAll(chargingHistoryListSender);
        Logger.logDebug("chargingHistoryList duplicated :" + diffList);

        // An empty history, or one that is fully sent, returns null, which the caller handles the
        // same way as a failed request.
        if (chargingHistoryList.size() == 0){
            Logger.logDebug("chargingHistoryListAfter :" + chargingHistoryList);
            /**
             * 差異がない場合、その先の送信処理を行わない
             */
            return null;
        }
        // A JSONException stops the loop. Items parsed before the bad entry are still posted,
        // while the pending list saved below holds every unsent string.
        try {
            // Each entry must be a JSON object with the keys starttime, endtime, date, is_peak and
            // reduction_energy, or getString/getInt throw.
            for (int i = 0; i < chargingHistoryList.size(); i++){
                ChargingHistoryItem chargingHistoryItem = new ChargingHistoryItem();
                JSONObject json = new JSONObject(String.valueOf(chargingHistoryList.get(i)));
                String starttime = json.getString("starttime");
                String endtime = json.getString("endtime");
                String date = json.getString("date");
                int isPeak = json.getInt("is_peak");
                int reductionEnergy = json.getInt("reduction_energy");
                chargingHistoryItem.setStarttime(starttime);
                chargingHistoryItem.setEndtime(endtime);
                chargingHistoryItem.setDate(date);
                chargingHistoryItem.setPeak(isPeak);
                chargingHistoryItem.setReductionEnergy(reductionEnergy);
                chargingHistoryItems.add(chargingHistoryItem);
            }
        } catch (JSONException e) {
            Logger.logError("pushSetScheduleChargingToWeb JSONException :" + e);
        }

        ScheduleChargingRequestBody request = new ScheduleChargingRequestBody(requestToken, chargingHistoryItems);
        Logger.logDebug("SetScheduleChargingRequestBody data :" + chargingHistoryItems);

        RetrofitFactory.ApiService service = RetrofitFactory.createRetrofit(baseUrl, AppConfig.getBaseHost());

        // POST前に履歴を一時的に保持
        // 成功時、この履歴が送信済み履歴として保存される
        PreferenceHelper.setPreSendDateScheduleChargingHistory(AtFwebSiteApplication.getInstance(), chargingHistoryList.toString());
        // When no service can be built, nothing is posted and the method returns null, with the
        // pending list already saved.
        if (service != null) {
            try {
                Logger.logInfo("RequestHttps.pushSetScheduleCharging execution");
                Call<ScheduleChargingRegisterResponse> call = service.setScheduleCharging(AppConfig.clientUserAgent, request);
                // execute() blocks the calling thread until the reply arrives. A non-2xx status
                // still returns a Response; only transport or conversion failures throw.
                return call.execute();
            } catch (IOException | RuntimeException e) {
                Logger.logInfo("pushSetScheduleChargingToWeb:" + e.getMessage());
            }
        }
        return null;
    }
    /**
     * 充電履歴の送信処理
     */

    public void registerSetScheduleCharging(String baseUrl, String requestToken)
    {

        Logger.logInfo("registerSetScheduleCharging execution");

        // A null result, including the nothing-new case, sets the fail flag. The next run diffs
        // against the sent list either way, so entries that were not sent are sent again.
        Response<ScheduleChargingRegisterResponse> response = postSetScheduleCharging(baseUrl, requestToken);
        if(response == null) {
            Logger.logError("HTTP communication failed");
            PreferenceHelper.setSetScheduleChargingFailResult(AtFwebSiteApplication.getInstance(), true);
            return;
        }

        // Success needs both a 2xx status and a parsed body.
        if(response.isSuccessful() && response.body() != null)
        {
            Logger.logInfo("isSuccessful: True");
            Logger.logInfo("statusCode: " + response.code());

            // Web登録失敗フラグクリア
            PreferenceHelper.setSetScheduleChargingFailResult(AtFwebSiteApplication.getInstance(), false);
            // 送信日時の保存
            PreferenceHelper.setSendDateScheduleCharging(AtFwebSiteApplication.getInstance(), currentTimestamp());

            // 送信に使用したリストを送信済み履歴に加える
            ArrayList<String> sendDateScheduleChargingHistory = PreferenceHelper.getSendDateScheduleChargingHistory(AtFwebSiteApplication.getInstance());
            // Appending the pending list means these entries match exactly in the next run's
            // removeAll and are not resent.
            sendDateScheduleChargingHistory.addAll(PreferenceHelper.getPreSendDateScheduleChargingHistory(AtFwebSiteApplication.getInstance()));
            PreferenceHelper.setSendDateScheduleChargingHistory(AtFwebSiteApplication.getInstance(), sendDateScheduleChargingHistory.toString());
        } else {

            // 503 時はメンテとして判断させる
            if(response.code() == 503){
                Logger.logInfo("during server maintenance");
                if (response.body() == null) {
                    return;
                }
            } else {

                // Non-503 failures return here without changing the sent history or the fail flag.
                Logger.logError("isSuccessful: False");
                Logger.logError("statusCode: " + response.code());

                AppConfig.isNonRetryableStatus(response.code());

                return;
            }
        }

        // 合計削減量
        AppConfig.totalReductionEnergy = response.body().totalReductionEnergy;
        // config 保存
        PreferenceHelper.setTotalEeductionEnergy(AtFwebSiteApplication.getInstance().getApplicationContext(),
                AppConfig.totalReductionEnergy);
    }
}
