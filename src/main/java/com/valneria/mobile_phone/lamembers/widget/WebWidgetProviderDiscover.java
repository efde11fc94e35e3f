package com.valneria.mobile_phone.lamembers.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.icu.text.DecimalFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.AppLinkUtil;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.utils.articles.ArticlesResponse;
import com.valneria.mobile_phone.lamembers.utils.update.ChargingScheduleUpdater;
import com.valneria.mobile_phone.lamembers.utils.update.LiveCamChangeUpdater;
import com.valneria.mobile_phone.lamembers.utils.update.LiveCamUpdater;
import com.valneria.mobile_phone.lamembers.utils.update.NewsUpdater;

/**
 * List widget for the models whose Build.MODEL contains "F-51C" (the news and live-cam updaters
 * check the model themselves). Row 0 is the live-cam image, row 1 the energy values and the
 * rows from 2 on the news items. AtFwebWidgetServiceDiscover builds the rows through getCount and
 * getViewAt; a row tap comes back here as ACTION_DISCOVER_CLICK with the row position.
 */
public class WebWidgetProviderDiscover extends AppWidgetProvider {
    public static final String ACTION_DISCOVER_CLICK = "com.valneria.mobile_phone.lamembers.widget.ACTION_DISCOVER_CLICK";
    private static final String EXTRA_POSITION = "position";

    private static final int LIVE_CAM_POSITION = 0;
    private static final int ACTIVITY2_POSITION = 1;
    private static final int NEWS_START_POSITION = 2;

    public static int getLiveCamPosition() {
        return LIVE_CAM_POSITION;
    }

    public static int getActivity2Position() {
        return ACTIVITY2_POSITION;
    }

    /**
     * The fixed rows plus one row per news item held; NewsUpdater fills articleItems from the
     * front, so counting stops at the first empty entry.
     */
    public static int getCount() {
        int count = NEWS_START_POSITION;
        for (int i = 0; i < AppConfig.articleItems.size() && AppConfig.articleItems.get(i) != null; i++) {
            count++;
        }
        return count;
    }

    public static RemoteViews getViewAt(Context context, int position) {
        RemoteViews views;
        int rowId;
        if (position == LIVE_CAM_POSITION) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_discover_livecam);
            rowId = R.id.discover_livecam_row;
            Bitmap thumbnail = (AppConfig.thumbnails != null) ? AppConfig.thumbnails[AppConfig.thumbnailIndex] : null;
            if (thumbnail != null) {
                views.setImageViewBitmap(R.id.discover_livecam_image, thumbnail);
            }
        } else if (position == ACTIVITY2_POSITION) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_discover_activity);
            rowId = R.id.discover_activity_row;
            // Same scale as the 4x5 widget: the all-user total is divided by 1000.
            views.setTextViewText(R.id.discover_all_reduction_energy, new DecimalFormat("##0.00").format(((double) AppConfig.allReductionEnergy) / 1000));
            views.setTextViewText(R.id.discover_total_reduction_energy, new DecimalFormat("##0.00").format(AppConfig.totalReductionEnergy));
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_discover_news);
            rowId = R.id.discover_news_row;
            int index = position - NEWS_START_POSITION;
            ArticlesResponse.Article article = (index < AppConfig.articleItems.size()) ? AppConfig.articleItems.get(index) : null;
            Bitmap bitmap = (index < AppConfig.bitmapCache.size()) ? AppConfig.bitmapCache.get(index) : null;
            if (article != null) {
                views.setTextViewText(R.id.discover_news_title, article.getTitle());
                views.setTextViewText(R.id.discover_news_media, article.getMediaName());
            }
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.discover_news_image, bitmap);
            } else {
                views.setViewVisibility(R.id.discover_news_image, View.GONE);
            }
        }
        // Merged into the list's pending intent template, so the tap names its row.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra(EXTRA_POSITION, position);
        views.setOnClickFillInIntent(rowId, fillInIntent);
        return views;
    }

    /**
     * Asks the list to rebuild its rows. A collection can only be refreshed as a whole, so row
     * (-1 = all rows) only names the row whose data changed.
     */
    public static void requestUpdate(Context context, int row) {
        Logger.logDebug("Discover requestUpdate row=" + row);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WebWidgetProviderDiscover.class));
        if (appWidgetIds.length > 0) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.discover_list);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.logInfo("WebWidgetProviderDiscover start onUpdate()");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_discover);
        views.setRemoteAdapter(R.id.discover_list, new Intent(context, AtFwebWidgetServiceDiscover.class));
        Intent clickIntent = new Intent(context, WebWidgetProviderDiscover.class);
        clickIntent.setAction(ACTION_DISCOVER_CLICK);
        // Mutable so that each row's fill-in intent can add its position.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.discover_list, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, views);

        // Each updater ignores a second start while it runs.
        Context appContext = context.getApplicationContext();
        LiveCamUpdater.start(appContext);
        LiveCamChangeUpdater.startChange(appContext);
        NewsUpdater.start(appContext, true);
        ChargingScheduleUpdater.start(appContext);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Logger.logInfo("WebWidgetProviderDiscover onDisabled()");
        NewsUpdater.stop();
        LiveCamChangeUpdater.stopChange();
        LiveCamUpdater.stop();
        // The 4x widgets share the charging updater.
        if (!AppConfig.isAnyWidgetEnabledOrRefreshing()) {
            ChargingScheduleUpdater.stop();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logInfo("WebWidgetProviderDiscover onReceive() action is " + action);

        if (LiveCamUpdater.liveCamAction.equals(action)) {
            // The alarm may start a fresh process, where the updater has no context yet.
            LiveCamUpdater.start(context.getApplicationContext());
            LiveCamUpdater.scheduleUpdate();
        } else if (ACTION_DISCOVER_CLICK.equals(action)) {
            int position = intent.getIntExtra(EXTRA_POSITION, -1);
            Logger.logInfo("onReceive Discover Click: position=" + position);
            if (position == LIVE_CAM_POSITION) {
                // Shows the live-cam images once more.
                LiveCamChangeUpdater.startChange(context.getApplicationContext());
            } else if (position == ACTIVITY2_POSITION) {
                AppLinkUtil.startMypage(context);
            } else if (position >= NEWS_START_POSITION && position - NEWS_START_POSITION < AppConfig.articleItems.size()) {
                ArticlesResponse.Article article = AppConfig.articleItems.get(position - NEWS_START_POSITION);
                if (article != null && article.getPermalink() != null && !article.getPermalink().isEmpty()) {
                    AppLinkUtil.startInternalUrl(context, article.getPermalink());
                }
            }
        } else {
            super.onReceive(context, intent);
        }
    }
}
