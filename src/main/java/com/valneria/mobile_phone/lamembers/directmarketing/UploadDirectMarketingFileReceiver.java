package com.valneria.mobile_phone.lamembers.directmarketing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the alarm set by DirectMarketingAlarm. It starts the upload.
 */
public class UploadDirectMarketingFileReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DirectMarketingUploader.startDirectMarketing(context);
    }
}
