/*
 * Entry activity that migrates and initialises Firebase, reports launch analytics and, on a
 * supported device model, forwards the launch to FragmentBackgroundActivity or MainActivityImpl
 * before finishing. The intent may be swapped for one built by AppLinkUtil, and any App Link URL
 * found in it is copied into the "url" extra, which travels to the next screen with the other
 * extras. On an unsupported model the activity stays open with the dialog that onResume shows.
 * That dialog's button calls back into doPositiveClick, which finishes, and onPause dismisses the
 * dialog so that each resume starts with a fresh one.
 */
package com.valneria.mobile_phone.lamembers.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseMigrator;
import com.valneria.mobile_phone.lamembers.support.AnalyticsLogger;
import com.valneria.mobile_phone.lamembers.support.AppLinkUtil;
import com.valneria.mobile_phone.lamembers.support.DeviceModelChecker;
import com.valneria.mobile_phone.lamembers.support.FirebaseHelper;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.update.AlarmManagerResettingReceiver;
import com.valneria.mobile_phone.lamembers.WidgetScreenEventManager;

public class MainActivity extends FragmentActivity {

    // フィールド
    private ModelValidDialogFragment modelValidDialog = null;

    /** OKボタン押下 */
    protected void doPositiveClick() {
        // Dialog closed by Activity
        Logger.logDebug("MainActivity doPositiveClick");
        // Called from the dialog's button; finishing the activity tears the dialog fragment down
        // with it.
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("MainActivity onCreate");

        // Firebase Migration
        FirebaseMigrator firebaseMigrator = new FirebaseMigrator();
        // Migration is done first, before FirebaseHelper.init and before any analytics event is
        // sent.
        firebaseMigrator.setupServerAndMigrate(this);

        FirebaseHelper firebaseHelper = new FirebaseHelper();
        boolean ignoreIndexingIssueError = true;
        firebaseHelper.init(this, ignoreIndexingIssueError);

        // 起動するActivityを決める
        Intent intent = getIntent();
        // AppLink対応
        AppLinkUtil.initAuthToken();
        // When createLinkIntent returns null the original intent is kept; otherwise every extra
        // and flag read below comes from the replacement intent.
        Intent appLinkIntent = AppLinkUtil.createLinkIntent(this, intent);
        if (appLinkIntent != null) {
            intent = appLinkIntent;
        }

        AnalyticsLogger analyticsLogger = new AnalyticsLogger();
        analyticsLogger.sendEvent(MainActivity.this, "LaMember's Home", "Display");
        // Read once and used twice below: for the widget analytics, and to decide whether
        // FLAG_ACTIVITY_CLEAR_TOP is used.
        String widgetName = intent.getStringExtra("widgetName");

        // AppLink URLがあればIntentへ設定する
        AppLinkUtil appLinkUtil = new AppLinkUtil(intent);
        String appLinkUrl = appLinkUtil.getAppLinkUrl();
        if (appLinkUtil.hasAppLinkUrl()) {
            Logger.logInfo("set AppLinkUrl");
            // Written into the intent before its extras are copied further down, so the URL
            // reaches the next activity.
            intent.putExtra("url", appLinkUrl);
        }
        if (widgetName != null && !widgetName.isEmpty()) {
            analyticsLogger.sendEvent(MainActivity.this, "Widget", "Click");
            analyticsLogger.sendLabeledEvent(MainActivity.this, "Widget", "Click", widgetName);
            // rssTitle, when present, is sent as a second labelled event after the one labelled
            // with the widget name.
            if (intent.getStringExtra("rssTitle") != null) {
                analyticsLogger.sendLabeledEvent(MainActivity.this, "Widget", "Click",
                        intent.getStringExtra("rssTitle"));
            }
        }

        if (intent.getBooleanExtra("push", false)) {
            analyticsLogger.sendEvent(MainActivity.this, "Push", "Open");
        }

        setContentView(R.layout.activity_model_valid);

        // 対象端末の場合のみ次の画面を起動する（それ以外はonResumeで表示するダイアログのまま）
        if (DeviceModelChecker.isSupportedModel()) {

            int newIntentFlags = intent.getFlags();
            Bundle extras = intent.getExtras();
            PreferenceHelper.initialize(this);
            // A status of 1 is written by the backup agent after a restore that allows restore
            // login and has a non-empty user id and password. Together with doingRestoreLogin, it
            // routes the launch to FragmentBackgroundActivity.
            int loginStatus = PreferenceHelper.getRestoreLoginStatus(this);

            // Start an Activity based on LoginStatus.
            Intent newIntent;
            // リストア可否判断
            if (AppConfig.RestoreState.doingRestoreLogin && (loginStatus == 1)) {
                newIntent = new Intent(this, FragmentBackgroundActivity.class);
            } else if (PreferenceHelper.isRegistedUser(this)) {

                // Registered users go straight to the main screen; unregistered users fall to the
                // else branch and land on FragmentBackgroundActivity.
                newIntent = new Intent(this, MainActivityImpl.class);

                if (widgetName != null && !widgetName.isEmpty()) {
                    // For widget launches the incoming flags are replaced rather than added to, so
                    // only CLEAR_TOP is passed on.
                    newIntentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                }
            } else {
                newIntent = new Intent(this, FragmentBackgroundActivity.class);
            }
            newIntent.addFlags(newIntentFlags);

            if (extras != null) {
                Logger.logInfo("[LaMembers]Bundle Content :" + extras.toString());
                newIntent.putExtras(extras);
            } else {
                Logger.logDebug("[LaMembers]start up case normal bundle is null");
            }

            WidgetScreenEventManager widgetScreenEventManager = new WidgetScreenEventManager();
            widgetScreenEventManager.registerScreenEventReceiver(this, 0);
            widgetScreenEventManager.registerScreenEventReceiver(this, 1);
            widgetScreenEventManager.registerScreenEventReceiver(this, 2);

            // The receiver is kept in static AppConfig.resettingReceiver and registered on the
            // application context, so it outlives this activity. The null check keeps a later
            // launch in the same process from registering a second one.
            if (AppConfig.resettingReceiver == null) {
                AppConfig.resettingReceiver = new AlarmManagerResettingReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                AtFwebSiteApplication.getInstance().getApplicationContext().
                        registerReceiver(AppConfig.resettingReceiver, filter);
            } else {
                Logger.logDebug("It has already been generated AlarmManagerResettingReceiver");
            }

            // Activity実行
            startActivity(newIntent);
            // Finishing removes this launcher from the back stack, so Back from the next screen
            // does not return to it.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug("MainActivity onPause");
        if (modelValidDialog != null) {
            // onResume creates and shows a new dialog every time, so without this dismissal a
            // pause followed by a resume would stack another copy on top.
            if (modelValidDialog.getShowsDialog()) {
                modelValidDialog.dismiss();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        modelValidDialog = new ModelValidDialogFragment();
        // Runs on every resume whatever the device model; on a supported model onCreate has
        // already called finish.
        modelValidDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * 対象外端末であることを通知するダイアログ
     */
    public static class ModelValidDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            Logger.logDebug("MainActivity ModelValidDialogFragment onCreateDialog");
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.dialog_msg_specific_device))
                    .setPositiveButton(R.string.yes, (dialog, id) -> onPositiveClick(dialog, id));

            // Back and outside taps cannot close the dialog, which leaves its button as the user's
            // way out.
            setCancelable(false);

            // Create the AlertDialog object and return it
            return builder.create();
        }

        /** OKボタン押下 */
        private void onPositiveClick(DialogInterface dialog, int which) {
            // getActivity can be null if the fragment was detached before the click, and the
            // callback is skipped in that case.
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.doPositiveClick();
            }
        }
    }
}
