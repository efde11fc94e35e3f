/*
 * Static helpers that check runtime permission state, either from a grant-results array or by
 * querying the context for each named permission.
 */
package com.valneria.mobile_phone.lamembers.support;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /**
     * An empty array counts as not granted, so an empty or interrupted request result never
     * passes; otherwise every entry must equal PERMISSION_GRANTED.
     */
    public static boolean allZero(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns false at the first missing permission; with no permissions passed the loop never
     * runs and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

}
