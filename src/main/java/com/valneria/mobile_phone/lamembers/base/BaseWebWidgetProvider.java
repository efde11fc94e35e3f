/*
 * Shared home-screen widget logic for three sizes, where each subclass supplies a type (0 = 4x1, 1
 * = 4x3, 2 = 4x5) that selects the size's enabled flag, name, alarms and click actions. onEnabled
 * and onDisabled set or clear that flag in AppConfig and start or stop the screen-event receiver,
 * charging updater and pedometer connection. onUpdate schedules two update alarms and redraws
 * every placed widget. onReceive handles the update alarm, package replacement and clock changes
 * by reloading articles on TaskExecutor, then routes article and step-area taps; anything else
 * goes to the platform handler, which calls the lifecycle methods.
 */
package com.valneria.mobile_phone.lamembers.base;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.WidgetScreenEventManager;
import com.valneria.mobile_phone.lamembers.activity.MainActivity;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.config.TaskExecutor;
import com.valneria.mobile_phone.lamembers.stepcounter.StepCountPoller;
import com.valneria.mobile_phone.lamembers.support.AppLinkUtil;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.articles.ArticlesResponse;
import com.valneria.mobile_phone.lamembers.utils.articles.MultiCategoryArticleManager;
import com.valneria.mobile_phone.lamembers.utils.update.ChargingScheduleUpdater;
import com.valneria.mobile_phone.lamembers.utils.update.WidgetUpdater;
import com.valneria.mobile_phone.lamembers.widget.SizeInfo;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x1;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x3;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x5;
import com.valneria.mobile_phone.lamembers.widget.WidgetRssUpdater;

/**
 * WebWidgetProviderの基本クラス<br>
 */
public abstract class BaseWebWidgetProvider extends AppWidgetProvider {

    /**
     * Fixed once at construction from getWidgetType and compared against 0, 1 and 2 throughout the
     * class.
     */
    private int widgetType;

    /**
     * getWidgetType runs from this constructor before any subclass field initialisers, so
     * implementations should return a constant rather than read instance state.
     */
    public BaseWebWidgetProvider() {
        widgetType = getWidgetType();
        Logger.logDebug("Widget type is:" + widgetType);
    }

    /**
     * Must return 0, 1 or 2; any other value leaves every size-specific flag update and tap branch
     * in this class unmatched.
     */
    protected abstract int getWidgetType();

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Clears only this type's flag, and does so before the enabled checks below so the
        // disabled size no longer counts toward keeping shared services alive. A type outside 0..2
        // changes no flag.
        if (widgetType == 0) {
            AppConfig.widget4x1Enabled = false;
        } else if (widgetType == 1) {
            AppConfig.widget4x3Enabled = false;
        } else if (widgetType == 2) {
            AppConfig.widget4x5Enabled = false;
        }

        Logger.logInfo("Receiver unregister request:" + widgetType);
        WidgetScreenEventManager manager = new WidgetScreenEventManager();
        manager.unregisterScreenEventReceiver(context, widgetType);

        // The charging updater stops only when no flag remains set; the pedometer is disconnected
        // on a separate isAnyWidgetEnabled check.
        if (!AppConfig.isAnyWidgetEnabledOrRefreshing()) {
            ChargingScheduleUpdater.stop();
        }
        if (!AppConfig.isAnyWidgetEnabled()) {
            StepCountPoller pedometer = StepCountPoller.getInstance();
            pedometer.disconnectToPedometerService();
        }

        // namesBySize is looked up by type and only used for log text here.
        String name = AppConfig.WidgetNames.namesBySize.get(widgetType);
        Logger.logInfo(name + " is onDisabled.");
        Logger.logInfo(name + " is cancel update.");

