/*
 * Signs in a migrated user with a registration number and a password, tied to the device's phone
 * number. A login tap reads the number through getTelNo, which shows a permission dialog and
 * returns NOPERMISSION when it can't read it. FcmRegistClient then registers the FCM token and
 * calls onRegistered, which continues to SignInTokenHelper, whose onResult leads to
 * dispatchResponse. On success the ASID, credentials and number are saved and MainActivityImpl
 * opens a migration login URL. A restore mode, driven by the static
 * AppConfig.RestoreState.doingRestoreLogin flag and a stored restore status, runs the same chain
 * from onResume with saved credentials.
 */
package com.valneria.mobile_phone.lamembers.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.RequestCode;
import com.valneria.mobile_phone.lamembers.activity.FragmentBackgroundActivity;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.AccessibilityHelper;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PermissionUtils;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.support.fcm.FcmRegistClient;
import com.valneria.mobile_phone.lamembers.support.fcm.RegistResult;
import com.valneria.mobile_phone.lamembers.support.fcm.StatusWrapper;
import com.valneria.mobile_phone.lamembers.signin.ApiResponse;
import com.valneria.mobile_phone.lamembers.signin.ApiResult;
import com.valneria.mobile_phone.lamembers.signin.SignInTokenHelper;

/**
 *
 * マイグレーションしたユーザーのサインインを行うFragment
 *
 */
