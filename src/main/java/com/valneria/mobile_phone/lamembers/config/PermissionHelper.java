/*
 * Works out which camera and image-reading permissions the app still lacks, choosing the set by
 * API level, and helps with the follow-up steps. getRequiredPermissions returns only the ungranted
 * ones, and an empty array means there is nothing to request. shouldShowRationale checks whether
 * the system wants an explanation shown for any of them. openAppSettings sends the user to this
 * app's system settings page.
 */
package com.valneria.mobile_phone.lamembers.config;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Used below API 33, where image access goes through the broad external storage read
     * permission.
     */
    private static final String[] LEGACY_PERMISSIONS = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Used from API 33 (TIRAMISU) on, where READ_MEDIA_IMAGES replaces that storage permission.
     */
    private static final String[] MEDIA_PERMISSIONS = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * 必要なパーミッション（未許可分のみ）を取得
     */
    public static String[] getRequiredPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getDeniedPermissions(activity, MEDIA_PERMISSIONS);
        } else {
            return getDeniedPermissions(activity, LEGACY_PERMISSIONS);
        }
    }

    /**
     * 「今後表示しない」が選ばれていないか（＝理由表示が必要か）
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        // Stops at the first permission that needs a rationale. An empty array returns false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 未許可のパーミッションのみ抽出
     */
    private static String[] getDeniedPermissions(Activity activity, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Keeps the order of the input array and returns an empty array when everything is
            // already granted.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * 端末の設定画面へ誘導
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI with this app's package name opens this app's details page rather than
        // the general settings list.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
