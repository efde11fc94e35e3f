/*
 * Schedules the broadcast that starts the direct-marketing upload through
 * AlarmManager.setAlarmClock, either 31 days ahead or at a given time. Both methods build the same
 * PendingIntent for UploadDirectMarketingFileReceiver with request code 0 and FLAG_UPDATE_CURRENT.
 * Each call therefore replaces any alarm set earlier instead of adding one. Both methods also save
 * the trigger time as a string, so DirectMarketingRetry can re-arm the alarm later.
 */
package com.valneria.mobile_phone.lamembers.directmarketing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import java.util.Calendar;

public class DirectMarketingAlarm {

    /**
     * Overwritten on every call and used only within that same call.
     */
    private static PendingIntent pendingIntent;
    private static AlarmManager alarmManager;

    // 31日後にアップロードイベントを登録。
    public static void setAlarmIn31Days(Context context) {
        Calendar calendar;
        long triggerTime;

        Logger.logInfo("setDirectMarketingAlarm execute 31 days later");

        // 31日後にアップロードするアラームを設定
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, UploadDirectMarketingFileReceiver.class),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Only the DAY_OF_MONTH step changes the time, since the other adds are by zero; example:
        // a call at 10:30 schedules 10:30 local time 31 days later.
        calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 0);        // 0 month
        calendar.add(Calendar.DAY_OF_MONTH, 31);// 31 day later
        calendar.add(Calendar.HOUR, 0);         // 0 hour
        calendar.add(Calendar.MINUTE, 0);       // 0 minute
        triggerTime = calendar.getTimeInMillis();

        // Saved before the alarm is armed; DirectMarketingRetry compares this stored value with
        // the current time.
        PreferenceHelper.setUploadDirectMarketingFileTriggerTime(
                context, String.valueOf(triggerTime));

        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(triggerTime, null);
        alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
    }

    // triggerTimeの時間にアップロードイベントを登録
    public static void setAlarmAt(Long triggerTime, Context context) {
        Logger.logInfo("setDirectMarketingAlarm execute triggerTime = " + triggerTime);

        // アラームに使うPendingIntentを作成
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, UploadDirectMarketingFileReceiver.class),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        PreferenceHelper.setUploadDirectMarketingFileTriggerTime(
                context, String.valueOf(triggerTime));

        // 指定日時にアップロードするアラームを設定
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(triggerTime, null);
        // A trigger time already past, which DirectMarketingRetry passes when its stored time has
        // expired, makes the alarm fire right away.
        alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
    }
}
