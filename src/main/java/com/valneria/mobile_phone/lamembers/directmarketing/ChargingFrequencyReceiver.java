/*
 * Records power connect and disconnect events, plus the full-charge event from
 * BatteryChangedReceiver, as lines appended to the app-private file
 * ChargingFrequencyInformationFile.csv. onReceive maps the broadcast action to an actionId string
 * kept in an instance field, then hands processActionId to a single-thread executor so the
 * one-second wait and the file work run off the receiver thread. handlePowerAction reads the
 * battery state from the sticky battery-changed intent and writes a "200102" line on connect only
 * while charging, also storing the start level. On disconnect it writes a "200302" line. It then
 * calls recreateInternalFile, which drops the first ten lines once the file reaches 3000000 bytes.
 */
package com.valneria.mobile_phone.lamembers.directmarketing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChargingFrequencyReceiver extends BroadcastReceiver {

    /**
     * Set by onReceive before the task is submitted; an empty value means the action was not a
     * power event, and then nothing is submitted.
     */
    private String actionId = "";

    private void handlePowerAction(Context context, String actionId) {
        int batteryLevel;
        int batteryStatus;

        Logger.logInfo("PowerConnectionReceiver chargingFrequencyInformationFileCreate");

        try {
            // Wait one second before reading the battery state
            Thread.sleep(1000);

            // A null receiver returns the current sticky battery-changed intent without
            // registering anything; if that intent were null, getIntExtra would throw and the
            // catch below would log it.
            Intent intentBattery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            batteryLevel = intentBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryStatus = intentBattery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

            Logger.logDebug("chargingFrequencyInformationFile EXTRA_LEVEL  :" + batteryLevel);
            Logger.logDebug("chargingFrequencyInformationFile EXTRA_STATUS :" + batteryStatus);

            // Determine action based on actionID
            switch (actionId) {
                // Connecting without the CHARGING status returns early, so no record is written,
                // no start level is stored and no size check runs.
                case "ACTION_POWER_CONNECTED":
                    if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                        Logger.logDebug("chargingFrequencyInformationFile 200102 write EXTRA_LEVEL :" + batteryLevel);
                        ChargingFrequencyReceiver.writeInternalFile(context, "200102", batteryLevel);
                        // Record battery level at the start of charging to the preference
                        PreferenceHelper.setPowerConnectedButteryExtraLevel(context, batteryLevel);
                    } else {
                        // Do nothing
                        return;
                    }
                    break;
                // Disconnect always writes, whatever the battery status.
                case "ACTION_POWER_DISCONNECTED":
                    Logger.logDebug("chargingFrequencyInformationFile 200302 write EXTRA_LEVEL :" + batteryLevel);
                    ChargingFrequencyReceiver.writeInternalFile(context, "200302", batteryLevel);
                    break;
                default:
                    Logger.logDebug("chargingFrequencyInformationFile not actionID");
                    return;
            }
            // Recreate file after recording
            recreateInternalFile(context);
        } catch (Exception e) {
            Logger.logErrorThrowable("chargingFrequencyInformationFile write error", e);
        }
    }

    /**
     * The field is read when the task runs on the executor thread; this catch covers anything
     * handlePowerAction lets through.
     */
    private void processActionId(Context context) {
        try {
            handlePowerAction(context, this.actionId);
        } catch (Exception e) {
            Logger.logErrorThrowable("chargingFrequencyInformationFile processing error", e);
        }
    }

    /**
     * Called after every record, from both receivers; it does nothing when the file is absent or
     * below the size limit.
     */
    public static void recreateInternalFile(Context context) {
        Logger.logInfo("ChargingFrequencyInformationFileReceiver recreateInternalFile");

        if (context.getFileStreamPath("ChargingFrequencyInformationFile.csv").exists()) {
            String filename = "ChargingFrequencyInformationFile.csv";
            try (FileInputStream fisChargingFrequency = context.openFileInput(filename)) {
                // For a local file stream this is the unread byte count, which here is the whole
                // file size.
                int fileSize = fisChargingFrequency.available();
                Logger.logDebug("chargingFrequencyInformation FileSize：" + fileSize);

                // Example: a file of 3000000 bytes keeps every line from the eleventh on; a file
                // of 2999999 bytes is left as it is.
                if(fileSize >= 3000000) {  // 3000000バイト以上の場合、先頭10行を除いて再作成する
                    // The name is removed first, and the stream opened above keeps reading the old
                    // contents, so the new file under the same name is built from them.
                    context.deleteFile(filename);

                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(fisChargingFrequency, StandardCharsets.UTF_8));
                    FileOutputStream fosChargingFrequency = context.openFileOutput(filename, Context.MODE_APPEND )
                    ) {
                        String content;
                        long lines = 1;
                        while ((content = reader.readLine()) != null){
                            if (lines > 10){
                                content += "\n";
                                fosChargingFrequency.write(content.getBytes());
                            }
                            lines++;
                        }
                    } catch (Exception e) {
                        Logger.logErrorThrowable("chargingFrequencyInformation recreate write error", e);
                    }
                }
            } catch (Exception e) {
                Logger.logErrorThrowable("chargingFrequencyInformationFile recreate error", e);
            }
        } else {
            Logger.logDebug("chargingFrequencyInformationFile file not found");
        }
    }

    /**
     * Appends one CSV line per call; a failure to open or write is logged and swallowed, so
     * callers carry on.
     */
    public  static void writeInternalFile(Context context, String status, int batteryLevel){

        Logger.logInfo("ChargingFrequencyInformationFileReceiver writeInternalFile");

        // Formats the date, a space, then the time, where fractional seconds appear only when
        // nonzero; parseCaseInsensitive has no effect because this formatter only formats.
        final DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .append(DateTimeFormatter.ISO_LOCAL_DATE)
                .appendLiteral(' ')
                .append(DateTimeFormatter.ISO_LOCAL_TIME)
                .toFormatter();

        // 形式: status,日時,"battery:残量,model:機種名"
        String data = status
                + "," + LocalDateTime.now(Clock.system(ZoneId.of("Asia/Tokyo"))).format(formatter)
                + "," + "\""
                + "battery" + ":" + batteryLevel + ","
                + "model" + ":" + Build.MODEL
                + "\"" + "\n";

        // withの中にclose()を自動的に呼ばせる try-with-resources文を使用
        try (FileOutputStream fileOutputStream = context.openFileOutput("ChargingFrequencyInformationFile.csv",
                Context.MODE_APPEND)) {
            // Example line for status 200102 at level 57: 200102,<date>
            // <time>,"battery:57,model:<Build.MODEL>" plus a newline, with the time taken from the
            // Tokyo clock whatever the device time zone.
            fileOutputStream.write(data.getBytes());
        } catch (Exception e) {
            Logger.logErrorThrowable("chargingFrequencyInformationFile fileOutputstream write error",e);
        }
    }

    /**
     * Runs on the main thread and only classifies the action and queues work, so the receiver
     * returns quickly.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("ChargingFrequencyInformationFileReceiver onReceive");

        if (intent.getAction() == null) {
            return;
        }

        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            this.actionId = "ACTION_POWER_CONNECTED";
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            this.actionId = "ACTION_POWER_DISCONNECTED";
        } else {
            this.actionId = "";
        }

        Logger.logDebug("chargingFrequencyInformationFile actionID:" + this.actionId);

        if (!this.actionId.equals("")) {
            // A fresh executor is made per broadcast; shutdown right after submit lets the queued
            // task finish and then ends the thread, and the finally block runs it even if submit
            // throws.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            try {
                executorService.submit(() -> processActionId(context));
            } finally {
                executorService.shutdown();
            }
        }
    }
}
