/*
 * Builds Firebase options for the selected server environment and registers Firebase apps with
 * them. initForEnvironment maps the environment index to one of three config arrays, decrypts the
 * API key and calls initializeFirebase. initializeFirebase uses checkDefaultProject to keep,
 * replace or create the "[DEFAULT]" app, then records success in PreferenceHelper. initTertiary
 * registers a separate app named "Tertiary" once, and isFirebaseAppInitialized reports whether an
 * app with a given name exists.
 */
package com.valneria.mobile_phone.lamembers.fcm;

import android.content.Context;

import com.valneria.mobile_phone.lamembers.support.AesCipherUtil;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.List;

/* FCM FirebaseProject対応 */
public class FirebaseProjectInitializer {
    /**
     * Each array holds, by position, the application ID, the API key value, the storage bucket and
     * the project ID; indexes 0 to 3 are read below.
     */
    private static final String[] devConfig = {"YOUR_DEV_FIREBASE_APP_ID", "g21d2fFJ7UYsFC5ecPqFzfPHC1RCAdnVYNESSODHdrw19guNJqm9qhrQqyIK7xy/", "dev-sample-app.example", "dev-sample-app"};
    private static final String[] stageConfig = {"YOUR_STAGE_FIREBASE_APP_ID", "Zs9MTocWEbE5ArhY4CFndfhE91kDH/80A+/akaELmS36Am9i4dk1xtT49FVF2kvG", "stage-sample-app.example", "stage-sample-app"};
    public static final String[] prodConfig = {"YOUR_PROD_FIREBASE_APP_ID", "pebVwTQoNiRen2LPYeOQ1GjBGY7lEjXvI5P2LrNi1Yd8CHwfTOUDnE+cppLmdL2N", "sample-app.example", "sample-app"};


    /**
     * サーバ種別に応じたFirebaseのプロジェクト設定を選択し、初期化処理を行います。
     */
    public static void initForEnvironment(Context context, int environmentType) {
        Logger.logInfo("initFirebaseProject execution");
        String[] selectedConfig;

        // 0 selects production, 1 stage and 2 development; any other value falls back to
        // production. This matches the host keys set in FirebaseMigrator.configureServer.
        switch (environmentType) {
            case 0:
                selectedConfig = prodConfig;
                break;
            case 2:
                selectedConfig = devConfig;
                break;
            case 1:
                selectedConfig = stageConfig;
                break;
            default:
                selectedConfig = prodConfig;
        }

        // APIキーを調整
        String APIKey = AesCipherUtil.decryptApiKey(selectedConfig[1]);

        // 既定プロジェクトの確認と初期化結果の設定
        initializeFirebase(context, selectedConfig[0], APIKey, selectedConfig[2], selectedConfig[3]);
    }

    /**
     * 既定のFirebaseプロジェクトを確認し、初期化結果フラグを設定します。
     */
    private static void initializeFirebase(Context context, String APPID, String APIKEY, String storageBucket, String PROJECTID) {
        // When the default app already uses this project ID, nothing is reinitialised, but the
        // init flag is still set, so both paths report success.
        if (!checkDefaultProject(context, PROJECTID)) {
            PreferenceHelper.setFirebaseInitResult(context, true);
            return;
        }

        Logger.logInfo("initFirebaseProject initializeApp.");
        // checkDefaultProject has already removed any default app with another project ID, so this
        // registration under the default name does not collide with an existing one.
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApplicationId(APPID).setApiKey(APIKEY)
                .setStorageBucket(storageBucket).setProjectId(PROJECTID).build());
        PreferenceHelper.setFirebaseInitResult(context, true);
    }

    /*
     * Tertiary用のFirebaseOptionsを構築するメソッド。
     * 既にTertiaryが初期化されている場合は何もしない。
     */
    public static void initTertiary(Context context, int environmentType) {
        Logger.logInfo("initFirebaseTertiary execution");
        String[] selectedConfig;

        // initializeApp rejects a second app with the same name, so the loop below first checks
        // for an existing "Tertiary".
        List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
        // Returns early when any app's getName() equals "Tertiary"; an empty list goes straight to
        // config selection.
        if (firebaseApps.size() != 0) {  //初期化済みのFirebaseAppがある場合
            for (FirebaseApp firebaseApp : firebaseApps) {
                if ("Tertiary".equals(firebaseApp.getName())) {
                    Logger.logError("Already been initialized on the Tertiary.");
                    return;
                }
            }
        }

        switch (environmentType) {
            case 0:
                selectedConfig = prodConfig;
                break;
            case 2:
                selectedConfig = devConfig;
                break;
            case 1:
                selectedConfig = stageConfig;
                break;
            default:
                selectedConfig = prodConfig;
        }

        // The fields are filled from positions 3, 0, 1 and 2 of the selected array.
        FirebaseOptions.Builder firebaseOptionsBuilder = new FirebaseOptions.Builder();
        firebaseOptionsBuilder.setProjectId(selectedConfig[3]);  // ProjectId
        firebaseOptionsBuilder.setApplicationId(selectedConfig[0]);  // ApplicationID
        firebaseOptionsBuilder.setApiKey(selectedConfig[1]);  // APIKey
        firebaseOptionsBuilder.setStorageBucket(selectedConfig[2]);  // StorageBucket

        // Registered under the name "Tertiary", next to the default app rather than replacing it.
        FirebaseApp.initializeApp(context, firebaseOptionsBuilder.build(), "Tertiary");
    }

    /**
     * このメソッドは、デフォルトのプロジェクトを確認し、Firebaseアプリが初期化されているかをチェックします。
     * 同じプロジェクトIDで初期化済みの場合はfalseを返し、別のプロジェクトIDで初期化済みの場合はその削除を行います。
     */
    private static boolean checkDefaultProject(Context context, String PROJECTID) {
        // Returns true when the caller should initialise: either no default app exists, or one
        // with a different project ID was just deleted. Example: a default app on project A with
        // PROJECTID B is deleted and the method returns true.
        List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
        if (firebaseApps.size() != 0) {  //初期化済みのFirebaseAppがある場合
            for (FirebaseApp firebaseApp : firebaseApps) {
                if ("[DEFAULT]".equals(firebaseApp.getName())) {
                    if (PROJECTID.equals(firebaseApp.getOptions().getProjectId())) {
                        Logger.logError("initFirebaseProject The same ProjectID has already been set.");
                        return false;
                    }
                    Logger.logError("initFirebaseProject delete:[DEFAULT]");
                    // Deleting frees the default name for the new options. The loop stops here
                    // because only one app can carry that name.
                    firebaseApp.delete();
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Firebaseが初期化されているかどうかをチェックします。
     *
     * @param context アプリケーションのコンテキスト
     * @param name    初期化を確認したいアプリの名前
     * @return Firebaseが既に初期化されていればtrue、そうでなければfalse
     */
    public static boolean isFirebaseAppInitialized(Context context, String name) {
        // 現在初期化されているすべてのFirebaseAppインスタンスのリストを取得
        List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
        // リストのサイズが0でない場合は、少なくとも1つのFirebaseAppが初期化されている
        if (firebaseApps.size() != 0) {
            // リスト内の各FirebaseAppインスタンスをチェックします
            for (FirebaseApp firebaseApp : firebaseApps) {
                // アプリの名前が指定された名前と一致するかどうかを確認
                if (firebaseApp.getName().equals(name)) {
                    Logger.logError("initFirebaseProject has been " + name);
                    return true;
                }
            }
        }
        // 指定したname のFirebaseAppは初期化されていない
        return false;
    }
}
