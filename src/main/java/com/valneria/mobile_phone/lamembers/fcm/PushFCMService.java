/*
 * Receives FCM messages, shows each one as a notification that opens MainActivity with a URL, and
 * passes refreshed tokens to FcmTokenHelper for storing and upload. Every message re-registers the
 * push channel and builds the notification from the "title", "body" and "url" keys of the data
 * payload. The static notificationId serves as both the PendingIntent request code and the
 * notification ID, and is incremented after each notification. startFcm and cancelAllNotifications
 * are static helpers.
 */
package com.valneria.mobile_phone.lamembers.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.activity.MainActivity;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.AnalyticsLogger;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushFCMService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * The application instance, fixed when the service object is created. It is used for
     * notifications and token storage instead of the service itself.
     */
    private final Context context = AtFwebSiteApplication.getInstance();

    /**
     * Shared across instances and reset to 0 when the process starts. Each notification takes the
     * current value, so notifications within one process do not replace each other.
     */
    private static int notificationId = 0;

    private PendingIntent createContentIntent(Context context, String url) {
        Logger.logInfo("getIntent execution");
        Intent intent = new Intent(context, MainActivity.class);
        // A missing or empty url value falls back to the base URL, so the intent always carries a
        // page to open.
        if (url == null || url.isEmpty()) {
            Logger.logInfo("Push Url Null");
            url = AppConfig.getBaseUrl();
        }
        intent.putExtra("url", url);
        intent.putExtra("push", true);
        // The request code is the current notificationId, so each notification gets its own
        // PendingIntent. If a code is reused, FLAG_UPDATE_CURRENT replaces the extras instead of
        // keeping the old ones.
        return PendingIntent.getActivity(AtFwebSiteApplication.getInstance(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
    }

    private void createPushChannel(Context context) {
        Logger.logInfo("createPushChannel execution");
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(
                context.getString(R.string.push_channel_id),
                context.getString(R.string.push_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableVibration(true);
        notificationChannel.enableLights(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Called for every message. Creating a channel whose ID already exists keeps the user's
        // settings for that channel.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private void executePushNotification(Context context, RemoteMessage receiveMessage) {
        Logger.logInfo("executePushNotification execution");
        new AnalyticsLogger().logEvent(context, "Push", "Receive");

        createPushChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.push_channel_id));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(receiveMessage.getData().get("title"));
        builder.setContentText(receiveMessage.getData().get("body"));
        builder.setAutoCancel(true);

        // Built before notificationId is incremented, so the intent's request code equals the ID
        // passed to notify.
        builder.setContentIntent(createContentIntent(context, receiveMessage.getData().get("url")));
        builder.setPriority(Notification.PRIORITY_HIGH);

        Notification notification = builder.build();

        NotificationManagerCompat.from(context).notify(notificationId, notification);
        // Incremented after notify, so the next message gets a new ID and request code.
        notificationId++;
    }

    /**
     * Makes sure a token is held: with none stored, FcmTokenHelper fetches one asynchronously and
     * stores it (and sends it once a JWT exists).
     */
    public static void startFcm(Application application) {
        Logger.logInfo("startFcm execution");
        // Only an empty stored token triggers a fetch; an existing token is neither refreshed nor
        // re-sent here.
        if (PreferenceHelper.getFcmToken(application).isEmpty()) {
            new FcmTokenHelper().fetchFcmToken();
        }
    }

    public static void cancelAllNotifications(Context context) {
        Logger.logInfo("cancelAllNotification execution");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only push notifications.
        notificationManager.cancelAll();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logInfo("onMessageReceived:");
        executePushNotification(context,remoteMessage);
    }

    @Override
    public void onNewToken(String newFcmToken) {
        super.onNewToken(newFcmToken);
        Logger.logInfo("onNewToken");

        // 新しいトークンを保存する処理（ローカルへの保存やサーバーへの送信）
        // 以下のようにFcmTokenHelperクラス内のstoreFcmTokenメソッドを呼び出す
        FcmTokenHelper fcmTokenHelper = new FcmTokenHelper();
        // Uses the application context field. When a JWT is stored, storeFcmToken performs the
        // upload synchronously on this thread.
        fcmTokenHelper.storeFcmToken(context, newFcmToken);
    }
}
