/*
 * Drives three home-screen widget sizes (size type 0 is 4x1, 1 is 4x3, and any other value is
 * 4x5). It schedules two exact daily update alarms per size and rebuilds each widget's
 * RemoteViews. setUpdateAlarm takes its trigger time from getNextAlarmTime and records the alarm
 * in the static pendingIntents and alarmTimes maps and in PendingIntentStore; cancelAlarm and
 * refreshAll use those records to undo it, and a delivered alarm comes back through updateByAlarm.
 * Updates run from updateWidgetByType through startUpdateWidget and postWidgetUpdate into
 * applyWidgetLayout. That method shows the default image until the size has been touched, then the
 * offline image when no articles are stored, or else the article layer from showRssInfoLayer.
 */
package com.valneria.mobile_phone.lamembers.utils.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.DecimalFormat;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.activity.MainActivity;
import com.valneria.mobile_phone.lamembers.charging.ChargeReporter;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.config.TaskExecutor;
import com.valneria.mobile_phone.lamembers.support.PendingIntentStore;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.stepcounter.StepCountPoller;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x1;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x3;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x5;
import com.valneria.mobile_phone.lamembers.widget.SizeInfo;
import com.valneria.mobile_phone.lamembers.widget.WidgetRssUpdater;
import com.valneria.mobile_phone.lamembers.utils.articles.ArticlesResponse;
import com.valneria.mobile_phone.lamembers.utils.articles.MultiCategoryArticleManager;
import com.valneria.mobile_phone.lamembers.stepcounter.PedometerServiceClient;

import java.util.Calendar;
import java.util.Random;

public class WidgetUpdater {
    /**
     * Supplies the random second, 0 to 59, that getNextAlarmTime puts on every alarm, so alarms
     * set for the same hour and minute are spread across that minute.
     */
    private static Random random = new Random();

    /**
     * Alarm PendingIntents held in memory, keyed first by size type and then by hour.
     * setUpdateAlarm fills it and cancelAlarm reads it. Its contents are lost with the process,
     * which is why cancelAlarm falls back to PendingIntentStore when an entry is missing.
     */
    private static SparseArray<SparseArray<PendingIntent>> pendingIntents = new SparseArray<>();

    /**
     * Filled lazily on the first setUpdateAlarm call and reused after that; cancelAlarm looks up
     * its own AlarmManager instead of using this one.
     */
    private static AlarmManager alarmManager;

    /**
     * Last computed trigger time per alarm, keyed hour * 10 + sizeType (hour 7 and size 2 give
     * 72). This is the same value setUpdateAlarm uses as the request code. getNextAlarmTime writes
     * it and cancelAlarm removes it.
     */
    private static SparseArray<Long> alarmTimes = new SparseArray<>();

    static { // サイズ別PendingIntent保持領域の初期化
        // Inner maps for size types 0, 1 and 2 exist from class load, so setUpdateAlarm and
        // cancelAlarm find one for each of these sizes without creating it.
        pendingIntents.put(0, new SparseArray<PendingIntent>());
        pendingIntents.put(1, new SparseArray<PendingIntent>());
        pendingIntents.put(2, new SparseArray<PendingIntent>());
    }

    /**
     * Cancels both daily alarms (UPDATE_HOUR_A and UPDATE_HOUR_B) for one widget size.
     */
    public static void cancelAlarm(Context context, int sizeType) {
        // For each hour, an in-memory PendingIntent is cancelled directly, and its cached time and
        // persisted record are dropped. Without one, PendingIntentStore is asked for the intent
        // stored for that size and hour and hands it to AlarmManager.cancel. That reaches alarms
        // whose PendingIntent is no longer held in memory.
        Logger.logDebug("cancelAlarm" + sizeType);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SparseArray<PendingIntent> pendingIntentsByHour = pendingIntents.get(sizeType);
        if (pendingIntentsByHour == null) {
            pendingIntents.put(sizeType, new SparseArray<PendingIntent>());
        }
        int hourA = AppConfig.ScreenIndexHolder.UPDATE_HOUR_A;
        int hourB = AppConfig.ScreenIndexHolder.UPDATE_HOUR_B;
        // アラーム解除
        if (pendingIntentsByHour.get(hourA) == null) {
            // In this fallback branch the persisted record and any alarmTimes entry are left in
            // place; only the alarm itself is cancelled.
            PendingIntentStore.readPendingIntent(sizeType, hourA, am::cancel);
        } else {
            if (am != null) {
                am.cancel(pendingIntentsByHour.get(hourA));
            }
            // The key matches the one getNextAlarmTime wrote, so the cached time for this hour and
            // size goes away together with the alarm.
            alarmTimes.remove(hourA * 10 + sizeType);
            PendingIntentStore.deletePendingIntentInfo(sizeType, hourA);
        }
        if (pendingIntentsByHour.get(hourB) == null) {
            PendingIntentStore.readPendingIntent(sizeType, hourB, am::cancel);
        } else {
            am.cancel(pendingIntentsByHour.get(hourB));
            alarmTimes.remove(hourB * 10 + sizeType);
            PendingIntentStore.deletePendingIntentInfo(sizeType, hourB);
        }

    }

