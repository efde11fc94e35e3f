package com.valneria.mobile_phone.lamembers.widget;

import android.app.AlarmManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.config.TaskExecutor;
import com.valneria.mobile_phone.lamembers.host.Host;
import com.valneria.mobile_phone.lamembers.support.cache.ImageCache;
import com.valneria.mobile_phone.lamembers.utils.update.ChargingScheduleUpdater;
import com.valneria.mobile_phone.lamembers.utils.update.LiveCamChangeUpdater;
import com.valneria.mobile_phone.lamembers.utils.update.LiveCamUpdater;
import com.valneria.mobile_phone.lamembers.utils.update.NewsUpdater;
import com.valneria.mobile_phone.lamembers.utils.update.WidgetUpdater;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the widget tests share: waiting for the app's executor, clean static state, test data. */
final class WidgetTestSupport {
    private WidgetTestSupport() {
    }

    /** Runs the main looper and waits until the app's task executor has nothing left to do. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = ReflectionHelpers.getField(TaskExecutor.getInstance(), "executor");
        waitFor(() -> pool.getActiveCount() == 0 && pool.getTaskCount() == pool.getCompletedTaskCount());
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /**
     * Static state a previous test's Application left behind: receivers registered on it, its
     * alarm manager, running updaters, and the article cache folder ImageCache fixed when it was
     * first loaded.
     */
    static void resetSharedState() {
        AppConfig.screenEventReceiver4x1 = null;
        AppConfig.screenEventReceiver4x3 = null;
        AppConfig.screenEventReceiver4x5 = null;
        AppConfig.articleCategory4x1 = 0;
        AppConfig.thumbnails = null;
        AppConfig.articleItems.clear();
        AppConfig.bitmapCache.clear();
        ChargingScheduleUpdater.stop();
        NewsUpdater.stop();
        LiveCamUpdater.stop();
        LiveCamChangeUpdater.stopChange();
        ReflectionHelpers.setStaticField(WidgetUpdater.class, "alarmManager", null);
        File cacheDir = new File((String) ReflectionHelpers.getStaticField(ImageCache.class, "cacheDir"));
        File[] old = cacheDir.listFiles();
        if (old != null) {
            for (File file : old) {
                file.delete();
            }
        }
        cacheDir.mkdirs();
    }

    /**
     * Fires the first scheduled alarm aimed at the receiver class: its intent goes to that
     * receiver alone, as the system delivers an explicit broadcast (Robolectric would hand it to
     * every receiver whose filter has the action). Returns when the receiver's result is finished.
     */
    static void fireAlarm(Context context, Class<? extends BroadcastReceiver> receiver) throws Exception {
        fireAlarm(context, receiver, intent -> true);
    }

    /** The same, for the first such alarm whose intent passes the check. */
    static void fireAlarm(Context context, Class<? extends BroadcastReceiver> receiver, Predicate<Intent> which)
            throws Exception {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())
                    && which.test(intent)) {
                BroadcastReceiver instance = receiver.getDeclaredConstructor().newInstance();
                BroadcastReceiver.PendingResult result = ReflectionHelpers.callStaticMethod(
                        ShadowBroadcastPendingResult.class, "create", ClassParameter.from(int.class, 0),
                        ClassParameter.from(String.class, null), ClassParameter.from(Bundle.class, null),
                        ClassParameter.from(boolean.class, false));
                ReflectionHelpers.callInstanceMethod(instance, "setPendingResult",
                        ClassParameter.from(BroadcastReceiver.PendingResult.class, result));
                shadowOf(instance).onReceive(context, intent, new AtomicBoolean(false));
                ListenableFuture<?> finished = ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture();
                waitFor(finished::isDone);
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    /** A PNG of the given size and colour. */
    static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Another member's app reports an off-peak charge to the backend. */
    static void otherMemberReportsCharge(Host host, String uid, int reductionEnergy) throws Exception {
        String body = "{\"token\":\"" + host.data().issueJwt(uid) + "\",\"data\":[{\"starttime\":\"01:00\","
                + "\"endtime\":\"02:00\",\"date\":\"2024-05-01\",\"is_peak\":0,\"reduction_energy\":"
                + reductionEnergy + "}]}";
        HttpURLConnection connection = (HttpURLConnection) new URL(host.baseUrl() + "/apis/v1/setScheduleCharging").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer other-app");
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