        // Alarm cancellation comes last and its failure is logged rather than thrown, so the flag
        // and service changes above are already in place when it fails.
        try {
            WidgetUpdater.cancelAlarm(context, widgetType);
        } catch (Exception e) {
            Logger.logWarnThrowable("Can't cancelAlarm", e);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Setting the flag first lets the enabled checks in onDisabled see this size as active
        // until its own onDisabled clears it.
        if (widgetType == 0) {
            AppConfig.widget4x1Enabled = true;
        } else if (widgetType == 1) {
            AppConfig.widget4x3Enabled = true;
        } else if (widgetType == 2) {
            AppConfig.widget4x5Enabled = true;
        }

        Logger.logInfo("Receiver generation request:" + widgetType);
        WidgetScreenEventManager manager = new WidgetScreenEventManager();
        manager.registerScreenEventReceiver(context, widgetType);

        // Unlike onDisabled, no flag check guards these starts, so they are requested again each
        // time any size is enabled.
        ChargingScheduleUpdater.start(AtFwebSiteApplication.getInstance().getApplicationContext());

        StepCountPoller pedometer = StepCountPoller.getInstance();
        pedometer.connectToPedometerService();

        AppLinkUtil.initAuthToken();

        String name = AppConfig.WidgetNames.namesBySize.get(widgetType);
        Logger.logInfo(name + " is onEnabled.");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // action may be null for an intent without one; TextUtils.equals and the constant-first
        // equals calls below then simply fail to match.
        String action = intent.getAction();
        Logger.logInfo("BaseWebWidgetProvider onReceive() action is " + action);

        // Counts placed widgets per concrete provider class, so a broadcast received by any one
        // size refreshes all three sizes that currently have instances.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance());
        int[] ids4x1 = widgetManager.getAppWidgetIds(new ComponentName(
                AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class));
        int[] ids4x3 = widgetManager.getAppWidgetIds(new ComponentName(
                AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class));
        int[] ids4x5 = widgetManager.getAppWidgetIds(new ComponentName(
                AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class));
        Logger.logDebug("ids4x1.length=" + ids4x1.length);
        Logger.logDebug("ids4x3.length=" + ids4x3.length);
        Logger.logDebug("ids4x5.length=" + ids4x5.length);

        // sizeInfo always describes this provider's own type, even where it is passed below for
        // the other two sizes.
        SizeInfo sizeInfo = SizeInfo.create(widgetType);

        // アラームまたはパッケージ更新を捕捉
        if (TextUtils.equals(action, "com.valneria.mobile_phone.members_app.ALARM_ACTION")
                || TextUtils.equals(action, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            Logger.logInfo("BaseWebWidgetProvider onReceive() action is ALARM_ACTION or ACTION_MY_PACKAGE_REPLACED");
            // One background task per size that has widgets; inside it the RSS load, the
            // multi-category load and the alarm update run in sequence, so the redraw follows both
            // loads. With ids4x1.length 0 and ids4x3.length 2, for example, only the type-1 task
            // is queued.
            if (ids4x1.length > 0) {
                WidgetRssUpdater manager = new WidgetRssUpdater(0);
                TaskExecutor.getInstance().execute(() -> {
                    manager.loadArticles(AtFwebSiteApplication.getInstance(), widgetManager);
                    new MultiCategoryArticleManager().loadArticles();
                    WidgetUpdater.updateByAlarm(context, intent, 0);
                });
                Logger.logInfo("It is now possible to reacquire 4x1 Information");
            }
            // The 4x3 and 4x5 tasks are separate submissions, so the order in which they finish
            // depends on TaskExecutor, not on the order here.
            if (ids4x3.length > 0) {
                WidgetRssUpdater manager = new WidgetRssUpdater(1);
                TaskExecutor.getInstance().execute(() -> {
                    manager.loadArticles(AtFwebSiteApplication.getInstance(), widgetManager);
                    new MultiCategoryArticleManager().loadArticles();
                    WidgetUpdater.updateByAlarm(context, intent, 1);
                });
                Logger.logInfo("It is now possible to reacquire 4x3 Information");
            }
            if (ids4x5.length > 0) {
                WidgetRssUpdater manager = new WidgetRssUpdater(2);
                TaskExecutor.getInstance().execute(() -> {
                    manager.loadArticles(AtFwebSiteApplication.getInstance(), widgetManager);
                    new MultiCategoryArticleManager().loadArticles();
                    WidgetUpdater.updateByAlarm(context, intent, 2);
                });
                Logger.logInfo("It is now possible to reacquire 4x5 Information");
            }
            // Re-establishes the screen receiver, pedometer connection and auth token as onEnabled
            // does, but leaves the charging updater alone; the early return keeps this action away
            // from the tap routing and the platform handler.
            Logger.logInfo("Receiver generation request:" + widgetType);
            WidgetScreenEventManager manager = new WidgetScreenEventManager();
            manager.registerScreenEventReceiver(context, widgetType);
            StepCountPoller pedometer = StepCountPoller.getInstance();
            pedometer.connectToPedometerService();
            AppLinkUtil.initAuthToken();
            return;
        }

        if (TextUtils.equals(action, Intent.ACTION_TIME_CHANGED)) {  // 時刻変更の捕捉
            // Only this provider's own alarm is cancelled, while the reloads below cover every
            // size that has widgets.
            WidgetUpdater.cancelAlarm(context, widgetType);
            if (ids4x1.length > 0) {
                WidgetRssUpdater manager = new WidgetRssUpdater(0);
                TaskExecutor.getInstance().execute(() -> {
                    manager.loadArticles(AtFwebSiteApplication.getInstance(), widgetManager);
                    new MultiCategoryArticleManager().loadArticles();
                    WidgetUpdater.updateByAlarm(context, intent, 0);
                });
                Logger.logInfo("It is now possible to reacquire 4x1 Information");
            }
            if (ids4x3.length > 0) {
                WidgetRssUpdater manager = new WidgetRssUpdater(1);
                TaskExecutor.getInstance().execute(() -> {
                    manager.loadArticles(AtFwebSiteApplication.getInstance(), widgetManager);
                    new MultiCategoryArticleManager().loadArticles();
                    WidgetUpdater.updateByAlarm(context, intent, 1);
                });
                Logger.logInfo("It is now possible to reacquire 4x3 Information");
            }
            if (ids4x5.length > 0) {
                WidgetRssUpdater manager = new WidgetRssUpdater(2);
                TaskExecutor.getInstance().execute(() -> {
                    manager.loadArticles(AtFwebSiteApplication.getInstance(), widgetManager);
                    new MultiCategoryArticleManager().loadArticles();
                    WidgetUpdater.updateByAlarm(context, intent, 2);
                });
                Logger.logInfo("It is now possible to reacquire 4x5 Information");
            }
            // Returning here means a clock change never reaches the click routing or
            // super.onReceive.
            return;
        }

        // ウィジェットのクリック処理
        int position = 0;
        int categoryIndex = 0;
        int articleIndex = 0;
        MultiCategoryArticleManager mcm;

        // 4x1 記事クリック
        String url;
        // Each tap branch needs the stored touched flag for its size, the matching action and this
        // provider's own type; when the flag is unset, the same actions fall through to the last
        // branch, which redraws and opens MainActivity instead.
        if (PreferenceHelper.getWidgetTouched(context, 0) &&
                AppConfig.ACTION_WIDGET_4_1_CLICK.equals(intent.getAction()) &&
                widgetType == 0) {
            Logger.logInfo("onReceive 4x1 Click: position=" + position);
            mcm = new MultiCategoryArticleManager();
            // loadArticles runs on the receiver's thread here, unlike the alarm and clock paths,
            // which run it on TaskExecutor.
            ArticlesResponse[] articleList = mcm.loadArticles();
            if (articleList == null) {
                return;
            } else if (articleList[AppConfig.articleCategory4x1] == null) {
                return;
            }
            ArticlesResponse.Article[] articles = articleList[AppConfig.articleCategory4x1].getArticles();
            // An empty or missing article list or a blank permalink ends the tap silently, with no
            // fallback to the home page.
            if (articles == null || articles.length <= 0 || articles[position] == null) {
                return;
            }
            url = articles[position].getPermalink();
            if (url == null || url.isEmpty()) {
                return;
            }
            AppLinkUtil.startInternalUrl(context, url);
        } else if (PreferenceHelper.getWidgetTouched(context, 1) &&
                widgetType == 1 && (
                AppConfig.ACTION_WIDGET_4_3_CLICK.equals(intent.getAction()) ||
                        AppConfig.ACTION_WIDGET_4_3_CLICK2.equals(intent.getAction()) ||
                        AppConfig.ACTION_WIDGET_4_3_CLICK3.equals(intent.getAction()))) {
            // 4x3 記事クリック
            if (AppConfig.ACTION_WIDGET_4_3_CLICK.equals(intent.getAction())) {
                // Each action selects a category (categoryIndex) and an article index: Click → (0,0),
                // Click2 → (1,0), Click3 → (1,1).
                position = 0;
                categoryIndex = 0;
                articleIndex = 0;
            } else if (AppConfig.ACTION_WIDGET_4_3_CLICK2.equals(intent.getAction())) {
                position = 1;
                categoryIndex = 1;
                articleIndex = 0;
            } else if (AppConfig.ACTION_WIDGET_4_3_CLICK3.equals(intent.getAction())) {
                position = 2;
                categoryIndex = 1;
                articleIndex = 1;
            }
            Logger.logInfo("onReceive 4x3 Click: position=" + position);
            mcm = new MultiCategoryArticleManager();
            ArticlesResponse[] articleList = mcm.loadArticles();
            if (articleList == null) {
                return;
            }
            // 先頭カテゴリが空の場合は2番目のカテゴリの記事を参照する
            if (articleList[0] == null ||
                    articleList[0].getArticles() == null || articleList[0].getArticles().length <= 0) {
                if (position != 0) {
                    articleIndex += 1;
                }
                categoryIndex = 1;
            }
            ArticlesResponse.Article[] articles = articleList[categoryIndex].getArticles();
            // The length check keeps a shifted or short list from being indexed past its end; in
            // that case the tap does nothing.
            if (articles == null || articles.length <= articleIndex ||
                    articles[articleIndex] == null) {
                return;
            }
            url = articles[articleIndex].getPermalink();
            if (url == null || url.isEmpty()) {
                return;
            }
            AppLinkUtil.startInternalUrl(context, url);
        } else if (PreferenceHelper.getWidgetTouched(context, 2) &&
                (AppConfig.ACTION_WIDGET_4_5_CLICK.equals(intent.getAction()) ||
                        AppConfig.ACTION_WIDGET_4_5_CLICK2.equals(intent.getAction()) ||
                        AppConfig.ACTION_WIDGET_4_5_CLICK3.equals(intent.getAction()) ||
                        AppConfig.ACTION_WIDGET_4_5_CLICK4.equals(intent.getAction())) &&
                widgetType == 2) {
            // 4x5 記事クリック
            if (AppConfig.ACTION_WIDGET_4_5_CLICK.equals(intent.getAction())) {
                // Four slots map as Click → (0,0), Click2 → (1,0), Click3 → (1,1), Click4 → (1,2);
                // with an empty category 0, the fallback below makes Click4 read index 3 of
                // category 1.
                position = 0;
                categoryIndex = 0;
                articleIndex = 0;
            } else if (AppConfig.ACTION_WIDGET_4_5_CLICK2.equals(intent.getAction())) {
                position = 1;
                categoryIndex = 1;
                articleIndex = 0;
            } else if (AppConfig.ACTION_WIDGET_4_5_CLICK3.equals(intent.getAction())) {
                position = 2;
                categoryIndex = 1;
                articleIndex = 1;
            } else if (AppConfig.ACTION_WIDGET_4_5_CLICK4.equals(intent.getAction())) {
                position = 3;
                categoryIndex = 1;
                articleIndex = 2;
            }
            Logger.logInfo("onReceive 4x5 Click: position=" + position);
            mcm = new MultiCategoryArticleManager();
            ArticlesResponse[] articleList = mcm.loadArticles();
            if (articleList == null) {
                return;
            }
            // 先頭カテゴリが空の場合は2番目のカテゴリの記事を参照する
            if (articleList[0] == null ||
                    articleList[0].getArticles() == null || articleList[0].getArticles().length <= 0) {
                if (position != 0) {
                    articleIndex += 1;
                }
                categoryIndex = 1;
            }
            // Same lookup as the 4x3 path, with one more slot taken from category 1.
            ArticlesResponse.Article[] articles = articleList[categoryIndex].getArticles();
            if (articles == null || articles.length <= articleIndex ||
                    articles[articleIndex] == null) {
                return;
            }
            url = articles[articleIndex].getPermalink();
            if (url == null || url.isEmpty()) {
                return;
            }
            AppLinkUtil.startInternalUrl(context, url);

            // area2 クリック時
        } else if (PreferenceHelper.getWidgetTouched(context, 0) &&
                AppConfig.ACTION_WIDGET_4_1_CLICK_STEP.equals(intent.getAction()) &&
                widgetType == 0) {
            // Step-area taps ignore the article data and open the my-page screen for the matching
            // size.
            Logger.logInfo("onReceive 4x1 Click: area2");
            AppLinkUtil.startMypage(context);
        } else if (PreferenceHelper.getWidgetTouched(context, 1) &&
                AppConfig.ACTION_WIDGET_4_3_CLICK_STEP.equals(intent.getAction()) &&
                widgetType == 1) {
            Logger.logInfo("onReceive 4x3 Click: area2");
            AppLinkUtil.startMypage(context);
        } else if (PreferenceHelper.getWidgetTouched(context, 2) &&
                AppConfig.ACTION_WIDGET_4_5_CLICK_STEP.equals(intent.getAction()) &&
                widgetType == 2) {
            Logger.logInfo("onReceive 4x5 Click: area2");
            AppLinkUtil.startMypage(context);
        } else if ((widgetType == 0 && (
                AppConfig.ACTION_WIDGET_4_1_CLICK.equals(intent.getAction()) ||
                        AppConfig.ACTION_WIDGET_4_1_CLICK_STEP.equals(intent.getAction()))) ||
                (widgetType == 1 && (
                        AppConfig.ACTION_WIDGET_4_3_CLICK.equals(intent.getAction()) ||
                                AppConfig.ACTION_WIDGET_4_3_CLICK2.equals(intent.getAction()) ||
                                AppConfig.ACTION_WIDGET_4_3_CLICK3.equals(intent.getAction()) ||
                                AppConfig.ACTION_WIDGET_4_3_CLICK_STEP.equals(intent.getAction()))) ||
                (widgetType == 2 && (
                        AppConfig.ACTION_WIDGET_4_5_CLICK.equals(intent.getAction()) ||
                                AppConfig.ACTION_WIDGET_4_5_CLICK2.equals(intent.getAction()) ||
                                AppConfig.ACTION_WIDGET_4_5_CLICK3.equals(intent.getAction()) ||
                                AppConfig.ACTION_WIDGET_4_5_CLICK4.equals(intent.getAction()) ||
                                AppConfig.ACTION_WIDGET_4_5_CLICK_STEP.equals(intent.getAction())))) {
            // Reached by any click action of this provider's size whose touched flag is unset: it
            // redraws every placed widget, restores the runtime hooks and opens MainActivity on
            // the home path.
            Logger.logInfo("onReceive Click: offline");
            if (ids4x1.length > 0) {
                // Each size is redrawn twice, first with the flag false and then true, in that
                // fixed order.
                WidgetUpdater.startUpdateWidget(0, sizeInfo, ids4x1, false);
                WidgetUpdater.startUpdateWidget(0, sizeInfo, ids4x1, true);
            }
            if (ids4x3.length > 0) {
                WidgetUpdater.startUpdateWidget(1, sizeInfo, ids4x3, false);
                WidgetUpdater.startUpdateWidget(1, sizeInfo, ids4x3, true);
            }
            if (ids4x5.length > 0) {
                WidgetUpdater.startUpdateWidget(2, sizeInfo, ids4x5, false);
                WidgetUpdater.startUpdateWidget(2, sizeInfo, ids4x5, true);
            }

            Logger.logInfo("Receiver generation request:" + widgetType);
            WidgetScreenEventManager manager = new WidgetScreenEventManager();
            manager.registerScreenEventReceiver(context, widgetType);
            StepCountPoller pedometer = StepCountPoller.getInstance();
            pedometer.connectToPedometerService();
            AppLinkUtil.initAuthToken();

            Intent intentMain = new Intent(AtFwebSiteApplication.getInstance(), MainActivity.class);
            // A receiver context has no activity task, so NEW_TASK is required for startActivity
            // to succeed from here.
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // MainActivity receives the size type, that size's display name and the home path as
            // extras.
            intentMain.putExtra("type", widgetType);
            intentMain.putExtra("widgetName", AppConfig.WidgetNames.namesBySize.get(widgetType));
            intentMain.putExtra("url", AppConfig.getHomePath());
            context.startActivity(intentMain);
        } else {
            // Because onReceive is overridden, the platform's enable, disable and update
            // broadcasts reach onEnabled, onDisabled and onUpdate only through this call.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The redraw below uses the ids queried per provider class rather than the appWidgetIds
        // argument passed in.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.logInfo("BaseWebWidgetProvider start onUpdate()");

        // Two alarms are set for this type, at the UPDATE_HOUR_A and UPDATE_HOUR_B values held in
        // ScreenIndexHolder.
        WidgetUpdater.setUpdateAlarm(context, AppConfig.ScreenIndexHolder.UPDATE_HOUR_A, widgetType);
        WidgetUpdater.setUpdateAlarm(context, AppConfig.ScreenIndexHolder.UPDATE_HOUR_B, widgetType);

        SizeInfo sizeInfo = SizeInfo.create(widgetType);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance());
        int[] ids4x1 = widgetManager.getAppWidgetIds(new ComponentName(
                AtFwebSiteApplication.getInstance(), WebWidgetProvider4x1.class));
        int[] ids4x3 = widgetManager.getAppWidgetIds(new ComponentName(
                AtFwebSiteApplication.getInstance(), WebWidgetProvider4x3.class));
        int[] ids4x5 = widgetManager.getAppWidgetIds(new ComponentName(
                AtFwebSiteApplication.getInstance(), WebWidgetProvider4x5.class));
        Logger.logDebug("ids4x1.length=" + ids4x1.length);
        Logger.logDebug("ids4x3.length=" + ids4x3.length);
        Logger.logDebug("ids4x5.length=" + ids4x5.length);

        // As in onReceive, all three sizes are refreshed by whichever provider received the
        // update.
        if (ids4x1.length > 0) {
            WidgetUpdater.startUpdateWidget(0, sizeInfo, ids4x1, false);
            WidgetUpdater.startUpdateWidget(0, sizeInfo, ids4x1, true);
        }
        if (ids4x3.length > 0) {
            WidgetUpdater.startUpdateWidget(1, sizeInfo, ids4x3, false);
            WidgetUpdater.startUpdateWidget(1, sizeInfo, ids4x3, true);
        }
        if (ids4x5.length > 0) {
            WidgetUpdater.startUpdateWidget(2, sizeInfo, ids4x5, false);
            WidgetUpdater.startUpdateWidget(2, sizeInfo, ids4x5, true);
        }

        // Same runtime hooks as the alarm branch, reapplied on every update.
        Logger.logInfo("Receiver generation request:" + widgetType);
        WidgetScreenEventManager manager = new WidgetScreenEventManager();
        manager.registerScreenEventReceiver(context, widgetType);
        StepCountPoller pedometer = StepCountPoller.getInstance();
        pedometer.connectToPedometerService();
        AppLinkUtil.initAuthToken();

        String name = AppConfig.WidgetNames.namesBySize.get(widgetType);
        Logger.logInfo(name + " is onUpdated.");
    }
}