    /**
     * Reads today's step count from the pedometer client. A value of -1 signals a service error,
     * and then nothing is refreshed; any other value makes StepCountPoller update the daily count.
     * applyWidgetLayout calls this only when it shows the article layer.
     */
    private static void initStepCountTextArea() {
        Logger.logDebug("firstUpdateStepCountTextArea execute");
        // 歩数取得
        long dailyStep = PedometerServiceClient.getInstance().getWrapperDailyStep();
        if (dailyStep == -1) {
            Logger.logError("FjPedometerService API is error");
            return;
        }
        StepCountPoller.getInstance().updateDailyStepCount();
    }

    /**
     * Returns the next trigger time for an alarm at the given hour, using the minute stored in
     * preferences and a random second. If the current time has already reached hour:minute, the
     * date moves forward one day before the fields are set. Example: at 14:30 with hour 7 and
     * stored minute 15, 14 > 7, so the result is tomorrow at 07:15:ss. At 06:50 it stays today,
     * 07:15:ss. The result is also cached in alarmTimes under hour * 10 + sizeType.
     */
    public static long getNextAlarmTime(int hour, int sizeType) {
        // アラーム更新時間設定
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        // A value of -1 means no minute has been stored yet. In that case the check below treats
        // the target hour itself as already passed, because every minute is >= -1.
        int minuteCheck = PreferenceHelper.getMinute(AtFwebSiteApplication.getInstance());
        Logger.logDebug("getTime()::currentHour=" + currentHour + ",hour=" + hour);
        // 当前时间大于更新时间时，使用第二天的时间
        if (currentHour > hour
                || (currentHour == hour && currentMinute >= minuteCheck)) {
            // Adding 24 hours of milliseconds only changes the date that is used. Hour, minute and
            // second are overwritten below, so the time of day comes from those settings, not from
            // now.
            Logger.logDebug("Current time is over " + hour + ",So set update time to Next Day");
            calendar.setTimeInMillis(System.currentTimeMillis() + 24 * 3600 * 1000);
        }

        Long lastTime = alarmTimes.get(hour * 10 + sizeType, null);
        // hour设置
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        // 分设置
        if (minuteCheck != -1) {
            calendar.set(Calendar.MINUTE, minuteCheck);
        } else {
            // The first call stores the current minute. After that, alarms for every hour and size
            // use this same minute, because the preference takes no hour or size.
            PreferenceHelper.setMinute(AtFwebSiteApplication.getInstance(), currentMinute);
            calendar.set(Calendar.MINUTE, currentMinute);
        }
        // 秒数设置
        calendar.set(Calendar.SECOND, random.nextInt(60));
        // The second comes from random.nextInt(60) and the milliseconds are cleared, so the
        // trigger lands on a whole second within the chosen minute.
        calendar.set(Calendar.MILLISECOND, 0);
        Logger.logDebug("set time:" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
        long nextTime = calendar.getTimeInMillis();
        alarmTimes.put(hour * 10 + sizeType, nextTime);
        return nextTime;
    }


    /**
     * Fills the 4x5 distance text from AppConfig.allReductionEnergy divided by 1000, shown with
     * two decimals: 1500 gives "1.50" and 250 gives "0.25". Other sizes and a null views argument
     * change nothing.
     */
    public static void setDistanceText(int sizeType, RemoteViews views) {
        if (views == null) {
            return;
        }
        if (sizeType == 2) {
            views.setTextViewText(R.id.text_right2_4x5, new DecimalFormat("##0.00").format(((double) AppConfig.allReductionEnergy) / 1000));
        }
    }

    /**
     * Schedules one exact wake-up broadcast to the provider for the size, at the time from
     * getNextAlarmTime. The request code hour * 10 + sizeType keeps one PendingIntent per hour and
     * size; for example, hour 19 and size 1 give 191. With FLAG_UPDATE_CURRENT, a new call for the
     * same pair replaces the earlier alarm. The intent carries "time" and "type" extras, which
     * updateByAlarm reads back. The PendingIntent is kept in memory and its request code is
     * persisted, so cancelAlarm can find it later.
     */
    public static void setUpdateAlarm(Context context, int hour, int sizeType) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        // Alarmマネージャ取得,Intent作成
        Intent intent;
        // Size 0 maps to the 4x1 provider, size 1 to the 4x3 provider, and any other value to the
        // 4x5 provider.
        if (sizeType == 0) {
            intent = new Intent(context, WebWidgetProvider4x1.class);
        } else {
            if (sizeType == 1) {
                intent = new Intent(context, WebWidgetProvider4x3.class);
            } else {
                intent = new Intent(context, WebWidgetProvider4x5.class);
            }
        }
        intent.setAction("com.valneria.mobile_phone.members_app.ALARM_ACTION");
        intent.putExtra("time", hour);
        intent.putExtra("type", sizeType);
        int requestCode = hour * 10 + sizeType;
        long setTimeInMillis = getNextAlarmTime(hour, sizeType);
        Logger.logDebug("setUpdateAlarm --enter:" + DateFormat.format("MM/dd/yyyy HH:mm:ss", setTimeInMillis));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                requestCode, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the wall-clock time even while the
        // device is idle, and wakes it.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, setTimeInMillis, pendingIntent);
        SparseArray<PendingIntent> sparseArray = pendingIntents.get(sizeType);
        if (sparseArray == null) {
            sparseArray = new SparseArray<>();
            pendingIntents.put(sizeType, sparseArray);
        }
        // Putting the entry under the hour keeps only the latest PendingIntent per hour and size.
        sparseArray.put(hour, pendingIntent);
        PendingIntentStore.savePendingIntentInfo(sizeType, hour, requestCode);
    }