public class MigrationSignInFragment extends BaseFragment
        implements SignInTokenHelper.SignInCallback, FcmRegistClient.RegistCallback {
    /**
     * Layout inflated in onCreateView; every view lookup in this class goes through it, so it must
     * be set before any other method touches views.
     */
    private View rootView;
    /**
     * Set only by newInstanceWithOptions; when true, fillSavedPassword never puts the stored
     * password into the field.
     */
    private boolean isRestore = false;
    /**
     * Set on the first login tap or restore sign-in; after a permission is granted it decides
     * between replaying the login click and only retrying the password auto-fill.
     */
    private boolean loginRequested = false;
    //マイグレーションログインURL
    private static final String MIGRATION_LOGIN_URL =
            AppConfig.getBaseUrl() + "/android/migrationLogin";

    /**
     * Checks the phone number first, then the inputs, then starts FCM registration; any failure
     * ends with an on-screen error or a dialog.
     */
    private void onLoginClicked(final AccessibilityHelper accessibilityHelper, View btnCloseView) {
        Logger.logInfo("OnClickListener execution");
        //初回ログインイベント
        loginRequested = true;

        // When this returns NOPERMISSION a dialog is already showing; because loginRequested is
        // now true, the permission result handlers click the button again once access is granted.
        String tel_no = getTelNo();
        if (NOPERMISSION.equals(tel_no)) {
            Logger.logInfo("OnClickListener return(noPermission telNo)");
            return;
        }

        EditText registrationNumberField = rootView.findViewById(R.id.editRegistrationNumber);
        String userId = registrationNumberField.getText().toString();
        EditText passwordField = rootView.findViewById(R.id.editPassword);
        String password = passwordField.getText().toString();

        // Screen-reader text: an empty ID is announced as missing, otherwise the ID is spoken with
        // separators added by AccessibilityHelper.
        registrationNumberField.setContentDescription(
                userId == null || userId.isEmpty() ?
                        getString(R.string.tts_text_missing) :
                        getString(R.string.tts_text, accessibilityHelper.addSeparators(userId))
        );

        // カンタンサインイン用パスワード有無チェック
        passwordField.setContentDescription(
                password == null || password.isEmpty() ?
                        getString(R.string.tts_password_missing) :
                        getString(R.string.tts_password, String.valueOf(password.length()))
        );



        //会員登録番号もしくはカンタンサインイン用パスワードが空の場合
        if (userId.isEmpty() || password.isEmpty()) {
            // showErrorText also re-enables the login button.
            showErrorText(R.string.dialog_msg_sign_in_no_require_error);
        } else {
            // 会員登録番号およびカンタンサインイン用パスワードがある場合
            if (tel_no != null) {
                // Reached with a non-empty ID and password and a number that is not NOPERMISSION;
                // a null number shows the phone-number error instead.
                Logger.logInfo("OnClickListener userId&password on");
                // The button stays disabled while the requests run, so further taps can't start a
                // second registration; every error path re-enables it through showErrorText.
                disableLayout(rootView);
                String fcmToken = PreferenceHelper.getFcmToken(requireContext());
                FcmRegistClient client = new FcmRegistClient();
                // The result comes back through onRegistered, carrying the same ID, password and
                // number.
                client.registerFcm(userId, password, fcmToken, tel_no, MigrationSignInFragment.this);
            } else {
                // サインイン時 電話番号の取得に失敗した場合
                showErrorText(R.string.dialog_msg_sign_in_tel_no_error);
            }
        }
        Logger.logInfo("OnClickListener end");
    }

    @Override
    public void onRegistered(RegistResult registResult, String userId, String password, String tel_no) {
        // Work is posted to the main looper and dropped if the fragment is no longer attached,
        // because continueSignIn needs requireContext and the views.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isAdded()) {
                continueSignIn(registResult, userId, password, tel_no);
            }
        });
    }

    /**
     * Callback from SignInTokenHelper; tel_no is the number passed to signInEncryptedToken and is
     * saved on success.
     */
    @Override
    public void onResult(final ApiResult apiResult, final String tel_no) {
        if (apiResult != null) {
            // When the fragment is attached the response is handled at once; otherwise handling
            // waits 1000 ms, and is dropped if the fragment is still not attached. A null result
            // dispatches nothing.
            boolean delayForButtonHide = isAdded();
            dispatchDelayed(apiResult, tel_no, delayForButtonHide ? 0 : 1000);
        }
    }

    /**
     * A null registResult skips the registration check and goes straight to token sign-in; a
     * non-null one continues only when dispatchFcmRegistResponse sees return code 0, which has
     * already shown an error otherwise.
     */
    private void continueSignIn(RegistResult registResult, String userId, String password, String tel_no) {
        if (registResult != null) {
            boolean responseOk = dispatchFcmRegistResponse(registResult);
            if (!responseOk) {
                return;
            }
        }
        new SignInTokenHelper().signInEncryptedToken(userId, password, tel_no, MigrationSignInFragment.this);
        // Status 3 is written right after the token request is started, not when it finishes;
        // while restore is still running, dispatchResponse later writes 4 on success or a negative
        // value on failure.
        if (AppConfig.RestoreState.doingRestoreLogin) {
            PreferenceHelper.setRestoreLoginStatus(requireContext(), 3);
            Logger.logInfo("SET RestoreLoginStatus =  3");
        }
    }

    //バックキーイベント
    private void onBackArrowClick(View v) {
        // The on-screen back arrow and the system back key both end in goBack.
        goBack();
    }

    /**
     * Prefills the stored registration ID and, only when one exists, tries the password auto-fill,
     * which runs the phone-number check and may open permission or changed-number dialogs before
     * the user taps anything.
     */
    @Override
    public void
    onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo("onActivityCreated execution");
        super.onActivityCreated(savedInstanceState);

        // 会員登録番号予め表示
        String reg_id = PreferenceHelper.getSimpleRegistUserId(requireContext());
        AccessibilityHelper accessibilityHelper = new AccessibilityHelper();
        if (reg_id != null && !reg_id.isEmpty()) {
            EditText registrationText = rootView.findViewById(R.id.editRegistrationNumber);
            registrationText.setText(reg_id);
            registrationText.setContentDescription(
                    getString(R.string.tts_text, accessibilityHelper.addSeparators(reg_id))
            );
            // カンタンサインイン用パスワード自動補完
            fillSavedPassword();
        }

        // ログインボタン
        enableLayout(rootView);

        Button loginButton = rootView.findViewById(R.id.loginButton);
        // The one AccessibilityHelper created above is reused for every tap.
        loginButton.setOnClickListener(v -> onLoginClicked(accessibilityHelper, v));
        ImageView backArrow = rootView.findViewById(R.id.backarrow);
        backArrow.setOnClickListener(v -> onBackArrowClick(v));

        //物理戻るボタン
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), new
                        OnBackPressedCallback(true) {
                            // The callback is tied to the view lifecycle owner, so it is removed
                            // along with the view.
                            @Override
                            public void handleOnBackPressed() {
                                goBack();
                            }
                        });

        Activity activity = requireActivity();
        // The screen title is announced when the screen opens, and the activity's accessibility
        // text is set to describe this screen.
        accessibilityHelper.announceForAccessibility(
                activity,
                getString(R.string.tts_migration_sign_in_title)
        );
        FragmentBackgroundActivity.setAccessibilityText(getString(R.string.tts_screen_configuration_migration_sign_in));
    }

    //******************************************
    // 権限確認、リクエスト、レスポンス
    //******************************************
    public static final String NOPERMISSION = "NOPERMISSION";

    /**
     * Requests only READ_PHONE_NUMBERS, with the enum ordinal as request code;
     * onRequestPermissionsResult matches that same ordinal.
     */
    private void requestTelPermission(View btnCloseView) {
        requestPermissions(
                new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal()
        );
    }

    /**
     * Clears the first-check flag before requesting, so a later refusal with no rationale leads
     * getTelNo to showNeverAskAgainDialog instead of this path.
     */
    private void requestTelPermissionAfterReset(View btnCloseView) {
        PreferenceHelper.setFirstPermissionCheckReadPhoneNumbers(requireContext(), false);
        requestPermissions(
                new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal()
        );
    }

    /**
     * Returns true only when the current number is non-empty and equals the saved one.
     * NOPERMISSION, null or empty give false with no new dialog here; a different number gives
     * false, shows the changed-number dialog and ends any running restore with status 12.
     */
    private boolean checkTelNo() {
        Logger.logInfo("chkTelNo execution");
        String telNo = getTelNo();
        String telNoSaved = PreferenceHelper.getTelno(requireContext());
        if (NOPERMISSION.equals(telNo)) {
            return false;
        }

        if ((telNo != null) && !telNo.isEmpty()) {
            if (telNo.equals(telNoSaved)) {
                return true;
            }

            Logger.logInfo("chkTelNo : Phone number is different between saved value and SIM !");
            if (AppConfig.RestoreState.doingRestoreLogin) {
                if (PreferenceHelper.getRestoreLoginStatus(requireContext()) == 1) {
                    // A restore at status 1 had its view hidden in onCreateView; it is shown again
                    // because the restore stops here.
                    rootView.setVisibility(View.VISIBLE);
                }
                PreferenceHelper.setRestoreLoginStatus(requireContext(), 12);
                Logger.logInfo("SET RestoreLoginStatus =  12");
                AppConfig.RestoreState.doingRestoreLogin = false;
                Logger.logInfo("DoingRestoreLogin = false");
            }
            // Setting Dialog UI
            if (dialog != null) {
                // Any open dialog is dismissed before a new CustomDialog replaces it in the shared
                // field, so only one is held at a time.
                dialog.dismiss();
            }
            dialog = new CustomDialog(requireActivity());
            dialog.setMessage(R.string.dialog_change_telno);
            dialog.setPositiveButton(R.string.dialog_change_telno_positive,
                    v -> openConfigurationScreen(v));
            dialog.setNegativeButton(R.string.dialog_change_telno_negative,
                    v -> startNewRegistration(v));
            // Not cancelable, so the user must pick one of the two buttons.
            dialog.setCancelable(false);
            dialog.showDialog();
        }
        return false;
    }

    /**
     * Resets registration data and sets the accessibility text; no fragment transaction happens
     * here.
     */
    private void openConfigurationScreen(View v) {
        PreferenceHelper.resetRegistration(requireContext(), true);
        FragmentBackgroundActivity.setAccessibilityText(getString(R.string.tts_screen_configuration_migration_sign_in));
    }

    /**
     * Clears the stored account, then replaces this screen with SignInMenuFragment, added to the
     * back stack.
     */
    private void startNewRegistration(View v) {
        PreferenceHelper.resetAccount(requireContext());
        startFragment(new SignInMenuFragment());
    }

    /**
     * Returns NOPERMISSION after showing one of three dialogs when the number can't be read;
     * otherwise returns the number from SubscriptionManager on API 33 and up, or from
     * TelephonyManager below, which may be null.
     */
    @SuppressLint("HardwareIds")
    private String getTelNo() {
        Logger.logInfo("getTelNo execution");
        TelephonyManager telMan =
                (TelephonyManager) requireActivity()
                        .getSystemService(Context.TELEPHONY_SERVICE);
        // The number counts as unreadable when READ_PHONE_NUMBERS is missing and, below API 33,
        // READ_SMS is missing too. Example: API 30 with READ_SMS granted but READ_PHONE_NUMBERS
        // denied gets through; API 33 with the same grants returns NOPERMISSION.
        String phoneNumber;
        // 権限があるか確認（API 33 以降は READ_PHONE_NUMBERS のみで番号を読める）
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.READ_SMS) !=
                PackageManager.PERMISSION_GRANTED)
                && ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.READ_PHONE_NUMBERS) !=
                PackageManager.PERMISSION_GRANTED) {

            // ユーザーに説明が必要か確認
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_NUMBERS)) {
                // ユーザーに説明要画面表示
                if (dialog != null) {
                    // A rationale is due, so Next in this explanation dialog requests the
                    // permission directly.
                    dialog.dismiss();
                }
                dialog = new CustomDialog(requireActivity());
                dialog.setMessage(R.string.dialog_msg_tel_permission_usage_kantan_sign_in);
                dialog.setPositiveButton(R.string.next, v -> requestTelPermission(v));
                dialog.setCancelable(false);
                dialog.showDialog();
            } else {
                // 電話の権限の許可を求める前かチェック
                if (PreferenceHelper.isFirstPermissionCheckReadPhoneNumbers(requireContext())) {
                    // ユーザーが許可を求めた事がないのでパーミッションの許可を求める
                    if (dialog != null) {
                        // No request made yet: Next clears the first-check flag and then requests,
                        // so later refusals reach the never-ask-again path.
                        dialog.dismiss();
                    }
                    dialog = new CustomDialog(requireActivity());
                    dialog.setMessage(R.string.dialog_msg_tel_permission_usage_kantan_sign_in);
                    dialog.setPositiveButton(R.string.next, v -> requestTelPermissionAfterReset(v));
                    dialog.setCancelable(false);
                    dialog.showDialog();
                } else {
                    // 「今後表示しない」チェック付きで権限未許可で設定画面へのダイヤログ表示
                    showNeverAskAgainDialog();
                }
            }
            // Callers test for this marker before using the value; the permission result handlers
            // restart the flow.
            return NOPERMISSION;
        }

        SubscriptionManager sm = (SubscriptionManager) requireContext()
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The default subscription's number on API 33 and up, getLine1Number on older
            // versions; callers treat null or empty as failure.
            phoneNumber = sm.getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
            Logger.logDebug("getPhoneNumber:" + phoneNumber);
        } else {
            phoneNumber = telMan.getLine1Number();
            Logger.logDebug("getLine1Number:" + phoneNumber);
        }

        return phoneNumber;
    }

    /**
     * Used when no rationale is due and the first request was already made; the only way forward
     * is the app's settings page, whose return is handled in onActivityResult.
     */
    private void showNeverAskAgainDialog() {
        Logger.logInfo("onLoginNeverAskAgain execution");
        // ユーザーは「今後表示しない」にチェックを入れたので
        // システム設定にいってもらうダイヤログを表示する
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new CustomDialog(requireActivity());
        dialog.setMessage(R.string.dialog_msg_tel_permission_usage_kantan_sign_in);
        dialog.setPositiveButton(R.string.next, v -> openAppSettings(v));
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    private void openAppSettings(View v) {
        // Builds a package URI for the app-details settings screen; the return arrives under
        // LAUNCH_APP_PERMISSION_REQUEST_CODE.
        String packageName = requireActivity().getPackageName().toString();
        String packageUri = "package:" + packageName;
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse(packageUri));

        startActivityForResult(intent, RequestCode.LAUNCH_APP_PERMISSION_REQUEST_CODE.ordinal());
    }

    //******************************************
    // onResume、onDestroy、onActivityResult
    //******************************************

    @Override
    public void onResume() {
        Logger.logInfo("onResume execution");
        super.onResume();

        // Restore sign-in starts by itself only while the static flag is set and the stored status
        // is 1. signInForRestore writes 2 once it sends the request, so later resumes skip it; an
        // early return leaves a status that decides whether the next resume tries again.
        if (AppConfig.RestoreState.doingRestoreLogin) {
            if (PreferenceHelper.getRestoreLoginStatus(requireContext()) == 1) {
                signInForRestore();
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.logInfo("onDestroy execution");
        super.onDestroy();
        // Hides the error area through the kept rootView reference.
        FrameLayout errorContainer = rootView.findViewById(R.id.errorTextContainer);
        errorContainer.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("onActivityResult execution");
        super.onActivityResult(requestCode, resultCode, data);

        // Only the settings-screen return is handled; the permission is checked again because the
        // user may leave settings without granting it.
        if (requestCode == RequestCode.LAUNCH_APP_PERMISSION_REQUEST_CODE.ordinal()) {
            if (PermissionUtils.hasPermissions(requireContext(), Manifest.permission.READ_PHONE_NUMBERS)) {
                // A pending login is replayed by clicking the button, which runs onLoginClicked on
                // the fields' current contents; otherwise only the password auto-fill is retried.
                if (loginRequested) {
                    Button button = rootView.findViewById(R.id.loginButton);
                    button.callOnClick();
                } else {
                    fillSavedPassword();
                }
            } else {
                showLackPermissionDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        Logger.logInfo("onRequestPermissionsResult execution");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (requestCode == RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal()) {
            // An empty array means the request was interrupted, so nothing is done and no dialog
            // appears.
            if (grantResults.length != 0) {
                // 権限が許可されたかチェック
                if (PermissionUtils.allZero(grantResults)) {
                    if (loginRequested) {
                        Button button = rootView.findViewById(R.id.loginButton);
                        button.callOnClick();
                    } else {
                        fillSavedPassword();
                    }
                } else {
                    showLackPermissionDialog();
                }
            }
        }
    }

    /**
     * Only the login button is toggled; the text fields stay editable.
     */
    private void enableLayout(View rootView) {
        Logger.logInfo("enableLayout execution");
        rootView
                .findViewById(R.id.loginButton)
                .setEnabled(true);
    }

    private void disableLayout(View rootView) {
        Logger.logInfo("disableLayout execution");
        rootView
                .findViewById(R.id.loginButton)
                .setEnabled(false);
    }

    /**
     * セーブしたパスワードを自動補完する
     */
    private void fillSavedPassword() {
        Logger.logInfo("pwdAutoFill execution");
        // The password is filled only when checkTelNo confirms the number matches the saved one
        // and isRestore is false; a mismatch brings up checkTelNo's dialog instead.
        String password = PreferenceHelper.getSimpleRegistPassword(requireContext());
        // 電話番号のチェック
        if (checkTelNo() && !isRestore) {
            EditText passwordView = rootView.findViewById(R.id.editPassword);
            passwordView.setText(password);
            passwordView.setContentDescription(
                    getString(R.string.tts_password, String.valueOf(password.length()))
            );
        }
    }

    /**
     * 画面内にエラーメッセージを表示する
     *
     * @param messageId エラーメッセージ(String Resource)
     */
    private void showErrorText(int messageId) {
        // All error paths go through here, which also re-enables the button disabled in
        // onLoginClicked.
        Logger.logInfo("showErrorText execution");
        FrameLayout errorContainer = rootView.findViewById(R.id.errorTextContainer);
        errorContainer.setVisibility(View.VISIBLE);
        TextView errorText = rootView.findViewById(R.id.errorTextView);
        errorText.setText(messageId);
        // The content description repeats the message so screen readers read it.
        errorText.setContentDescription(getString(messageId));

        enableLayout(rootView);
    }

    /**
     * 必要な権限がなかったときのダイヤログを表示する
     */
    private void showLackPermissionDialog() {
        Logger.logInfo("showLackPermissionDialog execution");
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new CustomDialog(requireActivity());
        dialog.setMessage(R.string.permission_lack_description);
        // OK leaves the screen through goBack.
        dialog.setPositiveButton(R.string.ok, v -> onLackPermissionOk(v));
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    private void onLackPermissionOk(View v) {
        goBack();
    }

    /**
     * Fragmentの開始をおこなう
     *
     * @param fragment 開くFragment
     */
    private void startFragment(Fragment fragment) {
        Logger.logInfo("startFragment execution");
        FragmentManager fManager = getParentFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        // replace plus addToBackStack lets back return to this screen.
        fTransaction.replace(R.id.fragmentContainerView, fragment);
        fTransaction.addToBackStack(null);
        fTransaction.commit();
    }

    /** 前の画面に戻る */
    private void goBack() {
        Logger.logInfo("back execution");
        // When the stored launch item is "1", only the activity's back stack is popped; in any
        // other case, null included, MainActivityImpl opens with the stored return URL and this
        // activity finishes.
        if ("1".equals(PreferenceHelper.getLaunchItem(requireContext()))) {
            FragmentManager fManager = requireActivity().getSupportFragmentManager();
            fManager.popBackStack();
            return;
        }
        String url = PreferenceHelper.getRetuenUrl(requireContext());
        Intent intent = new Intent(requireActivity(), MainActivityImpl.class);
        intent.putExtra("url", url);
        startActivity(intent);
        requireActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logInfo("onCreateView execution");
        // In restore mode at status 1 the view is inflated invisible, so the automatic sign-in
        // from onResume runs without showing the form; checkTelNo shows it again on a number
        // change.
        rootView = inflater.inflate(R.layout.fragment_migration_sign_in, container, false);
        if (AppConfig.RestoreState.doingRestoreLogin && PreferenceHelper.getRestoreLoginStatus(requireContext()) == 1) {
            rootView.setVisibility(View.INVISIBLE);
        }
        return rootView;
    }

    /**
     * MigrationSignInFragmentのインスタンスを生成する
     *
     * @param isRestore trueの場合：パスワード自動補完を行わない
     * @return MigrationSignInFragmentのインスタンス
     */
    public static MigrationSignInFragment newInstance(boolean isRestore) {
        // Delegates with the second flag false.
        return newInstanceWithOptions(isRestore, false);
    }

    /**
     * Only isRestore is copied onto the new instance.
     */
    public static MigrationSignInFragment newInstanceWithOptions(boolean isRestore, boolean optionalFlag) {
        Logger.logInfo("newInstance execution");
        MigrationSignInFragment fragment = new MigrationSignInFragment();
        fragment.isRestore = isRestore;
        return fragment;
    }

    /**
     * Returns true only for return code 0. Codes 2001 and 2101 show login failed, 2002 the lock
     * message, -2 maintenance, and -1 or any other code the system error, with other codes also
     * logged. Every false path shows an error and, in restore mode, ends the restore with status
     * -300, or -900 for a network failure.
     */
    private boolean dispatchFcmRegistResponse(final RegistResult registResult) {
        Logger.logInfo("dispatchResponseFcmRegist execution");
        // A true isNetworkError() is handled as a network failure. The error is shown, any
        // automatic restore is stopped with status -900, and sign-in does not continue.
        if (registResult.isNetworkError()) {
            this.showErrorText(R.string.dialog_msg_network_error);
            if (AppConfig.RestoreState.doingRestoreLogin) {
                PreferenceHelper.setRestoreLoginStatus(this.requireContext(), -900);
                Logger.logInfo("SET RestoreLoginStatus =  -900");
                AppConfig.RestoreState.doingRestoreLogin = false;
                Logger.logInfo("DoingRestoreLogin = false");
            }
            return false;
        } else {
            StatusWrapper registStatus = registResult.getResponseResult();
            switch (registStatus.getStatus().getReturnCode()) {
                case 2001:
                    this.showErrorText(R.string.dialog_msg_login_ng);
                    break;
                case 2002:
                    this.showErrorText(R.string.dialog_msg_lock_error);
                    break;
                case 2101:
                    this.showErrorText(R.string.dialog_msg_login_ng);
                    break;
                default:
                    // The inner switch covers codes the outer one doesn't match; case 0 is matched
                    // even though it follows default, because Java picks labels by value, not by
                    // order.
                    switch (registStatus.getStatus().getReturnCode()) {
                        case -2:
                            this.showErrorText(R.string.dialog_msg_maintenance);
                            break;
                        case -1:
                            this.showErrorText(R.string.dialog_msg_system_error);
                            break;
                        default:
                            Logger.logError(registStatus.toString());
                            this.showErrorText(R.string.dialog_msg_system_error);
                            break;
                        case 0:
                            return true;
                    }
            }
            // Reached only after a non-zero code, because case 0 has already returned.
            if (AppConfig.RestoreState.doingRestoreLogin) {
                Logger.logInfo("SignInEncryptedToken ResponseErr! :" + registStatus.getStatus().getReturnCode());
                PreferenceHelper.setRestoreLoginStatus(this.requireContext(), -300);
                Logger.logInfo("SET RestoreLoginStatus =  -300");
                AppConfig.RestoreState.doingRestoreLogin = false;
                Logger.logInfo("DoingRestoreLogin = false");
            }
            return false;
        }
    }

    private void dispatchDelayed(final ApiResult apiResult, final String tel_no, final int delayMs) {
        // Runs on the main looper after delayMs and checks isAdded again at that point, so a
        // fragment detached during the wait gets no dispatch.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    dispatchResponse(apiResult, tel_no);
                }
            }
        }, delayMs);
    }

    /**
     * Return code 0 means success; 1 and 2101 show login failed, 9 withdrawn, 2002 lock, -2
     * maintenance, and -1 or any other code the system error, with other codes also logged.
     */
    private void dispatchResponse(final ApiResult apiResult, final String tel_no) {
        Logger.logInfo("dispatchResponse execution");
        Activity activity = requireActivity();

        if (apiResult.isNetworkError()) {
            showErrorText(R.string.dialog_msg_network_error);
            if (AppConfig.RestoreState.doingRestoreLogin) {
                PreferenceHelper.setRestoreLoginStatus(requireContext(), -900);
                Logger.logInfo("SET RestoreLoginStatus =  -900");
                AppConfig.RestoreState.doingRestoreLogin = false;
                Logger.logInfo("DoingRestoreLogin = false");
            }
        } else {
            ApiResponse apiResponse = apiResult.getResponseResult();
            switch (apiResponse.getStatus().getReturnCode()) {
                case -2:
                    showErrorText(R.string.dialog_msg_maintenance);
                    break;
                case -1:
                    showErrorText(R.string.dialog_msg_system_error);
                    break;
                default:
                    Logger.logError(apiResponse.toString());
                    showErrorText(R.string.dialog_msg_system_error);
                    break;
                case 0:
                    // Saved credentials are read back from the fields, not taken from the values
                    // that were sent.
                    EditText registrationNumberField = rootView.findViewById(R.id.editRegistrationNumber);
                    String userId = registrationNumberField.getText().toString();
                    EditText passwordField = rootView.findViewById(R.id.editPassword);
                    String password = passwordField.getText().toString();
                    // The ASID is saved before getReturnUrl runs, because the URL reads it back
                    // from preferences.
                    PreferenceHelper.setAsid(activity, apiResponse.getResult().getEncryptedAsid());
                    PreferenceHelper.setSimpleRegistUserId(activity, userId);
                    PreferenceHelper.setSimpleRegistPassword(activity, password);
                    PreferenceHelper.setTelno(activity, tel_no);

                    Intent intent = new Intent(activity, MainActivityImpl.class);
                    intent.putExtra("url", getReturnUrl());
                    startActivity(intent);

                    if (AppConfig.RestoreState.doingRestoreLogin) {
                        // Success in restore mode records status 4; the restore flag itself is not
                        // cleared here.
                        PreferenceHelper.setRestoreLoginStatus(requireContext(), 4);
                        Logger.logInfo("SET RestoreLoginStatus =  4");
                        Logger.logInfo("SignInEncryptedToken OK! StartActivity(MainActivityImpl)");
                    }
                    activity.finish();
                    break;
                case 1:
                    showErrorText(R.string.dialog_msg_login_ng);
                    break;
                case 9:
                    showErrorText(R.string.dialog_msg_withdrawn);
                    break;
                case 2002:
                    showErrorText(R.string.dialog_msg_lock_error);
                    break;
                case 2101:
                    showErrorText(R.string.dialog_msg_login_ng);
                    break;
            }

            // Any non-zero code ends the restore with -200; the network-error branch above uses
            // -900.
            if (AppConfig.RestoreState.doingRestoreLogin) {
                if (apiResponse.getStatus().getReturnCode() != 0) {
                    Logger.logInfo("SignInEncryptedToken ResponseErr! :" + apiResponse.getStatus().getReturnCode());
                    PreferenceHelper.setRestoreLoginStatus(requireContext(), -200);
                    Logger.logInfo("SET RestoreLoginStatus =  -200");
                    AppConfig.RestoreState.doingRestoreLogin = false;
                    Logger.logInfo("DoingRestoreLogin = false");
                }
            }
        }
    }

    /**
     * Adds asid, jwt and the stored return URL as query parameters to MIGRATION_LOGIN_URL;
     * Uri.Builder percent-encodes each value, so a return URL with its own query stays a single
     * parameter.
     */
    private String getReturnUrl() {
        Logger.logInfo("getReturnUrl execution");
        // Prepare URL for server
        String asid = PreferenceHelper.getAsid(requireContext());
        String jwt = PreferenceHelper.getJwt(requireContext());
        String returnUrl = PreferenceHelper.getRetuenUrl(requireContext());

        Uri.Builder uriBuilder = Uri.parse(MIGRATION_LOGIN_URL).buildUpon();
        uriBuilder.appendQueryParameter("asid", asid);
        uriBuilder.appendQueryParameter("jwt", jwt);
        uriBuilder.appendQueryParameter("url", returnUrl);

        return uriBuilder.build().toString();
    }

    /**
     * Runs the same chain as a login tap, but uses the stored ID and password instead of the
     * fields and skips the empty-field and null-number checks; once checkTelNo passes, the number
     * is known to be non-empty.
     */
    private void signInForRestore() {
        Logger.logInfo("migrationSigninForRestore execution");
        //電話番号チェック
        if (!checkTelNo()) {
            return;
        }

        // getTelNo runs a second time to get the value that checkTelNo just verified.
        String tel_no = getTelNo();
        // Set so that a later permission grant replays the login button rather than only filling
        // the password.
        loginRequested = true;
        String fcmToken = PreferenceHelper.getFcmToken(requireContext());
        String userId = PreferenceHelper.getSimpleRegistUserId(requireContext());
        String password = PreferenceHelper.getSimpleRegistPassword(requireContext());
        FcmRegistClient client = new FcmRegistClient();
        client.registerFcm(userId, password, fcmToken, tel_no, this);
        // Status 2 is written as soon as the registration request is sent, before its callback
        // arrives.
        PreferenceHelper.setRestoreLoginStatus(requireContext(), 2);
        Logger.logInfo("SET RestoreLoginStatus =  2");
    }
}
