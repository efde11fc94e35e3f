/*
 * Sets up process-wide state at launch: it records whether a restore login is in progress, applies
 * component settings, initialises Firebase, fixes the two daily update hours, and starts the
 * pedometer connection and auth token setup. The two executors are separate single-thread queues,
 * and each runs its own tasks one at a time in the order they were submitted.
 */
package com.valneria.mobile_phone.lamembers;

import android.app.Application;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseProjectInitializer;
import com.valneria.mobile_phone.lamembers.stepcounter.StepCountPoller;
import com.valneria.mobile_phone.lamembers.support.ActivityAliasSwitcher;
import com.valneria.mobile_phone.lamembers.support.AppLinkUtil;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AtFwebSiteApplication extends Application {
    /**
     * Assigned only partway through onCreate, so getInstance returns null until then, including
     * during the calls made before the assignment.
     */
    private static AtFwebSiteApplication instance;
    private ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public static Application getInstance() {
        return instance;
    }

    public ExecutorService getBackgroundExecutor() { return backgroundExecutor; }

    public ExecutorService getTaskExecutor() {
        return taskExecutor;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only a stored status of 1 sets the flag; any other value clears it.
        if (PreferenceHelper.getRestoreLoginStatus(this) == 1) {
            Logger.logInfo("AtFwebSiteApplication onCreate:  DoingRestoreLogin = true");
            AppConfig.RestoreState.doingRestoreLogin = true;
        } else {
            Logger.logInfo("AtFwebSiteApplication onCreate:  DoingRestoreLogin = false");
            AppConfig.RestoreState.doingRestoreLogin = false;
        }

        ActivityAliasSwitcher.applyComponentSettings(this);

        FirebaseProjectInitializer.initTertiary(this, AppConfig.ENVIRONMENT);

        instance = this;

        int hour = PreferenceHelper.getHour(this);
        // -1 means no hour is stored yet, so an hour from 0 to 11 is picked once and saved, and
        // later launches reuse it.
        if (hour == -1) {
            Random random = new Random();
            hour = random.nextInt(12);
            PreferenceHelper.setHour(this, hour);
        }

        AppConfig.ScreenIndexHolder.UPDATE_HOUR_A = hour;
        // The second hour is 12 after the first. For example, a stored 7 gives 7 and 19, and
        // because the first hour is at most 11 the second stays within 0 to 23.
        AppConfig.ScreenIndexHolder.UPDATE_HOUR_B = hour + 12;

        FirebaseAnalytics.getInstance(this);

        StepCountPoller.getInstance().connectToPedometerService();

        AppLinkUtil.initAuthToken();

    }

}
