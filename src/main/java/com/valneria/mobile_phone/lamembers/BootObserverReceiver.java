/*
 * Resets the article retry count when the device finishes booting.
 */
package com.valneria.mobile_phone.lamembers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

public class BootObserverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("onReceive execution");
        String action = intent.getAction();
        // All other actions are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Logger.logInfo("RetryCount Reset");
            PreferenceHelper.resetArticleRetryCount(context);
        }
    }
}