    /**
     * Handles a widget tap that carries "widgetName". "widget_4x1" maps to size 0, "widget_4x3" to
     * size 1, and any other name to size 2. Only the first tap for a size sets its stored touched
     * flag, and then all three sizes are refreshed, because that flag decides whether a widget
     * leaves its default image. Later taps do nothing here.
     */
    public static void onWidgetTouched(Intent intent) {
        String widgetName = intent.getStringExtra("widgetName");
        if (widgetName == null) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance());
        // IDs are collected for every size because a first tap refreshes all three sizes, not just
        // the one tapped.
        int[] appIds4x1 = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(),WebWidgetProvider4x1.class));
        int[] appIds4x3 = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class));
        int[] appIds4x5 = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class));
        int widgetSize = 2;
        if (widgetName.equals("widget_4x1")) {
            widgetSize = 0;
        } else if (widgetName.equals("widget_4x3")) {
            widgetSize = 1;
        }
        Logger.logDebug("Widget_touch true");
        if (!PreferenceHelper.getWidgetTouched(AtFwebSiteApplication.getInstance(), widgetSize)) {
            PreferenceHelper.setWidgetTouched(AtFwebSiteApplication.getInstance(), widgetSize);
            // false means stored articles are reused; showRssInfoLayer reloads them only if a
            // category is empty.
            startUpdateWidget(0, SizeInfo.create(0), appIds4x1,false);
            startUpdateWidget(1, SizeInfo.create(1), appIds4x3,false);
            startUpdateWidget(2, SizeInfo.create(2), appIds4x5,false);
        }
    }

    /**
     * Shows the background image in place of the article views; layout callers use it when no
     * articles are stored. The bitmap is decoded with inScaled false, so it keeps the resource's
     * pixel size without density scaling. A tap opens MainActivity with the size type, widget name
     * and home path. Request code sizeType + 200 gives each size its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes its extras. Unlike showDefaultImage, this only edits the
     * views; the caller pushes them.
     */
    public static void showOfflineLayer(RemoteViews updateViews, int sizeType) {
        Logger.logDebug("showOfflineLayer execution");
        updateViews.setViewVisibility(R.id.widget_image, View.VISIBLE);
        updateViews.setViewVisibility(R.id.widget_online, View.GONE);
        updateViews.setViewVisibility(R.id.widget_out_Line, View.GONE);
        // 背景画像
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bmp;
        if (sizeType == 0) {
            bmp = BitmapFactory.decodeResource(AtFwebSiteApplication.getInstance().getResources(), R.drawable.widget_default_4x1, options);
        } else {
            if (sizeType == 1) {
                bmp = BitmapFactory.decodeResource(AtFwebSiteApplication.getInstance().getResources(), R.drawable.widget_default_4x3, options);
            } else {
                bmp = BitmapFactory.decodeResource(AtFwebSiteApplication.getInstance().getResources(), WebWidgetProvider4x5.getBackgroundId(), options);
            }
        }
        updateViews.setImageViewBitmap(R.id.widget_image, bmp);
        Intent intent = new Intent(AtFwebSiteApplication.getInstance(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", sizeType);
        // The widget name is looked up by size type, so MainActivity receives the same names that
        // onWidgetTouched matches.
        intent.putExtra("widgetName", AppConfig.WidgetNames.namesBySize.get(sizeType));
        intent.putExtra("url", AppConfig.getHomePath());
        PendingIntent pendingIntentClickImage = PendingIntent.getActivity(AtFwebSiteApplication.getInstance(), sizeType + 200, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_image, pendingIntentClickImage);
    }

    /**
     * Shows the article layer and fills its slots from two article categories, indexes 0 and 1 of
     * the loaded array. When forced, or when category 0 or category 1 is missing or empty,
     * articles are refreshed through WidgetRssUpdater.loadArticles and then read again. Slot 0
     * takes the first article of the lead category. The 4x3 adds slots 1 and 2 and the 4x5 adds
     * slots 1 to 3, all from category 1. Each article view gets its own click broadcast.
     */
    public static void showRssInfoLayer(RemoteViews updateViews, int sizeType, boolean forceUpdateRss) {
        Logger.logDebug("showRssInfoLayer execution");
        updateViews.setViewVisibility(R.id.widget_image, View.GONE);
        updateViews.setViewVisibility(R.id.widget_online, View.VISIBLE);
        updateViews.setViewVisibility(R.id.widget_out_Line, View.VISIBLE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance());

        // ArticlesResponse
        MultiCategoryArticleManager multiCategoryArticleManager = new MultiCategoryArticleManager();
        ArticlesResponse[] articles = multiCategoryArticleManager.loadArticles();
        WidgetRssUpdater rssUpdater = new WidgetRssUpdater(sizeType);

        if (forceUpdateRss || articles == null
                || articles[0].getArticles() == null || articles[0].getArticles().length == 0
                || articles[1].getArticles() == null || articles[1].getArticles().length == 0) {
            rssUpdater.loadArticles(AtFwebSiteApplication.getInstance(), appWidgetManager);
            articles = multiCategoryArticleManager.loadArticles();
        }

        // The 4x1 takes its lead category from AppConfig.articleCategory4x1. Larger sizes use
        // category 0 when it has articles and category 1 otherwise.
        int leadCategory;
        if (sizeType == 0) {
            leadCategory = AppConfig.articleCategory4x1;
        } else {
            leadCategory = (articles[0].getArticles() == null || articles[0].getArticles().length == 0) ?
                    1 : 0;
        }

        // The keyword passed to setLayoutRssInfo depends on which category slot 0 was taken from.
        int leadKeywordId = leadCategory == 1 ?
                6 : 99;
        if (articles != null) {
            if (articles[leadCategory] != null
                    && articles[leadCategory].getArticles() != null
                    && articles[leadCategory].getArticles().length >= 1) {
                // The last argument runs 0 to 3 across the setLayoutRssInfo calls in this method;
                // here it is 0, and the later calls use 1 to 3.
                rssUpdater.setLayoutRssInfo(articles[leadCategory].getArticles()[0], updateViews, leadKeywordId, 0);
            }

            Intent intent1 = null;
            Intent intent2 = null;
            Intent intent3 = null;
            Intent intent4 = null;
            // The 4x1 only wires article_1. The larger sizes fill more slots and get one click
            // action per article view.
            if (sizeType == 0) {
                intent1 = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class);
                intent1.setAction(AppConfig.ACTION_WIDGET_4_1_CLICK);
            } else if (1 == sizeType) {
                // Slots 1 and beyond come from category 1, starting at leadCategory, so nothing is
                // repeated. With leadCategory = 0 the slots show [1][0] and [1][1]. With
                // leadCategory = 1, slot 0 already showed [1][0], so the slots show [1][1] and
                // [1][2]. Each length check makes sure that element exists.
                if (articles[1] != null && articles[1].getArticles() != null) {
                    if (articles[1].getArticles().length >= leadCategory + 1) {
                        rssUpdater.setLayoutRssInfo(articles[1].getArticles()[leadCategory], updateViews, 6, 1);
                    }
                    if (articles[1].getArticles().length >= leadCategory + 2) {
                        rssUpdater.setLayoutRssInfo(articles[1].getArticles()[leadCategory + 1], updateViews, 6, 2);
                    }
                }
                intent1 = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class);
                intent1.setAction(AppConfig.ACTION_WIDGET_4_3_CLICK);
                intent2 = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class);
                intent2.setAction(AppConfig.ACTION_WIDGET_4_3_CLICK2);
                intent3 = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class);
                intent3.setAction(AppConfig.ACTION_WIDGET_4_3_CLICK3);
            } else {
                // The 4x5 follows the 4x3 rule above with one more slot. With leadCategory 0 it
                // shows [1][0] to [1][2], and with leadCategory 1 it shows [1][1] to [1][3]. For
                // example, 3 articles in category 1 with leadCategory 1 fill slots 1 and 2 only.
                if (articles[1] != null && articles[1].getArticles() != null) {
                    if (articles[1].getArticles().length >= leadCategory + 1) {
                        rssUpdater.setLayoutRssInfo(articles[1].getArticles()[leadCategory], updateViews, 6, 1);
                    }
                    if (articles[1].getArticles().length >= leadCategory + 2) {
                        rssUpdater.setLayoutRssInfo(articles[1].getArticles()[leadCategory + 1], updateViews, 6, 2);
                    }
                    if (articles[1].getArticles().length >= leadCategory + 3) {
                        rssUpdater.setLayoutRssInfo(articles[1].getArticles()[leadCategory + 2], updateViews, 6, 3);
                    }
                }
                intent1 = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class);
                intent1.setAction(AppConfig.ACTION_WIDGET_4_5_CLICK);
                intent2 = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class);
                intent2.setAction(AppConfig.ACTION_WIDGET_4_5_CLICK2);
                intent3 = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class);
                intent3.setAction(AppConfig.ACTION_WIDGET_4_5_CLICK3);
                intent4 = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class);
                intent4.setAction(AppConfig.ACTION_WIDGET_4_5_CLICK4);
            }

            // All click PendingIntents here share request code 0 but differ in action. Intents
            // with different actions are not equal, so each article view gets a separate
            // PendingIntent instead of overwriting another.
            PendingIntent pendingIntent1 = PendingIntent.getBroadcast(
                    AtFwebSiteApplication.getInstance(),
                    0,
                    intent1,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.article_1, pendingIntent1);

            if (intent2 != null) {
                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(
                        AtFwebSiteApplication.getInstance(),
                        0,
                        intent2,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                updateViews.setOnClickPendingIntent(R.id.article_2, pendingIntent2);
            }
            if (intent3 != null) {
                PendingIntent pendingIntent3 = PendingIntent.getBroadcast(
                        AtFwebSiteApplication.getInstance(),
                        0,
                        intent3,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                updateViews.setOnClickPendingIntent(R.id.article_3, pendingIntent3);

            }
            if (intent4 != null) {
                PendingIntent pendingIntent4 = PendingIntent.getBroadcast(
                        AtFwebSiteApplication.getInstance(),
                        0,
                        intent4,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                updateViews.setOnClickPendingIntent(R.id.article_4, pendingIntent4);
            }
        }
    }

    // ウィジェットレイアウト更新
    public static void updateWidgetLayout(int sizeType) {
        // Rebuilds one size's layout from stored articles without forcing an article refresh, and
        // pushes it in full with updateAppWidget. An untouched widget gets the default image, and
        // showDefaultImage already pushes it, so in that case the same views are sent twice.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance());
        Logger.logDebug("updateWidgetLayout:" + sizeType);
        // ウィジェットのレイアウトを取得
        RemoteViews updateViews;
        int[] appIds;
        String packageName = AtFwebSiteApplication.getInstance().getPackageName();
        if (sizeType == 0) { //4x1 size widget
            updateViews = new RemoteViews(packageName, WebWidgetProvider4x1.getLayoutId());
            appIds = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class));
        } else if (sizeType == 1) { //4x3 size widget
            updateViews = new RemoteViews(packageName, WebWidgetProvider4x3.getLayoutId());
            appIds = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class));
        } else {
            updateViews = new RemoteViews(packageName, WebWidgetProvider4x5.getLayoutId());
            appIds = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class));
        }

        // ArticlesResponse
        MultiCategoryArticleManager multiCategoryArticleManager = new MultiCategoryArticleManager();
        ArticlesResponse[] articles = multiCategoryArticleManager.loadArticles();

        // A single category with at least one article is enough to leave the offline layer.
        boolean rssEmpty = true;
        if (articles != null) {
            for (int i = 0; i < articles.length; i++) {
                if (articles[i] != null && articles[i].getArticles() != null && articles[i].getArticles().length > 0) {
                    rssEmpty = false;
                    break;
                }
            }
        }
        // tapped?
        if (!PreferenceHelper.getWidgetTouched(AtFwebSiteApplication.getInstance(), sizeType)) {
            showDefaultImage(appWidgetManager, updateViews, sizeType, appIds);
        } else {
            if (rssEmpty) {
                showOfflineLayer(updateViews, sizeType);
            } else {
                showRssInfoLayer(updateViews, sizeType,false);
            }
        }

        // When no widget of this size is placed, the built views are dropped and only a warning is
        // logged.
        if (appIds != null && appIds.length > 0) {
            // widgetのレイアウトを更新
            appWidgetManager.updateAppWidget(appIds, updateViews);
        } else {
            Logger.logWarn("No widget is showing:" + sizeType);
        }
    }

    /**
     * 指定のウィジェットの更新処理を開始.
     */
    public static void startUpdateWidget(int sizeType, SizeInfo sizeInfo, int[] appIds, boolean forceUpdateRss) {
        // 更新処理を開始
        Logger.logDebug("start update widget:" + sizeType);
        // sizeInfo only appears in the log text here. The update itself depends on sizeType,
        // appIds and the force flag.
        PendingIntentStore.saveUpdateLog(sizeType, "Start update" + sizeInfo);
        postWidgetUpdate(sizeType, appIds, forceUpdateRss);
    }

    /**
     * Entry point for an alarm broadcast. Without a "time" extra, both daily alarms for the size
     * are set again, and because -1 never matches an hour, the method then returns. The update
     * proceeds only when the current hour equals the alarm's hour, so an alarm delivered late into
     * another hour is skipped, for example a 7 o'clock alarm delivered at 8:02. Alarms are
     * rescheduled here only in the missing-extra case.
     */
    public static void updateByAlarm(Context context, Intent intent, int sizeType) {
        int time = intent.getIntExtra("time", -1);
        if (time == -1) {
            setUpdateAlarm(context, AppConfig.ScreenIndexHolder.UPDATE_HOUR_A, sizeType);
            setUpdateAlarm(context, AppConfig.ScreenIndexHolder.UPDATE_HOUR_B, sizeType);
        }

        // アラーム時刻の確認
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        if (time != calendar.get(Calendar.HOUR_OF_DAY)) {
            Logger.logWarn("It is alarm at wrong time:" + time + ",so pass it.");
            return;
        }
        Logger.logDebug("updateByAlarm" + sizeType);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance());
        // ウィジェットのIDを取得
        ComponentName componentName;
        if (sizeType == 0) {
            componentName = new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class);
        } else if (sizeType == 1) {
            componentName = new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class);
        } else {
            componentName = new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class);
        }
        int[] appIds = appWidgetManager.getAppWidgetIds(componentName);
        // Only logging depends on this check. updateWidgetByType below reads the IDs again and
        // starts nothing when none are placed.
        if (appIds.length > 0) {
            SizeInfo.create(sizeType);
            Logger.logDebug("Update widget:" + sizeType + "At time:" + time);
            PendingIntentStore.saveUpdateLog(sizeType, "Update at time:" + time);
        } else {
            Logger.logWarn("Widget " + sizeType + " has been disabled");
        }

        Logger.logInfo("updateByAlarm()--end");
        updateWidgetByType(sizeType, false);
    }

    /**
     * Partially updates one size's widgets with the step display and the article layer. Below 2000
     * steps the remaining count is shown, so 1250 gives "750". At 2000 or more the achievement
     * view shows the count itself, with the default locale's grouping, so 2500 shows as "2,500".
     * The 4x5 also gets eco-walk steps, the goal label image and the distance.
     * partiallyUpdateAppWidget merges these views into each widget's current layout instead of
     * replacing it.
     */
    public static void updateStepCountText(int sizeType, int dailyCount, boolean forceUpdateRss) {
        Logger.logDebug("updateStepCountText execute");
        // ウィジェットのIDを取得
        AtFwebSiteApplication.getInstance();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance());
        ComponentName componentName;
        if (sizeType == 0) {
            componentName = new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class);
        } else if (sizeType == 1) {
            componentName = new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class);
        } else {
            componentName = new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class);
        }
        appWidgetManager.getAppWidgetIds(componentName);
        // ウィジェットのレイアウトを取得
        RemoteViews updateViews;
        int[] appIds;
        String packageName = AtFwebSiteApplication.getInstance().getPackageName();
        if (sizeType == 0) {
            updateViews = new RemoteViews(packageName, WebWidgetProvider4x1.getLayoutId());
            appIds = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class));
        } else if (sizeType == 1) {
            updateViews = new RemoteViews(packageName, WebWidgetProvider4x3.getLayoutId());
            appIds = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class));
        } else {
            updateViews = new RemoteViews(packageName, WebWidgetProvider4x5.getLayoutId());
            appIds = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class));
            // This text comes from AppConfig.widgetEcoWalkSteps, not from dailyCount. The label
            // image switches on widgetEcoWalkGoalReached.
            updateViews.setTextViewText(R.id.text_left2_4x5, String.format("%,d", AppConfig.widgetEcoWalkSteps));
            updateViews.setImageViewResource(R.id.activity_img_charge_all_4x5,
                    AppConfig.widgetEcoWalkGoalReached ?
                            R.drawable.label_challenge_s_active :
                            R.drawable.label_challenge_s_normal);
            setDistanceText(sizeType, updateViews);
        }
        if (2000 > dailyCount) {
            updateViews.setTextViewText(R.id.step_count_text1, String.format("%,d", (2000 - dailyCount)));
            updateViews.setViewVisibility(R.id.step_count_layout, View.VISIBLE);
            updateViews.setViewVisibility(R.id.achievement_layout, View.GONE);
        } else {
            updateViews.setViewVisibility(R.id.step_count_layout, View.GONE);
            updateViews.setTextViewText(R.id.achievement_text_bottom, String.format("%,d", dailyCount));
            updateViews.setViewVisibility(R.id.achievement_layout, View.VISIBLE);
        }
        // forceUpdateRss is passed through, so a forced call also reloads articles before the
        // merge.
        showRssInfoLayer(updateViews, sizeType, forceUpdateRss);
        if (appIds != null && appIds.length > 0) {
            // widgetのレイアウトを更新
            appWidgetManager.partiallyUpdateAppWidget(appIds, updateViews);
        } else {
            Logger.logWarn("No widget is showing:" + 0);
        }
    }

    /**
     * Keeps the work off the main thread. A caller on the main thread hands it to TaskExecutor, so
     * the article loading and ChargeReporter.report in applyWidgetLayout do not run on the main
     * thread. Any other caller runs it on its own thread. The test relies on the Android main
     * thread being named "main".
     */
    private static void postWidgetUpdate(int sizeType,int[] appIds,boolean forceUpdateRss) {
        if (!Thread.currentThread().getName().equals("main")) {
            Logger.logDebug("updateWidget not main thread:" + sizeType);
            PendingIntentStore.saveUpdateLog(sizeType, "update end");
            // ウィジェットの更新
            applyWidgetLayout(sizeType, appIds, forceUpdateRss);
        } else {
            TaskExecutor.getInstance().execute(() -> {
                Logger.logDebug("updateWidget main thread:" + sizeType);
                applyWidgetLayout(sizeType, appIds, forceUpdateRss);
            });
        }
    }

    /**
     * Resolves the placed IDs for the size (0 is 4x1, 1 is 4x3, otherwise 4x5) and starts an
     * update only when at least one exists. With none, it only logs a warning.
     */
    public static void updateWidgetByType(int updateType, boolean forceUpdateRss) {
        Logger.logDebug("updateWidgetByType" + updateType);
        // ウィジェットのIDを取得
        int[] ids = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance())
                .getAppWidgetIds(
                        updateType == 0 ? new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class) :
                                (updateType == 1 ? new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class) :
                                        new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class))
                );
        if (ids.length > 0) {
            startUpdateWidget(updateType, SizeInfo.create(updateType), ids, forceUpdateRss);
        } else {
            Logger.logWarn("Widget " + updateType + " has been disabled");
        }
    }

    /**
     * Does the full update work, normally reached through postWidgetUpdate. It reads the placed
     * IDs from AppWidgetManager itself, and calls ChargeReporter.registerSetScheduleCharging with
     * the base URL and stored JWT on every run. The layer rule matches updateWidgetLayout, but the
     * article layer also refreshes the step count. The step click broadcast is attached for every
     * size, and the result is merged with partiallyUpdateAppWidget.
     */
    private static void applyWidgetLayout(int sizeType,int[] appIds, boolean forceUpdateRss) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance());
        Logger.logDebug("updateWidgetLayout:" + sizeType);
        // ウィジェットのレイアウトを取得
        RemoteViews updateViews;
        int[] placedIds;
        String packageName = AtFwebSiteApplication.getInstance().getPackageName();
        if (sizeType == 0) { //4x1 size widget
            updateViews = new RemoteViews(packageName, WebWidgetProvider4x1.getLayoutId());
            placedIds = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class));
        } else if (sizeType == 1) { //4x3 size widget
            updateViews = new RemoteViews(packageName, WebWidgetProvider4x3.getLayoutId());
            placedIds = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class));
        } else {
            updateViews = new RemoteViews(packageName, WebWidgetProvider4x5.getLayoutId());
            placedIds = appWidgetManager.getAppWidgetIds(new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class));
        }
        // ArticlesResponse
        MultiCategoryArticleManager multiCategoryArticleManager = new MultiCategoryArticleManager();
        ArticlesResponse[] articles = multiCategoryArticleManager.loadArticles();

        boolean rssEmpty = true;
        if (articles != null) {
            for (int i = 0; i < articles.length; i++) {
                if (articles[i] != null && articles[i].getArticles() != null && articles[i].getArticles().length > 0) {
                    rssEmpty = false;
                    break;
                }
            }
        }
        // Runs before the layer choice, whichever layer ends up shown.
        new ChargeReporter().registerSetScheduleCharging(AppConfig.getBaseUrl(), PreferenceHelper.getJwt(AtFwebSiteApplication.getInstance()));
        // tapped?
        if (!PreferenceHelper.getWidgetTouched(AtFwebSiteApplication.getInstance(), sizeType)) {
            showDefaultImage(appWidgetManager, updateViews, sizeType, placedIds);
        } else {
            if (rssEmpty) {
                showOfflineLayer(updateViews, sizeType);
            } else {
                showRssInfoLayer(updateViews, sizeType, forceUpdateRss);
                initStepCountTextArea();
            }
        }
        Intent stepIntent;
        // クリックイベントの設定
        if (sizeType == 0) {
            stepIntent = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class);
            stepIntent.setAction(AppConfig.ACTION_WIDGET_4_1_CLICK_STEP);
        } else if (sizeType == 1) {
            stepIntent = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class);
            stepIntent.setAction(AppConfig.ACTION_WIDGET_4_3_CLICK_STEP);
        } else {
            stepIntent = new Intent(AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class);
            stepIntent.setAction(AppConfig.ACTION_WIDGET_4_5_CLICK_STEP);
        }
        // Request code 0 again; the per-size step action keeps this PendingIntent apart from the
        // article click intents.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AtFwebSiteApplication.getInstance(), 0, stepIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Only the 4x5 layout also wires news_large_3 to the step action.
        if (sizeType == 2) {
            updateViews.setOnClickPendingIntent(R.id.news_large_3, pendingIntent);
        }
        updateViews.setOnClickPendingIntent(R.id.step_frame_layout, pendingIntent);

        if (placedIds != null && placedIds.length > 0) {
            // widgetのレイアウトを更新
            appWidgetManager.partiallyUpdateAppWidget(placedIds, updateViews);
        } else {
            Logger.logWarn("No widget is showing:" + sizeType);
        }
    }

    /**
     * Sets up the same views as showOfflineLayer, but pushes them at once with updateAppWidget,
     * replacing the whole layout. Both callers then send the same RemoteViews again, so changes
     * made after this call reach the widget through that second push.
     */
    private static void showDefaultImage(AppWidgetManager appWidgetManager, RemoteViews updateViews, int sizeType, int[] appIds) {
        updateViews.setViewVisibility(R.id.widget_image, View.VISIBLE);
        updateViews.setViewVisibility(R.id.widget_online, View.GONE);
        updateViews.setViewVisibility(R.id.widget_out_Line, View.GONE);
        // 背景画像
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bmp;
        if (sizeType == 0) {
            bmp = BitmapFactory.decodeResource(AtFwebSiteApplication.getInstance().getResources(), R.drawable.widget_default_4x1, options);
        } else if (sizeType == 1) {
            bmp = BitmapFactory.decodeResource(AtFwebSiteApplication.getInstance().getResources(), R.drawable.widget_default_4x3, options);
        } else {
            bmp = BitmapFactory.decodeResource(AtFwebSiteApplication.getInstance().getResources(), WebWidgetProvider4x5.getBackgroundId(), options);
        }
        updateViews.setImageViewBitmap(R.id.widget_image, bmp);
        Intent intent = new Intent(AtFwebSiteApplication.getInstance(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", sizeType);
        intent.putExtra("widgetName", AppConfig.WidgetNames.namesBySize.get(sizeType));
        intent.putExtra("url", AppConfig.getHomePath());
        PendingIntent pendingIntentClickImage = PendingIntent.getActivity(AtFwebSiteApplication.getInstance(),
                sizeType + 200,
                intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_image, pendingIntentClickImage);
        if (appIds != null && appIds.length > 0) {
            // widgetのレイアウトを更新
            appWidgetManager.updateAppWidget(appIds, updateViews);
        } else {
            Logger.logWarn("No widget is showing:" + sizeType);
        }
    }

    /**
     * Cancels both alarms and deletes the update logs for every size first, then refreshes each
     * size that has placed widgets. Alarms are not set again here. This is the only instance
     * method, but it works entirely on the shared static state.
     */
    public void refreshAll(Context context) {
        // アラーム解除
        for (int sizeType : AppConfig.WidgetNames.SIZE_TYPES) {
            cancelAlarm(context, sizeType);
            PendingIntentStore.deleteUpdateLog(sizeType);
        }
        for (int sizeType : AppConfig.WidgetNames.SIZE_TYPES) {
            updateWidgetByType(sizeType, false);
        }
    }
}
