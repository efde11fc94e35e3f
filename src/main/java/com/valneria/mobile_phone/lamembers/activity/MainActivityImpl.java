/*
 * Hosts the app's full-screen WebView and decides, for each navigation the WebView offers for
 * override, whether to load it, hand it to another app, or run an in-app action. initViews builds
 * the WebView and its clients, and initData then relies on that WebView. initData and onNewIntent
 * choose the URL to show from intent extras (held app link, first-login URL, push rich URL or home
 * path) and copy the saved JWT into a cookie before loading. handleOverrideUrlLoading dispatches
 * by scheme and URL. Redirect URLs save credentials and trigger push and marketing uploads, and
 * the my-page URL triggers the charging uploads. A file upload passes through showFileChooser, the
 * permission result, launchFileChooser and onActivityResult, which share filePathCallback,
 * fileChooserParams and cameraImageUri. Registered as a process lifecycle observer, the activity
 * also sends charging data when the app goes to the background and checks step counts when it
 * returns.
 */
package com.valneria.mobile_phone.lamembers.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.base.BaseActivity;
import com.valneria.mobile_phone.lamembers.charging.ChargeReporter;
import com.valneria.mobile_phone.lamembers.charging.ChargingHistoryHelper;
import com.valneria.mobile_phone.lamembers.charging.ScheduledChargingSender;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.config.PermissionHelper;
import com.valneria.mobile_phone.lamembers.config.TaskExecutor;
import com.valneria.mobile_phone.lamembers.config.WebViewUrlWhitelist;
import com.valneria.mobile_phone.lamembers.directmarketing.BatteryChangedReceiver;
import com.valneria.mobile_phone.lamembers.directmarketing.ChargingFrequencyReceiver;
import com.valneria.mobile_phone.lamembers.directmarketing.DirectMarketingUploader;
import com.valneria.mobile_phone.lamembers.directmarketing.PushUserIdRequester;
import com.valneria.mobile_phone.lamembers.DataClearer;
import com.valneria.mobile_phone.lamembers.WidgetScreenEventManager;
import com.valneria.mobile_phone.lamembers.fcm.FirstLoginUrlProvider;
import com.valneria.mobile_phone.lamembers.fcm.PushFCMService;
import com.valneria.mobile_phone.lamembers.fcm.PushTokenUploader;
import com.valneria.mobile_phone.lamembers.stepcounter.StepCountPoller;
import com.valneria.mobile_phone.lamembers.stepcounter.TodaysStepCountPoller;
import com.valneria.mobile_phone.lamembers.stepcounter.UpdateYesterdayDateStepCountInfoService;
import com.valneria.mobile_phone.lamembers.support.AppLinkUtil;
import com.valneria.mobile_phone.lamembers.support.DateUtil;
import com.valneria.mobile_phone.lamembers.support.DeepLinkChecker;
import com.valneria.mobile_phone.lamembers.support.FirebaseHelper;
import com.valneria.mobile_phone.lamembers.support.HttpFetcher;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.support.StepCountUpdater;
import com.valneria.mobile_phone.lamembers.support.ToastHelper;
import com.valneria.mobile_phone.lamembers.support.WebViewHelper;
import com.valneria.mobile_phone.lamembers.support.AesCipherUtil;
import com.valneria.mobile_phone.lamembers.support.annotation.ClassId;
import com.valneria.mobile_phone.lamembers.utils.update.WidgetUpdater;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Base implementation of the main WebView screen.
 */
@ClassId(R.layout.activity_main)
public class MainActivityImpl extends BaseActivity implements DefaultLifecycleObserver {
    /**
     * Prefixes of URLs that stay inside the WebView, loaded from WebViewUrlWhitelist in onCreate.
     * The field is static, so it is shared by every instance and replaced on each onCreate.
     * isExternalBrowserUrl reads it for each navigation check.
     */
    private static List<String> browserUrlPrefixes;

    /**
     * Created in initViews, added as content there, saved and restored through the instance state
     * bundle, and released in onDestroy.
     */
    private WebView webView;
    /**
     * Poller singleton, connected to the pedometer service in onCreate and again in onNewIntent,
     * and disconnected in onDestroy when it is non-null.
     */
    StepCountPoller stepCounterManager;
    /**
     * URL last loaded because of an intent, set in loadUrlFromIntent, initData and onNewIntent.
     */
    private String currentUrl = "";
    /**
     * Height compared in onWindowFocusChanged; a value of 0 skips the resize branch there.
     */
    private int lastWebHeight = 0;

    /**
     * App-link function read from the "func" extra in initData. handleOverrideUrlLoading runs it
     * when the WebView navigates to the exact home path, and clears it once it has run. initData
     * also clears it when the intent URL equals holdAppLinkUrl.
     */
    String holdAppLinkFunc = null;
    /**
     * Target URL of a held "internalURL" app link, read from the "url" extra before initData may
     * overwrite that extra with a first-login URL.
     */
    String holdAppLinkUrl = null;

    /** Executors for the charging requests */
    ExecutorService chargingExecutor = null;
    /**
     * Each field holds the latest executor made by its schedule method. The matching shutdown
     * helper sets the field back to null when it finishes.
     */
    ExecutorService registerChargingExecutor = null;

    /**
     * registerForActivityResult has to run before the activity is started, which is why this
     * launcher is a field initializer. The result is only logged, so a denial changes nothing else
     * here.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        Logger.logInfo("ActivityResultLauncher execution");
                        if(isGranted) {
                            Logger.logDebug("ActivityResultLauncher is Granted");
                        } else {
                            Logger.logDebug("ActivityResultLauncher is not Granted");
                        }
                    });

    /**
     * Pending WebView upload callback. Each path that ends a request calls onReceiveValue, with
     * URIs or null, and then clears the field.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Kept across the permission dialog so that onRequestPermissionsResult can still build the
     * chooser intent.
     */
    private WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Where a camera picture is written. It is handed back as the result when the chooser returns
     * RESULT_OK without data.
     */
    private Uri cameraImageUri;

    /**
     * Shuts down the charging executor
     */
    private void shutdownChargingExecutor(ExecutorService chargingExecutor) {
        // shutdown stops new submissions but lets the running upload go on. awaitTermination then
        // waits up to 15 seconds, and shutdownNow interrupts the upload if it is still running
        // after that.
        try {
            chargingExecutor.shutdown();
            boolean isFinished = chargingExecutor.awaitTermination(15L, TimeUnit.SECONDS);
            if (!isFinished) {
                chargingExecutor.shutdownNow();
            }
        } catch (Exception e) {
            Logger.logError("Exception:" + e);
            // Interruption of the wait, or any other exception, forces the executor down at once.
            chargingExecutor.shutdownNow();
        } finally {
            // Runs on every outcome and clears the field, not the parameter, so a newer executor
            // stored there meanwhile is also dropped from it.
            this.chargingExecutor = null;
        }
    }

