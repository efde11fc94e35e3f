/*
 * Obtains the Firebase Cloud Messaging token, then stores it and sends it. fetchFcmToken starts an
 * asynchronous getToken only when the "[DEFAULT]" Firebase app exists. The completion listener
 * passes through onTokenTaskComplete to storeFcmToken, which PushFCMService.onNewToken also calls
 * directly. storeFcmToken uploads the token at once when a JWT is stored, otherwise raises the
 * send-request flag, and saves the token locally in both cases.
 */
package com.valneria.mobile_phone.lamembers.fcm;

import android.content.Context;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FcmTokenHelper {

    /**
     * FCMトークン取得タスク完了時の処理
     * @param task         FCMトークンを取得するタスク
     */
    private void onTokenTaskComplete(Task<String> task) {
        // A failed task is only logged. Nothing is stored and no retry is scheduled here, so the
        // token stays empty until another fetch or onNewToken.
        if (!task.isSuccessful()) {
            Logger.logDebug("new fcmToken:getToken is not success.");
        } else {
            // The application instance serves as context because the listener has no caller
            // context of its own.
            storeFcmToken(AtFwebSiteApplication.getInstance(), task.getResult());
        }
    }

    /**
     * <p>このメソッドはFirebase Cloud Messaging(FCM)のトークンを非同期的に取得します。</p>
     *
     * <p>具体的な処理内容は以下の通りです：</p>
     * <ul>
     *   <li>FCM用のFirebaseアプリケーションが初期化されているかを確認します。</li>
     *   <li>初期化されていない場合、処理は終了します。</li>
     *   <li>初期化されている場合、トークン取得処理を開始します。</li>
     *   <li>トークン取得に失敗した場合、ログを出力します。</li>
     *   <li>トークン取得に成功した場合、取得したトークンを保存します。</li>
     * </ul>
     *
     * <p><strong>注意：</strong> このメソッドは非同期処理のため、即座の結果を返しません。
     * トークンの取得、保存といった処理は全てバックグラウンドで行われます。</p>
     */
    public void fetchFcmToken() {
        Logger.logInfo("getFcmToken execute");

        // FirebaseMessaging.getInstance() needs the default app, so without it the fetch is
        // skipped and only logged. Callers get no signal either way.
        if (!FirebaseProjectInitializer.isFirebaseAppInitialized(AtFwebSiteApplication.getInstance(),"[DEFAULT]")){
            Logger.logInfo("Firebase is not initialized by DEFAULT.");
        }else {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenTaskComplete(task));
        }
    }

    /**
     * <p>このメソッドはFCMトークンを保存し、JWTが取得済みであればサーバーへ送信します。</p>
     *
     * <ul>
     *   <li>JWTが取得済みの場合、FCMトークンをサーバーへ送信します。</li>
     *   <li>JWTが未取得の場合、FCMトークン送信要求フラグを立てます。</li>
     *   <li>いずれの場合もFCMトークンを保存します。</li>
     * </ul>
     *
     * @param context  アプリケーションのコンテキスト
     * @param fcmToken アップロードするFCMトークン
     */
    public void storeFcmToken(Context context, String fcmToken) {
        Logger.logInfo("storeFcmToken execute");

        // With a non-empty stored JWT the upload happens now, synchronously on the calling thread,
        // through PushTokenUploader. A failed upload is only logged and does not set the request
        // flag.
        if (!PreferenceHelper.getJwt(context).isEmpty()) {
            PushTokenUploader pushTokenUploader = new PushTokenUploader();
            pushTokenUploader.requestPushFcmToken(AppConfig.getBaseUrl(), fcmToken, PreferenceHelper.getJwt(context));
        } else {
            PreferenceHelper.setRequestFcmToken(context, true);
        }
        // Saved after the upload attempt whatever its outcome, so a stored token does not mean the
        // server has it.
        PreferenceHelper.setFcmToken(context, fcmToken);
    }
}
