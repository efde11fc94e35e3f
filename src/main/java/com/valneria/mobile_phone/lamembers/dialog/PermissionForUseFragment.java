/*
 * Shows the start-of-use confirmation screen. onCreateView picks a layout by device model and
 * fills it from saved screen configuration through updateDisplay. On first creation it plays a
 * one-time splash fade, then wires the start button and the terms link. Pressing start records
 * consent and either requests an FCM token asynchronously or goes straight to navigateToMain.
 * navigateToMain forwards the launch flags and the remaining arguments to the main activity, then
 * finishes the host. The rootView and imageType fields are set in onCreateView and must be set
 * before updateDisplay, playSplash or either click handler runs.
 */
package com.valneria.mobile_phone.lamembers.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.activity.FragmentBackgroundActivity;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.fcm.FcmTokenHelper;
import com.valneria.mobile_phone.lamembers.fcm.FirebaseProjectInitializer;
import com.valneria.mobile_phone.lamembers.support.AccessibilityHelper;
import com.valneria.mobile_phone.lamembers.support.AnalyticsLogger;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * 利用開始確認画面フラグメント。
 */
public class PermissionForUseFragment extends Fragment {

    /**
     * Layout inflated in onCreateView; every helper that looks up views reads from it, so it is
     * null until onCreateView has run.
     */
    private View rootView;

    /**
     * Layout variant chosen by device model in onCreateView: "default", "rakusuma" or "arrows".
     * The switch assigns it on every path before updateDisplay reads it to choose and crop the
     * background bitmap.
     */
    private String imageType = "";

    /**
     * ボタン押下操作を無効化する。
     */
    private void disableButtons(final View rootView) {
        // The start button and the terms link are disabled together, so neither can be pressed
        // while the start flow is running.
        rootView.findViewById(R.id.startButton).setEnabled(false);
        rootView.findViewById(R.id.termsOfUseLink).setEnabled(false);
    }

    /**
     * ボタン押下操作を有効化する。
     */
    private void enableButtons(final View rootView) {
        // Called on every onCreateView, so a view rebuilt after returning from the terms screen
        // starts with both controls usable.
        rootView.findViewById(R.id.startButton).setEnabled(true);
        rootView.findViewById(R.id.termsOfUseLink).setEnabled(true);
    }