    /**
     * Sends the charging history
     */
    private void sendChargingHistory() {
        // The history is refreshed first and then registered with the server using the base URL
        // and the JWT saved in the application's preferences. This method runs on
        // registerChargingExecutor's thread.
        ChargingHistoryHelper.refreshChargingHistory(this);
        Logger.logDebug("GetChargingHistoryFromContentProvider called ");
        new ChargeReporter().registerSetScheduleCharging(
                AppConfig.getBaseUrl(),
                PreferenceHelper.getJwt(AtFwebSiteApplication.getInstance()));
    }

    /**
     * Shuts down the register charging executor
     */
    private void shutdownRegisterChargingExecutor(ExecutorService registerChargingExecutor) {
        // Same 15-second shutdown sequence as shutdownChargingExecutor, applied to the register
        // executor.
        try {
            registerChargingExecutor.shutdown();
            boolean isFinished = registerChargingExecutor.awaitTermination(15L, TimeUnit.SECONDS);
            if (!isFinished) {
                registerChargingExecutor.shutdownNow();
            }
        } catch (Exception e) {
            Logger.logError("Exception:" + e);
            registerChargingExecutor.shutdownNow();
        } finally {
            // Clears the field whatever the shutdown outcome.
            this.registerChargingExecutor = null;
        }
    }

    /**
     * Registers or updates the push notification user id of the device
     */
    private void sendPushUserId() {
        // Runs on the executor made by sendPushUserIdRequest and uses the JWT saved in
        // preferences.
        new PushUserIdRequester().requestPushUserId(
                AppConfig.getBaseUrl(),
                PreferenceHelper.getJwt(this));
    }

    /**
     * deeplink Procedure for LaunchExternalApp
     */
    private void launchExternalApp(@NonNull Uri uri) {
        Logger.logInfo("launchExternalApp execution");
        // The last path segment selects the target; for example a page link ending in "/home"
        // gives "home".
        String applink = uri.getLastPathSegment();
        Logger.logDebug("deeplink start:" + applink);
        Intent intent_move = new Intent();
        // Named cases start a fixed component by package and class name. "home" reopens
        // MainActivity on the home path, and "applinkssettings" opens this package's
        // open-by-default settings.
        switch(applink) {
            case "Pihz":
                Logger.logInfo("deepLink RAKURAKUCOMMUNITY execution");
                intent_move.setClassName("com.valneria.mobile_phone.rakurakucommunity", "com.valneria.mobile_phone.rakurakucommunity.MainActivity");
                break;
            case "healthcare":
                Logger.logInfo("deepLink HEALTHCARE execution");
                intent_move.setClassName("com.fujitsu.mobile_phone.healthcare", "com.fujitsu.mobile_phone.healthcare.MainActivity");
                break;
            case "usersmanual":
                Logger.logInfo("deepLink USERMANUAL execution");
                intent_move.setClassName("com.fujitsu.mobile_phone.ud.usersmanual", "com.fujitsu.mobile_phone.ud.usersmanual.controller.TopMenuList");
                break;
            case "home":
                Logger.logInfo("deepLink LAMEMBERS execution");
                intent_move = new Intent(this, MainActivity.class);
                intent_move.putExtra("url", AppConfig.getHomePath());
                break;
            case "applinkssettings":
                Logger.logInfo("deepLink APPLINKS_SETTINGS execution");
                intent_move = new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,  Uri.parse("package:" + AtFwebSiteApplication.getInstance().getPackageName()));
                break;
            case "diagnosissupport":
                intent_move.setClassName("com.android.settings", "com.valneria.mobile_phone.settings.diagnosissupport.activity.TroubleTutorialActivity");
                break;
            default:
                Logger.logInfo("deepLink Unknown URI");
                // For an unknown segment, a URL that matches no whitelist prefix is opened with
                // ACTION_VIEW by whichever app handles it, and the method returns here.
                if (isExternalBrowserUrl(uri.toString())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.logError("startActivity failed:" + e);
                        Toast.makeText(this, R.string.noActivityWarning, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
        }
        // ActivityNotFoundException means the target component is not installed. Only "Pihz" falls
        // back to the store page; every other case is just logged.
        try{
            startActivity(intent_move);
        }
        catch(ActivityNotFoundException e) {
            Logger.logDebug("deeplink startActivity was not exceuted.");
            switch (applink) {
                case "Pihz":
                    // App is not installed: open its store page instead
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.valneria.mobile_phone.rakurakucommunity"));
                    try {
                        startActivity(intent);
                        Logger.logInfo("googlePlay transition ");
                    } catch (Exception ex) {
                        Logger.logError("startActivity failed:" + ex);
                        Toast.makeText(this, R.string.noActivityWarning, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * deeplink Procedure from article for LaunchExternalApp
     */
    private void launchExternalAppFromArticle(@NonNull Uri uri) {
        Logger.logInfo("launchExternalAppFromArticle execution");
        try {
            // The last segment must hold at least three "="-separated parts. For example
            // "x=com.example.app=com.example.app.Main" gives package array[1] and class array[2].
            // With fewer parts the index access throws and the catch below logs it.
            String applink_package_name = uri.getLastPathSegment();
            String[] array = applink_package_name.split("=");
            Logger.logDebug("deeplink start:package=" + array[1] + "classname =" + array[2]);
            // For components of this app, the exported flag is checked from ActivityInfo. For
            // other apps, the system itself refuses non-exported activities with a
            // SecurityException, which the catch below handles.
            if (getPackageName().equals(array[1])) {
                // Components of this app are only reachable when they are exported
                ActivityInfo info = getPackageManager().getActivityInfo(new ComponentName(array[1], array[2]), 0);
                if (!info.exported) {
                    Logger.logError("startActivity failed: component is not exported");
                    return;
                }
            }
            Intent intent_move = new Intent();
            intent_move.setClassName(array[1], array[2]);
            startActivity(intent_move);
        } catch (Exception e) {
            Logger.logError("startActivity failed:" + e);
        }
    }

    /**
     * Loads the url passed with the intent
     */
    private void loadUrlFromIntent(Intent intent) {
        // getUrlFromIntent also removes the push extras. clearHistory runs after loadUrl so that
        // the back key cannot return to pages shown before this intent.
        String url = getUrlFromIntent(intent);
        webView.stopLoading();
        webView.loadUrl(url);
        webView.clearHistory();
        currentUrl = url;
    }

    /**
     * Checks whether a cookie of the given url starts with the given element
     * @param  urlCookie url of the cookie to check
     * @param  searchElement e.g. "jwt="
     */
    private boolean searchJwtInCookie (String urlCookie, String searchElement){
        Logger.logInfo("searchJWTinCookie execution");
        Logger.logDebug("url= " + urlCookie + "searchElement = " + searchElement);
        // Null or empty input counts as "not found", which makes the callers set the cookie again.
        if(urlCookie==null || urlCookie.isEmpty() || searchElement==null || searchElement.isEmpty() ){
            Logger.logDebug("input param error");
            return false;
        }
        boolean result = false;
        try {
            String cookies = CookieManager.getInstance().getCookie(urlCookie);
            if(cookies==null || cookies.isEmpty()) {
                Logger.logDebug("cookie is not set");
                return false;
            }
            Logger.logDebug("cookie is set");
            // A cookie string such as "a=1; jwt=xyz" splits into "a=1" and " jwt=xyz". Trimming
            // the second part makes it match "jwt=", so the result is true.
            String[] array = cookies.split(";");
            for (String element : array) {
                if (element.trim().startsWith(searchElement)) {
                    Logger.logDebug("searchElement exist in cookie");
                    result = true;
                    break;
                }
            }
        }catch(Exception e){
            // A CookieManager failure is logged and reported as not found.
            Logger.logError("search failed" + e);
        }
        return result;
    }

    /**
     * Handles a file chooser request of the WebView
     */
    private void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Cancel a pending file selection
        if (this.filePathCallback != null) {
            // A still-pending earlier request is answered with null, as a cancel, before the new
            // one replaces it, so the WebView is not left waiting on it.
            this.filePathCallback.onReceiveValue(null);
        }

        // Both values are stored because the chooser may open only later, from
        // onRequestPermissionsResult.
        this.filePathCallback = filePathCallback;
        this.fileChooserParams = fileChooserParams;

        // The result is true only when no permission has to be asked for. Otherwise the chooser is
        // opened from the permission result, or the request is cancelled inside
        // requestStoragePermission.
        boolean started = requestStoragePermission(1000);
        if (started) {
            launchFileChooser(fileChooserParams);
        }
    }

    /**
     * Opens the file chooser with an additional camera intent
     */
    private void launchFileChooser(WebChromeClient.FileChooserParams params) {
        // createIntent builds a picker from the page's accept types, and createChooser wraps it
        // with a title.
        Intent intent = Intent.createChooser(params.createIntent(),
                getResources().getString(R.string.picture_chooser_title));

        try {
            // If creating the picture URI throws IOException, the chooser is still shown, only
            // without the camera entry.
            cameraImageUri = createImageUri();

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

            // EXTRA_INITIAL_INTENTS adds the camera capture as an extra entry beside the picker
            // apps.
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { cameraIntent });
        } catch (IOException e) {
            cameraImageUri = null;
            Logger.logError("Failed to make camera intent.");
        }

        // Request code 1001 is the one onActivityResult checks for.
        startActivityForResult(intent, 1001);
    }

    /**
     * Shows the update dialog
     */
    private void showUpdateDialog(final boolean isUpdateRequired) {
        String yesStr = getString(R.string.yes);
        String noStr = getString(R.string.no);
        String updateQuestion = getString(R.string.option_update);

        // A required update uses the must_update text instead of the optional question.
        if (isUpdateRequired) {
            updateQuestion = getString(R.string.must_update);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(updateQuestion);
        // A required-update dialog cannot be dismissed with back or a tap outside, and both of its
        // buttons finish the activity.
        builder.setCancelable(!isUpdateRequired);
        builder.setPositiveButton(yesStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openMarketForUpdate(isUpdateRequired);
                dialog.dismiss();
                if (isUpdateRequired) {
                    finish();
                }
            }
        });
        builder.setNegativeButton(noStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isUpdateRequired) {
                    finish();
                }
            }
        });
        builder.show();
    }

