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
            if (findDefaultApp(context) == null) {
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
        FirebaseApp app = findDefaultApp(context);
        if (app == null) {
            init(context, false);
            app = FirebaseApp.getInstance();
        }
        return app;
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

    private static FirebaseApp findDefaultApp(Context context) {
        for (FirebaseApp app : FirebaseApp.getApps(context)) {
            if (FirebaseApp.DEFAULT_APP_NAME.equals(app.getName())) {
                return app;
            }
        }
        return null;
    }
}
