/*
 * Handles screen-on broadcasts for one widget size. Once the user has agreed, it refreshes that
 * size's widgets and starts the step count update service if the stored date is not today. The 4x1
 * instance also switches the shared article category on each screen-on. WidgetScreenEventManager
 * creates one instance per size and registers it.
 */
package com.valneria.mobile_phone.lamembers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.stepcounter.UpdateYesterdayDateStepCountInfoService;
import com.valneria.mobile_phone.lamembers.support.DateUtil;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.update.WidgetUpdater;

public class ScreenEventReceiver extends BroadcastReceiver {

    /**
     * 0, 1 and 2 correspond to the 4x1, 4x3 and 4x5 widgets, following WidgetScreenEventManager.
     */
    private final int widgetType;

    public ScreenEventReceiver(int widgetType) {
        Logger.logInfo("ScreenEventCatchReceiver create");
        this.widgetType = widgetType;
    }

    /**
     * UpdateYesterdayDateStepCountInfoService の起動
     */
    private void startStepCountUpdate(Context context) {
        Logger.logInfo("startUpdateToTheDaysStepCountInfo execute");
        Intent intent = new Intent(context, UpdateYesterdayDateStepCountInfoService.class);
        intent.setAction("com.valneria.mobile_phone.lamembers.stepcounter.UpdateYesterdayDateStepCountInfo.START_SERVICE");
        // Tells the service that this receiver started it.
        intent.putExtra("todayUpdateRoute", "updateRouteReceiver");
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Nothing happens until the user has agreed, not even for screen-off.
        if (!PreferenceHelper.isAgreed(context)) return;

        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Logger.logInfo("SCREEN_ON");

            // Only the type-0 receiver flips the shared articleCategory4x1 between 0 and 1, so it
            // alternates on each screen-on. Receivers for other types leave it unchanged.
            if (widgetType == 0) {
                // 画面点灯時
                if (AppConfig.articleCategory4x1 == 0) {
                    AppConfig.articleCategory4x1 = 1;
                } else {
                    AppConfig.articleCategory4x1 = 0;
                }
            }

            // The widget refresh runs on every screen-on, whether or not the step update is
            // started afterwards.
            WidgetUpdater.updateWidgetByType(widgetType, false);

            // 保存日付が当日でなければ歩数情報の更新を開始する
            if (!DateUtil.isStorageSaveDateSameToday()) {
                startStepCountUpdate(context);
            }

        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Logger.logInfo("SCREEN_OFF");

            // 画面消灯時
        }
    }
}