    /**
     * Asks for the notification permission on Android 13 and later
     */
    private void requestNotificationPermission() {
        Logger.logInfo("askNotificationPermission execution");
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices return
        // here without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { return; }
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        int checkResult = ContextCompat.checkSelfPermission(this, permission);
        if (checkResult == PackageManager.PERMISSION_GRANTED) {
            Logger.logDebug("POST_NOTIFICATIONS\u3000PERMISSION_GRANTED");
            return;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            Logger.logDebug("POST_NOTIFICATIONS\u3000\u3000PERMISSION_DENIED_DENIED");
            return;
        }
        Logger.logDebug("ask NotificationPermission");
        notificationPermissionLauncher.launch(permission);
    }

    /**
     * Checks the permissions needed for the file selection
     * @return true if all permissions are granted
     */
    private boolean requestStoragePermission(int requestCode) {
        // PermissionHelper chooses the permissions for this device; an empty array means nothing
        // needs asking.
        String[] permissions = PermissionHelper.getRequiredPermissions(this);

        if (permissions.length == 0) {
            return true;
        }

        // Once the user has denied these permissions before, the app settings are opened instead.
        // The upload request is cancelled with null, its state is cleared, and a toast explains
        // why.
        if (PermissionHelper.shouldShowRationale(this, permissions)) {
            // Denied before: open the app settings
            PermissionHelper.openAppSettings(this);

            // Reset the whole state
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
            fileChooserParams = null;

            ToastHelper.showToastResource(R.string.permission_not_accepted_str, Toast.LENGTH_LONG);
        } else {
            // Not decided yet: show the permission dialog
            ActivityCompat.requestPermissions(this,
                    permissions,
                    requestCode);
        }
        // Both branches that ask or redirect return false, so the chooser is never opened directly
        // after a permission prompt.
        return false;
    }

