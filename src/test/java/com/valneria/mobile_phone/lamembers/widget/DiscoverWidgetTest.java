/*
 * Tests the Discover list widget. setUp resets shared widget state, signs in, marks Firebase as
 * initialised, and stores a live-cam index with two PNGs 40 and 50 pixels wide, so the width of
 * the shown bitmap tells which picture is on screen. place creates the widget through the
 * AppWidgetManager shadow. row renders one item from the widget's RemoteViewsFactory, and tap
 * sends the list's PendingIntent template filled in with a row's intent, as a home screen would.
 * The tests check the list's contents and taps, the live-cam reload alarm, and the article retry
 * alarm.
 */
package com.valneria.mobile_phone.lamembers.widget;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.charging.ChargingHistoryHelper;
import com.valneria.mobile_phone.lamembers.host.BackendServer;
import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.articles.ArticleRetryReceiver;
import com.valneria.mobile_phone.lamembers.utils.articles.SingleCategoryArticleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static com.valneria.mobile_phone.lamembers.widget.WidgetTestSupport.fireAlarm;
import static com.valneria.mobile_phone.lamembers.widget.WidgetTestSupport.otherMemberReportsCharge;
import static com.valneria.mobile_phone.lamembers.widget.WidgetTestSupport.png;
import static com.valneria.mobile_phone.lamembers.widget.WidgetTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Discover list widget of the F-51C: live-cam, energy and news rows, their taps, the live-cam alarm. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverWidgetTest {
    /**
     * Live-cam index: data sets 1 and 2 name pictures, while 3 and 4 name none.
     */
    private static final String LIVE_CAM_TEXT = "{\"data_set_1\":{\"image_file_name\":\"cam1.png\"},"
            + "\"data_set_2\":{\"image_file_name\":\"cam2.png\"},\"data_set_3\":{\"image_file_name\":\"\"},"
            + "\"data_set_4\":{\"image_file_name\":\"\"}}";

    private Application app;
    private Host host;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("F-51C");
        app = RuntimeEnvironment.getApplication();
        host = Host.current();
        WidgetTestSupport.resetSharedState();
        PreferenceHelper.setJwt(app, host.data().issueJwt("100000001"));
        PreferenceHelper.setFirebaseInitResult(app, true);
        host.putStorageObject("livecam/lamembers_livecam.txt", LIVE_CAM_TEXT.getBytes(StandardCharsets.UTF_8));
        // The two widths, 40 and 50, let liveCamWidth tell the pictures apart.
        host.putStorageObject("livecam/cam1.png", png(40, 30, 0xCC3333));
        host.putStorageObject("livecam/cam2.png", png(50, 30, 0x3333CC));
    }

    private void place() throws InterruptedException {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WebWidgetProviderDiscover.class,
                R.layout.widget_layout_discover);
        // Waits until the work started by placing the widget has settled.
        settle();
    }

    @Test
    public void placedListShowsLiveCamEnergyAndNewsAndEachRowTapDoesItsJob() throws Exception {
        // Another member's reported 2500 shows as "2.50" in the energy row, that is, divided by
        // 1000 with two decimals.
        otherMemberReportsCharge(host, "100000002", 2500);
        // This member's own off-peak charge, read from the charging history when the app was opened.
        host.chargingHistory().addRow("2024/05/02 01:00:00", "2024/05/02 02:00:00", 0, "2024/05/02");
        // Loads the history row into the app, as opening the app would, before the widget reads
        // it.
        ChargingHistoryHelper.refreshChargingHistory(app);
        place();

        List<BackendServer.Received> asked = host.server().received("/apis/v3/article");
        // Placing the widget makes exactly one article request, for keyword 6 with a limit of 5.
        assertEquals(1, asked.size());
        JsonObject body = JsonParser.parseString(asked.get(0).body).getAsJsonObject();
        assertEquals(6, body.get("keyword_id").getAsInt());
        assertEquals(5, body.get("limit").getAsInt());

        // Four rows: live-cam, energy, and two news rows.
        assertEquals(4, factory().getCount());
        // A width of 40 means cam1.png, so the rotation starts from the first picture.
        assertEquals(40, liveCamWidth());
        View energy = row(1);
        assertEquals("2.50", text(energy, R.id.discover_all_reduction_energy));
        assertEquals("10.00", text(energy, R.id.discover_total_reduction_energy));
        View news = row(2);
        assertEquals("Library hours", text(news, R.id.discover_news_title));
        assertEquals("Town News", text(news, R.id.discover_news_media));
        ImageView newsImage = news.findViewById(R.id.discover_news_image);
        assertEquals(View.VISIBLE, newsImage.getVisibility());
        // The news picture is shown at its fetched width of 160.
        assertEquals(160, ((BitmapDrawable) newsImage.getDrawable()).getBitmap().getWidth());
        assertEquals("Local market", text(row(3), R.id.discover_news_title));

        // Row 3 opens its own article page, while the energy row opens mypage.
        assertEquals(host.baseUrl() + "/article/201", tapOpens(3));
        assertEquals(host.baseUrl() + "/mypage", tapOpens(1));
        // The live-cam pictures take turns, 2.5 s apart; once done, a tap shows them again from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 s of looper time, at 2.5 s per picture, the rotation has reached cam2 (width
        // 50) and stays there until the tap.
        assertEquals(50, liveCamWidth());
        tap(0);
        assertEquals(40, liveCamWidth());
    }

    @Test
    public void liveCamAlarmReloadsAndAFailedDataSetDropsOnlyItsOwnPicture() throws Exception {
        place();
        // Data set 2's picture was cached when the widget was placed.
        assertNotNull(PreferenceHelper.getLiveCamImage(app, 2));

        // cam1 becomes a 60-wide picture and cam2 is deleted, so on reload set 1 changes and set
        // 2's fetch fails.
        host.putStorageObject("livecam/cam1.png", png(60, 30, 0x33CC33));
        new File(host.storageFolder(), "livecam/cam2.png").delete();
        fireAlarm(app, WebWidgetProviderDiscover.class);
        settle();

        assertEquals(60, liveCamWidth());
        assertNotNull(PreferenceHelper.getLiveCamImage(app, 1));
        // Only the failed set's cached picture is dropped. Set 1 keeps its new one.
        assertNull(PreferenceHelper.getLiveCamImage(app, 2));

        // Only data sets 3 and 4 named now: theirs come, data set 1's goes.
        host.putStorageObject("livecam/lamembers_livecam.txt", LIVE_CAM_TEXT.replace("cam1.png", "")
                .replace("cam2.png", "").replace("\"data_set_3\":{\"image_file_name\":\"\"", "\"data_set_3\":{\"image_file_name\":\"cam1.png\"")
                .getBytes(StandardCharsets.UTF_8));
        fireAlarm(app, WebWidgetProviderDiscover.class);
        settle();
        assertNull(PreferenceHelper.getLiveCamImage(app, 1));
        assertNotNull(PreferenceHelper.getLiveCamImage(app, 3));
    }

    @Test
    public void failedNewsFetchIsRetriedByItsOwnAlarm() throws Exception {
        // With an expired token the article fetch fails and nothing is stored.
        PreferenceHelper.setJwt(app, "expired-token");
        place();
        assertNull(new SingleCategoryArticleManager().loadArticle().getArticles());

        PreferenceHelper.setJwt(app, host.data().issueJwt("100000001"));
        // Fires only the retry alarm whose articleCategoryId extra is 4.
        fireAlarm(app, ArticleRetryReceiver.class, alarm -> alarm.getIntExtra("articleCategoryId", 0) == 4);
        settle();
        assertNotNull(new SingleCategoryArticleManager().loadArticle().getArticles());
    }

    private RemoteViewsService.RemoteViewsFactory factory() {
        // Builds the service and asks for a new factory on each call, so every call reflects what
        // is currently stored.
        return Robolectric.setupService(AtFwebWidgetServiceDiscover.class).onGetViewFactory(new Intent());
    }

    /** A row as the home screen's list shows it: a collection item, whose tap fills in the list's template. */
    private View row(int position) {
        RemoteViews views = factory().getViewAt(position);
        // Marks the views as a collection child through the hidden flag, so an inflated row keeps
        // its fill-in intent as a view tag, which tap reads.
        ReflectionHelpers.callInstanceMethod(views, "addFlags", ClassParameter.from(int.class,
                ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
        // Inflated into a throwaway FrameLayout parent so it can be inspected like a real row.
        return views.apply(app, new FrameLayout(app));
    }

    private int liveCamWidth() {
        ImageView image = row(0).findViewById(R.id.discover_livecam_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /**
     * Taps a row as the home screen does: the list's intent template, filled in with the row's
     * own intent, is sent.
     */
    private void tap(int position) throws Exception {
        // The list view's tag holds the PendingIntent template the widget set on it.
        View list = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.discover_list);
        // The tag key is an internal framework id, so it is looked up by reflection.
        int fillInTag = ReflectionHelpers.getStaticField(Class.forName("com.android.internal.R$id"), "fillInIntent");
        Intent fillIn = ReflectionHelpers.getField(row(position).getTag(fillInTag), "mFillIntent");
        ((PendingIntent) list.getTag()).send(app, 0, fillIn);
        settle();
    }

    private String tapOpens(int position) throws Exception {
        tap(position);
        // Every row tap is expected to open MainActivityImpl, with the page to show passed in its
        // url extra.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivityImpl.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("url");
    }
}
