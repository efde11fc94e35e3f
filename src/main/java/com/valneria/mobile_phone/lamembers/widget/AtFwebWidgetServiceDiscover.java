/*
 * Supplies the rows of the Discover widget's collection view. The service gives each bind request
 * a new DiscoverViewFactory, and that factory hands the row count and each row's RemoteViews to
 * static methods on WebWidgetProviderDiscover. The factory keeps only the application context, for
 * building views. Its lifecycle callbacks only log, so the rows are whatever
 * WebWidgetProviderDiscover reports at the moment the host asks.
 */
package com.valneria.mobile_phone.lamembers.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;

/**
 * Web ウィジェットサービス
 *
 */
public class AtFwebWidgetServiceDiscover extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Logger.logDebug("onGetViewFactory execute Discover:");
        // The application context is passed rather than the service itself, and the factory keeps
        // it for every getViewAt call.
        return new DiscoverViewFactory(this.getApplicationContext(),
                                                        intent);
    }

    /**
     * RemoteViews用のファクトリー
     *
     */
    public static class DiscoverViewFactory implements RemoteViewsFactory {

        /**
         * Resolved from the application instance when the factory is constructed, not from the
         * context passed to the constructor.
         */
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AtFwebSiteApplication.getInstance());
        private Context context;

        /**
         * コンストラクタ
         *
         * @param context   Context
         * @param intent    Intent
         */
        public DiscoverViewFactory(Context context, Intent intent) {
            Logger.logDebug("AtFwebWidgetFactory execute Discover:");
            this.context = context;
            // Identifies the Discover provider class, so the widget IDs looked up are only those
            // of Discover widgets.
            ComponentName thisWidget = new ComponentName(AtFwebSiteApplication.getInstance(), WebWidgetProviderDiscover.class);
            appWidgetManager.getAppWidgetIds(thisWidget);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate() {
            Logger.logInfo("onCreate execute Discover:");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDataSetChanged() {
            // Nothing is reloaded here, so a data change shows up only through the values
            // WebWidgetProviderDiscover returns on later calls.
            Logger.logDebug("onDataSetChanged execute Discover:");

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDestroy() {
            Logger.logInfo("onDestroy execute Discover:");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // The row count comes straight from the provider's static state on every call.
            return WebWidgetProviderDiscover.getCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            Logger.logDebug("getItemId execute Discover: position=" + position);
            // The ID is the row position itself, so positions 0 to getCount()-1 map to IDs 0 to
            // getCount()-1.
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RemoteViews getLoadingView() {
            Logger.logDebug("getLoadingView execute Discover:");
            // Returning null lets the widget host show its default loading view while rows are
            // built.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RemoteViews getViewAt(int position) {
            Logger.logDebug("getViewAt execute Discover: position=" + position);
            // Every row is built by the provider from the stored application context.
            return WebWidgetProviderDiscover.getViewAt(context, position);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getViewTypeCount() {
            Logger.logDebug("getViewTypeCount execute Discover:");
            // The number of distinct row layouts comes from AppConfig and must cover every layout
            // that getViewAt can return.
            return AppConfig.discoverViewTypeCount;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasStableIds() {
            Logger.logDebug("hasStableIds execute Discover:");
            // Declares that an ID always refers to the same row, which holds here because the ID
            // is the position.
            return true;
        }
    }

}
