/*
 * Wipes the app's local user data and then closes the calling screen. Three jobs run in parallel
 * on a pool sized to the CPU count: clearing preferences, replacing the FCM token, and clearing
 * notifications, articles, widgets, WebView cache and cookies. The caller waits up to 4 seconds
 * for them to finish, then cancels what is left and finishes the Activity.
 */
package com.valneria.mobile_phone.lamembers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.valneria.mobile_phone.lamembers.fcm.PushFCMService;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.articles.MultiCategoryArticleManager;
import com.valneria.mobile_phone.lamembers.utils.update.WidgetUpdater;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataClearer {
    /**
     * The article clear happens before the widget refresh, so the widgets are redrawn without the
     * cleared articles.
     */
    private void clearAllInformation(Context context) {
        Logger.logInfo("clearAllInformation execute");
        PushFCMService.cancelAllNotifications(context);
        new MultiCategoryArticleManager().clearArticles();
        new WidgetUpdater().refreshAll(context);

        // This runs on a pool thread, and a WebView can only be made on a thread with a Looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            // This posted block can run after clearAllAndFinish has already returned, because it
            // waits for the main thread to process it.
            WebView webView = new WebView(AtFwebSiteApplication.getInstance());
            webView.clearCache(true);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        });
    }

    private void clearSharedPreferences(Context context) {
        Logger.logInfo("clearSharedPreferences execute");
        PreferenceHelper.clearAll(context);
    }

    private void deleteFcmToken() {
        Logger.logInfo("deleteFCMToken execute");
        // Requesting a new token is chained inside the delete callback so that it runs only after
        // the old token is gone. If the delete fails, no new token is requested.
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Logger.logDebug("deleteFCMToken:deleteToken is not success.");
            } else {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tokenTask -> {
                    if (!tokenTask.isSuccessful()) {
                        Logger.logDebug("deleteFCMToken:getToken is not success.");
                    }
                });
                Logger.logInfo("deleteToken end");
            }
        });
    }

    private void runClearSharedPreferences(Context context) {
        clearSharedPreferences(context);
    }

    private void runDeleteFcmToken() {
        deleteFcmToken();
    }

    private void runClearAllInformation(Context context) {
        clearAllInformation(context);
    }

    public void clearAllAndFinish(Context context) {
        int processorNum = Runtime.getRuntime().availableProcessors();
        // Because the pool has one thread per processor, a device with 2 cores runs two of the
        // three jobs at once and queues the third.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(processorNum);
        // Tasks submitted after shutdown are only logged instead of throwing.
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                Logger.logError("ThreadPoolExecutor has already been shutdown.");
            }
        });

        executor.submit(() -> runClearSharedPreferences(context));
        executor.submit(() -> runDeleteFcmToken());
        executor.submit(() -> runClearAllInformation(context));

        try {
            // shutdown accepts no new tasks but lets the queued ones finish, and awaitTermination
            // then blocks the calling thread for up to 4 seconds.
            executor.shutdown();
            if (!executor.awaitTermination(4L, TimeUnit.SECONDS)) {
                // 4秒以内に全てのタスクの完了を待機する
                executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            // An interrupted wait also cancels the remaining jobs, so finish still runs.
            executor.shutdownNow();
        }
        ((Activity) context).finish();
    }

}
