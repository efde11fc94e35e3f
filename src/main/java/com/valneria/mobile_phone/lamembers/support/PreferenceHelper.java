/*
 * Stores the app's settings, flags, credentials and cached images as key-value entries, through
 * static accessors that take a Context and reopen the store on every call instead of keeping a
 * reference. Most entries go into a plain preferences file named after the package plus
 * "_preferences". Secrets such as the token, ids, password and JWT go through an encrypted view of
 * that same file name, so both kinds of entry end up in one underlying file, next to the keysets
 * the encrypted view needs. A separate plain "_preferences_backup" file keeps copies of some
 * credentials, and clearAll does not touch it. Writes use apply(), which updates memory at once
 * and saves in the background; the exception is clearEncryptionKeys, which uses commit() so it can
 * check the result straight away.
 */
package com.valneria.mobile_phone.lamembers.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 設定値操作ヘルパ
 */
public class PreferenceHelper {

    /**
     * Stores the int under "allReductionEnergy". Nearly every accessor below follows the same
     * steps: open the plain file, fall back with an error log if no store is returned, then edit
     * and apply. apply() changes the in-memory map before it returns, so a read made right after
     * sees the new value even before the disk write ends.
     */
    public static void setAllReductionEnergy(Context context, int allReductionEnergy) {
        // The file name is built from the package name on every call. getSharedPreferences returns
        // the same cached instance for a given name within a process, so reopening it here is
        // cheap and every accessor shares one in-memory map.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // When no store is available the write is skipped and only an error is logged; callers get
        // no return value telling them the value was not saved.
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("allReductionEnergy", allReductionEnergy);
        editor.apply();
    }

    /**
     * Reads the value written by setAllReductionEnergy. A missing key and a missing store both
     * give 0, so a stored zero looks the same as "never set".
     */
    public static int getAllReductionEnergy(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return 0;
        }

