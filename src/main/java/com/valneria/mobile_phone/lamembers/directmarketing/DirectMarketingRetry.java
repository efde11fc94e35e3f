/*
 * Re-arms the upload alarm once Firebase initialization and V2 consent are recorded in
 * preferences. When no user id is stored, it first requests one on a worker thread and blocks the
 * caller for up to four seconds. It then reads the id back from preferences, where
 * PushUserIdRequester saves it. With an id present, it schedules the alarm at the stored trigger
 * time if that is still ahead, and otherwise at the current time so the upload fires at once.
 */
package com.valneria.mobile_phone.lamembers.directmarketing;

import android.content.Context;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DirectMarketingRetry {

    // 指定日時にアップロードイベントを登録
    public static void retryDirectMarketing(Context context) {
        long now;
        String oldUserId;

        Logger.logInfo(" directMarketingRetry execution");

        // Firebaseの初期化が完了していない場合は更新しない。
        if (!PreferenceHelper.isFirebaseInitResult(context)) {
            Logger.logDebug("directMarketingRetry Firebase has't been initialized yet");
            return;
        }

        // V2ソフト利用同意済みの場合のみアラームを設定する。
        if (PreferenceHelper.isPermissionForUseV2(context)) {
            // UserId->空の場合、POST：pushuserで取得する
            oldUserId = PreferenceHelper.getUserId(context);
            Logger.logDebug("directMarketingRetry oldUserId = " + oldUserId);

            if (oldUserId.equals("")) {
                // 非同期処理のためThreadPoolExecutorを
                // 利用してPushUserIdが最大4秒ほど取得されるのを待つ。
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                // The requester saves the id itself and returns nothing, so the result shows only
                // through PreferenceHelper after the wait.
                executorService.submit(() -> {
                    PushUserIdRequester pushUserIdRequester = new PushUserIdRequester();

                    // 非同期でHTTPを実行
                    pushUserIdRequester.requestPushUserId(
                            AppConfig.getBaseUrl(),
                            PreferenceHelper.getJwt(context));
                });

                try {
                    // shutdown lets the submitted request keep running; awaitTermination returns
                    // false if the request is still going after four seconds, and shutdownNow then
                    // interrupts it.
                    executorService.shutdown();
                    // 最大4秒待ち、終わらなければ中断する
                    if (!executorService.awaitTermination(4, TimeUnit.SECONDS)) {
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executorService.shutdownNow();
                }

                // Read again even after a timeout; the id stays empty if the request failed or had
                // not saved yet, and then no alarm is set.
                oldUserId = PreferenceHelper.getUserId(context);
                Logger.logDebug("directMarketingRetry Reacquired UserId = " + oldUserId);
            }

            // UserId->空の場合は、アラームを設定しない
            if ( !oldUserId.equals("")) {   // UserIdが空でない場合

                now = Calendar.getInstance().getTimeInMillis();

                // 前回のTriggerTime（アップロード時間）が空の場合・もしくはTriggerTimeが過去の日時の場合、アラームを仕掛けなおす
                String triggerTime
                        = PreferenceHelper.getUploadDirectMarketingFileTriggerTime(context);

                Logger.logDebug("directMarketingRetry triggerTime = " + triggerTime);
                Logger.logDebug("directMarketingRetry now         = " + now);
                // Example: stored 5000 with now at 4000 keeps 5000; stored 3000 or empty with now
                // at 4000 becomes 4000. A non-numeric stored value would make parseLong throw.
                if ( ! triggerTime.equals("")) {
                    if ( Long.parseLong(triggerTime) > now ) {
                        Logger.logDebug("directMarketingRetry Reboot triggerTime");
                    }else {
                        Logger.logDebug("directMarketingRetry triggerTime is in the past Reboot now");
                        triggerTime = String.valueOf(now);
                    }
                }else {
                    Logger.logDebug("directMarketingRetry triggerTime is empty Reboot now");
                    triggerTime = String.valueOf(now);
                }
                // setAlarmAt writes the chosen time back to preferences, so an expired value is
                // replaced by the current time.
                DirectMarketingAlarm.setAlarmAt(Long.parseLong(triggerTime) , context);
            }
        }
    }
}
