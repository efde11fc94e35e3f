/*
 * Sets the server hosts and the default Firebase project from stored preferences, then starts the
 * start-up work that depends on them. migrateFirebaseProject marks Firebase as initialised and
 * calls runMigration. runMigration copies host settings into AppConfig, initialises the Firebase
 * project for AppConfig.environment, refreshes articles and widgets on a worker thread, loads the
 * usage-guide content from Firebase Storage, and starts the LiveCam and direct-marketing retry
 * work. State is shared through AppConfig's static fields and PreferenceHelper flags.
 */
package com.valneria.mobile_phone.lamembers.fcm;

import android.content.Context;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.directmarketing.DirectMarketingRetry;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.articles.MultiCategoryArticleManager;
import com.valneria.mobile_phone.lamembers.utils.update.LiveCamUpdater;
import com.valneria.mobile_phone.lamembers.utils.update.WidgetUpdater;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// サーバ設定およびFirebaseプロジェクトの初期化処理
public class FirebaseMigrator {

    /**
     * <p>このメソッドはFirebaseから「使い方」画面に表示するための情報を非同期的に取得します。</p>
     *
     * <p>処理の概略は以下の通りです：</p>
     * <ul>
     *   <li>Firebaseが初期化されているかどうかを判断します。</li>
     *   <li>Firebaseが初期化されている場合、「使い方」画面に表示する情報をFirebaseから非同期的に「PreferenceHelper」へ保存します。</li>
     * </ul>
     *
     * <p><strong>非同期処理</strong>のため即座の結果を返さず、バックグラウンドで処理が進行します。</p>
     *
     * @param context アプリケーションのコンテキスト
     */
    public static void fetchPermissionForUse(Context context) {
        Logger.logInfo("getPermissionForUseText execution");

        // Firebase が初期化されいるか確認
        if (!PreferenceHelper.isFirebaseInitResult(context)) {
            Logger.logDebug("getPermissionForUseText Firebase has't been initialized yet");
            return;
        }
        // Once the guide has been shown, nothing is downloaded, and the guide data and image flag
        // saved earlier stay as they are.
        if (PreferenceHelper.getPermissionForUseExecute(context)) {
            Logger.logDebug("getPermissionForUseText PermissionForUse has been displayed");
            // 使い方表示済みのため当ルーチンは終了
            return;
        }

        // FirebaseよりJSONファイル読み込み
        Logger.logDebug("getPermissionForUseText Firebase is initialized");
        FirebaseStorage storage = FirebaseStorage.getInstance();
        // For a file larger than this limit, getBytes fails and the failure listener runs. The
        // same limit applies to the image download.
        long ONE_MEGABYTE = 1024 * 1024;

        storage.getReference().child("permissionforuse/").child("lamembers_permissionforuse.txt").getBytes(ONE_MEGABYTE).addOnSuccessListener(bytes -> {
            Logger.logDebug("getPermissionForUseText Json get onSuccess");
            // データを文字列に変換
            String json = new String(bytes, StandardCharsets.UTF_8);
            // JSONを構文木に入れる
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = null;
            // A parse failure leaves node null, which falls through to the branch that clears the
            // saved guide.
            try {
                node = mapper.readTree(json);
            } catch (JsonProcessingException e) {
                Logger.logError("getPermissionForUseText readTree error");
                Logger.logError("getPermissionForUseText:"+e.getMessage());
            }
            // Rows 0 to datasetcount-1 are filled with the non-empty sets in file order. The
            // columns are title, button text, image file name, and the set's number as text.
            String[][] strData = new String[4][4];
            int datasetcount = 0;
            if (node!=null) {
                // A set is skipped only when all three fields are empty; any one non-empty field
                // is enough to include it.
                if (node.get("data_set_1").get("title_text").asText().equals("") && node.get("data_set_1").get("start_button_text").asText().equals("") && node.get("data_set_1").get("image_file_name").asText().equals("")) {
                } else {
                    strData[datasetcount][0] = node.get("data_set_1").get("title_text").asText();
                    strData[datasetcount][1] = node.get("data_set_1").get("start_button_text").asText();
                    strData[datasetcount][2] = node.get("data_set_1").get("image_file_name").asText();
                    strData[datasetcount][3] = "1";
                    datasetcount++;
                }
                if (node.get("data_set_2").get("title_text").asText().equals("") && node.get("data_set_2").get("start_button_text").asText().equals("") && node.get("data_set_2").get("image_file_name").asText().equals("")) {
                } else {
                    strData[datasetcount][0] = node.get("data_set_2").get("title_text").asText();
                    strData[datasetcount][1] = node.get("data_set_2").get("start_button_text").asText();
                    strData[datasetcount][2] = node.get("data_set_2").get("image_file_name").asText();
                    strData[datasetcount][3] = "2";
                    datasetcount++;
                }
                if (node.get("data_set_3").get("title_text").asText().equals("") && node.get("data_set_3").get("start_button_text").asText().equals("") && node.get("data_set_3").get("image_file_name").asText().equals("")) {
                } else {
                    strData[datasetcount][0] = node.get("data_set_3").get("title_text").asText();
                    strData[datasetcount][1] = node.get("data_set_3").get("start_button_text").asText();
                    strData[datasetcount][2] = node.get("data_set_3").get("image_file_name").asText();
                    strData[datasetcount][3] = "3";
                    datasetcount++;
                }
                if (datasetcount>0) {
                    // datasetcountよりランダムにdatasetnumberを決める
                    int randnumber = (int) Math.floor( ((datasetcount+1)-1) * Math.random() + 1 );
                    // Guards the row index; an out-of-range value is replaced by the last filled
                    // row.
                    if ( (randnumber-1 < 0) || (randnumber-1 > (datasetcount-1)) ) {
                        // 予定外の乱数が発生
                        Logger.logError("getPermissionForUseText An out-of-range random number was generated");
                        randnumber = datasetcount;
                    }
                    // Example: with data_set_1 empty and sets 2 and 3 filled, row 0 holds "2" and
                    // row 1 holds "3", so randnumber 1 saves dataset number 2.
                    long datasetNumber = Long.parseLong(strData[randnumber-1][3]);
                    Logger.logDebug("getPermissionForUseText datasetnumber : " + datasetNumber);
                    // 使い方情報をPrefsに保存
                    PreferenceHelper.setPermissionForUse(context, strData[randnumber-1][0],strData[randnumber-1][1],strData[randnumber-1][2],datasetNumber);
                    // 画像取得
                    if (!strData[randnumber-1][2].equals("")) {
                        // When an image name is set, only these listeners decide the image result
                        // flag. On success they save the bytes and set it true; on failure they
                        // set it false.
                        storage.getReference().child("permissionforuse/").child(strData[randnumber-1][2]).getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                Logger.logDebug("getPermissionForUseText Image get onSuccess");
                                PreferenceHelper.setPermissionForUseImage(context, bytes);
                                PreferenceHelper.setPermissionForUseImageDownRoadResult(context, true);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                Logger.logDebug("getPermissionForUseText Image get onFailure");
                                PreferenceHelper.setPermissionForUseImageDownRoadResult(context, false);
                            }
                        });
                        // Returning here skips the unconditional false written at the end of this
                        // listener, so the image listeners alone set the flag.
                        return;
                    }
                } else {
                    // datasetcountが0の場合（取得できたがデータが無い場合）
                    PreferenceHelper.setPermissionForUse(context, "","","",Long.parseLong("0"));
                }
            } else {
                // 取得そのものに失敗した場合
                PreferenceHelper.setPermissionForUse(context, "","","",Long.parseLong("0"));
            }
            // Reached when no image is to be downloaded: no data sets, unparsable JSON, or a
            // chosen set with an empty image name.
            PreferenceHelper.setPermissionForUseImageDownRoadResult(context, false);
        }).addOnFailureListener(exception -> {
            // A missing or too-large file, or any download error, writes the same empty guide and
            // false image flag as the unparsable-JSON path.
            Logger.logDebug("getPermissionForUseText Json get onFailure");
            // ダウンロードが失敗してもメインの処理は継続させる
            PreferenceHelper.setPermissionForUse(context, "","","",Long.parseLong("0"));
            PreferenceHelper.setPermissionForUseImageDownRoadResult(context, false);
        });
    }

    /**
     * <p>サーバ処理およびウィジェットの更新を非同期的に実行します。</p>
     */
    private void startServerExecutor(Context context) {
        Logger.logInfo("setServerExecutor execution");

        // ウィジェット再試行フラグが立っていない場合は何もせずに終了
        if (PreferenceHelper.isRetryWidget(context)){
            // The retry-widget flag is cleared before the work starts. A second call, such as the
            // one in setupServerAndMigrate, therefore returns at once unless the flag was set
            // again.
            PreferenceHelper.setRetryWidget(context, false);
        }else {
            return;
        }
        // サブスレッドで実行
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The task fetches and caches articles with the stored JWT, then redraws each widget size
        // type listed in AppConfig.WidgetNames.SIZE_TYPES.
        executor.submit(() -> {
            MultiCategoryArticleManager manager = new MultiCategoryArticleManager();
            manager.fetchAndCacheArticles(PreferenceHelper.getJwt(context));

            // ウィジェットを更新
            for (int type : AppConfig.WidgetNames.SIZE_TYPES) {  //全ての種類でloop
                WidgetUpdater.updateWidgetByType(type, false);
            }
        });

        // shutdown lets the submitted task finish but accepts no new ones, and awaitTermination
        // blocks the calling thread for up to 4 seconds. Only completion within that time clears
        // the FCM send-request flag. A timeout or an interruption calls shutdownNow, which
        // interrupts the task and leaves the flag set.
        try {
            // 実行の完了後にスレッドプールを終了させる
            executor.shutdown();
            // 最大4秒だけ待つ
            if (!executor.awaitTermination(4, TimeUnit.SECONDS)) {
                // タイムアウト発生、スレッドの強制終了
                executor.shutdownNow();
            } else {
                // 完了した場合はFCMトークン送信要求フラグをfalseに
                PreferenceHelper.setRequestFcmToken(context, false);
            }
        } catch (InterruptedException e) {
            // awaitTermination が InterruptedException をスローしたら、shutdownNow を実行
            executor.shutdownNow();
        }
    }

    /**
     * Runs the start-up steps in dependency order. Host settings go into AppConfig first because
     * initForEnvironment reads AppConfig.environment. Firebase initialisation comes before
     * fetchPermissionForUse, whose Storage download uses the default app.
     */
    private void runMigration(Context context) {
        Logger.logInfo("setServerFromMigration execution");

        // プリファレンスから値を変数に展開
        configureServer(context);
        // サーバ種別に応じたFirebaseProjectを初期化
        FirebaseProjectInitializer.initForEnvironment(context,AppConfig.environment);

        // ■スレッド処理にてサーバにアクセス
        startServerExecutor(context);

        // 使い方を表示するための情報をFirebaseから取得
        fetchPermissionForUse(context);

        // LiveCam の情報を設定
        LiveCamUpdater.start(context);

        // ダイレクトマーケティングの再送処理
        DirectMarketingRetry.retryDirectMarketing(context);

    }

    public void migrateFirebaseProject(Context context) {
        Logger.logInfo("executeFirebaseProjectMigration execution");

        Logger.logInfo("EXAMPLE_OFFICIAL type is not Migration.");
        // The init-result flag is set before runMigration so the gate in fetchPermissionForUse
        // passes. initializeFirebase sets it again afterwards.
        PreferenceHelper.setFirebaseInitResult(context, true);
        runMigration(context);
    }

    /**
     * <p>サーバ環境の設定を行うメソッド</p>
     * <p>プリファレンスデータに基づいてAppConfigのサーバ設定を更新します。</p>
     *
     * @param context アプリケーションコンテキスト
     */
    public void configureServer(Context context) {
        Logger.logInfo("setServer execution");

        // 動的に変更されるサーバー設定項目
        AppConfig.environment = PreferenceHelper.getLamembersServerType(context);
        Logger.logInfo("LAMEMBERS_SERVER_TYPE:" + AppConfig.environment);
        AppConfig.EnvironmentHosts.devLamembersHost = PreferenceHelper.getLamembersDevUrl(context);
        AppConfig.EnvironmentHosts.stageLamembersHost = PreferenceHelper.getLamembersStgUrl(context);
        AppConfig.EnvironmentHosts.lamembersHost = PreferenceHelper.getLamembersProdUrl(context);

        // SparseArrayを動的に設定
        AppConfig.EnvironmentHosts.apiHostsByEnvironment = new SparseArray<String>() {{
            // Keys match the mapping in initForEnvironment: 0 production, 1 stage, 2 development.
            // Appending in ascending key order keeps the SparseArray sorted, and the new array
            // replaces the previous one.
            append(0, AppConfig.EnvironmentHosts.lamembersHost);
            append(1, AppConfig.EnvironmentHosts.stageLamembersHost);
            append(2, AppConfig.EnvironmentHosts.devLamembersHost);
        }};
    }

    /**
     * <p>サーバーを準備し、Firebaseプロジェクトを最新の状態にするメソッドです。</p>
     *
     * <p>具体的な処理内容は以下の通りです：</p>
     * <ul>
     *   <li>サーバの準備</li>
     *   <li>Firebaseプロジェクトの最新化</li>
     * </ul>
     */
    public void setupServerAndMigrate(Context context) {
        // configureServer and startServerExecutor also run inside migrateFirebaseProject, so both
        // happen twice. The second startServerExecutor finds the retry flag already cleared and
        // returns.
        configureServer(context);
        migrateFirebaseProject(context);
        startServerExecutor(context);
    }

}
