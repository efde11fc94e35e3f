/*
 * Refreshes up to five news articles and their images for the widget, only on devices whose
 * Build.MODEL contains the checked string. start is guarded by a static running flag; it can reset
 * the shared lists, and it runs update on TaskExecutor. update first posts the next run two hours
 * ahead, fetches and caches articles with the stored JWT when reloading, and reads them back. On a
 * reload it fills AppConfig.articleItems, then decodes the images into AppConfig.bitmapCache on
 * another task and asks the widget to redraw. When no articles load, a 30-minute retry replaces
 * the pending run.
 */
package com.valneria.mobile_phone.lamembers.utils.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.config.TaskExecutor;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.articles.ArticlesResponse;
import com.valneria.mobile_phone.lamembers.utils.articles.SingleCategoryArticleManager;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProviderDiscover;

public class NewsUpdater {
	private static Runnable runnable;
	private static Handler handler;
	private static Context context;
	private static boolean running = false;

	public static void start(final Context context, final boolean resetArticle) {
		Logger.logInfo("Start NEWS update:");
		if (!Build.MODEL.contains("F-51C")) {
			Logger.logInfo("NEWS update is out of operation.");
			return;
		}
		if (running) {
			Logger.logDebug("NEWS update is already runnning.");
			return;
		}
		running = true;
		NewsUpdater.context = context;
		// The reset refills both lists with five null entries, which the set(i, ...) calls in
		// update rely on. Without a reset, both lists must already hold five items.
		if (resetArticle) {
			AppConfig.articleItems.clear();
			AppConfig.bitmapCache.clear();
			for (int i = 0; i < 5; i++) {
				AppConfig.articleItems.add(null);
				AppConfig.bitmapCache.add(null);
			}
		}
		TaskExecutor.getInstance().execute(() -> update(context, resetArticle));
	}

	/**
	 * Cancels the pending run and clears running, both only once update has created a handler.
	 */
	public static void stop() {
		Logger.logInfo("Stop NEWS update:");
		if (handler != null) {
			handler.removeCallbacks(runnable);
			handler = null;
			runnable = null;
			running = false;
		}
	}

	private static void update(final Context context, final boolean reload) {
		Logger.logDebug("NEWS update:");

		// Posting before the fetch means the next run is queued even if the fetch or the reading
		// below throws.
		handler = new Handler(Looper.getMainLooper());
		runnable = new Runnable() {
			@Override
			public void run() {
				Logger.logInfo("updateWorker run");
				// Repeat runs always refetch, even when start was called with resetArticle false.
				// The fetch leaves the main looper, where network access is refused.
				TaskExecutor.getInstance().execute(() -> update(context, true));
			}
		};
		//2時間　(ミリ秒)
		if (handler != null && runnable != null) {
			Logger.logInfo("NEWS:postDelayed next update.");
			// 1000 * 7200 = 7,200,000 ms, which is two hours.
			handler.postDelayed(runnable, 1000*7200);
		}

		final SingleCategoryArticleManager articleManager = new SingleCategoryArticleManager();

		if (reload) {
			String token = PreferenceHelper.getJwt(context);
			articleManager.fetchAndCacheArticle(token);
		}

		final ArticlesResponse.Article[] articles = articleManager.loadArticle().getArticles();

		// handler and runnable were just set above, so this normally reuses them. removeCallbacks
		// drops the two-hour post, leaving only the 1000 * 1800 = 1,800,000 ms (30 min) retry
		// queued.
		if (articles == null) {
			if ((handler == null)) {
				handler = new Handler(Looper.getMainLooper());
			}
			if (runnable == null) {
				runnable = new Runnable() {
					@Override
					public void run() {
						Logger.logInfo("updateWorker run");
						TaskExecutor.getInstance().execute(() -> NewsUpdater.update(context, true));
					}
				};
			}
			//30分　(ミリ秒)
			if (handler != null && runnable != null) {
				Logger.logInfo("NEWS:postDelayed next update(retry).");
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, 1000*1800);
			}
			return;
		}

		if (reload) {
			// At most five are copied, e.g. three articles set indexes 0 to 2, and indexes 3 and 4
			// keep their earlier values.
			for (int i = 0; i < articles.length && i < 5; i++) {
				AppConfig.articleItems.set(i, articles[i]);
			}

			// Images are decoded on a separate TaskExecutor task, so update returns before
			// bitmapCache is filled.
			TaskExecutor.getInstance().execute(() -> {
				Logger.logDebug("Start get Images.");

				for (int i = 0; i < articles.length && i < 5; i++) {
					Logger.logDebug("Image URL=" + AppConfig.articleItems.get(i).getImageUrl());
					BitmapFactory.Options ctlOption = new BitmapFactory.Options();
					ctlOption.inScaled = false;
					// decodeFile reads getImageUrl as a local file path; when it returns null, the
					// slot keeps its previous bitmap.
					Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.articleItems.get(i).getImageUrl(), ctlOption);
					if (bitmap != null) {
						Logger.logDebug("Image Width=" + bitmap.getWidth());
						Logger.logDebug("Image Height=" + bitmap.getHeight());
						AppConfig.bitmapCache.set(i, bitmap);
					} else {
						Logger.logWarn("Image could not get.");
					}
					Logger.logDebug("End get Images.");
				}
				// One redraw after all images, using the context saved by start.
				WebWidgetProviderDiscover.requestUpdate(NewsUpdater.context, -1);
			});
		} else {
			Logger.logInfo("not Reload.");
		}
	}
}
