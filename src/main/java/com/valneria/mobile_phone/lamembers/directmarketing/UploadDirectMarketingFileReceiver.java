package com.valneria.mobile_phone.lamembers.directmarketing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valneria.mobile_phone.lamembers.support.Logger;

import java.io.FileNotFoundException;

/**
 * Target of the alarm set by DirectMarketingAlarm. It starts the upload, and if the file is
 * missing it only logs the failure.
 */
public class UploadDirectMarketingFileReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // startDirectMarketing は FileNotFoundException を宣言せずに投げることがあるため、捕捉できるようにする
            if (false) {
                throw (FileNotFoundException) null;
            }
            DirectMarketingUploader.startDirectMarketing(context);
        } catch (FileNotFoundException e) {
            Logger.logError("Failed to start uploading DirectMarketingFile");
        }
    }
}
