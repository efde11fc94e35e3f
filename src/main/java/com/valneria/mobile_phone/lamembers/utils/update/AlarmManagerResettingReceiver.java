/*
 * Handles screen-on and screen-off broadcasts with the same two steps: retry the direct marketing
 * notifications, then start the live cam updater. Any other action does nothing.
 */
package com.valneria.mobile_phone.lamembers.utils.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valneria.mobile_phone.lamembers.directmarketing.DirectMarketingRetry;
import com.valneria.mobile_phone.lamembers.support.Logger;

public class AlarmManagerResettingReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("AlarmManagerResettingReceiver onReceive");
        // Returning here keeps the equals calls below from running on a null action, which would
        // throw.
        if (null == intent.getAction()) {
            return;
        }

        // LiveCamUpdater.start returns early while it is already running, so repeated screen
        // events start it only once until stop is called.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Logger.logDebug("SCREEN_ON");
            //直行通知復帰
            DirectMarketingRetry.retryDirectMarketing(context);
            //LiveCam
            LiveCamUpdater.start(context);
        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Logger.logDebug("SCREEN_OFF");
			//直行通知
            DirectMarketingRetry.retryDirectMarketing(context);
            //LiveCam
            LiveCamUpdater.start(context);
        }
	}
}
