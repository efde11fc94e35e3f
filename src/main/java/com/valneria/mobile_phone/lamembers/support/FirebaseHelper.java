package com.valneria.mobile_phone.lamembers.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseProjectInitializer;
import com.google.firebase.FirebaseApp;

/**
 * Makes sure the default Firebase app is initialised before a screen uses Firebase.
 */
public class FirebaseHelper {

    /**
     * Initialises the default Firebase app for the current server type when it is not yet.
     *
     * @param ignoreIndexingIssueError true: a failure is logged and the screen goes on without
     *                                 Firebase; false: the failure is thrown
     */
    public void init(Context context, boolean ignoreIndexingIssueError) {
        Logger.logInfo("FirebaseHelper init execution");
        try {
            if (!FirebaseProjectInitializer.isFirebaseAppInitialized(context, FirebaseApp.DEFAULT_APP_NAME)) {
                FirebaseProjectInitializer.initForEnvironment(context, AppConfig.environment);
            }
        } catch (RuntimeException e) {
            if (!ignoreIndexingIssueError) {
                throw e;
            }
            Logger.logWarnThrowable("FirebaseHelper init failed", e);
        }
    }

    /**
     * Returns the default Firebase app, initialising it first when needed.
     */
    public FirebaseApp getFirebaseApp(Context context) {
        if (!FirebaseProjectInitializer.isFirebaseAppInitialized(context, FirebaseApp.DEFAULT_APP_NAME)) {
            init(context, false);
        }
        return FirebaseApp.getInstance();
    }

    /**
     * No crash reporting library is part of this build, so the choice is only stored (preference
     * "crashlyticsCollectionEnabled") for when one is.
     */
    public void setCrashlyticsCollectionEnabled(Context context, boolean enabled) {
        Logger.logInfo("setCrashlyticsCollectionEnabled:" + enabled);
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        pref.edit().putBoolean("crashlyticsCollectionEnabled", enabled).apply();
    }
}
