/*
 * Posts one article request per keyword ID through a Retrofit service and turns the replies into
 * one ArticlesResponse per keyword, with each article's link URL replaced by the app home path. A
 * keyword whose request failed, or whose status is retryable, schedules an alarm two hours ahead
 * that sends ArticleRetryReceiver its category. A keyword that succeeds resets the retry count and
 * cancels the alarm held by this instance. The retry count lives in preferences and is shared with
 * ArticleRetryReceiver, which raises it on each alarm. Once it has reached three at scheduling
 * time, no alarm is set: the count is reset and SingleCategoryArticleManager's cached images are
 * cleared.
 */
package com.valneria.mobile_phone.lamembers.utils.articles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.support.RetrofitFactory;

import retrofit2.Response;

import java.io.IOException;
import java.util.Calendar;

public class ArticleWebFetcher {
    // アラームをキャンセルする際に必要
    PendingIntent alarmIntent;

    /**
     * Always resets the shared retry count, but cancels only the alarm held in alarmIntent. A
     * fresh fetcher starts with alarmIntent null, so it does not cancel alarms set by an earlier
     * instance.
     */
    private void cancelRetryAlarm() {
        Logger.logInfo("cancelRetryAlarm execution");
        Context context =  AtFwebSiteApplication.getInstance();
        // リトライカウントをクリア
        Logger.logDebug("Clear retry count");
        PreferenceHelper.resetArticleRetryCount(context);

        // 未発火のAlarmがあればキャンセルする
        if (alarmIntent != null) {
            Logger.logDebug("Cancel retry alarm");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
        }
    }

    /**
     * Builds the service once, then sends one blocking request per keyword ID in order. It uses
     * the authenticated body when a JWT is present and the filter body otherwise. It returns null
     * when no service could be built, and a request that threw leaves its slot null. For example,
     * keywords {99, 6} with the first timing out give [null, response].
     */
    private Response<ArticlesResponse>[] requestArticles(String baseUrl, String jwt, int is_new, int limit, int[] keyword_id) {
        Logger.logInfo("getArticlesResponse execution");

        RetrofitFactory.ApiService service = RetrofitFactory.createRetrofit(baseUrl, AppConfig.getBaseHost());
        Response<ArticlesResponse>[] response = null;

        if (service != null) {
            response = new Response[keyword_id.length];
            for (int i = 0; i < keyword_id.length; i++) {
                try {
                    Logger.logInfo("RequestHttps.getArticles execution");

                    // RestfulAPIに必要なパラメータのログ出力
                    Logger.logDebug("getArticlesResponse:url=" + baseUrl);
                    // Only whether a JWT is present is logged, never the token itself.
                    Logger.logDebug("getArticlesResponse:jwt=" + (((jwt != null) && !jwt.isEmpty()) ? "(set)" : "(none)"));
                    Logger.logDebug("getArticlesResponse:is_new=" + is_new);
                    Logger.logDebug("getArticlesResponse:limit=" + limit);
                    for (int j = 0; j < keyword_id.length; j++) {
                        Logger.logDebug("getArticlesResponse:keyword_id["+j+"]=" + keyword_id[j]);
                    }

                    if ((jwt != null) && !jwt.isEmpty()) {
                        String modelName = Build.MODEL;
                        AuthenticatedArticlesRequest json = new AuthenticatedArticlesRequest(modelName, jwt, is_new, limit, keyword_id[i]);
                        response[i] = service.postArticle(AppConfig.clientUserAgent, json).execute();
                    } else {
                        String modelName = Build.MODEL;
                        ArticlesRequest json = new ArticlesRequest(modelName, is_new, limit, keyword_id[i]);
                        response[i] = service.postArticleByFilter(AppConfig.clientUserAgent, json).execute();
                    }
                // IOExceptionは、単純ネットワークエラーによるもの
                } catch (IOException | RuntimeException e) {
                    // The failure is only logged; the slot stays null and the loop goes on to the
                    // next keyword, and fetchArticlesFromWeb counts that slot as a communication
                    // failure.
                    Logger.logInfo("getArticlesResponse:" + e);
                }
            }
        }

        return response;
    }

    private boolean isRetryCountExceeded(Context context) {
        Logger.logInfo("isOverRetryCount execution");

        // リトライ回数を取得
        int count = PreferenceHelper.getArticleRetryCount(context);

        // Trace from a count of 0: the first failure schedules an alarm, and each firing raises
        // the count to 1, 2 and then 3. The failure after the third retry finds 3 here and stops
        // retrying, so there are three retries after the first failure.
        if (count >= 3) {
            Logger.logError("RetryCount is over");
            return true;
        } else {
            Logger.logInfo("Retry is possible");
            return false;
        }
    }

