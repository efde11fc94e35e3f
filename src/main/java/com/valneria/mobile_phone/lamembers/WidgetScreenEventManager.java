/*
 * Keeps one runtime screen on/off receiver per widget size in static AppConfig fields, where null
 * means none is registered. Registering is skipped when no widget of that size is placed, and a
 * second call for the same size does nothing. setScreenEventAlarm first unregisters all three
 * receivers, then schedules a one-shot broadcast to each widget provider 10 seconds later. Because
 * the receivers are registered at runtime on the application context, they last only as long as
 * the process.
 */
package com.valneria.mobile_phone.lamembers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x1;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x3;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x5;

import java.util.Calendar;

public class WidgetScreenEventManager {
    /**
     * ScreenEventの登録
     */
    public void registerScreenEventReceiver(Context context, int widgetType) {
        // widgetType must be 0, 1 or 2. Any other value is logged and ignored.
        Logger.logInfo("registerScreenEvent execution");

        // All three ID lookups run for every call, though only the one matching widgetType is
        // checked.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance());
        int[] widgetIds4x1 = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class));
        int[] widgetIds4x3 = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class));
        int[] widgetIds4x5 = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class));

        // Both actions go into one filter, so a single receiver gets both screen-on and
        // screen-off.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        switch (widgetType) {
            case 0:
                // 登録するウィジットが存在しない場合は登録しない
                if (widgetIds4x1.length <= 0) return;

                if (AppConfig.screenEventReceiver4x1 == null) {
                    Logger.logInfo("Generate 4x1 receiver");
                    AppConfig.screenEventReceiver4x1 = new ScreenEventReceiver(0);
                    // Registering on the application context ties the receiver to the process
                    // rather than to the caller. This also lets unregisterScreenEventReceiver
                    // remove it later through any context.
                    context.getApplicationContext().registerReceiver(AppConfig.screenEventReceiver4x1, filter);
                } else {
                    Logger.logInfo("It has already been generated\u30004x1 receiver");
                }
                break;
            case 1:
                // 登録するウィジットが存在しない場合は登録しない
                if (widgetIds4x3.length <= 0) return;

                if (AppConfig.screenEventReceiver4x3 == null) {
                    Logger.logInfo("Generate 4x3 receiver");
                    AppConfig.screenEventReceiver4x3 = new ScreenEventReceiver(1);
                    context.getApplicationContext().registerReceiver(AppConfig.screenEventReceiver4x3, filter);
                } else {
                    Logger.logInfo("It has already been generated\u30004x3 receiver");
                }
                break;
            case 2:
                // 登録するウィジットが存在しない場合は登録しない
                if (widgetIds4x5.length <= 0) return;

                if (AppConfig.screenEventReceiver4x5 == null) {
                    Logger.logInfo("Generate 4x5 receiver");
                    AppConfig.screenEventReceiver4x5 = new ScreenEventReceiver(2);
                    context.getApplicationContext().registerReceiver(AppConfig.screenEventReceiver4x5, filter);
                } else {
                    Logger.logInfo("It has already been generated\u30004x5 receiver");
                }
                break;
            default:
                Logger.logError("WidgetType not match: " + widgetType);
                return;
        }
    }

    /**
     * ScreenEvent登録用アラームの設定
     */
    public void setScreenEventAlarm() {
        Logger.logInfo("setScreenEventCatchAlarm execution");

        // All work here uses the application object, so the method needs no context argument. It
        // depends on onCreate having set the instance already.
        Context context = AtFwebSiteApplication.getInstance();

        // 既に登録されているScreenReceiverを一旦削除する
        unregisterScreenEventReceiver(context, 0);
        unregisterScreenEventReceiver(context, 1);
        unregisterScreenEventReceiver(context, 2);

        // 1_4x1ウィジット
        Intent intent4x1 = new Intent(context.getApplicationContext(), WebWidgetProvider4x1.class);
        intent4x1.setAction("com.valneria.mobile_phone.members_app.ALARM_ACTION");
        // All three PendingIntents use request code 10, but their component classes differ, so
        // they are distinct and each alarm stands alone. Calling this method again replaces each
        // pending alarm instead of adding another one.
        PendingIntent pendingIntent4x1 = PendingIntent.getBroadcast(context, 10, intent4x1, PendingIntent.FLAG_IMMUTABLE);

        // 2_4x3ウィジット
        Intent intent4x3 = new Intent(context.getApplicationContext(), WebWidgetProvider4x3.class);
        intent4x3.setAction("com.valneria.mobile_phone.members_app.ALARM_ACTION");
        PendingIntent pendingIntent4x3 = PendingIntent.getBroadcast(context, 10, intent4x3, PendingIntent.FLAG_IMMUTABLE);

        // 3_4x5ウィジット
        Intent intent4x5 = new Intent(context.getApplicationContext(), WebWidgetProvider4x5.class);
        intent4x5.setAction("com.valneria.mobile_phone.members_app.ALARM_ACTION");
        PendingIntent pendingIntent4x5 = PendingIntent.getBroadcast(context, 10, intent4x5, PendingIntent.FLAG_IMMUTABLE);

        // 現在時刻を取得
        Calendar calendar = Calendar.getInstance();
        // With the 10-second offset, a call at 12:00:00 fires at 12:00:10.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int second = 10;
        calendar.add(Calendar.SECOND, second);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Logger.logInfo("Set ScreenReceiver alarm 4x1");
        // RTC_WAKEUP uses wall-clock time and wakes the device if it is asleep. set is inexact, so
        // the delivery time can be later than requested.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent4x1);
        Logger.logInfo("Set ScreenReceiver alarm 4x3");
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent4x3);
        Logger.logInfo("Set ScreenReceiver alarm 4x5");
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent4x5);
    }

    /**
     * ScreenEventの削除
     */
    public void unregisterScreenEventReceiver(Context context, int widgetType) {
        Logger.logInfo("unregisterScreenEvent execution");
        // An unregistered size is skipped, so calling this repeatedly or before any registration
        // is harmless.
        switch (widgetType) {
            case 0:
                Logger.logDebug("Unregister 4x1 receiver");
                if (AppConfig.screenEventReceiver4x1 != null) {
                    context.getApplicationContext().unregisterReceiver(AppConfig.screenEventReceiver4x1);
                    Logger.logInfo("receiver delete 4x1");
                    // Resetting the field to null lets the next register call for this size create
                    // and register a new receiver.
                    AppConfig.screenEventReceiver4x1 = null;
                }
                break;
            case 1:
                Logger.logInfo("Unregister 4x3 receiver");
                if (AppConfig.screenEventReceiver4x3 != null) {
                    context.getApplicationContext().unregisterReceiver(AppConfig.screenEventReceiver4x3);
                    Logger.logDebug("receiver delete 4x3");
                    AppConfig.screenEventReceiver4x3 = null;
                }
                break;
            case 2:
                Logger.logInfo("Unregister 4x5 receiver");
                if (AppConfig.screenEventReceiver4x5 != null) {
                    context.getApplicationContext().unregisterReceiver(AppConfig.screenEventReceiver4x5);
                    Logger.logDebug("receiver delete 4x5");
                    AppConfig.screenEventReceiver4x5 = null;
                }
                break;
            default:
                // Out-of-range types are only logged, and no receiver is touched.
                Logger.logError("WidgetType not match: " + widgetType);
        }
    }
}
