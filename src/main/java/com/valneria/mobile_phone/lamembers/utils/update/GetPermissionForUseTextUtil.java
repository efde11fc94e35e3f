/*
 * When the app's package has been replaced, resets the permission-for-use flag and migrates the
 * Firebase project, but only if preferences record a successful Firebase init; other actions are
 * ignored.
 */
package com.valneria.mobile_phone.lamembers.utils.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valneria.mobile_phone.lamembers.fcm.FirebaseMigrator;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

public class GetPermissionForUseTextUtil extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("GetPermissionForUseTextUtil onReceive");
        // Calling equals on the constant lets a null action simply fail the check.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Logger.logDebug("GetPermissionForUseTextUtil equals action");
            if (PreferenceHelper.isFirebaseInitResult(context)) {
                Logger.logDebug("GetPermissionForUseTextUtil Firebase is initialized");
                // The flag is set to false ahead of migrateFirebaseProject, so it already reads
                // false while the migration runs.
                PreferenceHelper.setPermissionForUseExecute(context, false);
                FirebaseMigrator migrator = new FirebaseMigrator();
                migrator.migrateFirebaseProject(context);
            } else {
                Logger.logDebug("GetPermissionForUseTextUtil Firebase has't been initialized yet");
            }
        }
    }

}
