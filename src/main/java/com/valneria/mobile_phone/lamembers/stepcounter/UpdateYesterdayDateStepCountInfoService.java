/*
 * Started service that reads yesterday's step total from the pedometer service, resets the widget
 * count when needed, and queues an upload task on the application's task executor. onStartCommand
 * may first clear the today-access flag, then runs updateStepCountInfo on the main thread, then
 * stops itself. The queued task uploads yesterday's count when a JWT is stored, always fetches the
 * step thresholds, and then saves today's date as the yesterday date. If the pedometer read
 * returns -1, the method returns early: no flag changes and no task is queued.
 */
package com.valneria.mobile_phone.lamembers.stepcounter;

import static com.valneria.mobile_phone.lamembers.support.Logger.logError;
import static com.valneria.mobile_phone.lamembers.support.Logger.logInfo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.DateUtil;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.support.StepCountUpdater;

import java.util.Calendar;

public class UpdateYesterdayDateStepCountInfoService extends Service {
    /**
     * Set from the application singleton in the constructor, so the flag calls and the executor
     * cast below use the application instance.
     */
    final Context context;

    public UpdateYesterdayDateStepCountInfoService() {
        context = AtFwebSiteApplication.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; they can only start the service.
        return null;
    }

    /**
     * Static nested task, so it holds no reference to the service, which may already have stopped
     * when the task runs.
     */
    private static class StepCountUpdateTask implements Runnable {

        final int stepCount;

        public StepCountUpdateTask(int stepCount) {
            this.stepCount = stepCount;

        }

        @Override
        public void run() {
            logInfo("UpdateStepCountInfoThread run()");
            // This date is computed when the task runs, not taken from the calendar used for the
            // pedometer read.
            String yesterdayDate = DateUtil.getYesterdayDateString();
            YesterdayStepsPusher yesterdaypusher = new YesterdayStepsPusher();
            StepCountThresholdFetcher fetcher = new StepCountThresholdFetcher();
            // Without a stored JWT the upload is skipped, but the threshold fetch and the date
            // update below still run.
            if (!PreferenceHelper.getJwt(AtFwebSiteApplication.getInstance()).isEmpty()) {
                yesterdaypusher.registerYesterdayDateStepCount(AppConfig.getBaseUrl(), stepCount, PreferenceHelper.getJwt(AtFwebSiteApplication.getInstance()), yesterdayDate);
            }
            fetcher.getStepCountThresholdFromWeb(AppConfig.getBaseUrl());
            String todayDate = DateUtil.getTodayDateString();
            // Written even when the upload was skipped or failed. Upload failure is kept
            // separately, in the yesterday fail flag set by YesterdayStepsPusher.
            PreferenceHelper.setYesterdayDate(AtFwebSiteApplication.getInstance(), todayDate);
        }
    }

    private void startFirstUpdateStepCountInfo() {
        logInfo("startFirstUpdateStepCountInfo execute");

        updateStepCountInfo();
    }

    private void updateStepCountInfo() {

        logInfo("updateStepCountInfo execute");

        PedometerServiceClient client = PedometerServiceClient.getInstance();

        Calendar calendar = Calendar.getInstance();
        // 前日の日付を取得
        calendar.add(Calendar.DATE, -1);
        // Calendar.MONTH is 0-based, hence the +1. The final argument 1 is the data type flag
        // passed through to the service.
        long yesterdayDateStepCount = client.getWrapperDailyData(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE), 1);

        logInfo( "yesterdayDateStepCount:" + yesterdayDateStepCount);

        // Pedometerにて例外が発生した場合-1が返ってくる
        if (yesterdayDateStepCount == -1) {
            logError("FjPedometerService API is error");
            return;
        }

        // 達成フラグが立っていて本日未アクセスの場合、ウィジェットの歩数を0歩に更新する
        if (PreferenceHelper.isAchievementStepCount(context)) {
            if (!PreferenceHelper.isTodayAccess(context)) {
                StepCountUpdater.updateStepCountTextForWidget(0, null);
            }
        }

        // Cleared after the check above, so the zero reset happens only while the flag is still
        // set from before this run. The next line narrows the count with Math.toIntExact, which
        // throws ArithmeticException for values beyond the int range.
        PreferenceHelper.setAchievementStepCount(context, false);

        ((AtFwebSiteApplication) context).getTaskExecutor().execute(new UpdateYesterdayDateStepCountInfoService.StepCountUpdateTask(Math.toIntExact(yesterdayDateStepCount)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        logInfo("onStartCommand execute");

        super.onStartCommand(intent, flags, startId);

        // The extra is optional. Only the exact value updateRouteReceiver triggers the access-flag
        // reset.
        String todayUpdateRoute = intent.getStringExtra("todayUpdateRoute");

        if (todayUpdateRoute != null && todayUpdateRoute.equals("updateRouteReceiver")) {
            // 達成フラグが立っている場合、本日アクセスフラグをfalseにする
            if (PreferenceHelper.isAchievementStepCount(context)) {
                PreferenceHelper.setTodayAccess(context, false);
            }
        }

        // Runs on the main thread. Only the upload and the fetch are handed to the executor, which
        // goes on after the service stops.
        startFirstUpdateStepCountInfo();
        // stopSelf(startId) stops the service only if no later start request has arrived.
        stopSelf(startId);

        // 保留中のインテントが無い場合、サービスを再起動しない
        return START_NOT_STICKY;
    }
}
