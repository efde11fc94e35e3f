/*
 * Job scheduled after a restore that sends the device's FCM token and the stored JWT to the server
 * through PushTokenUploader. onStartJob first sets up Firebase for the configured environment. It
 * then either uses the stored token or, when none is stored, fetches one from FirebaseMessaging,
 * saves it and sends it from the completion callback. A send happens only while the request flag
 * is set and both the token and the JWT are non-empty, and the flag is cleared when the upload
 * finishes within four seconds.
 */
package com.valneria.mobile_phone.lamembers.backup;

import android.app.job.JobParameters;
import android.app.job.JobService;

import androidx.work.Configuration;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseMigrator;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseProjectInitializer;
import com.valneria.mobile_phone.lamembers.fcm.PushTokenUploader;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RestoreJobService extends JobService {
    public RestoreJobService() {
        new Configuration.Builder().setJobSchedulerJobIdRange(0, 1000);
    }

    /**
     * FCMトークン送信要求
     * @param fcmToken FCMトークン
     * @param jwt JWT
     */
    private void executePushFcmTokenRequest(final String fcmToken,final String jwt) {
        Logger.logInfo("JobService: executePushFCMTokenRequest execution");
        // 【Executor】を使用し、[FCM トークン送信要求]処理を別スレッドで実行し、最大4秒間完了を待つ。
        ExecutorService executor =  Executors.newSingleThreadExecutor();
        // The upload runs on a new single-thread executor while the calling thread blocks below
        // for up to timeoutSeconds.
        executor.submit(() -> {
            AtFwebSiteApplication.getInstance();
            PushTokenUploader pushTokenUploader = new PushTokenUploader();

            pushTokenUploader.requestPushFcmToken(AppConfig.getBaseUrl(), fcmToken, jwt);
        });

        final int timeoutSeconds = 4;
        try {
            // shutdown lets the submitted task run to completion but accepts no new task, so
            // awaitTermination returns true once the upload call has returned.
            executor.shutdown();
            // On timeout, shutdownNow interrupts the worker and the request flag stays true, so a
            // later run of this job sends again. For example, a 5-second upload leaves the flag
            // set.
            if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            } else {
                // 動作が正常に行われた場合、トークン送信状態をOFFにする
                PreferenceHelper.setRequestFcmToken(this, false);
            }
        } catch (InterruptedException e) {
            // On interruption the worker is stopped and the request flag is left unchanged.
            executor.shutdownNow();
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Logger.logInfo("onStartJob:");

        // FirebaseProjectの初期化 (the server settings are read first, as DirectMarketingUploader does)
        new FirebaseMigrator().configureServer(getApplicationContext());
        // Runs before the token lookup, so FirebaseMessaging is used only after Firebase has been
        // set up for AppConfig.environment.
        FirebaseProjectInitializer.initForEnvironment(getApplicationContext(), AppConfig.environment);

        // FCMTokenを取得する
        String fcmToken = PreferenceHelper.getFcmToken(getApplicationContext());
        // The backup agent leaves the token empty after a restore, so this branch is the usual one
        // right after restoring.
        if (fcmToken.isEmpty()) {
            // 保存されたトークンが存在しない場合は、FCMトークン取得を
            // 行い、トークンをセットする
            Logger.logInfo("FCMToken not exist! --> call getToken()");
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure nothing is saved or sent, and the request flag stays set.
                    if (!task.isSuccessful()) {
                        Logger.logError("getToken() NG!");
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();
                    Logger.logInfo("getToken() OK!");

                    // Save new FCM registration token
                    PreferenceHelper.setFcmToken(getApplicationContext(), token);
                    String jwt = PreferenceHelper.getJwt(getApplicationContext());
                    // The JWT is read at completion time, not when the job started.
                    if (PreferenceHelper.isRequestFcmToken(getApplicationContext()) && !token.isEmpty() && !jwt.isEmpty()) {
                        Logger.logInfo("call executePushFCMTokenRequest()");
                        executePushFcmTokenRequest(token, jwt);
                    }
                }
            });
            // Returning false tells JobScheduler the job is done, even though the token request
            // may still be pending; the callback then runs outside the job.
            return false;
        }

        String jwt = PreferenceHelper.getJwt(getApplicationContext());
        // Without the request flag or a JWT, the job ends without sending anything.
        if (!PreferenceHelper.isRequestFcmToken(getApplicationContext()) || fcmToken.isEmpty() || jwt.isEmpty()) {
            return false;
        }

        // FCMトークンを送信する
        Logger.logInfo("FCMToken exist! --> call executePushFCMTokenRequest()");
        // onStartJob runs on the main thread, so this call blocks it for up to four seconds.
        executePushFcmTokenRequest(fcmToken,jwt);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.logInfo("onStopJop execution");
        // Returning false means JobScheduler does not reschedule a job that was stopped early.
        return false;
    }
}