    /**
     * Makes the logos and background visible, then fades them out in two stages. With
     * defaultDisplay true, the series logo and text keep their layout visibility, and only the
     * members logo and background are shown.
     */
    private void playSplash(final boolean defaultDisplay) {
        Logger.logInfo("executeSplash execution");
        AnalyticsLogger analyticsLogger = new AnalyticsLogger();
        // One analytics event is logged for each splash run, and a splash runs only while the
        // firstTime argument is true.
        analyticsLogger.logEvent(requireContext(), "Splash", "Display");
        final ImageView seriesLogo = rootView.findViewById(R.id.splash_view_series_logo);
        final TextView seriesText = rootView.findViewById(R.id.splash_view_logo_series_text);
        final ImageView membersLogo = rootView.findViewById(R.id.splash_view_logo_members);
        final ImageView background = rootView.findViewById(R.id.splash_view_background);

        if (!defaultDisplay) {
            seriesLogo.setVisibility(View.VISIBLE);
            seriesText.setVisibility(View.VISIBLE);
        }
        membersLogo.setVisibility(View.VISIBLE);
        background.setVisibility(View.VISIBLE);

        // Two separate Animation objects come from the same fade resource. One is shared by the
        // three logo views; the other is started on the background only after the logo fade ends.
        final Animation anime = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_fadeout);
        final Animation animeBackground = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_fadeout);

        anime.setAnimationListener(new Animation.AnimationListener() {
            // When the logo fade starts, waitSplash blocks the calling thread for up to 1200 ms.
            @Override
            public void onAnimationStart(final Animation animation) {
                //スプラッシュ表示中に待機処理
                waitSplash();
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // The logos are set GONE first; the background fade then starts with its own
                // listener, which hides the background when it ends.
                seriesLogo.setVisibility(View.GONE);
                seriesText.setVisibility(View.GONE);
                membersLogo.setVisibility(View.GONE);

                animeBackground.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        background.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }
                });
                background.startAnimation(animeBackground);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        // All three logos share one animation instance and its listener, so they fade together.
        seriesLogo.startAnimation(anime);
        seriesText.startAnimation(anime);
        membersLogo.startAnimation(anime);
    }

    /**
     * Completion callback for the token request started in onStartClicked. The token is stored
     * only on success, but navigation proceeds either way.
     */
    private void onFcmTokenResult(final Task<String> task) {
        if (!task.isSuccessful()) {
            Logger.logDebug("PermissionForUse startButton new fcmToken:getToken is not success.");
        } else {
            Logger.logDebug("PermissionForUse startButton new fcmToken:" + task.getResult());

            FcmTokenHelper helper = new FcmTokenHelper();
            helper.storeFcmToken(AtFwebSiteApplication.getInstance(), task.getResult());
        }

        // 起動時の引数を保持しつつ、メインアクティビティ起動（画面を離れた後は何もしない）
        if (isAdded()) {
            navigateToMain();
        }
    }

    /**
     * [利用開始]ボタン。
     *
     * @param defaultDisplay デフォルト表示か否か。
     * @param title タイトル文言。
     * @param button ボタン文言。
     * @param imageFileName 画像ファイル名。
     * @param analyticsLogger ロガー。
     * @param imageNumber 画像セットの番号。
     * @param progress プログレスバー。
     * @param v ビュー。
     */
    private void onStartClicked(final boolean defaultDisplay,
                                final String title,
                                final String button,
                                final String imageFileName,
                                final AnalyticsLogger analyticsLogger,
                                final Long imageNumber,
                                final ProgressBar progress,
                                final View v) {
        // The default screen, or a screen whose three saved strings are all empty, logs display
        // number 0; otherwise the saved dataset number is logged. Example: a non-default model
        // with title "", button "" and image "" logs 0.
        if (defaultDisplay || (title.equals("") && button.equals("") && imageFileName.equals(""))) {
            Logger.logDebug("PermissionForUse default display" + " startButton");
            analyticsLogger.logEventFull(requireContext(), "Start2", "Click",
                    "Initial display Number", 0L);
        } else {
            Logger.logDebug("PermissionForUse change display" + " startButton" + " : " + imageNumber);
            analyticsLogger.logEventFull(requireContext(), "Start2", "Click",
                    "Initial display Number", imageNumber);
        }

        // 連続タップを抑止。
        disableButtons(rootView);
        // 規約確認済み。
        PreferenceHelper.markPermissionForUse(requireActivity());

        // プログレス表示開始。
        progress.setVisibility(View.VISIBLE);

        // FCMトークンを取得する。
        if (!FirebaseProjectInitializer.isFirebaseAppInitialized(AtFwebSiteApplication.getInstance(),
                FirebaseApp.DEFAULT_APP_NAME)) {
            // Without the default Firebase app the token step is skipped, and navigateToMain runs
            // at the end of this method.
            Logger.logDebug("PermissionForUse startButton　Firebase is not initialized by DEFAULT.");
        } else {
            String fcmToken = PreferenceHelper.getFcmToken(requireActivity());
            // A token already saved in preferences means no fetch is needed, so navigation happens
            // immediately.
            if (!fcmToken.isEmpty()) {
                Logger.logDebug("PermissionForUse startButton fcmToken has already been obtained");
            } else {
                // 取得中メッセージを表示する。
                Toast toast = Toast.makeText(getContext(), R.string.getting_fcmtoken_toast, Toast.LENGTH_SHORT);
                // Below API level 30 the toast view is recoloured to white text on black. From API
                // 30, text toasts may return null from getView, so the default styling is kept.
                if (android.os.Build.VERSION.SDK_INT < 30) {
                    toast.getView().setBackgroundColor(Color.BLACK);
                    TextView text = toast.getView().findViewById(android.R.id.message);
                    text.setTextColor(Color.WHITE);
                }
                toast.show();

                // Navigation is deferred to onFcmTokenResult; the return below stops this method
                // from navigating a second time.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onFcmTokenResult);
                return;
            }
        }

        // 起動時の引数を保持しつつ、メインアクティビティ起動
        navigateToMain();
    }

    /**
     * [利用規約]ボタン。
     *
     * @param analyticsLogger ロガー。
     * @param v ビュー。
     */
    private void onTermsClicked(final AnalyticsLogger analyticsLogger, final View v) {
        // The terms screen replaces this fragment under the tag "handlingBackPressed" and is added
        // to the back stack. Popping it later recreates this fragment's view through onCreateView.
        analyticsLogger.logEvent(requireContext(), "Terms of service/Start", "Click");
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentContainerView, new TermsOfUseFragment(), "handlingBackPressed");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * インスタンスを生成する。
     */
    public static PermissionForUseFragment newInstance(final int flag, final Bundle args) {
        // The caller's bundle is modified in place, and a new one is created only when args is
        // null. navigateToMain later turns "flag" into Intent flags and forwards the other entries
        // as extras.
        Logger.logInfo("newInstance execution");
        PermissionForUseFragment fragment = new PermissionForUseFragment();
        Bundle localArgs = args;
        if (localArgs == null) {
            localArgs = new Bundle();
        }

        // 起動時の引数を変更できるようにFragmentの引数に保持しておく。
        localArgs.putInt("flag", flag);
        // Arms the splash for the first onCreateView; onCreateView clears it afterwards.
        localArgs.putBoolean("firstTime", true);

        fragment.setArguments(localArgs);
        return fragment;
    }

    /**
     * Applies saved configuration: the title and button text, each also set as a content
     * description; the downloaded image; and, on non-default layouts, a background cropped to
     * screen height. It ends by setting the screen's spoken description.
     */
    private void updateDisplay(final String title, final String button, final String imageFileName) {
        Logger.logInfo("permissionForUseDisplayChange execution");

        // 画面構成情報のタイトルテキストの設定
        TextView text_title = rootView.findViewById(R.id.title);
        text_title.setText(title);
        text_title.setContentDescription(title);

        // 画面構成情報のスタートボタンテキストの設定
        Button button_start = rootView.findViewById(R.id.startButton);
        button_start.setText(button);
        button_start.setContentDescription(button);

        // 画像ダウンロード概況の確認および画面構成情報の画像設定
        // 画像表示設定
        ImageView permission = rootView.findViewById(R.id.permission);
        // The image is shown only when a file name is saved and the download is recorded as
        // successful. Otherwise, or when no bytes are stored, it is INVISIBLE, which keeps its
        // layout space.
        if (!imageFileName.equals("") && PreferenceHelper.isPermissionForUseImageDownRoadResult(requireActivity())) {
            byte[] imgData = PreferenceHelper.getPermissionForUseImage(requireActivity());

            if (imgData != null) {
                // The stored bytes are decoded, then displayed as a mutable ARGB_8888 copy.
                Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                permission.setImageBitmap(mutableBitmap);
                permission.setVisibility(View.VISIBLE);

                // 画面読み上げテキストの設定
                permission.setContentDescription("イメージ " + title);
            } else {
                permission.setVisibility(View.INVISIBLE);
            }
        } else {
            // デフォルト画像表示
            permission.setVisibility(View.INVISIBLE);
        }

        // 背景画像を画面サイズに合わせる
        ImageView backgroundImage = rootView.findViewById(R.id.backgroundImage);
        // The default layout keeps its own background. Other layouts decode a large drawable
        // matching imageType, and any value other than "arrows" uses the rakusuma drawable.
        if (!imageType.equals("default")) {
            Bitmap bitmap;

            if (imageType.equals("arrows")) {
                bitmap
                        = BitmapFactory.decodeResource(getResources(), R.drawable.img_dummy_arrows_home_big);
            } else {
                bitmap
                        = BitmapFactory.decodeResource(getResources(), R.drawable.img_dummy_rakusuma_home_big);
            }
            int orgImgWidth = bitmap.getWidth();
            int orgImgHeight = bitmap.getHeight();

            DisplayMetrics dm = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            float scrWidth = dm.widthPixels;
            float scrHegiht = dm.heightPixels;

            Logger.logDebug("画像サイズ 高さ:" + String.valueOf(orgImgHeight));
            Logger.logDebug("画像サイズ 横幅:" + String.valueOf(orgImgWidth));
            Logger.logDebug("画面サイズ 高さ:" + String.valueOf(scrHegiht));
            Logger.logDebug("画面サイズ 横幅:" + String.valueOf(scrWidth));

            // Only the height is cropped, keeping full width and the top rows from y=0. Example: a
            // 1080x2800 bitmap on a 2340-pixel-high screen becomes 1080x2340. When the screen is
            // as tall or taller, the decoded bitmap is not applied and the layout's own image
            // stays.
            if ((int) scrHegiht < orgImgHeight) {
                // 端末より画像が大きい場合は端末にリサイズ
                Bitmap drawBitmap = Bitmap.createBitmap(bitmap, 0, 0, orgImgWidth, (int) scrHegiht, null, true);
                backgroundImage.setImageBitmap(drawBitmap);
            }
        }
        // 画像への読み上げの追加
        backgroundImage.setContentDescription("イメージ " + title);

        ImageView backgroundImageFooter = rootView.findViewById(R.id.backgroundImageFooter);
        backgroundImageFooter.setContentDescription("イメージ " + title);

        // The spoken description places the button label twice between three fixed string
        // resources.
        FragmentBackgroundActivity.setAccessibilityText(
                getString(R.string.tts_screen_configuration_permission_for_use_before)
                + button + getString(R.string.tts_screen_configuration_permission_for_use_in)
                + button + getString(R.string.tts_screen_configuration_permission_for_use_after));
    }

    /**
     * Waits on this fragment's monitor with a 1200 ms timeout, which is why the method is
     * synchronized. Nothing in this class calls notify, so it returns after the timeout or on
     * interrupt.
     */
    private synchronized void waitSplash() {
        try {
            this.wait(1200);
        } catch (InterruptedException ie) {
            Logger.logError("sleep InterruptedException");
            ie.getStackTrace();
        }
    }

    /**
     * "flag" and "firstTime" are removed so that only the caller's launch extras are forwarded,
     * and an empty bundle adds no extras. finish then closes the hosting activity, so back cannot
     * return to this screen.
     */
    private void navigateToMain() {
        // 起動時の引数を保持しつつ、メインアクティビティを表示する。
        Intent intent = new Intent(requireActivity(), MainActivityImpl.class);
        if (getArguments() != null) {
            // The int saved by newInstance is added as Intent flags.
            intent.addFlags(getArguments().getInt("flag"));
        }

        getArguments().remove("flag");
        getArguments().remove("firstTime");

        if (!getArguments().isEmpty()) {
            intent.putExtras(getArguments());
        }
        startActivity(intent);

        // PermissionForUseFragmentは使用しないので終了する。
        requireActivity().finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.logInfo("onCreate execution");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.logInfo("onCreateView execution");
        boolean defaultDisplay = false;

        AnalyticsLogger analyticsLogger = new AnalyticsLogger();

        // 機種による画面の判定
        switch (android.os.Build.MODEL) {
            // Although default is written first, the switch still matches the explicit model cases
            // below before falling back to it. Unlisted models get the default layout and
            // defaultDisplay=true.
            default:
                rootView = inflater.inflate(R.layout.fragment_permission_for_use_default, container, false);
                defaultDisplay = true;
                imageType = "default";
                break;
            case "F-42A":
            case "F-52B":
            case "FJDEV085":
                rootView = inflater.inflate(R.layout.fragment_permission_for_use_rakusuma, container, false);
                imageType = "rakusuma";
                break;
            case "DMM":
            case "F-41A":
            case "F-41B":
            case "F-51A":
            case "F-51B":
            case "F-51C":
            case "F-52A":
            case "FCG01":
            case "FJDEV078":
            case "FJDEV079":
            case "FJDEV082":
            case "FJDEV092":
            case "A101FC":
                rootView = inflater.inflate(R.layout.fragment_permission_for_use_arrows, container, false);
                imageType = "arrows";
                break;
        }

        // ボタン押下操作を有効化。
        enableButtons(rootView);

        // プログレスバーを非表示。
        final ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
        // Hidden until start is pressed; INVISIBLE keeps its layout space.
        progressBar.setVisibility(View.INVISIBLE);

        // 保存済みの画面構成情報を取得（datasetnumberは選択中の画像セットを判別するための番号）
        String titleText = PreferenceHelper.getPermissionForUseTitleText(requireActivity());
        String startbutton = PreferenceHelper.getPermissionForUseStartButtonText(requireActivity());
        String imagefile = PreferenceHelper.getPermissionForUseImageFileName(requireActivity());
        Long datasetnumber = PreferenceHelper.getPermissionForUseDatasetNumber(requireActivity());

        Logger.logDebug("PermissionForUse titleText     :" + titleText);
        Logger.logDebug("PermissionForUse startbutton   :" + startbutton);
        Logger.logDebug("PermissionForUse imagefile     :" + imagefile);
        Logger.logDebug("PermissionForUse datasetnumber :" + datasetnumber);

        // Saved configuration is applied only on non-default models with a saved title, saved
        // button text, or a recorded image download. Otherwise the default spoken text is set and
        // display number 0 is logged. The execute flag is set true in preferences only on the
        // custom branch.
        if (defaultDisplay
                || (titleText.equals("") && startbutton.equals("") && !PreferenceHelper.isPermissionForUseImageDownRoadResult(requireActivity()))) {
            Logger.logDebug("PermissionForUse default display");
            FragmentBackgroundActivity.setAccessibilityText(getString(R.string.tts_screen_configuration_permission_for_use_default));

            analyticsLogger.logEventFull(requireContext(), "Start2", "Display",
                    "Initial display Number", 0L);
        } else {
            Logger.logDebug("PermissionForUse change display : " + datasetnumber);
            analyticsLogger.logEventFull(requireContext(), "Start2", "Display",
                    "Initial display Number", datasetnumber);
            updateDisplay(titleText, startbutton, imagefile);

            PreferenceHelper.setPermissionForUseExecute(requireActivity(), true);
        }

        // 初回呼び出し時にのみスプラッシュ表示
        if (getArguments() != null && getArguments().getBoolean("firstTime")) {
            playSplash(defaultDisplay);

            // 一度だけの実行にするためfalseに変更。
            getArguments().putBoolean("firstTime", false);
        }

        // Copied into an effectively final local so the lambda can capture it. The click uses the
        // configuration values read when this view was created.
        final boolean defaultDisplayCapture = defaultDisplay;
        rootView.findViewById(R.id.startButton).setOnClickListener(
                v -> onStartClicked(defaultDisplayCapture, titleText, startbutton, imagefile, analyticsLogger, datasetnumber, progressBar, v));

        rootView.findViewById(R.id.termsOfUseLink)
                .setOnClickListener(v -> onTermsClicked(analyticsLogger, v));

        // スクリーンを読み上げ
        AccessibilityHelper accessibilityHelper = new AccessibilityHelper();
        // The app title is announced each time the view is created.
        accessibilityHelper.announceForAccessibility(requireActivity(), getString(R.string.tts_app_title));

        return rootView;
    }
}
