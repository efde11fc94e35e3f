/*
 * Tests the 4x3 and 4x5 article widgets, from placing them to tapping their rows. A widget is
 * placed through the AppWidgetManager shadow and its update alarm is fired. The views applied by
 * the Launcher shadow are then read back for texts, picture sizes and visibility, and each tap is
 * checked by the activity it starts. setUp resets shared widget state, signs in with a fresh jwt
 * and records the user's agreement. Tests seed the host's articles, pedometer and charge data, and
 * inspect each request to the article endpoint for its token, model and keyword. The cases are
 * rows without lead articles, steps and charging on the 4x5, a hidden unreadable picture, and the
 * retry after a failed fetch.
 */
package com.valneria.mobile_phone.lamembers.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.base.BaseWebWidgetProvider;
import com.valneria.mobile_phone.lamembers.host.BackendServer;
import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.articles.ArticleRetryReceiver;
import com.valneria.mobile_phone.lamembers.utils.articles.MultiCategoryArticleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import static com.valneria.mobile_phone.lamembers.widget.WidgetTestSupport.fireAlarm;
import static com.valneria.mobile_phone.lamembers.widget.WidgetTestSupport.otherMemberReportsCharge;
import static com.valneria.mobile_phone.lamembers.widget.WidgetTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The 4x3 and 4x5 article widgets, from placing them on the home screen to tapping their rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest {

    /**
     * The home screen: full and partial updates land on the placed widget's views, on its UI
     * thread, in the order the app sends them (Robolectric alone drops partial updates).
     */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * Updates are posted to the main looper, so they are applied only when settle drains it,
         * and in the order they were sent.
         */
        private final Handler ui = new Handler(Looper.getMainLooper());

        @Override
        @Implementation
        protected void updateAppWidget(int[] ids, RemoteViews views) {
            ui.post(() -> super.updateAppWidget(ids, views));
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // A partial update is reapplied on top of each placed widget's current views, so
            // content from earlier updates stays.
            ui.post(() -> {
                for (int id : ids) {
                    views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
                }
            });
        }
    }

    private Application app;
    private Host host;
    private String jwt;

    @Before
    public void setUp() {
        ShadowBuild.setModel("F-51C");
        // Bytes that are no picture decode to nothing, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        app = RuntimeEnvironment.getApplication();
        host = Host.current();
        WidgetTestSupport.resetSharedState();
        // Kept so the requests can be checked for it and so it can be restored after the
        // expired-token case.
        jwt = host.data().issueJwt("100000001");
        PreferenceHelper.setJwt(app, jwt);
        PreferenceHelper.setIsAgreed(app);
    }

    @Test
    public void fourByThreeShowsFetchedArticlesAndTheSecondRowOpensItsOwnArticle() throws Exception {
        // The second argument is the widget-touched size value: 1 for the 4x3 and 2 for the 4x5.
        placeWithoutLeadArticlesAndTapTheSecondRow(WebWidgetProvider4x3.class, 1, WebWidgetProvider4x3.getLayoutId());
    }

    @Test
    public void fourByFiveSecondRowOpensItsOwnArticle() throws Exception {
        placeWithoutLeadArticlesAndTapTheSecondRow(WebWidgetProvider4x5.class, 2, WebWidgetProvider4x5.getLayoutId());
    }

    /**
     * With no lead (keyword 99) articles every row takes the next article of keyword 6, which is
     * where a tap must look too.
     */
    private void placeWithoutLeadArticlesAndTapTheSecondRow(Class<? extends BaseWebWidgetProvider> provider,
                                                           int size, int layout) throws Exception {
        // Removes every keyword 99 article and adds article 203 under keyword 6, so all rows draw
        // from keyword 6.
        host.data().removeArticles(99);
        host.data().addArticle(203, "2024-05-07", 6, "Bus timetable", "New stops.", "Town News", false, false);
        PreferenceHelper.setWidgetTouched(app, size);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
        settle();
        // Firing the widget's alarm after placing it starts the article fetch.
        fireAlarm(app, provider);
        settle();

        Set<Integer> keywords = new HashSet<>();
        // Every article request must carry the signed-in jwt and the device model.
        for (BackendServer.Received request : host.server().received("/apis/v3/article")) {
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            assertEquals(jwt, body.get("token").getAsString());
            assertEquals("F-51C", body.get("model").getAsString());
            keywords.add(body.get("keyword_id").getAsInt());
        }
        // Both the lead keyword and keyword 6 were requested, even though keyword 99 has no
        // articles.
        assertEquals(Set.of(99, 6), keywords);

        View widget = widgetView(id);
        // The first row shows the keyword-6 article Bus timetable (203), and the next rows
        // continue through keyword 6.
        assertEquals("Bus timetable", text(widget, R.id.text));
        assertEquals("Library hours", text(widget, R.id.text_2));
        assertEquals("Local market", text(widget, R.id.text_3));
        assertEquals("Town News", text(widget, R.id.text2_2));
        // The backend's 160x90 picture, fetched, cached and scaled into the 260x200 frame.
        ImageView image = widget.findViewById(R.id.img_2);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The 160-wide picture from the backend is scaled to the frame's 260 width.
        assertEquals(260, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Tapping the second row opens article 202, the keyword-6 article the tap looks up, as the
        // helper's comment says.
        assertEquals(host.baseUrl() + "/article/202", tap(widget, R.id.article_2));
    }

    @Test
    public void fourByFiveShowsStepsAndChargingAndHidesAnUnreadableImage() throws Exception {
        otherMemberReportsCharge(host, "100000002", 2500);
        // Today's readings add up to 300+600+500+100 = 1500 steps.
        host.pedometer().setSteps(LocalDate.now(), 300, 600, 500, 100);
        PreferenceHelper.setWidgetTouched(app, 2);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WebWidgetProvider4x5.class,
                WebWidgetProvider4x5.getLayoutId());
        settle();
        fireAlarm(app, WebWidgetProvider4x5.class);
        settle();
        // The screen-on broadcast makes the widget refresh what it shows.
        screenOn();

        View widget = widgetView(id);
        // Row 1 leads with keyword 99, the rows below follow keyword 6.
        assertEquals("Weekend events", text(widget, R.id.text));
        assertEquals("Library hours", text(widget, R.id.text_2));
        assertEquals("Local market", text(widget, R.id.text_3));
        // 1,500 steps today: 500 to the 2,000 goal; the best three quarters of an hour hold 1,400.
        assertEquals("500", text(widget, R.id.step_count_text1));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.step_count_layout).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.achievement_layout).getVisibility());
        // 300+600+500 = 1400 beats 600+500+100 = 1200, and the number is shown with a grouping
        // separator.
        assertEquals("1,400", text(widget, R.id.text_left2_4x5));
        // All members' reduction (2,500) in thousands.
        assertEquals("2.50", text(widget, R.id.text_right2_4x5));
        assertEquals(host.baseUrl() + "/mypage", tap(widget, R.id.step_frame_layout));

        // The second row's cached picture can no longer be read: its view is hidden, the others stay.
        String cached = new MultiCategoryArticleManager().loadArticles()[1].getArticles()[0].getImageUrl();
        Files.write(Paths.get(cached), "not a picture".getBytes(StandardCharsets.UTF_8));
        screenOn();
        // The view becomes INVISIBLE rather than GONE, so the layout keeps the picture's space.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.img_2).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.img).getVisibility());
    }

    @Test
    public void failedFetchIsRetriedByTheRetryAlarm() throws Exception {
        PreferenceHelper.setJwt(app, "expired-token");
        PreferenceHelper.setWidgetTouched(app, 1);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WebWidgetProvider4x3.class,
                WebWidgetProvider4x3.getLayoutId());
        settle();
        fireAlarm(app, WebWidgetProvider4x3.class);
        settle();
        View widget = widgetView(id);
        // The fallback image stays visible while no articles could be fetched.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_image).getVisibility());

        // Signed in again; two hours later the retry alarm fetches once more.
        PreferenceHelper.setJwt(app, jwt);
        // With a valid jwt restored, firing the retry alarm repeats the fetch.
        fireAlarm(app, ArticleRetryReceiver.class);
        settle();
        assertEquals("Weekend events", text(widget, R.id.text));
        // Once articles arrive, the fallback image is hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.widget_image).getVisibility());
    }

    private View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private static String text(View widget, int viewId) {
        return ((TextView) widget.findViewById(viewId)).getText().toString();
    }

    private void screenOn() throws InterruptedException {
        // A screen-on broadcast followed by settle, so the widget's refresh has been applied
        // before the next check.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
    }

    /** Taps a view of the widget and returns the page the app then opens. */
    private String tap(View widget, int viewId) throws InterruptedException {
        // performClick fires the view's PendingIntent, and settle lets the started activity be
        // recorded.
        widget.findViewById(viewId).performClick();
        settle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivityImpl.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("url");
    }
}
