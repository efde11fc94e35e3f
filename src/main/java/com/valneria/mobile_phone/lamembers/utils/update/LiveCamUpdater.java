/*
 * Keeps four live cam thumbnails for the widget current, only on devices whose Build.MODEL
 * contains the checked string. start loads cached images from preferences into
 * AppConfig.thumbnails. With all four present, it sets an exact alarm that broadcasts
 * liveCamAction to WebWidgetProviderDiscover; otherwise scheduleUpdate fetches an index JSON and
 * the named images from Firebase Storage on TaskExecutor and sets a one-day retry or a one-month
 * alarm. The download callbacks write file names, images and result flags keyed by data set number
 * 1 to 4, fill slot number minus one, and start LiveCamChangeUpdater. stop clears running and
 * cancels the last alarm.
 */
package com.valneria.mobile_phone.lamembers.utils.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.config.TaskExecutor;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseMigrator;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseProjectInitializer;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProviderDiscover;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class LiveCamUpdater {
    /**
     * Set by start and cleared only by stop; while true, start returns at once.
     */
    private static boolean running = false;
    /**
     * Saved by start and read by the schedule helpers and scheduleUpdate, so start must run before
     * any of them.
     */
    private static Context context;
    /**
     * The last PendingIntent built by a schedule helper; stop cancels it through alarmManager.
     */
    private static PendingIntent pendingIntent;
    private static AlarmManager alarmManager;
    /**
     * Action of the broadcast each alarm sends to WebWidgetProviderDiscover.
     */
    public static String liveCamAction = "com.valneria.mobile_phone.lamembers.widget.ACTION_LIVE_CAM_GET";

    /**
     * Starts an asynchronous fetch of the index JSON and then one image per named data set. The
     * callbacks write the results to preferences and AppConfig.thumbnails, and the method returns
     * before any of them run. Nothing happens unless preferences record a successful Firebase
     * init.
     */
    private static void loadLiveCam(final Context context) {
        Logger.logInfo("getLiveCamText execution");
        if (!PreferenceHelper.isFirebaseInitResult(context)) {
            Logger.logDebug("getLiveCamText Firebase has't been initialized yet");
            return;
        }

        Logger.logDebug("getLiveCamText Firebase is initialized");
        FirebaseMigrator migrator = new FirebaseMigrator();
        // The server config and the project init for AppConfig.environment happen before
        // FirebaseStorage.getInstance below, which uses the default Firebase app.
        migrator.configureServer(context);
        FirebaseProjectInitializer.initForEnvironment(context, AppConfig.environment);

        final FirebaseStorage storage = FirebaseStorage.getInstance();
        // getBytes caps each download at 1024 * 1024 = 1,048,576 bytes; a larger file ends in the
        // failure listener.
        storage.getReference()
                .child("livecam/").child("lamembers_livecam.txt")
                .getBytes(1024 * 1024)
                .addOnSuccessListener(bytes -> {
                    Logger.logDebug("getLiveCamText Json get onSuccess");
                    String json = new String(bytes, StandardCharsets.UTF_8);

                    ObjectMapper mapper = new ObjectMapper();
                    // Stays null when parsing fails, which sends control to the branch that clears
                    // all four sets.
                    JsonNode root = null;
                    try {
                        root = mapper.readTree(json);
                    } catch (JsonProcessingException e) {
                        Logger.logError("getLiveCamText readTree error");
                        Logger.logError("getLiveCamText:" + e.getMessage());
                    }

                    // Each filled row holds a file name in column 0 and its data set number as
                    // text in column 1; column 2 is not written.
                    final String[][] data = new String[4][3];
                    int index = 0;
                    // Expects all four data_set_N objects, each with image_file_name; JsonNode.get
                    // returns null for a missing key.
                    if (root != null) {
                        /*
                         * 以下でJSONファイルを読み込む
                         * JSONファイルは最大で4セットの画像情報を含んでおり、それぞれの情報を取得する
                         * クラウドで画像ファイル名が空です＝取得しない場合があるので、その場合はその後詰めで格納する
                         * また、画像情報の格納先は取得したJSONファイルでの配列位置ではなく、
                         * data_set_numberとしてJSONファイルに列挙されている情報を使用
                         */
                        if (!root.get("data_set_1").get("image_file_name").asText().equals("")) {
                            data[index][0] = root.get("data_set_1").get("image_file_name").asText();
                            data[index++][1] = "1";
                        }
                        if (!root.get("data_set_2").get("image_file_name").asText().equals("")) {
                            data[index][0] = root.get("data_set_2").get("image_file_name").asText();
                            data[index++][1] = "2";
                        }
                        if (!root.get("data_set_3").get("image_file_name").asText().equals("")) {
                            data[index][0] = root.get("data_set_3").get("image_file_name").asText();
                            data[index++][1] = "3";
                        }
                        if (!root.get("data_set_4").get("image_file_name").asText().equals("")) {
                            data[index][0] = root.get("data_set_4").get("image_file_name").asText();
                            data[index++][1] = "4";
                        }

                        // Example: with only sets 2 and 4 named, rows 0 and 1 hold the numbers "2"
                        // and "4", and imageCount is 2.
                        int imageCount = index;
                        //index使いまわすためここで初期化
                        index = 0;
                        if (imageCount > 0) {
                            //画像情報あり
                            //JSONファイルをSharedPreferenceに上書き
                            for (index = 0; index < imageCount; index++) {
                                // datasetNumber is 1-4 here; thumbnails use datasetNumber - 1 as
                                // the slot, while the preferences are keyed by datasetNumber.
                                final long datasetNumber = Long.parseLong(data[index][1]);
                                Logger.logDebug("getLiveCamText datasetnumber : " + datasetNumber);

                                // The file name is stored under its data set number before the
                                // download starts.
                                PreferenceHelper.setLiveCamImageFileName(context, data[index][0], datasetNumber);
                                if (!data[index][0].equals("")) {
                                    // One request per named set; the callbacks can finish in any
                                    // order, and each touches only its own set's slot and
                                    // preferences.
                                    storage.getReference()
                                            .child("livecam/").child(data[index][0])
                                            .getBytes(1024 * 1024)
                                            .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                                                @Override
                                                public void onSuccess(byte[] bytes) {
                                                    Logger.logDebug("getLiveCamText Image get onSuccess");
                                                    //各データセットの番号に対応したlivecamimageを"更新"する
                                                    PreferenceHelper.setLiveCamImage(context, bytes, datasetNumber);
                                                    PreferenceHelper.setLiveCamImageDownRoadResult(context, true, datasetNumber);
                                                    if (bytes != null) {
                                                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                                        if (bitmap != null) {
                                                            // The slot is the number minus one, e.g. set 4 fills
                                                            // AppConfig.thumbnails[3].
                                                            AppConfig.thumbnails[(int) datasetNumber - 1] = bitmap;
                                                            // Called once per decoded image; while a change
                                                            // cycle runs, startChange returns at once, and it
                                                            // shows frames only when slot 0 is filled.
                                                            LiveCamChangeUpdater.startChange(context);
                                                        }
                                                    }
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception exception) {
                                                    Logger.logDebug("getLiveCamText Image get onFailure");
                                                    // A failed image download marks the set failed,
                                                    // empties its slot and removes its stored bytes.
                                                    PreferenceHelper.setLiveCamImageDownRoadResult(context, false, datasetNumber);
                                                    AppConfig.thumbnails[(int) datasetNumber - 1] = null;
                                                    PreferenceHelper.removeLiveCamImage(context, datasetNumber);
                                                }
                                            });
                                } else {
                                    PreferenceHelper.setLiveCamImageDownRoadResult(context, false, datasetNumber);
                                    AppConfig.thumbnails[(int) datasetNumber - 1] = null;
                                    PreferenceHelper.removeLiveCamImage(context, datasetNumber);
                                }
                            }
                            //セットが無い部分はここでセットする（データセット番号で見る）
                            index = 0;
                            // Clears every set whose number is not in data; with sets 2 and 4
                            // named, sets 1 and 3 are cleared and slots 0 and 2 become null.
                            while (index < 4) {
                                boolean named = false;
                                for (int row = 0; row < imageCount; row++) {
                                    // index + 1 turns the slot into its data set number, e.g. slot
                                    // 0 matches "1".
                                    named |= data[row][1].equals(String.valueOf(index + 1));
                                }
                                if (!named) {
                                    PreferenceHelper.setLiveCamImageDownRoadResult(context, false, index + 1);
                                    AppConfig.thumbnails[index] = null;
                                    PreferenceHelper.removeLiveCamImage(context, index + 1);
                                }
                                index++;
                            }
                        } else {//画像情報が一つもなかった場合
                            // No set has a file name, so all four sets are marked failed, emptied
                            // and removed.
                            PreferenceHelper.setLiveCamImageFileName(context, "", 0);
                            while (index < 4) {
                                //Preferenceに画像ファイルがない旨書き込み
                                PreferenceHelper.setLiveCamImageDownRoadResult(context, false, index + 1);
                                AppConfig.thumbnails[index] = null;
                                PreferenceHelper.removeLiveCamImage(context, index + 1);
                                index++;
                            }
                        }
                    } else {//json読み込み失敗
                        // Parsing failed, so every set is cleared as if no images were listed.
                        PreferenceHelper.setLiveCamImageFileName(context, "", 0);
                        while (index < 4) {
                            //PreferenceにJSONファイルがない旨書き込み(?)
                            PreferenceHelper.setLiveCamImageDownRoadResult(context, false, index + 1);
                            AppConfig.thumbnails[index] = null;
                            PreferenceHelper.removeLiveCamImage(context, index + 1);
                            index++;
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Logger.logDebug("getLiveCamText Json get onFailure");
                        // If the index file itself can't be fetched, all four sets are cleared as
                        // well, dropping the images start loaded from preferences.
                        int index = 0;
                        PreferenceHelper.setLiveCamImageFileName(context, "", 0);
                        while (index < 4) {
                            //PreferenceにJSONファイルがない旨書き込み
                            PreferenceHelper.setLiveCamImageDownRoadResult(context, false, index + 1);
                            AppConfig.thumbnails[index] = null;
                            PreferenceHelper.removeLiveCamImage(context, index + 1);
                            index++;
                        }
                    }
                });
    }

    /**
     * Returns the slot after AppConfig.thumbnailIndex, wrapping 3 to 0 (1 gives 2); it only reads
     * the index, and the caller stores it.
     */
    public static int nextIndex() {
        int idx = AppConfig.thumbnailIndex + 1;
        if (4 <= idx) idx = 0;
        return idx;

    }

    /**
     * Sets an exact wake-up alarm one calendar month from now and stores its time so a later start
     * can reuse it; the zero adds leave the time unchanged.
     */
    private static void scheduleAlarm() {
        Logger.logInfo("Live CAM setAlarm:");

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WebWidgetProviderDiscover.class);
        intent.setAction(liveCamAction);
        // Request code 0 with FLAG_UPDATE_CURRENT gives all three helpers the same PendingIntent,
        // so each new alarm replaces the previous one.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE, 0);
        calendar.add(Calendar.HOUR, 0);
        calendar.add(Calendar.MINUTE, 0);
        long triggerTime = calendar.getTimeInMillis();

        PreferenceHelper.setLiveCamTriggerTime(context, triggerTime);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    /**
     * Re-arms the alarm at a given time; start uses it to restore a saved trigger time that is
     * still in the future.
     */
    private static void scheduleAlarmAt(long triggerTime) {
        Logger.logInfo("Live CAM setAlarm:");

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WebWidgetProviderDiscover.class);
        intent.setAction(liveCamAction);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PreferenceHelper.setLiveCamTriggerTime(context, triggerTime);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    /**
     * Sets the alarm one day ahead; scheduleUpdate uses it when fewer than four slots were filled.
     */
    private static void scheduleRetry() {
        Logger.logInfo("Live CAM setAlarmRetry:");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WebWidgetProviderDiscover.class);
        intent.setAction(liveCamAction);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        long triggerTime = calendar.getTimeInMillis();

        PreferenceHelper.setLiveCamTriggerTime(context, triggerTime);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }


    /**
     * Runs only when Build.MODEL contains the checked string and nothing is running. It loads the
     * cached images into a new thumbnail array, then either downloads fresh ones or re-arms the
     * monthly alarm.
     */
    public static void start(final Context context) {
        Logger.logInfo("Start Live CAM update:");
        if (!Build.MODEL.contains("F-51C")) {
            Logger.logInfo("Live CAM update is out of operation.");
            return;
        }
        // Only stop() clears running, so the screen on/off broadcasts return
        // here after the first start.
        if (running) {
            Logger.logInfo("Live CAM update is already runnning.");
            return;
        }
        running = true;
        LiveCamUpdater.context = context;
        AppConfig.thumbnails = null;
        // A new array drops any bitmaps held from before, so the slots are filled only from
        // preferences below.
        AppConfig.thumbnails = new Bitmap[4];

        for (int i = 0; i < 4; i++) {
            byte[] thumb = PreferenceHelper.getLiveCamImage(context, i + 1);
            if (null != thumb) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
                // The decoded bitmap is copied as a mutable ARGB_8888 bitmap; bytes that fail to
                // decode leave the slot null.
                bitmap = (null != bitmap) ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
                if (null != bitmap) {
                    AppConfig.thumbnails[i] = bitmap;
                }
            }
        }

        if (AppConfig.thumbnails == null) {
            scheduleUpdate();
            return;
        }
        if (AppConfig.thumbnails.length <  4) {
            scheduleUpdate();
            return;
        }
        // Any empty slot, e.g. only three cached images, triggers a download instead of an alarm.
        for (int i = 0; i < 4; i++) {
            if (AppConfig.thumbnails[i] == null) {
                scheduleUpdate();
                return;
            }
        }
        // With all four cached, a stored trigger time still ahead of now is reused; otherwise a
        // new one a month out is set.
        long nowTime = Calendar.getInstance().getTimeInMillis();
        long scheduledTime = PreferenceHelper.getLiveCamTriggerTime(context);
        if (scheduledTime > nowTime) {
            scheduleAlarmAt(scheduledTime);
        } else {
            scheduleAlarm();
        }
    }

    /**
     * Clears running and cancels the last alarm if one was set; a change cycle in
     * LiveCamChangeUpdater keeps running.
     */
    public static void stop() {
        Logger.logInfo("Live CAM stopUpdate:");

        running = false;

        if (alarmManager != null && pendingIntent != null) alarmManager.cancel(pendingIntent);
    }

    public static void scheduleUpdate() {
        Logger.logInfo("Live CAM update:");

        // Runs on TaskExecutor.getInstance() with the context saved by start.
        TaskExecutor.getInstance().execute(() -> {
            // loadLiveCam returns once its requests are issued, so the count below sees the slots
            // filled by start plus any callbacks that have already run.
            loadLiveCam(context);
            if (AppConfig.thumbnails == null) {
                AppConfig.thumbnails = new Bitmap[4];
            }
            int filledSlots = 0;
            for (int j = 0; j < 4; j++) {
                if (AppConfig.thumbnails[j] != null) {
                    filledSlots++;
                }
            }
            // Fewer than four filled slots, e.g. three, set the retry alarm one day ahead; four
            // set the monthly alarm.
            if (filledSlots < 4) {
                scheduleRetry();
            } else {
                scheduleAlarm();
            }
        });
    }
}
