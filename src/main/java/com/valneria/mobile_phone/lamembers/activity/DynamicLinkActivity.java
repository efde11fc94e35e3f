/*
 * Resolves the Firebase Dynamic Link carried by the launch intent and, when a link is present,
 * forwards its URL to MainActivityImpl in the "url" extra. The activity finishes whether a link
 * was found, was missing or could not be read. onCreate initialises Firebase through
 * FirebaseHelper, stores itself in the activity field and asks the helper's Firebase app for the
 * link. The success callback hands the result to handleDynamicLink, and the failure callback logs
 * the error and finishes.
 */
package com.valneria.mobile_phone.lamembers.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valneria.mobile_phone.lamembers.base.BaseActivity;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.FirebaseHelper;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

/**
 * Dynamic Link 処理用 Activity.
 */
public class DynamicLinkActivity extends BaseActivity {

    // フィールド
    private Activity activity;

    /**
     * DynamicLink対応.
     *
     * @param data PendingDynamicLinkData（Uriが存在すればDynamicLinkから取得したURLを使用）
     */
    private void handleDynamicLink(PendingDynamicLinkData data) {
        Logger.logInfo("onSuccess execution");
        // 渡されたデータから、DynamicLinkUriを取得
        Uri deepLink = null;
        // data is null when the intent carried no link, so deepLink stays null and no activity is
        // started.
        if (data != null) {
            deepLink = data.getLink();
        }
        // DynamicLinkUriがnullでない場合、その値を元に次のアクティビティへ遷移
        if (deepLink != null) {
            Intent intent = new Intent(activity, MainActivityImpl.class);
            // DynamicLinkUriをurlとしてIntentへ載せる
            intent.putExtra("url", deepLink.toString());
            startActivity(intent);
        }
        // Called whether or not a link was found. The failure listener logs and finishes too.
        finish();
    }

    /**
     * DynamicLink対応.
     * 起動時のIntentからDynamicLinkを取得する
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.logInfo("onCreate execution");
        super.onCreate(savedInstanceState);

        FirebaseHelper firebaseHelper = new FirebaseHelper();
        boolean ignoreIndexingIssueError = true;
        firebaseHelper.init(this, ignoreIndexingIssueError);
        // activity must be set before the listeners below use it as their lifecycle scope, because
        // activity-scoped Task listeners are dropped once the activity stops.
        activity = this;
        // FirebaseDynamicLinks of the helper's app (what getInstance() does for the default app)
        new FirebaseHelper().getFirebaseApp(this).get(FirebaseDynamicLinks.class).getDynamicLink(getIntent())
                .addOnSuccessListener(activity, data -> handleDynamicLink(data))
                .addOnFailureListener(activity, e -> {
                    Logger.logWarnThrowable("getDynamicLink:onFailure", e);
                    finish();
                });
    }
}
