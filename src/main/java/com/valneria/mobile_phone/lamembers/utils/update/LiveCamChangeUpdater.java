/*
 * Cycles the live cam widget through the bitmaps in AppConfig.thumbnails on the main looper, one
 * frame every 2500 ms. startChange resets the count, shows slot 0 and schedules update. Each
 * update moves AppConfig.thumbnailIndex to the next filled slot via LiveCamUpdater.nextIndex,
 * requests a widget redraw, and reschedules until the count reaches three; stopChange then cancels
 * the pending callback and clears running. All state is static, so only one cycle runs at a time,
 * and extra startChange calls return while it runs.
 */
package com.valneria.mobile_phone.lamembers.utils.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProviderDiscover;

public class LiveCamChangeUpdater {
    private static Runnable runnable;
    private static Handler handler;
    private static Context context;
    private static boolean running = false;
    /**
     * Counts frames shown by update; startChange and stopChange reset it to 0.
     */
    private static int changeCount = 0;

    public static void update(Context context) {
        Logger.logInfo("Live CAM change:");

        if (AppConfig.thumbnails != null) {
            // Four tries visit each slot once, e.g. from slot 1 with only slot 0 filled the index
            // goes 2, 3, then 0.
            for (int i = 0; i < 4; i++) {
                AppConfig.thumbnailIndex = LiveCamUpdater.nextIndex();
                if (AppConfig.thumbnails[AppConfig.thumbnailIndex] != null) {
                    // Redraws with the context saved by startChange, not the parameter.
                    WebWidgetProviderDiscover.requestUpdate(LiveCamChangeUpdater.context, WebWidgetProviderDiscover.getLiveCamPosition());
                    changeCount++;
                    // Trace: startChange shows one frame, then update reschedules at changeCount 1
                    // and 2 and stops at 3, giving four frames over 7.5 s.
                    if (changeCount < 3) {
                        scheduleNext(context);
                    } else {
                        stopChange();
                    }
                    return;
                }
            }
        }
        // Reached when thumbnails is null or all four slots are empty.
        stopChange();
    }

    public static void startChange(Context context) {
        Logger.logInfo("Start Live CAM Change:");
        if (running) {
            Logger.logInfo("Live CAM update is already runnning.");
            return;
        }
        running = true;
        LiveCamChangeUpdater.context = context;
        changeCount = 0;

        // Always restarts at slot 0; if that slot is empty, no frame is shown, no step is
        // scheduled and a later start may try again.
        AppConfig.thumbnailIndex = 0;
        if (AppConfig.thumbnails != null &&
                AppConfig.thumbnails[AppConfig.thumbnailIndex] != null) {
            running = true;
            WebWidgetProviderDiscover.requestUpdate(LiveCamChangeUpdater.context, WebWidgetProviderDiscover.getLiveCamPosition());
            scheduleNext(context);
        } else {
            running = false;
        }
    }

    public static void stopChange() {
        Logger.logInfo("Live CAM stopChange:");
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
        running = false;
        changeCount = 0;
    }

    /**
     * Each call builds a new handler and runnable, so stopChange removes only the latest pending
     * step.
     */
    private static void scheduleNext(final Context context) {
        Logger.logInfo("Live CAM update:");
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("updateWorker run");
                update(context);
            }
        };
        if (handler != null && runnable != null) {
            Logger.logInfo("Live CAM:postDelayed next update.");
            handler.postDelayed(runnable, 2500);//ミリ秒
        }
    }
}
