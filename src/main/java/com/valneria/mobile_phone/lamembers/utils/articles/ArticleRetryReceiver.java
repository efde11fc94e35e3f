/*
 * Handles the retry alarm that ArticleWebFetcher schedules. For the retry action with category 3,
 * 4 or 5, it counts one more retry in preferences and hands the refetch to RetryArticleTask on a
 * background thread.
 */
package com.valneria.mobile_phone.lamembers.utils.articles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

public class ArticleRetryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("onReceive execution");

        // 記事の格納先が未設定の場合は、無効扱いにする
        int articleCategoryId = intent.getIntExtra("articleCategoryId", -2);

        if ("com.valneria.mobile_phone.members_app.ALARM_ACTION".equals(intent.getAction())) {
            // 未知の格納先の場合は、エラーログを出力
            if (articleCategoryId != 3
                    && articleCategoryId != 5
                    && articleCategoryId != 4) {
                Logger.logError("Unknown categoryId");
            } else {
                Logger.logDebug("Retry count up");
                // The count is raised each time the alarm fires, before the refetch runs.
                // ArticleWebFetcher checks this same value when deciding whether a further failure
                // may schedule another alarm.
                PreferenceHelper.incrementArticleRetryCount(context);

                // goAsync must come before the task starts, because RetryArticleTask finishes this
                // PendingResult once the fetch ends; the broadcast stays open until then instead
                // of ending when onReceive returns.
                BroadcastReceiver.PendingResult pendingResult = goAsync();
                new RetryArticleTask(articleCategoryId, pendingResult, PreferenceHelper.getJwt(context)).execute();
            }
        }
    }
}
