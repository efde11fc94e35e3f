/*
 * Runs an HTTP GET on the shared task executor and hands the response body to a callback as a
 * string on the main thread. fetch reads the body through readStream only when the status is 200.
 * Any other status, or an IOException while connecting or reading, is logged and reaches the
 * callback as an empty string.
 */
package com.valneria.mobile_phone.lamembers.support;

import android.os.Handler;
import android.os.Looper;

import com.valneria.mobile_phone.lamembers.config.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {
    public interface StringCallback {
        void onResult(String result);
    }

    public static void fetch(String urlString, StringCallback callback) {
        TaskExecutor.getInstance().execute(() -> {
            // Starts empty so that non-200 responses and caught IO failures are delivered as ""
            // rather than null.
            String resultString = "";
            try {
                URL url = new URL(urlString);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
                con.setDoOutput(false);
                con.setRequestMethod("GET");
                // Bounds only the connect phase, at 15 seconds.
                con.setConnectTimeout(15000);
                con.setUseCaches(false);
                con.connect();

                // A redirect or error status skips the body read and keeps the empty result.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream stream = con.getInputStream();
                    resultString = readStream(stream);
                }
            } catch (IOException e) {
                Logger.logInfo("getHttpUrlConnection:" + e.getMessage());
            }

            // Copied into an effectively final local so the lambda posted below can capture it.
            String finalResult = resultString;
            // The callback is posted to the main looper, so it runs on the UI thread and never on
            // the executor thread.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(finalResult));
        });
    }

    /**
     * Reads to the end of the stream, closes it, and decodes with the platform default charset.
     * Returns an empty string if reading fails.
     */
    public static String readStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // Appends the stream in chunks of up to 1024 bytes until read returns -1 at end of
            // stream.
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.close();
            inputStream.close();
            byte[] bytes = out.toByteArray();
            return new String(bytes);
        } catch (Exception e) {
            Logger.logError(e.toString());
            return "";
        }
    }
}