    /**
     * Either gives up, when the retry limit is reached, or stores a two-hour alarm for this
     * category in alarmIntent, which is the field that cancelRetryAlarm and fetchArticlesFromWeb
     * check.
     */
    private void scheduleRetryAlarm(int articleCategoryId) {
        Logger.logInfo("setRetryArticleInfoAlarm execution");
        Context context =  AtFwebSiteApplication.getInstance();
        SingleCategoryArticleManager singleCategoryArticleManager = new SingleCategoryArticleManager();
        Intent alarmIntentExt = new Intent(context.getApplicationContext(), ArticleRetryReceiver.class);

        // 連続最大回数を超える場合は、キャッシュファイルを削除
        if (isRetryCountExceeded(context)) {
            // リトライカウントをクリアする
            Logger.logDebug("Clear retry count");
            // Resetting here means the next failure starts a new cycle of three retries.
            PreferenceHelper.resetArticleRetryCount(context);
            singleCategoryArticleManager.clearArticles();
        } else {
            // 再実行する場合は、通知内容を格納
            alarmIntentExt.putExtra("articleCategoryId", articleCategoryId);

            // インテントにアクションをセット
            alarmIntentExt.setAction("com.valneria.mobile_phone.members_app.ALARM_ACTION");

            // Extras are not part of PendingIntent matching, so the category is the request code:
            // each category has its own alarm, and a later set replaces only that category's.
            alarmIntent = PendingIntent.getBroadcast(context, articleCategoryId, alarmIntentExt,
                    PendingIntent.FLAG_IMMUTABLE);

            Calendar calendar;
            calendar = Calendar.getInstance();

            // 現在日時をセットする
            calendar.setTimeInMillis(System.currentTimeMillis());

            // リトライ時間を2時間後としてセットする
            calendar.add(Calendar.HOUR, 2);

            // 日時を設定する
            Logger.logDebug("Set the retry alarm");
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // set with RTC_WAKEUP wakes the device at that wall-clock time, but the system may
            // deliver the alarm later than requested.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }

    /**
     * articleCategoryId and keywordId are parallel arrays, and articleCategoryId must be at least
     * as long as keywordId. The result always holds one non-null ArticlesResponse per keyword,
     * whose articles stay null unless that keyword's request succeeded with an articles array.
     */
    public ArticlesResponse[] fetchArticlesFromWeb(String baseUrl, String jwt, int[] articleCategoryId, int is_new, int limit, int[] keywordId) {
        Logger.logInfo("getArticlesFromWeb execution");
        int api_error = 0;

        ArticlesResponse[] articlesResponses = new ArticlesResponse[keywordId.length];

        Response<ArticlesResponse>[] articleResponse = requestArticles(baseUrl, jwt, is_new, limit, keywordId);

        for (int i = 0; i < keywordId.length; i++) {
            articlesResponses[i] = new ArticlesResponse();

            // Reset for each keyword so that one keyword's failure does not schedule a retry for
            // the keywords after it.
            api_error = 0;

            // 誤って中身の初期化が済んでいないJSONオブジェクトを使わないようにする
            if (articleResponse == null) {
                Logger.logError("HTTP communication failed");
                api_error = 1;
            } else if (articleResponse[i] == null) {
                Logger.logError("HTTP communication failed");
                api_error = 1;
            } else if (articleResponse[i].isSuccessful() && (articleResponse[i].body() != null) && (articleResponse[i].body().getArticles() != null)) {
                Logger.logInfo("isSuccessful: True");
                Logger.logInfo("statusCode: " + articleResponse[i].code());

                Logger.logInfo("articles.length:" + articleResponse[i].body().getArticles().length);

                // A keyword that succeeds resets the retry count and cancels the retry, unless an
                // earlier keyword of this call has just scheduled one.
                if (alarmIntent == null) {
                    cancelRetryAlarm();
                }

                articlesResponses[i].setArticles(articleResponse[i].body().getArticles());
                // リンクURLを置き換える
                for (int j = 0; articlesResponses[i].getArticles().length > j; ++j) {
                    if (articlesResponses[i].getArticles()[j] != null) {
                        Logger.logDebug("articlesNum:" + j);
                        Logger.logDebug("articles.id:" + articlesResponses[i].getArticles()[j].getId());
                        // Every non-null article gets the same home path, so the link_url from the
                        // server is dropped.
                        articlesResponses[i].getArticles()[j].setLinkUrl(AppConfig.getHomePath());
                    }
                }
            } else if (articleResponse[i].code() == 503) {
                // A 503 is treated as maintenance: no retry is scheduled and this keyword's
                // articles stay null.
                Logger.logInfo("during server maintenance");
            } else {
                Logger.logError("isSuccessful: False");
                Logger.logError("statusCode: " + articleResponse[i].code());
                // Statuses that AppConfig marks as non-retryable are only logged; they leave the
                // articles null and schedule nothing.
                if (!AppConfig.isNonRetryableStatus(articleResponse[i].code())) {
                    api_error = 1;
                }
            }

            // 失敗した場合の再スケジュール処理
            if (api_error != 0) {
                // With categories {3, 5}, a failure on the second keyword schedules the alarm with
                // request code 5, and ArticleRetryReceiver later receives 5.
                scheduleRetryAlarm(articleCategoryId[i]);
            }
        }

        return articlesResponses;
    }
}