        return pref.getInt("allReductionEnergy", 0);
    }

    /**
     * リストアログイン状態を取得
     *
     * @param context
     * @return リストアログイン状態
     */
    public static int getRestoreLoginStatus(Context context) {
        // Gives -1 both when the key was never written and when the store is missing. A real
        // status therefore needs some other value if it is to be told apart from "unknown".
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return -1;
        }

        return pref.getInt("restoreLoginStatus", -1);
    }

    /**
     * リストアログイン状態を更新
     *
     * @param context
     * @param restoreLoginStatus
     */
    public static void setRestoreLoginStatus(Context context, int restoreLoginStatus) {
        // Overwrites the status read by getRestoreLoginStatus without any range check, so any int,
        // -1 included, is accepted and stored.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("restoreLoginStatus", restoreLoginStatus);
        editor.apply();
    }

    /**
     * リストアログイン可否を取得
     *
     * @param context
     * @return true：リストア時にログインを引き継ぐ、false：引き継がない
     */
    public static boolean isRestoreLoginAllowed(Context context) {
        // If the store itself cannot be obtained the result is false, the opposite of the default
        // used when only the key is absent.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        // Allowed unless false has been stored.
        return pref.getBoolean("restoreLoginAllowed", true);
    }

    /**
     * ユーザ一覧確認済み状態を更新
     *
     * @param context
     * @param userListConfirmed
     */
    public static void setUserListConfirmed(Context context, boolean userListConfirmed) {
        // Stores whichever boolean the caller passes under "userListConfirmed"; unlike setIsAgreed
        // it can also write false.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("userListConfirmed", userListConfirmed);
        editor.apply();
    }

    /**
     * アプリ初期化サービスのAPI IDを更新
     *
     * @param context
     * @param appInitServiceApiId
     */
    public static void setAppInitServiceApiId(Context context, int appInitServiceApiId) {
        // Saves the id as an int under "appInitServiceApiId", overwriting any earlier value.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("appInitServiceApiId", appInitServiceApiId);
        editor.apply();
    }

    /**
     * リストア情報を更新
     *
     * @param context
     * @param restoreInfo
     */
    public static void setRestoreInfo(Context context, String restoreInfo) {
        // Stores the text as given. Passing null to putString removes the entry, so a null
        // argument clears any saved restore info rather than storing a null value.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("restoreInfo", restoreInfo);
        editor.apply();
    }

    /**
     * 端末に保存されているFCMトークンを取得
     *
     * @return トークン
     */
    public static String getFcmToken(Context context) {
        // Reads through the encrypted view, so the key name and value are both stored encrypted
        // and only this view can decode them. An empty string comes back both when no token is
        // saved and when the encrypted store cannot be opened.
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return "";
        }

        return pref.getString("fcmToken", "");
    }

    /**
     * 端末にFCMトークンを保存
     *
     * @param context
     * @param fcmToken
     */
    public static void setFcmToken(Context context, String fcmToken) {
        // Opens the encrypted store from scratch, which rebuilds the master-key handle, and writes
        // the token. If opening fails the token is dropped after an error log.
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("fcmToken", fcmToken);
        editor.apply();
    }

    /**
     * 端末に保存されているFCMトークン要求フラグを取得する
     *
     * @param context
     * @return FCMトークン要求フラグ
     */
    public static boolean isRequestFcmToken(Context context) {
        // This flag sits in the plain file, although the token itself is encrypted. It defaults to
        // false when the key or the store is missing.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("requestFcmToken", false);
    }

    /**
     * 端末に保存されているFCMトークン要求フラグを変更する
     */
    public static void setRequestFcmToken(Context context, boolean requestFcmToken) {
        // Sets the flag read by isRequestFcmToken and replaces the previous value.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("requestFcmToken", requestFcmToken);
        editor.apply();
    }

    /**
     * リトライするためのフラグを取得
     *
     * @param context
     * @return true：リトライする、false：リトライ不要
     */
    public static boolean isRetryWidget(Context context) {
        // Defaults to false, so no retry is reported until setRetryWidget stores true.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("retryWidget", false);
    }

    /**
     * リトライするためのフラグを変更
     */
    public static void setRetryWidget(Context context, boolean isRetry) {
        // Overwrites the retry flag under "retryWidget".
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("retryWidget", isRetry);
        editor.apply();
    }

    /**
     * 起動項目を取得
     */
    public static String getLaunchItem(Context context) {
        // An empty string means no launch item has been recorded; a missing store reads the same
        // way.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "";
        }

        return pref.getString("launchItem", "");
    }

    /**
     * 起動項目を設定
     */
    public static void setLaunchItem(Context context, String launchItem) {
        // Stores the launch item text; a null argument removes the entry, after which
        // getLaunchItem returns an empty string.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("launchItem", launchItem);
        editor.apply();
    }

    /**
     * 同意フラグを取得（false:未同意、true:同意済み）
     *
     * @param context
     * @return true:同意 false:未同意
     */
    public static boolean isAgreed(Context context) {
        // Defaults to not agreed. clearAll wipes this flag along with the rest of the file, and
        // for that reason clearAll logs it before and after the wipe.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("isAgreed", false);
    }

    /**
     * 同意済みにする
     *
     * @param context
     */
    public static void setIsAgreed(Context context) {
        // Can only set true. Within this class, only clearAll turns agreement back to false, by
        // clearing the whole file.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isAgreed", true); //trueにセット
        editor.apply();
    }

    /**
     * The flag is kept under the key "registedUser", spelled as it stands, and defaults to false.
     */
    public static boolean isRegistedUser(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("registedUser", false);
    }

    /**
     * Overwrites the registered-user flag read by isRegistedUser.
     */
    public static void setRegistedUser(Context context, boolean registedUser) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("registedUser", registedUser);
        editor.apply();
    }

    /**
     * アクセスを許可したかどうかを取得
     *
     * @param context
     * @return true:アクセス許可済み false:未アクセス許可
     */
    public static boolean isPermissionForUse(Context context) {
        // Reads the first permission flag; markPermissionForUse writes it together with the V2
        // flag in a single edit.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("isPermissionForUse", false);
    }

    /**
     * Reads the V2 flag twice, once to log it and once to return it. Both reads come from the same
     * in-memory map.
     */
    public static boolean isPermissionForUseV2(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        Logger.logDebug("isPermissionForUseV2:" + pref.getBoolean("isPermissionForUseV2", false));
        return pref.getBoolean("isPermissionForUseV2", false);
    }

    /**
     * アクセスを許可かどうかを変更
     *
     * @param context
     */
    public static void markPermissionForUse(Context context) {
        // Sets both permission flags to true in one editor, so they always change together.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isPermissionForUse", true);
        editor.putBoolean("isPermissionForUseV2", true);
        // Agreement is then written by a separate edit. Both applies update memory before they
        // return, so once this method returns the agreement flag and both permission flags read
        // true.
        editor.apply();

        // 同時に同意済みにする
        setIsAgreed(context);
    }

    /**
     * アクセス許可画面表示時のタイトルテキストを取得
     *
     * @param context
     * @return
     */
    public static String getPermissionForUseTitleText(Context context) {
        // Returns the title saved by setPermissionForUse, or an empty string when nothing was
        // saved or the store is missing.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "";
        }

        return pref.getString("permissionForUseTitleText", "");
    }

    /**
     * アクセス許可画面表示時の開始ボタンテキストを取得
     *
     * @param context
     * @return
     */
    public static String getPermissionForUseStartButtonText(Context context) {
        // Returns the start-button text saved by setPermissionForUse, with an empty string as the
        // fallback.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "";
        }

        return pref.getString("permissionForUseStartButtonText", "");
    }

    /**
     * アクセス許可画面表示時の画像ファイル名を取得
     *
     * @param context
     * @return
     */
    public static String getPermissionForUseImageFileName(Context context) {
        // Returns the image file name saved by setPermissionForUse. The image bytes themselves are
        // stored separately under "permissionForUseImage".
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "";
        }

        return pref.getString("permissionForUseImageFileName", "");
    }

    /**
     * アクセス許可画面表示時の画像データを取得
     *
     * @param context
     * @return
     */
    public static byte[] getPermissionForUseImage(Context context) {
        // The image is kept as Base64 text. An empty or absent entry gives null rather than an
        // empty array, so callers must check for null before using the bytes.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return null;
        }

        String encoded = pref.getString("permissionForUseImage", "");
        if (!encoded.equals("")) {
            // Decoding uses the same DEFAULT flag as the encoding in setPermissionForUseImage.
            // Base64.decode throws IllegalArgumentException if the stored text is not valid
            // Base64.
            return Base64.decode(encoded, Base64.DEFAULT);
        } else {
            return null;
        }
    }

    /**
     * アクセス許可画面表示時のデータセット番号を取得
     *
     * @param context
     * @return
     */
    public static Long getPermissionForUseDatasetNumber(Context context) {
        // Returns the dataset number written by setPermissionForUse, boxed as a Long, or 0 when
        // none has been stored.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        return pref.getLong("permissionForUseDatasetNumber", 0);
    }

    /**
     * アクセス許可画面表示時の画像のダウンロード結果を取得
     *
     * @param context
     * @return
     */
    public static boolean isPermissionForUseImageDownRoadResult(Context context) {
        // Defaults to false until setPermissionForUseImageDownRoadResult stores a result.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("permissionForUseImageDownRoadResult", false);
    }

    /**
     * アクセス許可画面表示時の画像ダウンロード結果の更新
     *
     * @param context
     * @param permissionForUseImageDownRoadResult
     */
    public static void setPermissionForUseImageDownRoadResult(Context context, boolean permissionForUseImageDownRoadResult) {
        // Stores the download outcome under "permissionForUseImageDownRoadResult", spelled as it
        // stands, so the getter must use the same key.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("permissionForUseImageDownRoadResult", permissionForUseImageDownRoadResult);
        editor.apply();
    }

    /**
     * アクセス許可情報を更新
     *
     * @param context
     * @param permissionForUseTitleText
     * @param permissionForUseStartButtonText
     * @param permissionForUseImageFileName
     * @param permissionForUseDatasetNumber
     */
    public static void setPermissionForUse(Context context,
                                           String permissionForUseTitleText
                                          , String permissionForUseStartButtonText
                                          , String permissionForUseImageFileName
                                          , long permissionForUseDatasetNumber) {
        // Writes all four fields with one editor, so a single apply stores them together. The
        // image bytes are not part of this batch; setPermissionForUseImage saves them.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("permissionForUseTitleText", permissionForUseTitleText);
        editor.putString("permissionForUseStartButtonText", permissionForUseStartButtonText);
        editor.putString("permissionForUseImageFileName", permissionForUseImageFileName);
        editor.putLong("permissionForUseDatasetNumber", permissionForUseDatasetNumber);
        editor.apply();
    }

    /**
     * Defaults to false when nothing has been stored.
     */
    public static boolean getSetScheduleChargingFailResult(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("setScheduleChargingFailResult", false);
    }

    /**
     * Overwrites the flag read by getSetScheduleChargingFailResult.
     */
    public static void setSetScheduleChargingFailResult(Context context, boolean setScheduleChargingFailResult) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("setScheduleChargingFailResult", setScheduleChargingFailResult);
        editor.apply();
    }


    /**
     * The key starts with a capital letter, "YesterdayStepCountFailResult", and the setter has to
     * match it exactly. Defaults to false.
     */
    public static boolean getYesterdayStepCountFailResult(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("YesterdayStepCountFailResult", false);
    }

    /**
     * Writes under the same capitalised key that getYesterdayStepCountFailResult reads.
     */
    public static void setYesterdayStepCountFailResult(Context context, boolean yesterdayStepCountFailResult) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("YesterdayStepCountFailResult", yesterdayStepCountFailResult);
        editor.apply();
    }

    /**
     * Picks one of three keys from widgetType: 0 reads "widgettouch4x1", 1 reads "widgettouch4x3",
     * and any other value, such as 2 or -5, reads "widgettouch4x5". Each defaults to false.
     */
    public static boolean getWidgetTouched(Context context, int widgetType) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        if (widgetType == 0) {
            return pref.getBoolean("widgettouch4x1", false);
        } else if (widgetType == 1) {
            return pref.getBoolean("widgettouch4x3", false);
        } else {
            return pref.getBoolean("widgettouch4x5", false);
        }
    }

    /**
     * Only ever writes true, using the same mapping as getWidgetTouched; a type of 7, for example,
     * marks the "widgettouch4x5" entry. Within this class only clearAll turns these flags back to
     * false.
     */
    public static void setWidgetTouched(Context context, int widgetType) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        if (widgetType == 0) {
            editor.putBoolean("widgettouch4x1", true);
        } else if (widgetType == 1) {
            editor.putBoolean("widgettouch4x3", true);
        } else {
            editor.putBoolean("widgettouch4x5", true);
        }
        editor.apply();
    }

    /**
     * Stores the flag under "todaysStepsFailResult", overwriting any earlier value.
     */
    public static void setTodaysStepsFailResult(Context context, boolean todaysStepsFailResult) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("todaysStepsFailResult", todaysStepsFailResult);
        editor.apply();
    }

    /**
     * Defaults to false when the key or the store is missing.
     */
    public static boolean isAchievementStepCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("achievementStepCount", false);
    }

    /**
     * Overwrites the flag read by isAchievementStepCount.
     */
    public static void setAchievementStepCount(Context context, boolean achievementStepCount) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("achievementStepCount", achievementStepCount);
        editor.apply();
    }

    /**
     * Defaults to false, so "accessed today" holds only after setTodayAccess(true); nothing here
     * resets it by date.
     */
    public static boolean isTodayAccess(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("todayAccess", false);
    }

    /**
     * Stores the flag; callers decide when to set it back to false.
     */
    public static void setTodayAccess(Context context, boolean todayAccess) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("todayAccess", todayAccess);
        editor.apply();
    }

    /**
     * Defaults to true even when the store is missing, so the first check is treated as still
     * pending until false is written.
     */
    public static boolean isFirstPermissionCheckReadPhoneNumbers(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return true;
        }

        return pref.getBoolean("firstPermissionCheckReadPhoneNumbers", true);
    }

    /**
     * Writing false here makes later calls to isFirstPermissionCheckReadPhoneNumbers return false.
     */
    public static void setFirstPermissionCheckReadPhoneNumbers(Context context, boolean firstPermissionCheckReadPhoneNumbers) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("firstPermissionCheckReadPhoneNumbers", firstPermissionCheckReadPhoneNumbers);
        editor.apply();
    }

    /**
     * Returns the stored text unparsed. When nothing is saved, or the store is missing, it returns
     * a fixed fallback date string instead.
     */
    public static String getYesterdayDate(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "1999-1-1";
        }

        return pref.getString("yesterdayDate", "1999-1-1");
    }

    /**
     * Stores the date text exactly as given; its format is not checked, so the getter returns
     * whatever was saved.
     */
    public static void setYesterdayDate(Context context, String yesterdayDate) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("yesterdayDate", yesterdayDate);
        editor.apply();
    }

    /**
     * -1 means unset, both for a missing key and a missing store. It is read in pairs with
     * getMinute.
     */
    public static int getHour(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return -1;
        }

        return pref.getInt("hour", -1);
    }

    /**
     * No range check is made, so values outside a normal hour, such as 25, are stored as given.
     */
    public static void setHour(Context context, int hour) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("hour", hour);
        editor.apply();
    }

    /**
     * Gives -1 when unset, matching getHour.
     */
    public static int getMinute(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return -1;
        }

        return pref.getInt("minute", -1);
    }

    /**
     * Stores the minute without validation.
     */
    public static void setMinute(Context context, int minute) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("minute", minute);
        editor.apply();
    }

    /**
     * The value is stored as a float and widened to double on return, so saving 0.1 reads back as
     * 0.10000000149011612.
     */
    public static double getCollaborator(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return 0.0;
        }

        return pref.getFloat("collaborator", 0);
    }

    /**
     * The double is cast to float before storing: precision beyond about seven digits is lost, and
     * values beyond the float range become infinity.
     */
    public static void setCollaborator(Context context,double collaborator) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("collaborator", (float)collaborator);
        editor.apply();
    }

    /**
     * Applies the same float narrowing as setCollaborator, under the key "totalEeductionEnergy",
     * spelled as it stands.
     */
    public static void setTotalEeductionEnergy(Context context,double totalEeductionEnergy) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("totalEeductionEnergy", (float)totalEeductionEnergy);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean getPermissionForUseExecute(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("permissionForUseExecute", false);
    }

    /**
     * Overwrites the flag read by getPermissionForUseExecute.
     */
    public static void setPermissionForUseExecute(Context context, boolean permissionForUseExecute) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("permissionForUseExecute", permissionForUseExecute);
        editor.apply();
    }


    /**
     * The start defaults to 0 and the end to 1440, so an unset pair spans from 0 to 1440.
     */
    public static int getEnergyPeakStarttime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return 0;
        }

        return pref.getInt("energyPeakStarttime", 0);
    }

    /**
     * Stores the start without checking it against the stored end.
     */
    public static void setEnergyPeakStarttime(Context context, int starttime) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("energyPeakStarttime", starttime);
        editor.apply();
    }

    /**
     * Returns 1440 both when the key is absent and when the store is missing.
     */
    public static int getEnergyPeakEndtime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return 1440;
        }

        return pref.getInt("energyPeakEndtime", 1440);
    }

    /**
     * Stores the end value as given.
     */
    public static void setEnergyPeakEndtime(Context context, int endtime) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("energyPeakEndtime", endtime);
        editor.apply();
    }

    /**
     * Re-encodes the image before saving it. The bytes are decoded to a Bitmap, compressed as PNG,
     * turned into Base64 text and stored under "liveCamImage" plus seq; seq 3, for example, gives
     * the key "liveCamImage3". The bytes read back are therefore PNG, even when JPEG bytes came
     * in.
     */
    public static void setLiveCamImage(Context context, byte[] liveCamImage, long seq) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        // Requires a non-null array holding a decodable image; decodeByteArray returns null when
        // the bytes cannot be decoded.
        Bitmap bm = BitmapFactory.decodeByteArray(liveCamImage, 0, liveCamImage.length);
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
        // With the DEFAULT flag the Base64 text contains line breaks, and the DEFAULT decode in
        // getLiveCamImage accepts them.
        String encoded = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
        editor.putString("liveCamImage" + seq, encoded);
        editor.apply();
    }

    /**
     * Returns the PNG bytes saved for the same seq, or null when that slot is absent or empty.
     */
    public static byte[] getLiveCamImage(Context context, long seq) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return null;
        }

        String encoded = pref.getString("liveCamImage" + seq, "");
        if (!encoded.equals("")) {
            return Base64.decode(encoded, Base64.DEFAULT);
        } else {
            return null;
        }
    }

    /**
     * Removes only the image for this seq; the filename and download-result entries for the same
     * seq stay in the file.
     */
    public static void removeLiveCamImage(Context context, long seq) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.remove("liveCamImage" + seq);
        editor.apply();
    }

    /**
     * Stores the result under "liveCamImageDownRoadResult" plus seq, so each seq keeps its own
     * flag.
     */
    public static void setLiveCamImageDownRoadResult(Context context, boolean liveCamImageDownRoadResult, long seq) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("liveCamImageDownRoadResult" + seq, liveCamImageDownRoadResult);
        editor.apply();
    }

    /**
     * Stores the file name under "liveCamImageFileName" plus seq, beside the image with the same
     * suffix.
     */
    public static void setLiveCamImageFileName(Context context, String liveCamImageFileName, long seq) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("liveCamImageFileName" + seq, liveCamImageFileName);
        editor.apply();
    }

    /**
     * Returns 0 when no trigger time has been stored.
     */
    public static long getLiveCamTriggerTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return 0;
        }

        return pref.getLong("liveCamTriggerTime", 0);
    }

    /**
     * Overwrites the single trigger time, which is not tied to any seq.
     */
    public static void setLiveCamTriggerTime(Context context, long triggerTime) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("liveCamTriggerTime", triggerTime);
        editor.apply();
    }

    /**
     * The count is kept under "isArticleRetryCount", spelled as it stands; the increment and reset
     * methods use the same key.
     */
    public static int getArticleRetryCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return 0;
        }

        return pref.getInt("isArticleRetryCount", 0);
    }

    /**
     * Reads the current count and writes count plus one: a stored 2 becomes 3, and an absent key
     * becomes 1. At Integer.MAX_VALUE the pre-increment wraps to Integer.MIN_VALUE.
     */
    public static void incrementArticleRetryCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        int current = pref.getInt("isArticleRetryCount", 0);
        editor.putInt("isArticleRetryCount", ++current);
        editor.apply();
    }

    /**
     * Writes 0 instead of removing the key; getArticleRetryCount returns 0 either way.
     */
    public static void resetArticleRetryCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("isArticleRetryCount", 0);
        editor.apply();
    }

    /**
     * The key is "retuenUrl", spelled as it stands, and the setter must use it too. An empty
     * string means none is stored.
     */
    public static String getRetuenUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "";
        }

        return pref.getString("retuenUrl", "");
    }

    /**
     * Overwrites the stored URL text.
     */
    public static void setRetuenUrl(Context context,String retuenUrl) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("retuenUrl", retuenUrl);
        editor.apply();
    }

    /**
     * Takes the same decode, PNG and Base64 path as setLiveCamImage, but under one fixed key, so
     * each call replaces the previous image. The argument must be a non-null, decodable image.
     */
    public static void setPermissionForUseImage(Context context, byte[] permissionForUseImage) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        Bitmap bm = BitmapFactory.decodeByteArray(permissionForUseImage, 0, permissionForUseImage.length);
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
        String encoded = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
        editor.putString("permissionForUseImage", encoded);
        editor.apply();
    }

    /**
     * Turns the JSON array text saved by setScheduleChargingHistory into a raw ArrayList of
     * strings. optString converts each element to text, so ["a",1,true] becomes "a", "1" and
     * "true".
     */
    public static ArrayList getScheduleChargingHistory(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Stays null when the store is missing, which skips parsing and gives an empty list.
        String ScheduleChargingHistoryResult = null;
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
        } else {
            ScheduleChargingHistoryResult = pref.getString("scheduleChargingHistory", null);
        }
        ArrayList collection = new ArrayList();
        if (ScheduleChargingHistoryResult != null) {
            try {
                // Text that is not a JSON array, such as a JSON object or plain words, throws here
                // before any element is added, so the caller gets an empty list rather than a
                // partial one.
                JSONArray list = new JSONArray(ScheduleChargingHistoryResult);
                for (int i = 0; i < list.length(); i++) {
                    collection.add(list.optString(i));
                }
            } catch (JSONException e) {
                // ignore
            }
        }

        return collection;
    }

    /**
     * Stores the text without checking that it is a JSON array; the getter returns an empty list
     * for bad text. The full text is logged at debug level first.
     */
    public static void setScheduleChargingHistory(Context context, String result) {
        Logger.logDebug("setStringArraySendDateScheduleChargingHistory : " + result);
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("scheduleChargingHistory", result);
        editor.apply();
    }

    /**
     * Parses "preSendDateScheduleChargingHistory" the same way as getScheduleChargingHistory: no
     * entry or text that does not parse both give an empty list.
     */
    public static ArrayList getPreSendDateScheduleChargingHistory(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String ScheduleChargingHistoryResult = null;
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
        } else {
            ScheduleChargingHistoryResult = pref.getString("preSendDateScheduleChargingHistory", null);
        }
        ArrayList collection = new ArrayList();
        if (ScheduleChargingHistoryResult != null) {
            try {
                JSONArray list = new JSONArray(ScheduleChargingHistoryResult);
                for (int i = 0; i < list.length(); i++) {
                    collection.add(list.optString(i));
                }
            } catch (JSONException e) {
                // ignore
            }
        }

        return collection;
    }

    /**
     * Stores the raw text that getPreSendDateScheduleChargingHistory later parses, logging it at
     * debug level first.
     */
    public static void setPreSendDateScheduleChargingHistory(Context context, String result) {
        Logger.logDebug("setSendScheduleChargingHistory : " + result);
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("preSendDateScheduleChargingHistory", result);
        editor.apply();
    }

    /**
     * Uses the same parsing as the other history getters, on the key
     * "sendDateScheduleChargingHistory".
     */
    public static ArrayList getSendDateScheduleChargingHistory(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String ScheduleChargingHistoryResult = null;
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
        } else {
            ScheduleChargingHistoryResult = pref.getString("sendDateScheduleChargingHistory", null);
        }
        ArrayList collection = new ArrayList();
        if (ScheduleChargingHistoryResult != null) {
            try {
                JSONArray list = new JSONArray(ScheduleChargingHistoryResult);
                for (int i = 0; i < list.length(); i++) {
                    collection.add(list.optString(i));
                }
            } catch (JSONException e) {
                // ignore
            }
        }

        return collection;
    }

    /**
     * Stores the raw text for getSendDateScheduleChargingHistory.
     */
    public static void setSendDateScheduleChargingHistory(Context context, String result) {
        Logger.logDebug("setSendScheduleChargingHistory : " + result);
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("sendDateScheduleChargingHistory", result);
        editor.apply();
    }

    /**
     * Writes to "sendDateScheduleCharging", a different key from
     * "sendDateScheduleChargingHistory", so the history getter does not see this value.
     */
    public static void setSendDateScheduleCharging(Context context, String result) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("sendDateScheduleCharging", result);
        editor.apply();
    }

    /**
     * Looks up the running package's version code before opening the store and saves it; if the
     * lookup fails, 0 is stored.
     */
    public static void backupAppVersionCode(Context context) {
        int appVersionCode = getAppVersionCode(context);
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("backupAppVersionCode", appVersionCode);
        editor.apply();
    }

    /**
     * Returns the installed version code as an int, or 0 when the package lookup throws
     * NameNotFoundException.
     */
    private static int getAppVersionCode(Context context) {
        int appVersion = 0;
        try {
            PackageInfo info;

            // API 33 and up take the flags wrapped in PackageInfoFlags; older levels use the int
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The MATCH_UNINSTALLED_PACKAGES flag is passed in both branches, so both build
                // the same query.
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.MATCH_UNINSTALLED_PACKAGES));
            } else {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.MATCH_UNINSTALLED_PACKAGES);
            }

            long longVersionCode = info.getLongVersionCode();
            // toIntExact throws ArithmeticException when the long code does not fit in an int, for
            // instance when the high 32 bits are set. Only NameNotFoundException is caught here,
            // so that exception reaches the caller.
            appVersion = Math.toIntExact(longVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logInfo("getAppVersionCode:" + e.getMessage());
        }

        return appVersion;
    }

    /**
     * Stores the off-peak flag under "isOffpeakCharge".
     */
    public static void setIsOffpeakCharge(Context context, boolean isOffpeakCharge) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isOffpeakCharge", isOffpeakCharge);
        editor.apply();
    }

    /**
     * Defaults to false when the key or the store is missing.
     */
    public static boolean isOffpeakCharge(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("isOffpeakCharge", false);
    }

    /**
     * Stores the text under "getTimeScheduleCharging"; despite the "get" in the key name, this
     * method writes.
     */
    public static void setGetTimeScheduleCharging(Context context, String getTimeScheduleCharging) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("getTimeScheduleCharging", getTimeScheduleCharging);
        editor.apply();
    }

    /**
     * The trigger time is kept as text rather than a number; parsing it is left to callers.
     */
    public static void setUploadDirectMarketingFileTriggerTime(Context context, String triggerTime) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("uploadDirectMarketingFileTriggerTime", triggerTime);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing has been stored.
     */
    public static String getUploadDirectMarketingFileTriggerTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "";
        }

        return pref.getString("uploadDirectMarketingFileTriggerTime", "");
    }

    /**
     * Falls back to the AppConfig dev host both when the key is absent and when the store is
     * missing.
     */
    public static String getLamembersDevUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return AppConfig.EnvironmentHosts.devLamembersHost;     // lamembersDevUrl
        }

        return pref.getString("lamembersDevUrl", AppConfig.EnvironmentHosts.devLamembersHost);
    }

    /**
     * Falls back to the AppConfig stage host in the same way.
     */
    public static String getLamembersStgUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return AppConfig.EnvironmentHosts.stageLamembersHost;     // lamembersStgUrl
        }

        return pref.getString("lamembersStgUrl", AppConfig.EnvironmentHosts.stageLamembersHost);
    }

    /**
     * Falls back to the AppConfig production host when nothing overrides it.
     */
    public static String getLamembersProdUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return AppConfig.EnvironmentHosts.lamembersHost;     // lamembersProdUrl
        }

        return pref.getString("lamembersProdUrl", AppConfig.EnvironmentHosts.lamembersHost);
    }

    /**
     * Returns the stored server type, or AppConfig.SERVER_TYPE when unset.
     */
    public static int getLamembersServerType(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return AppConfig.SERVER_TYPE;
        }

        return pref.getInt("lamembersServerType", AppConfig.SERVER_TYPE);
    }

    /**
     * The threshold is stored as text; it is not parsed or checked here.
     */
    public static void setStepCountThreshold(Context context, String stepCountThreshold) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("stepCountThreshold", stepCountThreshold);
        editor.apply();
    }

    /**
     * 設定の初期化
     * 暗号化された設定を一度開き、未作成ならマスターキーとキーセットを作成する
     *
     * @param context
     */
    public static void initialize(Context context) {
        // The opened store is thrown away, and a failure is only logged. Every encrypted accessor
        // opens the store the same way, so later calls do not depend on this call succeeding.
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
        }
    }

    /**
     * 暗号化された設定を取得する
     *
     * @param context
     * @return 取得できない場合はnull
     */
    private static EncryptedSharedPreferences openEncryptedPreferences(Context context, String prefName) {

        // Null is the failure result. Any exception from building the key or creating the store,
        // such as a keystore error or a keyset that cannot be decrypted, is logged, and null is
        // returned.
        EncryptedSharedPreferences pref = null;
        try {
            // Encrypted
            final MasterKey.Builder builder = new MasterKey.Builder(context);
            // The builder uses the library's default key alias, so every call refers to the same
            // Keystore key, and build() creates it only when it does not exist yet.
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            final MasterKey masterKey = builder.build();

            // The file name is the same as the plain store's, so encrypted entries and their
            // keysets are written into that file alongside plain entries. Key names use
            // AES256_SIV, which is deterministic, so one name always maps to the same stored name
            // and lookups work; values use AES256_GCM.
            pref = (EncryptedSharedPreferences)EncryptedSharedPreferences.create(
                    context, prefName, masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV
                    , EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception ex) {
            // Only the message is logged, at info level; callers log the null result as an error.
            Logger.logInfo("getPref:" + ex.getMessage());
        }

        return pref;
    }

    /**
     * Writes the user id through the encrypted view; if the store cannot be opened the id is not
     * saved.
     */
    public static void setUserId(Context context, String userId) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("userId", userId);
        editor.apply();
    }

    /**
     * Returns an empty string both when no id is stored and when the encrypted store cannot be
     * opened.
     */
    public static String getUserId(Context context) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return "";
        }

        return pref.getString("userId", "");
    }

    /**
     * Stores the asid encrypted; resetRegistration clears it by writing an empty string.
     */
    public static void setAsid(Context context, String asid) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("asid", asid);
        editor.apply();
    }

    /**
     * Uses the same fallback as the other encrypted getters: an empty string when the value or the
     * store is unavailable.
     */
    public static String getAsid(Context context) {

        // Encrypted
        final EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return "";
        }
        return pref.getString("asid", "");
    }

    /**
     * Stores the phone number encrypted; setBackupTelno keeps a plain copy in the backup file.
     */
    public static void setTelno(Context context, String telno) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("telno", telno);
        editor.apply();
    }

    /**
     * Returns an empty string when absent or unreadable.
     */
    public static String getTelno(Context context) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return "";
        }

        return pref.getString("telno", "");
    }

    /**
     * Stores the simple-registration user id encrypted; resetRegistration clears it only when
     * saveAccount is false.
     */
    public static void setSimpleRegistUserId(Context context, String userId) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("simpleRegistUserId", userId);
        editor.apply();
    }

    /**
     * Returns an empty string when absent or when the encrypted store fails to open.
     */
    public static String getSimpleRegistUserId(Context context) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return "";
        }

        return pref.getString("simpleRegistUserId", "");
    }

    /**
     * Stores the password encrypted; resetRegistration always clears it.
     */
    public static void setSimpleRegistPassword(Context context, String password) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("simpleRegistPassword", password);
        editor.apply();
    }

    /**
     * Returns the stored password, or an empty string when it is absent or unreadable.
     */
    public static String getSimpleRegistPassword(Context context) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return "";
        }

        return pref.getString("simpleRegistPassword", "");
    }

    /**
     * Stores the JWT encrypted. Neither resetRegistration nor resetAccount clears it.
     */
    public static void setJwt(Context context, String jwt) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("jwt", jwt);
        editor.apply();
    }

    /**
     * Returns an empty string when no JWT is saved or the store cannot be opened.
     */
    public static String getJwt(Context context) {
        EncryptedSharedPreferences pref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (pref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return "";
        }

        return pref.getString("jwt", "");
    }

    /**
     * Reads from the separate "_preferences_backup" file, which is plain rather than encrypted. It
     * keeps copies of the user id, password, JWT and phone number under the same key names the
     * encrypted store uses, and clearAll leaves it untouched.
     */
    public static String getBackupSimpleRegistUserId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences_backup", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "";
        }

        return pref.getString("simpleRegistUserId", "");
    }

    /**
     * Writes the plain backup copy. The encrypted value is not updated, so the two can differ.
     */
    public static void setBackupSimpleRegistUserId(Context context, String userId) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences_backup", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("simpleRegistUserId", userId);
        editor.apply();
    }

    /**
     * Returns an empty string when the backup holds no password.
     */
    public static String getBackupSimpleRegistPassword(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences_backup", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "";
        }

        return pref.getString("simpleRegistPassword", "");
    }

    /**
     * Stores the password in the plain backup file.
     */
    public static void setBackupSimpleRegistPassword(Context context, String password) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences_backup", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("simpleRegistPassword", password);
        editor.apply();
    }

    /**
     * Returns the backup JWT, or an empty string.
     */
    public static String getBackupJwt(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences_backup", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "";
        }

        return pref.getString("jwt", "");
    }

    /**
     * Stores the JWT in the plain backup file.
     */
    public static void setBackupJwt(Context context, String jwt) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences_backup", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("jwt", jwt);
        editor.apply();
    }

    /**
     * Returns the backup phone number, or an empty string.
     */
    public static String getBackupTelno(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences_backup", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return "";
        }

        return pref.getString("telno", "");
    }

    /**
     * Stores the phone number in the plain backup file.
     */
    public static void setBackupTelno(Context context, String telno) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences_backup", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("telno", telno);
        editor.apply();
    }

    /**
     * Full reset: false is passed so that the simple-registration user id is cleared as well.
     */
    public static void resetAccount(Context context) {
        resetRegistration(context, false);
    }

    /**
     * Writes empty strings rather than removing keys. Each setter opens the encrypted store on its
     * own, so if an open fails that value stays and only a log records it. The "userId" and JWT
     * entries and all backup copies are left as they are.
     */
    public static void resetRegistration(Context context, boolean saveAccount) {
        // clear
        setAsid(context, "");
        // The password is cleared whatever saveAccount is set to.
        setSimpleRegistPassword(context, "");
        setTelno(context, "");
        // When saveAccount is true the simple-registration user id is kept while the asid,
        // password and phone number are emptied.
        if (!saveAccount) {
            setSimpleRegistUserId(context, "");
        }
    }

    /**
     * 通常の設定値と暗号化された設定値をすべてクリア
     *
     * @param context
     */
    public static void clearAll(Context context) {
        // The agreement flag is logged before and after the wipe, so the log shows its earlier
        // value and then false.
        Logger.logInfo("clearAll() before isAgreed:" + isAgreed(context));
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
        } else {
            // clear() on the plain view removes every entry in the file. That file also holds the
            // encrypted entries and the keysets the encrypted view depends on.
            pref.edit().clear().apply();
        }
        Logger.logInfo("clearAll() after isAgreed:" + isAgreed(context));

        // The encrypted view is opened only after the plain wipe. If the open fails, the method
        // returns after logging, with the plain wipe already applied.
        EncryptedSharedPreferences encryptedPref = openEncryptedPreferences(context, context.getPackageName() + "_preferences");
        if (encryptedPref == null) {
            Logger.logError("EncryptedSharedPreferences is null");
            return;
        }

        // The encrypted editor's clear removes the entries it manages while leaving the keyset
        // entries in place, so the view stays usable afterwards.
        encryptedPref.edit().clear().apply();
    }

    /**
     * バックアップ用設定値をクリア
     *
     * @param context
     */
    public static void clearBackupPreferences(Context context) {
        // Clears only the backup file; the main file and the encrypted store are not touched.
        String packName = context.getPackageName();

        SharedPreferences preferences = context.getSharedPreferences(packName + "_preferences_backup", Context.MODE_PRIVATE);
        if (preferences == null) {
            Logger.logError("SharedPreferences is null");
            return;     // have nothing to do.
        }

        SharedPreferences.Editor editor = preferences.edit();
        // The editor applies clear() before its puts, whatever order they were called in, so the
        // following put survives.
        editor.clear();

        // The backup file therefore ends up holding one entry, "dummy" set to false, rather than
        // being empty.
        editor.putBoolean("dummy", false);

        editor.apply();
    }

    /**
     * Stores the result flag under "firebaseInitResult".
     */
    public static void setFirebaseInitResult(Context context, boolean firebaseInitResult) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("firebaseInitResult", firebaseInitResult);
        editor.apply();
    }

    /**
     * Defaults to false, so an initialization result that was never saved reads as failed.
     */
    public static boolean isFirebaseInitResult(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return false;
        }

        return pref.getBoolean("firebaseInitResult", false);
    }

    /**
     * Returns 100 when the key is absent.
     */
    public static int getPowerConnectedButteryExtraLevel(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return 0;
        }

        return pref.getInt("PowerConnectedButteryExtraLevel", 100);
    }

    /**
     * バッテリー残量を設定する
     */
    public static void setPowerConnectedButteryExtraLevel(Context context, int batteryLevel) {
        // Stores the level without a range check.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PowerConnectedButteryExtraLevel", batteryLevel);
        editor.apply();
    }

    /**
     * 暗号化キーセットをクリア（最大3回試行）
     *
     * @return 成功した試行回数、失敗時は-1
     */
    public static int clearEncryptionKeys(Context context) {
        // Removes the two keyset entries that the encrypted view keeps in this same plain file,
        // trying up to three times. It returns the attempt that succeeded (1 to 3), -1 if the
        // entries remain after three attempts, and 0 if the store is missing; success on the first
        // try returns 1.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return 0;
        }

        SharedPreferences.Editor editor = pref.edit();
        int tryCnt = 1;
        boolean clearSuccess = false;
        // After three failures the loop leaves tryCnt at 4, so the failure branch returns -1
        // rather than the counter.
        for (tryCnt = 1; tryCnt <= 3; tryCnt++) {
            // clear
            editor.remove("__androidx_security_crypto_encrypted_prefs_key_keyset__");
            editor.remove("__androidx_security_crypto_encrypted_prefs_value_keyset__");
            // commit() writes synchronously, unlike the apply() used elsewhere, so the check just
            // after runs against the finished write. The same editor is reused for every attempt.
            editor.commit();

            // check clear success
            String keysetKey = getEncryptedKeysetKey(context);
            // Both checks read through getSharedPreferences, which returns the same cached store;
            // success requires both entries to be absent.
            String keysetValue = getEncryptedKeysetValue(context);
            if (keysetKey == null && keysetValue == null) {
                clearSuccess = true;
                break;
            }

            Logger.logInfo("Key,Value Clear Fail! tryCnt = " + tryCnt);
        }

        if (clearSuccess) {
            Logger.logInfo("Key,Value Clear Success! tryCnt = " + tryCnt);
            return tryCnt;
        } else {
            return -1;
        }
    }

    /**
     * Returns the raw stored keyset text, or null when it is absent or the store is missing;
     * clearEncryptionKeys uses it to confirm removal.
     */
    public static String getEncryptedKeysetKey(Context context) {
        String keysetKey = null;

        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return null;
        } else {
            keysetKey = pref.getString("__androidx_security_crypto_encrypted_prefs_key_keyset__", null);
        }

        return keysetKey;
    }

    /**
     * Does the same for the value keyset; null means the entry is gone.
     */
    public static String getEncryptedKeysetValue(Context context) {
        String keysetValue = null;

        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return null;
        } else {
            keysetValue = pref.getString("__androidx_security_crypto_encrypted_prefs_value_keyset__", null);
        }

        return keysetValue;
    }

    /**
     * Takes the application instance instead of a caller's context, so it needs that instance to
     * exist. It returns the stored id, creating and saving one on first use; null is returned only
     * when the store is missing.
     */
    public static String getOrCreateUuid(){
        Context context = AtFwebSiteApplication.getInstance();

        String uuid = null;

        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (pref == null) {
            Logger.logError("SharedPreferences is null");
            return null;
        } else {
            // TextUtils.isEmpty counts both null and "" as missing, so an empty stored value is
            // also replaced.
            uuid = pref.getString("uuid", null);
        }

        // もしUUIDはなければ、新規に生成する
        if (TextUtils.isEmpty(uuid)) {
            // randomUUID gives random text of 36 characters: hex digit groups of 8, 4, 4, 4 and 12
            // joined by hyphens.
            uuid = UUID.randomUUID().toString();

            Logger.logDebug("UUID is empty, Regenerate UUID:" + uuid);

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("uuid", uuid);
            // apply() updates memory at once, so a second call made right after returns this id
            // instead of generating another. clearAll removes the id, and the next call then
            // creates a new one.
            editor.apply();
        }

        return uuid;
    }
}
