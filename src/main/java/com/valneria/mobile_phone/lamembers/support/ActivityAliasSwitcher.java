package com.valneria.mobile_phone.lamembers.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Applies the enabled state of the app's activity-aliases at start.
 * <p>
 * Nothing in the app switches an alias on or off at run time, so the state to apply is the one the
 * manifest declares: an alias whose state was changed at run time is put back to it. Runs before
 * AtFwebSiteApplication's instance is set, so only the given context is used.
 */
public class ActivityAliasSwitcher {

    public static void applyComponentSettings(Context context) {
        Logger.logInfo("applyComponentSettings execution");
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("applyComponentSettings:" + e);
            return;
        }
        if (packageInfo.activities == null) {
            return;
        }
        for (ActivityInfo activityInfo : packageInfo.activities) {
            // Only an activity-alias has a target activity
            if (activityInfo.targetActivity == null) {
                continue;
            }
            ComponentName alias = new ComponentName(context.getPackageName(), activityInfo.name);
            if (packageManager.getComponentEnabledSetting(alias) != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                Logger.logDebug("applyComponentSettings reset:" + activityInfo.name);
                packageManager.setComponentEnabledSetting(alias,
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            }
        }
    }
}
