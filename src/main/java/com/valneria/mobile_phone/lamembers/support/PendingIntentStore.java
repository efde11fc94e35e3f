/*
 * Persists and restores the request codes of widget alarm PendingIntents as small files named
 * "<widgetId>-<requestId>" in the app files directory, and keeps a per-widget timestamped update
 * log in the cache directory. savePendingIntentInfo creates the file and queues a
 * PendingInfoWriter on the shared TaskExecutor; readPendingIntent later reads and deletes that
 * file on the executor and rebuilds a broadcast PendingIntent with the stored code, falling back
 * to a derived code when no usable value exists. Because most file work runs on the executor,
 * results arrive through callbacks and the order of queued tasks decides what each read sees.
 */
package com.valneria.mobile_phone.lamembers.support;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.TaskExecutor;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x1;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x3;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProvider4x5;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PendingIntentStore {
    @FunctionalInterface
    public interface PendingIntentCallback {
        void onPendingIntent(PendingIntent pendingIntent);
    }

    /**
     * Runs synchronously on the caller's thread, whereas saveUpdateLog writes on the executor, so
     * an append still queued there can recreate the file after this delete.
     */
    public static void deleteUpdateLog(int widgetId) {
        if (new File(AtFwebSiteApplication.getInstance().getCacheDir(), "UpdateLog_" + widgetId).delete())
            Logger.logInfo("Success to clear UpdateLog:UpdateLog_" + widgetId);
        else
            Logger.logInfo("Failed to clear UpdateLog:UpdateLog_" + widgetId);
    }

    /**
     * A null array returns at once, null elements are skipped, and a failing close is logged
     * without stopping the loop, so the remaining streams still get closed.
     */
    public static void closeAll(Closeable... fileStream) {

        if (fileStream == null) {
            return;
        }

        for (Closeable stream : fileStream) {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                Logger.logInfo("closeAll:" + e.getMessage());
                Logger.logError(stream.getClass().getName() + "-Can't close");
            }
        }
    }

    /**
     * Hands the callback a broadcast PendingIntent aimed at the widget provider chosen by
     * widgetId: 0 selects 4x1, 1 selects 4x3 and any other value 4x5. When no file exists the
     * callback runs on the caller's thread; otherwise it runs on the executor thread, and an
     * IOException while reading only logs, so the callback is not invoked in that case.
     */
    public static void readPendingIntent(int widgetId, int requestId, PendingIntentCallback callback) {
        Context context = AtFwebSiteApplication.getInstance();

        final Intent intent;
        if (widgetId == 0) {
            intent = new Intent(context, WebWidgetProvider4x1.class);
        } else if (widgetId == 1) {
            intent = new Intent(context, WebWidgetProvider4x3.class);
        } else {
            intent = new Intent(context, WebWidgetProvider4x5.class);
        }

        intent.setAction("com.valneria.mobile_phone.members_app.ALARM_ACTION");
        // The extras and action must match those used when the alarm was created, since the
        // rebuilt intent is what identifies the same PendingIntent.
        intent.putExtra("time", requestId);
        intent.putExtra("type", widgetId);

        File directory = AtFwebSiteApplication.getInstance().getFilesDir();
        final File file = new File(directory, widgetId + "-" + requestId);
        if (!file.exists()) {
            Logger.logError("Can't Read PendingIntent");
            // Fallback request code is requestId * 10 + widgetId, e.g. requestId 3 and widgetId 1
            // give 31; FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
            callback.onPendingIntent(
                    PendingIntent.getBroadcast(context, (requestId * 10) + widgetId, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
            );
            return;
        }

        TaskExecutor.getInstance().execute(() -> {
            Closeable fis = null;
            try {
                fis = new BufferedReader(new FileReader(file));
                String line = ((BufferedReader) fis).readLine();
                // Deleting right after the read makes the stored code single-use; a later read for
                // the same pair falls back to the derived code.
                file.delete();

                // The file holds the request code of the stored PendingIntent
                if (line != null && !TextUtils.isEmpty(line.trim())) {
                    callback.onPendingIntent(
                            PendingIntent.getBroadcast(context, Integer.valueOf(line), intent,
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    );
                } else {
                    Logger.logError("PendingInfo is blank");
                    callback.onPendingIntent(
                            PendingIntent.getBroadcast(context, (requestId * 10) + widgetId, intent,
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    );
                }

            } catch (IOException e) {
                Logger.logInfo("getPendingIntentInfo:" + e.getMessage());

            } finally {
                closeAll(fis);
            }
        });
    }


    /**
     * Uses the same "<widgetId>-<requestId>" naming as save and read, and runs synchronously, so a
     * writer still queued for this pair can recreate the file afterwards.
     */
    public static void deletePendingIntentInfo(int widgetId, int requestId) {
        File dir = AtFwebSiteApplication.getInstance().getFilesDir();
        File file = new File(dir, widgetId + "-" + requestId);

        if (!file.delete())
            Logger.logInfo("File:" + file.getAbsolutePath() + " has not deleted");
    }


    /**
     * The empty file is created on the caller's thread but the code is written later on the
     * executor, so a read queued before the writer finds the file blank and uses the derived
     * fallback code.
     */
    public static void savePendingIntentInfo(int widgetId, int requestId, int requestCode) {
        File dir = AtFwebSiteApplication.getInstance().getFilesDir();
        File file = new File(dir, widgetId + "-" + requestId);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Logger.logInfo("savePendingIntentInfo:" + e.getMessage());
            }
        }

        PendingInfoWriter pendingInfoWriter = new PendingInfoWriter(file, requestCode);
        TaskExecutor.getInstance().execute(pendingInfoWriter);
    }


    /**
     * Writes the request code as a single line; new PrintWriter(file) truncates any previous
     * content, so the file always holds just the latest code.
     */
    public static class PendingInfoWriter implements Runnable {

        private int requestCode;
        private File file;

        public PendingInfoWriter(File file, int requestCode) {
            this.file = file;
            this.requestCode = requestCode;
        }

        @Override
        public void run() {
            Closeable fos = null;

            try {
                fos = new PrintWriter(file);
                ((PrintWriter) fos).println(requestCode);
                ((PrintWriter) fos).flush();
            } catch (FileNotFoundException e) {
                Logger.logErrorThrowable("Can't save pending:", e);
            } finally {
                closeAll(fos);
            }
        }
    }

    /**
     * All work, including creation and rollover, runs on the executor, so entries appear in the
     * order they were queued and the caller never blocks on disk I/O.
     */
    public static void saveUpdateLog(int widgetId, final String message) {

        TaskExecutor.getInstance().execute(() -> {
            File file = new File(AtFwebSiteApplication.getInstance().getCacheDir(), "UpdateLog_" + widgetId);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Logger.logInfo("saveUpdateLog FileCreate:" + e.getMessage());
                }
            }
            Logger.logInfo("Log file length:" + file.length());

            // Start a fresh log once it exceeds 5 MB
            if (file.length() > 5 * 1024 * 1024) {
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Logger.logInfo("saveUpdateLog FileReCreate:" + e.getMessage());
                }
            }

            PrintWriter writer = null;
            SimpleDateFormat sdf;

            // Locale.Category exists only from API 24 (N); older devices use the default-locale
            // constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT));
            } else {
                sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            }

            // Each entry is a two-digit year, month, day and 24-hour time, then " :: " and the
            // message.
            final String entry = sdf.format(new Date()) + " :: " + message;
            try {
                // The true argument opens FileWriter in append mode, so earlier entries are kept
                // until rollover.
                writer = new PrintWriter(new FileWriter(file, true));
                writer.println(entry);
                writer.flush();
            } catch (IOException e) {
                Logger.logInfo("saveUpdateLog Writer:" + e.getMessage());
            } finally {
                closeAll(writer);
            }
        });

    }
}
