/*
 * Shows toasts with the application context, posting to the main looper so they can be requested
 * from any thread.
 */
package com.valneria.mobile_phone.lamembers.support;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;

public class ToastHelper {
    public static void showToastResource(int resourceId, int duration) {
        // The string is resolved on the calling thread; only the display is posted.
        showToast(AtFwebSiteApplication.getInstance().getString(resourceId), duration);
    }

    public static void showToast(final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(AtFwebSiteApplication.getInstance(), text, duration).show());
    }
}