    /**
     * ExternalBrowserUrl check
     */
    private boolean isExternalBrowserUrl(@NonNull String url) {
        Logger.logInfo("checkBrowserUrl execution");
        for (String browserUrlPrefix : browserUrlPrefixes) {
            if (url.startsWith(browserUrlPrefix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * LaMembersUrl check
     */
    private boolean isLamembersUrl(@NonNull String url) {
        Logger.logInfo("checkLamembersUrl execution");
        String baseUrl = AppConfig.getBaseUrl();
        // Compares the host names
        return Uri.parse(baseUrl).getHost().equals(Uri.parse(url).getHost());
    }

    /**
     * RedirectUrl check
     */
    private boolean isRedirectUrl(@NonNull String url) {
        Logger.logInfo("checkRedirectUrl execution");
        // Matches the path fragment anywhere in the string, including inside a query.
        return url.contains("/android/redirect");
    }

    /**
     * Creates the uri the camera picture is saved to
     */
    private Uri createImageUri() throws IOException {
        // getExternalFilesDir is app-specific storage. The name carries a yyyyMMdd_HHmmss
        // timestamp, so two pictures taken in the same second get the same name.
        File dcimDir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String picName = String.format("Profile_%s.jpg", sdf.format(new Date()));
        File picture = new File(dcimDir, picName);
        // The authority must match the one declared for the FileProvider, otherwise getUriForFile
        // throws IllegalArgumentException. The file itself is only created later by the camera app
        // writing to this URI.
        return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", picture);
    }

    /**
     * executeDirectMarketingFileUpload
     */
    private void uploadDirectMarketingFile(){
        Logger.logInfo("executeDirectMarketingFileUpload execution");
        // The upload runs only when the V2 usage permission has been given.
        if (! PreferenceHelper.isPermissionForUseV2(this)) { return ; }
        // shutdown in finally lets the submitted upload finish but accepts nothing more, and this
        // method returns without waiting for it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(() -> {
                uploadDirectMarketingFileNow();
            });
        } finally {
            executor.shutdown();
        }
    }

    /**
     * executePushFCMTokenRequest sends the FCM token to the server
     */
    private void sendPushFcmToken(){
        Logger.logInfo("executePushFCMTokenRequest execution");
        // The token upload runs on its own thread, while this thread waits up to 4 seconds for it
        // to finish.
        ExecutorService executorForFCMToken = Executors.newSingleThreadExecutor();
        executorForFCMToken.submit(() -> {
            Application app = AtFwebSiteApplication.getInstance();
            new PushTokenUploader().requestPushFcmToken(AppConfig.getBaseUrl(),
                    PreferenceHelper.getFcmToken(app),
                    PreferenceHelper.getJwt(app));
        });
        try {
            executorForFCMToken.shutdown();
            boolean isFinished = executorForFCMToken.awaitTermination(
                    4L,
                    TimeUnit.SECONDS);
            if (!isFinished) {
                executorForFCMToken.shutdownNow();
            } else {
                // The request flag is cleared whenever the task ends within 4 seconds, whatever
                // the server answered. After a timeout the flag stays set, so the next redirect
                // sends the token again.
                PreferenceHelper.setRequestFcmToken(this, false);
            }
        } catch(InterruptedException e) {
            // If the wait is interrupted, the upload is stopped and the flag stays set.
            executorForFCMToken.shutdownNow();
        }
    }

    /**
     * executePushScheduleChargingRequest sends the charging schedule to the server
     */
    private void schedulePushChargingRequest() {
        // Only sent when the user agreed to provide device information
        if ((PreferenceHelper.isPermissionForUse(this)) && (PreferenceHelper.isPermissionForUseV2(this))) {
            Logger.logInfo("executePushScheduleChargingRequest execution");
            // A new executor is made on each call, and the field points to the latest one.
            ExecutorService chargingExecutor = Executors.newSingleThreadExecutor();
            this.chargingExecutor = chargingExecutor;
            chargingExecutor.submit(() -> {
                new ScheduledChargingSender().updateScheduleCharging(AppConfig.getBaseUrl());
            });

            // The 15-second wait for shutdown runs as a TaskExecutor task, so this method returns
            // without waiting.
            TaskExecutor.getInstance().execute(() -> {
                shutdownChargingExecutor(chargingExecutor);
            });
        }
    }

    /**
     * executePushRegisterChargingRequest sends the charging history
     */
    private void scheduleRegisterChargingRequest() {
        // Only sent when the user agreed to provide device information
        if ((PreferenceHelper.isPermissionForUse(this)) && (PreferenceHelper.isPermissionForUseV2(this))) {
            Logger.logInfo("executePushRegisterScheduleChargingRequest execution");
            // Same pattern as schedulePushChargingRequest, for the charging history upload.
            ExecutorService registerChargingExecutor = Executors.newSingleThreadExecutor();
            this.registerChargingExecutor = registerChargingExecutor;
            registerChargingExecutor.submit(() -> {
                sendChargingHistory();
            });

            // The wait for shutdown of this executor also runs as a TaskExecutor task.
            TaskExecutor.getInstance().execute(() -> {
                shutdownRegisterChargingExecutor(registerChargingExecutor);
            });
        }
    }

    /**
     * executePushUserIdRequest sends the push user id
     */
    private void sendPushUserIdRequest(){
        Logger.logInfo("executePushUserIdRequest execution");
        // The wait of up to 4 seconds is there because handleOverrideUrlLoading compares the
        // stored user id read before and after this call.
        ExecutorService executorForUserId = Executors.newSingleThreadExecutor();
        executorForUserId.submit(() -> {
                sendPushUserId();
            });
        try {
            executorForUserId.shutdown();
            boolean isFinished = executorForUserId.awaitTermination(
                    4L,
                    TimeUnit.SECONDS);
            if (!isFinished) {
                executorForUserId.shutdownNow();
            }
        }
        catch(InterruptedException e) {
            executorForUserId.shutdownNow();
        }
    }

    /**
     * getUrlFromIntent returns the rich url of a push notification or the home path
     */
    private String getUrlFromIntent(Intent intent) {
        // Both values come from push extras. The rich URL is used only when a push id is present
        // and the rich URL is non-empty; with a push id but an empty rich URL, the home path is
        // returned.
        String pushId = intent.getStringExtra("com.nifcloud.mbaas.PushId");
        String richUrl = intent.getStringExtra("com.nifcloud.mbaas.RichUrl");

        // Removed so that they are not handed on
        intent.removeExtra("com.nifcloud.mbaas.PushId");
        intent.removeExtra("com.nifcloud.mbaas.RichUrl");

        return (pushId != null) && !TextUtils.isEmpty(richUrl) ? richUrl : AppConfig.getHomePath();
    }

    /**
     * checkAppVersion version check
     */
    private void checkAppVersion() {
        // The fetched text is compared with the local version "2.1", major part first. "3.0" gives
        // major 3 > 2, so the update is required. "2.3" has an equal major and minor 3 > 1, so the
        // update is optional. "2.1" and "1.9" show nothing.
        HttpFetcher.fetch(AppConfig.getVersionFileUrl(), new HttpFetcher.StringCallback() {
            @Override
            public void onResult(String response) {
                Logger.logDebug("VersionCode is " + response);
                // A response of length 1 such as "3" is ignored, while "10" passes and is read as
                // major version 10.
                if (!TextUtils.isEmpty(response) && response.length() > 1) {
                    String[] versionCode = response.split("\\.");
                    String[] localVersionCode = "2.1".split("\\.");

                    if (versionCode.length > 0 && localVersionCode.length > 0) {
                        try {
                            int remoteversion = Integer.parseInt(versionCode[0]);
                            int localversion = Integer.parseInt(localVersionCode[0]);

                            if (remoteversion > localversion) {
                                showUpdateDialog(true);
                            } else {
                                if (remoteversion == localversion) {
                                    if (versionCode.length > 1 && localVersionCode.length > 1) {
                                        remoteversion = Integer.parseInt(versionCode[1]);
                                        localversion = Integer.parseInt(localVersionCode[1]);

                                        if (remoteversion > localversion) {
                                            showUpdateDialog(false);
                                        }
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            // A non-numeric part such as "a.b" is logged and no dialog appears.
                            Logger.logError("NumberFormatException:" + e);
                        }
                    }
                }
            }
        });
    }


    /**
     * Proceeds with the basic authentication ID/password of the host
     * @param handler passed from onReceivedHttpAuthRequest of the WebView
     * @param host passed from onReceivedHttpAuthRequest of the WebView
     */
    private void handleHttpAuthRequest(HttpAuthHandler handler, String host) {
        Logger.logInfo("handleHttpAuthRequest execution");
        // Credentials are supplied only in special mode. Each case maps an exact host name to one
        // encoded value set in AppConfig. AesCipherUtil turns it into an array whose index 0 is
        // passed as the user name and index 1 as the password.
        if (WebViewHelper.isSpecialMode()) {
            String[] basicAuth = null;
            switch (host) {
                case "life.vendor-b.example":
                case "life2.vendor-b.example":
                    basicAuth = AesCipherUtil.decryptBasicAuth(AppConfig.encodedValuesF);
                    break;
                case "stg-life.maker-d.example":
                    basicAuth = AesCipherUtil.decryptBasicAuth(AppConfig.encodedValuesG);
                    break;
                case "media-c.example":
                    basicAuth = AesCipherUtil.decryptBasicAuth(AppConfig.encodedValuesH);
                    break;
                case "stage-mametoku.portal-a.example":
                case "stage002-mametoku.portal-a.example":
                    basicAuth = AesCipherUtil.decryptBasicAuth(AppConfig.encodedValuesB);
                    break;
                case "stg-game.portal-e.example/sys/mypage/index":
                    basicAuth = AesCipherUtil.decryptBasicAuth(AppConfig.encodedValuesC);
                    break;
                case "stg-onsen.portal-a.example":
                    basicAuth = AesCipherUtil.decryptBasicAuth(AppConfig.encodedValuesD);
                    break;
                case "stg-point.account-f.example":
                case "point-stg.member-base.example":
                    basicAuth = AesCipherUtil.decryptBasicAuth(AppConfig.encodedValuesE);
                    break;
                case "stage.portal-a.example":
                    basicAuth = AesCipherUtil.decryptBasicAuth(AppConfig.encodedValuesA);
                    break;
                default:
                    // For a host with no case, the method returns without calling proceed on the
                    // handler.
                    return;
            }
            handler.proceed(basicAuth[0], basicAuth[1]);
        }
    }

    /**
     *  Handles the URL override of the WebView
     *  @param url The URL that Override URL
     *  @return true if handled here, false to let the WebView load it
     */
    private boolean handleOverrideUrlLoading(Uri url){
        // The result follows shouldOverrideUrlLoading: true means this method has dealt with the
        // URL, false lets the WebView load it.
        Logger.logInfo("handleOverrideUrlLoading execution");

        // A held app link runs when navigation reaches the exact home path. "internalURL" opens
        // holdAppLinkUrl and returns AppLinkUtil's result. Any other function is cleared only if
        // startAppLinkByFunc succeeds; otherwise it stays held and the checks below go on.
        if(url != null && url.toString().equals(AppConfig.getHomePath()) && holdAppLinkFunc != null) {
            Logger.logDebug("holdAppLinkFunk=" + holdAppLinkFunc);
            Logger.logDebug("holdAppLinkUrl=" + holdAppLinkUrl);

            if(holdAppLinkFunc.equals("internalURL")&& holdAppLinkUrl != null){
                holdAppLinkFunc = null;
                return AppLinkUtil.startInternalUrl(this, holdAppLinkUrl);
            }

            else if(AppLinkUtil.startAppLinkByFunc(this, holdAppLinkFunc)) {
                holdAppLinkFunc = null;
                return true;
            }
        }

        // The scheme decides the first branch: intent and android-app URIs, then mailto; all other
        // schemes go straight to the URL checks below.
        String scheme = url.getScheme();

        if ("intent".equals(scheme)
                || "android-app".equals(scheme)) {
            Intent intent = null;
            String valueLaunchItem = null;
            try {
                // Intent URIs carry string extras as "S.key=value", so
                // "intent:#Intent;S.launch_item=3;end" gives launch_item "3". On
                // URISyntaxException both intent and valueLaunchItem stay null.
                intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);

                valueLaunchItem = intent.getStringExtra("launch_item");
            } catch (URISyntaxException e) {
                Logger.logInfo("handleOverrideUrlLoading:" + e.getMessage());
            }
            // For "1" or "4", the launch URL opens in FragmentBackgroundActivity only when it is
            // on the base host, and this activity then finishes. The navigation is consumed either
            // way.
            if ("1".equals(valueLaunchItem) ||
                    "4".equals(valueLaunchItem)) {
                String launchUrl = intent.getStringExtra("url");
                if (isLamembersUrl(launchUrl)) {
                    Intent launchIntent = new Intent(this,FragmentBackgroundActivity.class);
                    launchIntent.putExtra("launch_item",valueLaunchItem);
                    launchIntent.putExtra("url", launchUrl);
                    startActivity(launchIntent);
                    finish();
                }
                return true;
            } else if ("2".equals(valueLaunchItem)) {
                // "2" clears all data and finishes, while "3" only closes this screen.
                new DataClearer().clearAllAndFinish(this);
                return true;
            } else if ("3".equals(valueLaunchItem)) {
                finish();
                return true;
            }
            try {
                // Only market-scheme targets are started. Flags are masked to the bits in the
                // constant, and BROWSABLE is added while explicit components are removed from the
                // intent and its selector, so resolution goes only to activities that accept
                // links. A null intent from a failed parse throws here and is caught.
                if ("market".equals(intent.getScheme())) {
                    intent.setFlags(intent.getFlags() & 0x3c083810);

                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);

                    Intent selector = intent.getSelector();
                    if (selector != null) {
                        selector.addCategory(Intent.CATEGORY_BROWSABLE);
                        selector.setComponent(null);
                    }
                    // startActivity runs only when a store activity resolves. Otherwise control
                    // falls through to the URL checks below.
                    PackageManager packageManager = AtFwebSiteApplication.getInstance().getPackageManager();
                    if (null != packageManager) {
                        if (null != intent.resolveActivity(packageManager)) {
                            Logger.logInfo("GooglePlay execution");
                            startActivity(intent);
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logWarnThrowable("Not Scheme", e);
            }
        } else if ("mailto".equals(scheme)) {
            try {
                // ACTION_SENDTO with the mailto URI opens a mail composer. The URL is consumed
                // even when no mail app exists.
                startActivity(new Intent(Intent.ACTION_SENDTO, url));
            } catch (ActivityNotFoundException e) {
                Logger.logWarnThrowable("No mail app", e);
            }
            return true;
        }

        // A redirect on the base host carries the login results. Saving the JWT, registered flag
        // and simple-registration id and password comes first, because the token, user id and
        // marketing uploads after it read them from preferences. Afterwards the method goes on, so
        // the redirect page can still load.
        if (isLamembersUrl(url.toString()) && isRedirectUrl(url.toString())) {
            // Store the values passed with the redirect url
            WebViewHelper.saveJwtFromUri(webView.getContext(), url);
            WebViewHelper.saveRegistedUserFromUri(webView.getContext(), url);
            WebViewHelper.saveSimpleRegistUserIdFromUri(webView.getContext(), url);
            WebViewHelper.saveSimpleRegistUserPwFromUri(webView.getContext(), url);

            if (PreferenceHelper.isRequestFcmToken(this)) {
                sendPushFcmToken();
            }
            // Registers or updates the push notification user id
            String tempOldUserId = PreferenceHelper.getUserId(this);
            sendPushUserIdRequest();
            String tempNewUserId = PreferenceHelper.getUserId(this);
            Logger.logDebug("directMarketing handleOverrideUrlLoading oldUserId:" + tempOldUserId);
            Logger.logDebug("directMarketing handleOverrideUrlLoading newUserId:" + tempNewUserId);
            if (tempNewUserId.equals("")) {
                Logger.logDebug("directMarketing handleOverrideUrlLoading can't get user id");
            } else {
                Logger.logDebug("directMarketing handleOverrideUrlLoading upload start");
                if (!tempNewUserId.equals(tempOldUserId)) {
                    uploadDirectMarketingFile();
                }
            }
        }

        if (null != url) {
            // Reaching the exact my-page URL sends both charging requests; the page itself still
            // loads.
            if (url.toString().equals(AppConfig.getMypagePath())) {
                schedulePushChargingRequest();
                scheduleRegisterChargingRequest();
            }
        }

        // Article deep links are checked before page links, and both consume the navigation.
        if (DeepLinkChecker.isDeepLinkFromArticle(url.toString())) {
            launchExternalAppFromArticle(url);
            return true;
        }
        if (DeepLinkChecker.isDeepLinkFromPageLink(url.toString())){
            launchExternalApp(url);
            return true;
        }

        // A URL outside the whitelist opens in an outside app. If none can take it, a toast is
        // shown and the navigation is still consumed.
        if (isExternalBrowserUrl(url.toString())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Logger.logError("startActivity failed:" + e);
                Toast.makeText(this, R.string.noActivityWarning, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        // During restore login, only the exact home path is handled. Status 1 opens simple
        // registration with launch_item "105" without finishing this screen. Status 4 stores 10,
        // ends the restore state, clears history and lets the home page load. Any other status
        // changes nothing.
        if (AppConfig.RestoreState.doingRestoreLogin) {
            if(url.toString().equals(AppConfig.getHomePath())) {
                // The restore login status decides whether to go to the simple registration
                int restoreLoginStatus = PreferenceHelper.getRestoreLoginStatus(this);

                if (restoreLoginStatus == 1) {
                    Intent launchIntent = new Intent(this,FragmentBackgroundActivity.class);
                    launchIntent.putExtra("launch_item","105");
                    launchIntent.putExtra("url", url.toString());
                    startActivity(launchIntent);

                    Logger.logInfo("SimpleRegist for Restore START!!");

                    return true;

                } else if(restoreLoginStatus == 4) {
                    PreferenceHelper.setRestoreLoginStatus(
                            this, 10);

                    Logger.logInfo("SET RestoreLoginStatus =  10");


                    AppConfig.RestoreState.doingRestoreLogin = false;

                    Logger.logInfo("DoingRestoreLogin = false");

                    webView.clearHistory();
                }
            }
        }
        // Nothing above took the URL, so the WebView loads it.
        return false;
    }

    /**
     *  Opens the store page of the app for an update
     *  @param isMust whether the app is finished afterwards
     */
    private void openMarketForUpdate(boolean isMust) {
        // The market URI is tried first; if no store app resolves it, the store web page is used
        // instead. If neither resolves, nothing starts, but a required update still finishes the
        // activity.
        Intent intent;
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        if (intent.resolveActivity(this.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            startActivity(intent);
        }
        if (isMust) {
            finish();
        }
    }

    /**
     *  Uploads the direct marketing data to the server
     */
    private void uploadDirectMarketingFileNow() {
        try {
            // Any failure is logged only, and the submitting executor is not informed of it.
            DirectMarketingUploader.startDirectMarketing(this);
        } catch (Exception e) {
            Logger.logError("Failed to start uploading DirectMarketingFile");
        }
    }

    /**
     *  Override Intented parameter preparation method
     *  @param savedInstanceState The saved InstanceState
     *  @param intent Intent information of the launched screen
     */
    @Override
    protected void initData(Bundle savedInstanceState, Intent intent) {
        // The "func" and "url" extras are read before the first-login URL may replace "url" below,
        // so the held link keeps the caller's value.
        super.initData(savedInstanceState, intent);
        // Keep the function and url of an app link
        Bundle holdBundle = intent.getExtras();
        if (holdBundle != null) {
            holdAppLinkFunc = holdBundle.getString("func");
            holdAppLinkUrl = holdBundle.getString("url");
        }
        else {
            holdAppLinkFunc = null;
            holdAppLinkUrl = null;
        }

        Logger.logInfo("holdAppLinkFunk:" +  holdAppLinkFunc);
        Logger.logInfo("holdAppLinkUrl:" +  holdAppLinkUrl);

        // The push launch flag is only logged here.
        boolean pushStartUpChecker = intent.getBooleanExtra("launch_by_push", false);
        Logger.logDebug("TAG initData():" + pushStartUpChecker);

        PushFCMService.startFcm(AtFwebSiteApplication.getInstance());

        int restoreLoginStatus = PreferenceHelper.getRestoreLoginStatus(this);

        // With no saved JWT, or restore status 1, the "url" extra is replaced by the first-login
        // URL. That URL is then loaded unless saved state exists.
        if( PreferenceHelper.getJwt(this).isEmpty() ||
                        (restoreLoginStatus == 1) ) {
            Logger.logInfo("not jwt information FirstLoginAccess URL create");
            FirstLoginUrlProvider provider = new FirstLoginUrlProvider();
            intent.putExtra("url", provider.getAccessFirstLoginUrl());
        }

        if (! PreferenceHelper.getJwt(this).isEmpty()) {
            // If a JWT is saved but the base URL has no "jwt=" cookie, the cookie is set and
            // flushed. This happens before any loadUrl below, so the first request already carries
            // it.
            if (!searchJwtInCookie(AppConfig.getBaseUrl(), "jwt=")) {
                // Set the jwt as cookie when it is missing
                String jwt = PreferenceHelper.getJwt(this);
                CookieManager.getInstance().setCookie(AppConfig.getBaseUrl(), "jwt=" + jwt);
                CookieManager.getInstance().flush();
            }
        }

        // Saved WebView state takes priority over any URL in the intent, and the "saveWebView" key
        // matches onSaveInstanceState.
        if (savedInstanceState != null) {
            Bundle webViewState = savedInstanceState.getBundle("saveWebView");
            webView.restoreState(webViewState);
        }
        else if (intent.hasExtra("url")) {
            String latestUrl = intent.getStringExtra("url");
            // When the intent URL equals the held link URL, it is loaded directly, so the hold is
            // dropped and not run again at the home path.
            if(latestUrl.equals(holdAppLinkUrl)){
                holdAppLinkFunc = null;
                holdAppLinkUrl = null;
            }
            currentUrl = latestUrl;
            webView.loadUrl(latestUrl);
        }
        else {
            Logger.logInfo("TAG initData() with out INTENT_NAME_URL");
            // Without a "url" extra, the push rich URL or the home path is loaded.
            loadUrlFromIntent(intent);
        }
    }

    /**
     *  Method implementation for initializing WebView
     */
    @Override
    protected void initViews() {
        // The version check starts before the WebView exists; its dialog does not depend on it.
        checkAppVersion();
        super.initViews();
        // The WebView is built in code and added with addContentView over the layout named in
        // ClassId.
        webView = new WebView(this);
        WebViewHelper.configureWebView(webView);
        // In special mode, stored HTTP auth user names and passwords are cleared, so
        // handleHttpAuthRequest answers each auth request.
        if (WebViewHelper.isSpecialMode()) {
            WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(this);
            webViewDatabase.clearHttpAuthUsernamePassword();
        }
        webView.setWebChromeClient(new WebChromeClient() {
            // Supporting file selection form
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means the WebView waits until filePathCallback is answered, which
                // the file chooser flow always does, with null when cancelled.
                showFileChooser(filePathCallback, fileChooserParams);
                return true;
            }
        });
        webView.setWebViewClient(new WebViewHelper.LamembersWebViewClient() {
            //HttpAuthentication required when a request is sent
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                                  String realm) {
                handleHttpAuthRequest(handler, host);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request URL is parsed again into a Uri for handleOverrideUrlLoading.
                Uri url = Uri.parse(request.getUrl().toString());
                return handleOverrideUrlLoading(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished( WebView view, String url ) {
                Logger.logDebug("onPageFinished flush cookie." );
                // Cookies, the JWT among them, are written to storage after each page so they
                // survive the process ending.
                CookieManager.getInstance().flush();
                super.onPageFinished( view, url );
            }
        });
        WebSettings setting = webView.getSettings();
        // Pinch zoom works while the on-screen zoom buttons stay hidden. Wide viewport with
        // overview mode fits the page to the screen width.
        setting.setDisplayZoomControls(false);
        setting.setSupportZoom(true);   //Zoom Ability
        setting.setBuiltInZoomControls(true);   //Pinch and zoom Ability
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT in both directions makes the WebView fill the window.
        addContentView(webView, lp);
    }

    /**
     * This is registered on ProcessLifecycleOwner, so it is called when the whole app leaves the
     * foreground, not when this activity pauses. Both charging uploads are sent then.
     */
    @Override
    public void onPause(@NonNull LifecycleOwner lifecycleOwner) {
        Logger.logInfo("LifecycleOwner onPause execution");
        schedulePushChargingRequest();
        scheduleRegisterChargingRequest();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner lifecycleOwner) {
        // Called when the app as a whole returns to the foreground.
        Logger.logInfo("LifecycleOwner onStart execution");

        // Sends yesterday's step count when not sent yet
        if (!DateUtil.isStorageSaveDateSameToday() || PreferenceHelper.getYesterdayStepCountFailResult(this)) {
            Intent yesterdayStepCountIntent =
                    new Intent(this, UpdateYesterdayDateStepCountInfoService.class);
            yesterdayStepCountIntent.setAction("com.valneria.mobile_phone.lamembers.stepcounter.UpdateYesterdayDateStepCountInfo.START_SERVICE");
            startService(yesterdayStepCountIntent);
        }

        TodaysStepCountPoller.getInstance().connectToPedometerService();

        // Both step-count checks run on each return to the foreground.
        StepCountUpdater.checkStepCountChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 1001 is the request code from launchFileChooser. parseResult returns null when the
        // intent has no data, which is the case for a camera capture written to EXTRA_OUTPUT, so
        // cameraImageUri is used instead.
        if (requestCode == 1001) {
            if (filePathCallback != null) {
                Uri[] results = null;
                if (resultCode == RESULT_OK) {
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    if (results == null) {
                        // Nothing selected: use the camera picture uri
                        results = new Uri[] { cameraImageUri };
                    }
                    filePathCallback.onReceiveValue(results);
                } else {
                    // Cancelled: pass null
                    filePathCallback.onReceiveValue(results);
                }
                // Cleared after any answer, so the next upload starts from empty state.
                filePathCallback = null;
                fileChooserParams = null;
                cameraImageUri = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logInfo("onCreate execution");
        super.onCreate(savedInstanceState);

        // The observer is on the process lifecycle, so onStart and onPause above follow the app's
        // foreground state.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        FirebaseHelper firebaseHelper = new FirebaseHelper();
        // Crashlytics collection is switched on for each launch of this screen.
        firebaseHelper.setCrashlyticsCollectionEnabled(this, true);
        Logger.logInfoTag("REC@0", "La Member's activated.");

        PreferenceHelper.setTodayAccess(this, true);

        stepCounterManager = StepCountPoller.getInstance();
        stepCounterManager.connectToPedometerService();

        // The whitelist must be loaded before any navigation, since isExternalBrowserUrl iterates
        // it.
        browserUrlPrefixes = new WebViewUrlWhitelist().getWebViewUrls();

        WidgetUpdater.onWidgetTouched(getIntent());

        requestNotificationPermission();

        // Receiver for power connected / disconnected
        if (AppConfig.chargingFrequencyReceiver == null) {
            // The receivers live in static AppConfig fields and are registered on the application
            // context, so they outlive this activity. The null checks keep the registration to
            // once per process even when the activity is recreated. ACTION_BATTERY_CHANGED can
            // only be received by receivers registered in code like this.
            AppConfig.chargingFrequencyReceiver = new ChargingFrequencyReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            AtFwebSiteApplication.getInstance().getApplicationContext()
                    .registerReceiver(AppConfig.chargingFrequencyReceiver, intentFilter);
        } else {
            Logger.logDebug("It has already been generated ChargingFrequencyInformationFileReceiver");
        }
        // Receiver for battery changes
        if (AppConfig.batteryChangedReceiver == null) {
            AppConfig.batteryChangedReceiver = new BatteryChangedReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            AtFwebSiteApplication.getInstance().getApplicationContext()
                    .registerReceiver(AppConfig.batteryChangedReceiver, intentFilter);
        } else {
            Logger.logDebug("It has already been generated ButteryChangedReceiver");
        }
    }

    @Override
    protected void onDestroy() {
        // A screen event alarm is set and the pedometer disconnected before the WebView is
        // released, all before super.onDestroy.
        WidgetScreenEventManager screenEventManager = new WidgetScreenEventManager();
        screenEventManager.setScreenEventAlarm();

        if (null != stepCounterManager) {
            stepCounterManager.disconnectToPedometerService();
        }

        WebViewHelper.releaseWebView(webView);
        super.onDestroy();
    }

    /**
     * Handles key events
     * @param keyCode code of the pressed key
     * @param event key event
     * @return true if handled here
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key goes back in the WebView history
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key steps through WebView history while there is any.
            Logger.logInfo("onKeyDown execute:" + webView.canGoBack());
            if (webView.canGoBack()) {
                // The current and previous entries are read from the back-forward list.
                int currentIndex = webView.copyBackForwardList().getCurrentIndex();
                Logger.logDebug("currentIndex:" + currentIndex);

                String currentPageUrl = webView.copyBackForwardList().getItemAtIndex(currentIndex).getUrl();
                Logger.logDebug("currentPageUrl:" + currentPageUrl);

                String backPageUrl = webView.copyBackForwardList().getItemAtIndex(currentIndex -1).getUrl();
                Logger.logDebug("previousPageUrl:" + backPageUrl);

                // When both entries are article pages on the base URL but differ, for example
                // ".../article/1" before ".../article/2", history is cleared and the home page is
                // loaded.
                if( -1 < backPageUrl.indexOf(AppConfig.getBaseUrl()+"/article")
                        && -1 < currentPageUrl.indexOf(AppConfig.getBaseUrl()+"/article")) {
                    // Going back from one article to another article restarts from the home page
                    if (! backPageUrl.equals(currentPageUrl)) {
                        webView.clearHistory();
                        webView.loadUrl(AppConfig.getHomePath());
                    }
                }
                webView.goBack();
                return true;
            }
        }
        // Without WebView history, or for other keys, the default handling applies.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles a new intent sent to this activity
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logInfoTag("REC@0", "La Member's activated.");

        // Without a "url" extra, this flag decides whether the push or home URL is loaded.
        boolean pushStartUpChecker = intent.getBooleanExtra("launch_by_push", false);
        Logger.logDebug("TAG onNewIntent():" + pushStartUpChecker);

        String widgetName = intent.getStringExtra("widgetName");

        PushFCMService.startFcm(AtFwebSiteApplication.getInstance());

        WidgetUpdater.onWidgetTouched(intent);

        // The current URL is reset, and tempFLAUrl records whether a first-login URL was set for
        // this intent.
        currentUrl = "";
        String tempFLAUrl = "";

        // With no saved JWT, the first-login URL replaces the "url" extra, and a non-empty
        // tempFLAUrl forces the reload below.
        if (PreferenceHelper.getJwt(this).isEmpty()) {
            Logger.logInfo("not jwt information FirstLoginAccess URL create");
            FirstLoginUrlProvider provider = new FirstLoginUrlProvider();
            tempFLAUrl = provider.getAccessFirstLoginUrl();
            intent.putExtra("url", tempFLAUrl);
        }

        if (! PreferenceHelper.getJwt(this).isEmpty()) {
            // The JWT cookie is restored here the same way as in initData.
            if (!searchJwtInCookie(AppConfig.getBaseUrl(), "jwt=")) {
                // Set the jwt as cookie when it is missing
                String jwt = PreferenceHelper.getJwt(this);
                CookieManager.getInstance().setCookie(AppConfig.getBaseUrl(), "jwt=" + jwt);
                CookieManager.getInstance().flush();
            }
        }

        if (intent.hasExtra("url")) {
            String latestUrl = intent.getStringExtra("url");

            // The reload is skipped only when the URL equals currentUrl and the intent came
            // neither from a widget nor with a first-login URL.
            if((currentUrl != null && currentUrl.equals(latestUrl))
                    && ((widgetName == null || widgetName.isEmpty()) && (tempFLAUrl == null || tempFLAUrl.isEmpty()))) {
                Logger.logInfo("TAG latestUrl = currentUrl");
            }
            else {
                // Loading is stopped and history cleared before the new URL loads.
                webView.stopLoading();
                webView.clearHistory();

                currentUrl = latestUrl;
                webView.loadUrl(latestUrl);
            }
        }
        else {
            Logger.logInfo("TAG onNewIntent without INTENT_NAME_URL");
            // Without a push flag, the page shown now stays as it is.
            if (pushStartUpChecker){
                loadUrlFromIntent(intent);
            }
        }

        // Sends yesterday's step count when not sent yet
        if (!DateUtil.isStorageSaveDateSameToday() || PreferenceHelper.getYesterdayStepCountFailResult(this)) {
            Intent yesterdayStepCountIntent =
                    new Intent(this, UpdateYesterdayDateStepCountInfoService.class);
            yesterdayStepCountIntent.setAction("com.valneria.mobile_phone.lamembers.stepcounter.UpdateYesterdayDateStepCountInfo.START_SERVICE");
            startService(yesterdayStepCountIntent);

        }

        TodaysStepCountPoller.getInstance().connectToPedometerService();

        PreferenceHelper.setTodayAccess(this, true);

        stepCounterManager = StepCountPoller.getInstance();
        // Today's poller and this poller are connected again for the new intent.
        stepCounterManager.connectToPedometerService();
    }

    /**
     * Result of the permission request for the file selection
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1000 is the request code from showFileChooser. Only the first result is checked, so
        // grants of [GRANTED, DENIED] still open the chooser.
        if (requestCode == 1000) {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                launchFileChooser(fileChooserParams);
            } else {
                // On denial, the pending upload is cancelled with null and its state cleared.
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
                fileChooserParams = null;
            }
        }
    }

    /**
     * Process of saving webView states
     *  @param outState The saved instance state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle webViewState = new Bundle();
        // The state goes under "saveWebView", which initData reads back on recreation.
        webView.saveState(webViewState);
        outState.putBundle("saveWebView", webViewState);
    }

    /**
     * Re-applies the WebView size when its height changed
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int heightWeb = webView.getHeight();
        int widthWeb = webView.getWidth();
        Logger.logInfo("onWindowFocusChanged heightWeb:" + heightWeb + " widthWeb:" + widthWeb);
        // A resize runs only when an earlier height was recorded and the current one differs. The
        // WebView then gets layout params of its current size in pixels.
        if (lastWebHeight != 0 && lastWebHeight != heightWeb) {
            // webview retouch height
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthWeb, heightWeb);
            lastWebHeight = heightWeb;
            webView.setLayoutParams(lp);
        }
    }
}
