/*
 * Polls the pedometer service every minute to refresh the displayed step count. After the first
 * successful read in the process, it also queues one upload of today's steps. connect and
 * disconnect start and cancel a java.util.Timer whose task calls updateDailyStepCount.
 * requestTodaysSteps can also be called directly: it runs on TaskExecutor, reads its inputs from
 * static AppConfig fields that other code must fill first, and afterwards records the count and
 * time it sent back into AppConfig.
 */
package com.valneria.mobile_phone.lamembers.stepcounter;

import static com.valneria.mobile_phone.lamembers.support.Logger.logDebug;
import static com.valneria.mobile_phone.lamembers.support.Logger.logInfo;

import android.content.Context;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.config.TaskExecutor;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.support.StepCountUpdater;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class TodaysStepCountPoller {
    private static TodaysStepCountPoller instance; // シングルトンインスタンス

    /**
     * Taken once, when the poller is built. Reads return -1 until the asynchronous bind completes.
     */
    private final PedometerServiceClient pedometerClient = PedometerServiceClient.getInstance();

    private Timer timer;
    /**
     * Static and never set back to true here, so it survives a disconnect and reconnect. Only the
     * first read that is not -1 triggers an upload.
     */
    private static boolean firstRun = true; //初回の歩数更新前はtrue

    private static class TodaysStepCountPollingTask extends TimerTask {
        private final TodaysStepCountPoller poller;

        TodaysStepCountPollingTask(TodaysStepCountPoller poller) {
            logDebug("pollingUpdateStepCountText execute");

            this.poller = poller;
        }

        @Override
        public void run() {
            poller.updateDailyStepCount();
        }
    }

    private void endPollingUpdateStepCountText() {
        logDebug("endPollingUpdateStepCountText execute");
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot be reused, so nulling the field lets a later connect build
            // a new one.
            timer = null;
        }
    }

    /**
     * The context argument is not stored.
     */
    public TodaysStepCountPoller(Context context) {
    }

    /**
     * TodaysStepCountPollerのインスタンスを取得するメソッド
     *
     * @return TodaysStepCountPollerのインスタンス
     */
    public static TodaysStepCountPoller getInstance() {
        logDebug("getInstance execute");
        if (instance == null) {
            instance = new TodaysStepCountPoller(AtFwebSiteApplication.getInstance());
        }
        return instance;
    }

    /**
     * WEBサーバにステップ数/日付を登録する
     *
     */

    public static void requestTodaysSteps() {
        logDebug("requestTodaysSteps execute");
        // The check and the upload run on TaskExecutor because registerTodaysSteps makes a
        // blocking HTTP call.
        TaskExecutor.getInstance().execute(() -> {
            logDebug("requestTodaysSteps run");

            // All four must hold: a non-empty JWT, a stepCountTime, and non-empty start and interval
            // labels. Otherwise only the current state is logged.
            if ((! PreferenceHelper.getJwt(AtFwebSiteApplication.getInstance()).
                    isEmpty()) && (AppConfig.stepCountTime != null) && (! AppConfig.ecoWalkStartTime.isEmpty()) && (! AppConfig.ecoWalkEndTime.isEmpty())) {
                TodaysStepsPusher pusher = new TodaysStepsPusher();

                // Formats the date as year-month-day with zero-padding. Calendar.MONTH is 0-based,
                // so MONTH 2 with DAY_OF_MONTH 5 yields a string ending in -03-05.
                String date = AppConfig.stepCountTime.get(Calendar.YEAR) + "-" + String.format("%02d", AppConfig.stepCountTime.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", AppConfig.stepCountTime.get(Calendar.DAY_OF_MONTH));
                logDebug("TodaysSteps:" + "steps=" + AppConfig.todaysStepCount + ", date=" + date + ", eco_walk_steps=" + AppConfig.ecoWalkSteps + ", eco_walk_starttime=" + AppConfig.ecoWalkStartTime + ", eco_walk_endtime=" + AppConfig.ecoWalkEndTime);
                // todaysStepCount is sent as the step count and ecoWalkSteps as the eco-walk
                // steps, both cast to int. ecoWalkStartTime and ecoWalkEndTime go as the
                // eco-walk start and end times.
                pusher.registerTodaysSteps(AppConfig.getBaseUrl(), (int) AppConfig.todaysStepCount, PreferenceHelper.getJwt(AtFwebSiteApplication.getInstance()), date, (int) AppConfig.ecoWalkSteps, AppConfig.ecoWalkStartTime, AppConfig.ecoWalkEndTime);
                // Recorded even when the upload fails, because registerTodaysSteps reports failure
                // only through preferences and logs.
                AppConfig.sentStepCount = AppConfig.todaysStepCount;
                // Assigns the same Calendar object, so both fields refer to one instance until
                // either is reassigned.
                AppConfig.sentStepCountTime = AppConfig.stepCountTime;
            } else {
                // Logs only whether the JWT is empty, not the token itself.
                logDebug("jwt.isEmpty=" + PreferenceHelper.getJwt(AtFwebSiteApplication.getInstance()).isEmpty() + ", stepGetCalendar=" + AppConfig.stepCountTime + ", eco_walk_starttime=" + AppConfig.ecoWalkStartTime + ", eco_walk_endtime=" + AppConfig.ecoWalkEndTime);
            }
        });
    }

    /**
     * 歩数情報更新のためのポーリング処理を開始するメソッド
     */
    private void startPollingUpdateStepCountText() {
        logDebug("startPollingUpdateStepCountText execute");
        if (timer == null) {
            timer = new Timer();

            // The first tick comes after 5 s, and each later tick comes 60 s after the previous
            // run started.
            timer.schedule(new TodaysStepCountPollingTask(this), 5 * 1000, 60 * 1000);
        }
    }

    /**
     * 歩数の情報を更新するメソッド
     */
    private void updateDailyStepCount() {
        logDebug("updateDailyStepCount execute");

        if (pedometerClient.getWrapperDailyStep() != -1) {
            // The count passed on comes from a second remote call, not from the value checked just
            // above.
            StepCountUpdater.updateStepCountText(pedometerClient.getWrapperDailyStep(), pedometerClient.getWrapperHistoryData());
            // requestTodaysSteps only queues the work, so firstRun is cleared whether or not the
            // preconditions hold or the upload succeeds.
            if (firstRun) {
                requestTodaysSteps();
                firstRun = false;
            }
        }
    }

    /**
     * PedometerServiceに接続するためのメソッド
     */
    public void connectToPedometerService() {
        logInfo("connectToPedometerService execute");

        startPollingUpdateStepCountText();
    }

    /**
     * PedometerServiceへの接続を解除するメソッド
     */
    public void disconnectToPedometerService() {
        logDebug("disconnectToPedometerService execute");

        endPollingUpdateStepCountText();
    }
}
