/*
 * Runs the refetch that ArticleRetryReceiver asks for on a background thread, then finishes the
 * broadcast's PendingResult. Each run finishes the same PendingResult, so execute is meant to be
 * called once per instance.
 */
package com.valneria.mobile_phone.lamembers.utils.articles;

import android.content.BroadcastReceiver;

import com.valneria.mobile_phone.lamembers.support.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RetryArticleTask {
    private final int categoryId;
    /**
     * Received from goAsync in the receiver; run finishes it after the fetch, which keeps the
     * broadcast open until the fetch is done.
     */
    private final BroadcastReceiver.PendingResult pendingResult;
    private String jwt;

    public RetryArticleTask(int articleCategoryId, BroadcastReceiver.PendingResult pendingResult, String jwt) {
        this.categoryId = articleCategoryId;
        this.pendingResult = pendingResult;
        this.jwt = jwt;
    }

    /**
     * Refetches both categories 3 and 5, so a retry of either one also refreshes the other.
     */
    private void retryCacheArticles() {
        Logger.logInfo("onRetryCacheArticleInfo execution");
        MultiCategoryArticleManager multiCategoryArticleManager = new MultiCategoryArticleManager();
        multiCategoryArticleManager.fetchAndCacheArticles(jwt);
    }

    /**
     * Categories 3 and 5 run the fetch of both through MultiCategoryArticleManager, category 4
     * its own through SingleCategoryArticleManager.
     */
    private class RetryRunnable implements Runnable {
        @Override
        public void run() {
            Logger.logInfo("AsyncRunnable runnable");

            try {
                switch (categoryId) {
                    // 格納先ごとに記事を取得
                    case 3:
                    case 5:
                        retryCacheArticles();
                        break;
                    case 4:
                        new SingleCategoryArticleManager().fetchAndCacheArticle(jwt);
                        break;
                    default:
                        // ここには来ないが念のため
                        Logger.logError("unknown categoryId:" + categoryId);
                        break;
                }
            } catch (Exception e) {
                // Any exception is caught here so that the finish call below is still reached;
                // otherwise the PendingResult would never be finished.
                Logger.logError("RetryThread ExceptionMessage:" + e);
                Logger.logInfo("RetryWebAPI Run:" + e.getMessage());
            }

            // 非同期処理の完了を通知する
            pendingResult.finish();
        }
    }

    public void execute() {
        Logger.logInfo("AsyncRunnable execute");

        // Each execute creates its own single-thread executor, so retries never share a worker;
        // its thread ends once the retry has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new RetryRunnable());
        // shutdown only refuses new tasks and does not cancel the submitted runnable, so execute
        // returns at once while the retry goes on.
        executor.shutdown();
    }
}
