/*
 * Tests the push service built through Robolectric. onNewToken stores the token, then either sends
 * it to the backend when a jwt is stored or flags it to be sent later. onMessageReceived posts a
 * notification whose tap starts MainActivity with the message's url, or the base url when the
 * message has none. FirebaseProjectInitializer switches the default FirebaseApp according to an
 * environment number. setUp clears the pending-token flag left from app start, and tearDown
 * removes the FirebaseApp instances a test created.
 */
package com.valneria.mobile_phone.lamembers.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.valneria.mobile_phone.lamembers.activity.MainActivity;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.host.BackendData;
import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private Host host;
    private PushFCMService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Host.current();
        ShadowBuild.setModel("F-51C");
        // Built and created once per test. Tests call its callbacks directly rather than through
        // Firebase delivery.
        service = Robolectric.buildService(PushFCMService.class).create().get();
        // The token handed in at start, with no jwt yet, left its send pending: start without that.
        PreferenceHelper.setRequestFcmToken(app, false);
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void newTokenIsStoredAndUploaded() {
        // With a jwt stored, the token is sent for the member that jwt names.
        PreferenceHelper.setJwt(app, host.data().issueJwt("100000001"));

        service.onNewToken("fcm-token-1");

        // The backend record shows that both the token and the model from ShadowBuild were sent.
        BackendData.User user = host.data().user("100000001");
        assertEquals("fcm-token-1", user.fcmToken);
        assertEquals("F-51C", user.mobileTypeName);
        assertEquals("fcm-token-1", PreferenceHelper.getFcmToken(app));
        // The pending flag stays cleared because the send succeeded.
        assertFalse(PreferenceHelper.isRequestFcmToken(app));
    }

    @Test
    public void newTokenWithoutJwtIsKeptForLater() {
        // setUp stores no jwt, so there is nobody to send the token for yet.
        service.onNewToken("fcm-token-2");

        // No request reached the fcmtoken endpoint.
        assertTrue(host.server().received("/apis/v1/fcmtoken").isEmpty());
        assertEquals("fcm-token-2", PreferenceHelper.getFcmToken(app));
        assertTrue(PreferenceHelper.isRequestFcmToken(app));
    }

    @Test
    public void messagesArePostedAsNotificationsThatOpenTheirUrl() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Walk day").addData("body", "Join us").addData("url", "https://example.org/event").build());

        Notification first = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Walk day", String.valueOf(first.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Join us", String.valueOf(first.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // getSavedIntent returns the intent wrapped by the notification's content PendingIntent.
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("https://example.org/event", opens.getStringExtra("url"));

        // A message without a url opens the portal's base address, in a notification of its own.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "News").addData("body", "No link").build());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The second message adds a notification instead of replacing the first, and each keeps
        // its own url.
        assertEquals(2, posted.size());
        assertEquals(AppConfig.getBaseUrl(), shadowOf(posted.get(1).contentIntent).getSavedIntent().getStringExtra("url"));
        assertEquals("https://example.org/event", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void firebaseAppsAreCreatedForTheChosenEnvironment() {
        // AtFwebSiteApplication.onCreate made the Tertiary app for its environment.
        assertEquals("sample-app", FirebaseApp.getInstance("Tertiary").getOptions().getProjectId());

        // Environment 2 selects the dev project and records a successful init.
        FirebaseProjectInitializer.initForEnvironment(app, 2);
        assertEquals("dev-sample-app", FirebaseApp.getInstance().getOptions().getProjectId());
        assertTrue(PreferenceHelper.isFirebaseInitResult(app));

        // Initialising again with environment 1 replaces the default app's options with the stage
        // project's project id and storage bucket.
        FirebaseProjectInitializer.initForEnvironment(app, 1);
        assertEquals("stage-sample-app", FirebaseApp.getInstance().getOptions().getProjectId());
        assertEquals("stage-sample-app.example", FirebaseApp.getInstance().getOptions().getStorageBucket());
        // "[DEFAULT]" is Firebase's name for the default app.
        assertTrue(FirebaseProjectInitializer.isFirebaseAppInitialized(app, "[DEFAULT]"));
    }
}
