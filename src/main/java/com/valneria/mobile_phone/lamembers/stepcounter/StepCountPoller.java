/*
 * Polls the pedometer service once a minute and sends the day's step count and history to the
 * widget through StepCountUpdater. connectToPedometerService starts a java.util.Timer whose task
 * calls updateDailyStepCount, and disconnectToPedometerService cancels that timer. The timer field
 * is the only state the two share, and calling connect twice keeps a single timer running.
 */
package com.valneria.mobile_phone.lamembers.stepcounter;

import static com.valneria.mobile_phone.lamembers.support.Logger.logDebug;

import android.content.Context;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.support.StepCountUpdater;

import java.util.Timer;
import java.util.TimerTask;

public class StepCountPoller {
    private static StepCountPoller instance; // シングルトンインスタンス

    /**
     * Taken once, when the poller is built. Because getInstance may start the bind, the first
     * ticks can read -1 until the service connects.
     */
    private final PedometerServiceClient pedometerClient = PedometerServiceClient.getInstance();

    private Timer timer;
    /**
     * Static nested task that holds the poller explicitly. Each run executes on the Timer's own
     * background thread.
     */
    private static class StepCountPollingTask extends TimerTask {
        private final StepCountPoller poller;

        StepCountPollingTask(StepCountPoller poller) {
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
            // A cancelled Timer cannot schedule again, so nulling the field lets a later connect
            // create a new one.
            timer = null;
        }
    }

    /**
     * The context argument is not stored.
     */
    public StepCountPoller(Context context) {
    }

    /**
     * StepCountPollerのインスタンスを取得するメソッド
     *
     * @return StepCountPollerのインスタンス
     */
    public static StepCountPoller getInstance() {
        logDebug("getInstance execute");
        if (instance == null) {
            instance = new StepCountPoller(AtFwebSiteApplication.getInstance());
        }
        return instance;
    }

    /**
     * 歩数情報更新のためのポーリング処理を開始するメソッド
     */
    private void startPollingUpdateStepCountText() {
        logDebug("startPollingUpdateStepCountText execute");
        if (timer == null) {
            timer = new Timer();
            // Fixed-delay schedule: the first tick comes after 5000 ms, and each later tick comes
            // 60000 ms after the previous run started.
            timer.schedule(new StepCountPollingTask(this), 5 * 1000, 60 * 1000);
        }
    }

    /**
     * PedometerServiceに接続するためのメソッド
     */
    public void connectToPedometerService() {
        logDebug("connectToPedometerService execute");

        startPollingUpdateStepCountText();
    }

    /**
     * PedometerServiceへの接続を解除するメソッド
     */
    public void disconnectToPedometerService() {
        logDebug("disconnectToPedometerService execute");

        endPollingUpdateStepCountText();
    }

    /**
     * 歩数の情報を更新するメソッド
     */
    public void updateDailyStepCount() {
        logDebug("updateDailyStepCount execute");

        // The value checked is the value shown.
        long dailyStep = pedometerClient.getWrapperDailyStep();
        if (dailyStep != -1) {
            // The history comes from a second remote call and can be null if that call fails, even
            // though the step count was read successfully.
            StepCountUpdater.updateStepCountTextForWidget(dailyStep, pedometerClient.getWrapperHistoryData());
        }
    }
}
