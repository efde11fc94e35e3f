package com.valneria.mobile_phone.lamembers.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.RequestCode;
import com.valneria.mobile_phone.lamembers.activity.FragmentBackgroundActivity;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.dialog.CustomDialog;
import com.valneria.mobile_phone.lamembers.dialog.MigrationSignInFragment;
import com.valneria.mobile_phone.lamembers.dialog.SignUpCompletionFragment;
import com.valneria.mobile_phone.lamembers.support.fcm.FcmRegistClient;
import com.valneria.mobile_phone.lamembers.support.fcm.RegistResult;
import com.valneria.mobile_phone.lamembers.support.fcm.StatusWrapper;
import com.valneria.mobile_phone.lamembers.signin.ApiResponse;
import com.valneria.mobile_phone.lamembers.signin.ApiResult;
import com.valneria.mobile_phone.lamembers.signin.SignInTokenHelper;

/**
 * Helper class for handling phone-based registration process.
 * Implements SignInCallback and RegistCallback interfaces to manage authentication and device registration.
 */
public class PhoneRegistrationHelper implements SignInTokenHelper.SignInCallback, FcmRegistClient.RegistCallback {
    /**
     * Holds the token passed to simpleRegist, not the device number; onChangeTelNoNegative and
     * goToMainActivity read it.
     */
    private String            telNo;
    /**
     * Set by simpleRegist, and every dialog and navigation step goes through it, so simpleRegist
     * must run before any other method here.
     */
    public Fragment fragment;
    /**
     * The one dialog this helper tracks; most show methods dismiss it before replacing it, so only
     * one stays on screen.
     */
    protected CustomDialog dialog = null;

    /**
     * Shows a dialog explaining how to enable phone permissions in device settings.
     */
    private void showNeverAskAgainDialog(){
        Logger.logInfo("onLoginNeverAskAgain execution");
        if (dialog != null){
            dialog.dismiss();
        }
        dialog = new CustomDialog(fragment.requireActivity());
        dialog.setMessage(R.string.dialog_msg_tel_permission_usage_kantan_sign_up);
        // Reached when the system will no longer show the permission prompt, so the user is sent
        // to the app's settings screen instead.
        dialog.setPositiveButton(R.string.next, this::openAppSettings);
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    /**
     * Displays an information dialog with a specific message.
     * 
     * @param msg Resource ID of the message to display
     */
    private  void showDialog(int msg){
        Logger.logInfo("showDialog execution");
        if (dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        dialog = new CustomDialog(fragment.requireActivity());
        dialog.setMessage(msg);
        // OK always leaves registration: goToMainActivity finishes the current activity.
        dialog.setPositiveButton(R.string.ok,this::goToMainActivity);
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    /**
     * Shows a dialog informing the user that the device is already registered.
     * Offers options to re-register or re-enter credentials.
     * 
     * @param token Telephone number stored when re-registration is chosen
     */
    private void showAlreadyExistDialog(String token) {
        Logger.logInfo("showNgDialog execution");
        dialog = new CustomDialog(fragment.requireActivity());
        dialog.setMessage(R.string.dialog_msg_already_exist);
        // The token is captured here so re-registration stores it as the telephone number.
        dialog.setPositiveButton(R.string.re_registration, view -> onNewRegistClicked(token, view));
        dialog.setNegativeButton(R.string.re_enter_password, this::onNewLoginClicked);
        dialog.showDialog();
    }

    /**
     * Navigates to the sign-up completion fragment.
     */
    private void startCompletionFragment() {
        Logger.logInfo("startCompletionFragment execution");
        // Uses the activity's fragment manager, while startFragment uses the fragment's parent
        // manager; both replace the same container.
        FragmentManager fragmentManager = fragment.requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragmentContainerView, SignUpCompletionFragment.newInstance());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Navigates to a specified sign-in fragment.
     * 
     * @param targetFragment Fragment to navigate to
     */
    private void startFragment(@NonNull Fragment targetFragment) {
        Logger.logInfo("startFragment execution");
        FragmentManager fragmentManager = fragment.getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragmentContainerView, targetFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Checks if the FCM registration response is valid.
     * 
     * @param result Registration result to check
     * @return true if registration was successful, false otherwise
     */
    private boolean checkFcmRegistResponse(RegistResult result) {
        Logger.logInfo("checkResponseFcmRegist execution");
        // On a network error the method returns before the status code is read.
        if (result.isNetworkError()) {
            showDialog(R.string.dialog_msg_network_error);
            return false;
        }

        StatusWrapper errorResult = result.getResponseResult();
        // 0 is success; -1, -2, 2001/2101 and 2002 map to their own dialogs; any other code is
        // logged and shown as a system error.
        int errorInt = errorResult.getStatus().getReturnCode();

        switch (errorInt) {
            case 0:
                return true;
            case -1:
                showDialog(R.string.dialog_msg_system_error);
                return false;
            case -2:
                showDialog(R.string.dialog_msg_maintenance);
                return false;
            case 2001:
            case 2101:
                showDialog(R.string.dialog_msg_login_ng);
                return false;
            case 2002:
                showDialog(R.string.dialog_msg_lock_error);
                return false;
            default:
                Logger.logError(errorResult.toString());
                showDialog(R.string.dialog_msg_system_error);
                return false;
        }
    }

    /**
     * Validates that the provided telephone number matches the stored number.
     * Shows a dialog if they differ.
     * 
     * @param telNo Telephone number to check
     * @return true if numbers match or no stored number exists, false otherwise
     */
    private boolean checkTelNo(String telNo) {
        Logger.logInfo("chkTelNo execution");
        String oldTelno = PreferenceHelper.getTelno(fragment.requireContext());
        // With no stored number (null or empty), any number is accepted.
        if (oldTelno != null && !oldTelno.isEmpty()) {
            if (!oldTelno.equals(telNo)) {
                if (dialog != null){
                    dialog.dismiss();
                }
                dialog = new CustomDialog(fragment.requireActivity());
                dialog.setMessage(R.string.dialog_change_telno);
                // Positive resets the registration and opens migration sign-in; negative resets
                // the account and reruns simpleRegist with the saved token.
                dialog.setPositiveButton(R.string.dialog_change_telno_positive, view -> onChangeTelNoPositive(view));
                dialog.setNegativeButton(R.string.dialog_change_telno_negative, view -> onChangeTelNoNegative(view));
                dialog.setCancelable(false);
                dialog.showDialog();
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves the phone number from the device.
     * Requires the READ_SMS or READ_PHONE_NUMBERS permission.
     * 
     * @return Phone number or special value "NOPERMISSION" if permissions are missing
     */
    @SuppressLint("HardwareIds")
    private String getTelNo() {
        Logger.logInfo("getTelNo execution");
        TelephonyManager tManager = (TelephonyManager) fragment.requireActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The prompt only appears when both permissions are missing; before API 33 either one
        // granted is enough to read the number, from API 33 only READ_PHONE_NUMBERS is.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(fragment.requireContext(), android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) &&
            ContextCompat.checkSelfPermission(fragment.requireContext(), android.Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                // True after an earlier denial that did not block further prompts, so the
                // permission can be requested directly.
                if (fragment.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_NUMBERS)) {
                    if (dialog != null){
                        dialog.dismiss();
                    }
                    dialog = new CustomDialog(fragment.requireActivity());
                    dialog.setMessage(R.string.dialog_msg_tel_permission_usage_kantan_sign_up);
                    dialog.setPositiveButton(R.string.next, this::requestPhoneNumberPermission);
                    dialog.setCancelable(false);
                    dialog.showDialog();
                } else {
                    // shouldShowRequestPermissionRationale is false both before the first request
                    // and after a permanent denial; this flag tells the two apart.
                    boolean isFirstCheckReadPhoneNumbers = PreferenceHelper.isFirstPermissionCheckReadPhoneNumbers(fragment.requireContext());
                    if (isFirstCheckReadPhoneNumbers) {
                        if (dialog != null){
                            dialog.dismiss();
                        }
                        dialog = new CustomDialog(fragment.requireActivity());
                        dialog.setMessage(R.string.dialog_msg_tel_permission_usage_kantan_sign_up);
                        // This button clears the flag, so the next false rationale leads to the
                        // settings dialog.
                        dialog.setPositiveButton(R.string.next, this::requestPhoneNumberPermissionAgain);
                        dialog.setCancelable(false);
                        dialog.showDialog();
                    } else {
                        showNeverAskAgainDialog();
                    }
                }

            // The permission dialog is already showing, so the caller must stop without showing
            // another.
            return "NOPERMISSION";
        }

        SubscriptionManager subscriptionManager =
            (SubscriptionManager) fragment.requireContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // API 33 and later read the default subscription's number; older versions use
        // getLine1Number, which can return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Logger.logDebug("getPhoneNumber:" + subscriptionManager.getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID));
            return subscriptionManager.getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
        }
        Logger.logDebug("getLine1Number:" + tManager.getLine1Number());
        return tManager.getLine1Number();
    }

    /**
     * Handles positive action when changing telephone number.
     * Resets registration and navigates to migration sign-in.
     * 
     * @param view Source view
     */
    private void onChangeTelNoPositive(View view) {
        PreferenceHelper.resetRegistration(fragment.requireContext(), true);
        startFragment(MigrationSignInFragment.newInstanceWithOptions(false, true));
    }

    /**
     * Handles negative action when changing telephone number.
     * Resets account and attempts simple registration.
     * 
     * @param view Source view
     */
    private void onChangeTelNoNegative(View view) {
        PreferenceHelper.resetAccount(fragment.requireContext());
        // Reruns the whole flow with the token from the first call.
        simpleRegist(fragment, telNo);
    }

    /**
     * Processes the FCM registration result and navigates to completion screen if successful.
     * 
     * @param result FCM registration result
     */
    private void handleFcmRegistResult(RegistResult result) {
        // A null result does nothing and shows no dialog.
        if (result != null && checkFcmRegistResponse(result)) {
            startCompletionFragment();
        }
    }

    /**
     * Perform a new registration procedure
     */	
    private void onNewRegistClicked(String telNo, View view) {
        Logger.logInfo("newregist");
        PreferenceHelper.setTelno(fragment.requireActivity(), telNo);
        startCompletionFragment();
    }
    /**
     * Perform a new login procedure
     */	
    private void onNewLoginClicked(View view) {
        Logger.logInfo("newlogin");
        FragmentManager fragmentManager = fragment.requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragmentContainerView, MigrationSignInFragment.newInstance(true));
        transaction.addToBackStack(null);
        transaction.commit();
    }	

    /**
     * Requests permission to read phone numbers.
     * 
     * @param view Source view
     */
    private void requestPhoneNumberPermission(View view) {
            // The request code is the enum ordinal, so reordering RequestCode changes the code the
            // result handler has to match.
            fragment.requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_NUMBERS}, RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal());
    }
    /**
     * Clears the first-check flag and requests permission to read phone numbers.
     * 
     * @param view Source view
     */
    private void requestPhoneNumberPermissionAgain(View view) {
        PreferenceHelper.setFirstPermissionCheckReadPhoneNumbers(fragment.requireContext(), false);
        fragment.requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_NUMBERS}, RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal());
    }
    /**
     * Opens the application settings screen to allow user to change permissions.
     * 
     * @param view Source view
     */
    private void openAppSettings(View view) {
        String url = "package:" + fragment.requireActivity().getPackageName();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(url));
        fragment.startActivityForResult(intent, RequestCode.LAUNCH_APP_PERMISSION_REQUEST_CODE.ordinal());
    }

    /**
     * Navigates to the main activity with the appropriate URL.
     * 
     * @param view Source view
     */
    private void goToMainActivity(View view) {
        // Passes the token field, not the number read from the device.
        FragmentBackgroundActivity.setAccessibilityText(telNo);
        String url = PreferenceHelper.getRetuenUrl(fragment.requireContext());
        Intent intent = new Intent(fragment.requireActivity(), MainActivityImpl.class);
        intent.putExtra("url", url);
        fragment.requireActivity().startActivity(intent);
        // Finishing removes the registration screen from the back stack.
        fragment.requireActivity().finish();
    }


    /**
     * Initiates the simple registration procedure.
     * 
     * @param fragment Fragment that initiated the registration
     * @param token Value kept in the telNo field for the later steps
     */
    public void simpleRegist(@NonNull Fragment fragment, @NonNull String token) {
        Logger.logInfo("simpleRegist execution");
        // Both fields must be set before getTelNo, which uses fragment, and before any dialog
        // callback reads telNo.
        this.fragment = fragment;
        this.telNo = token;
        // This local shadows the field: the local is the device number, the field keeps the token.
        String telNo = getTelNo();
        if (telNo == null || "NOPERMISSION".equals(telNo)) {
            //Cannot get phone number
            if (telNo == null){
                showDialog(R.string.dialog_msg_sign_up_tel_no_error);
            }
            return;
        }
        if (!checkTelNo(telNo)){
            // There is a difference with the phone number registered in preferes.
            return;
        }
        String simpleRegistUserId   = PreferenceHelper.getSimpleRegistUserId(this.fragment.requireContext());
        String simpleRegistPassword = PreferenceHelper.getSimpleRegistPassword(this.fragment.requireContext());
        // Only the empty string counts as missing, so null credentials are treated as present.
        if (!"".equals(simpleRegistUserId) && !"".equals(simpleRegistPassword)) {
            PreferenceHelper.resetRegistration(fragment.requireContext(), false);
        }
        // Stores the device number, not the token.
        PreferenceHelper.setTelno(fragment.requireActivity(), telNo);
        startCompletionFragment();
    }

    /**
     * Callback method for registration requests.
     * Handles different response codes from the server.
     * 
     * @param result Result from registration request
     * @param token Telephone number used for the registration
     */
    @Override
    public void onResult(ApiResult result, String token) {
        // Dialogs and fragment transactions must run on the main thread, and this callback may
        // arrive on another one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null && result.isNetworkError()) {
                    showDialog(R.string.dialog_msg_network_error);
                    return;
                }
                ApiResponse response = result != null ? result.getResponseResult() : null;
                // A missing response shows nothing: the switch only runs when a response exists,
                // so the -2 fallback is never used.
                int status = response != null ? response.getStatus().getReturnCode() : -2;
                if (response != null) {
                    switch (status) {
                        // Any code not listed below, including 0, saves the asid and token and
                        // moves to the completion screen.
                        default:
                            PreferenceHelper.setAsid(fragment.requireActivity(), response.getResult().getEncryptedAsid());
                            PreferenceHelper.setTelno(fragment.requireActivity(), token);
                            String simpleRegistUserId = PreferenceHelper.getSimpleRegistUserId(fragment.requireContext());
                            String simpleRegistPassword = PreferenceHelper.getSimpleRegistPassword(fragment.requireContext());
                            startCompletionFragment();
                            break;
                        case 1:
                        case 2101: {
                            showAlreadyExistDialog(token);
                            break;
                        }
                        // Code 9 stores the token without an asid.
                        case 9:
                            PreferenceHelper.setTelno(fragment.requireActivity(), token);
                            startCompletionFragment();
                            break;
                        case -2:
                            showDialog(R.string.dialog_msg_maintenance);
                            break;
                        case -1:
                            Logger.logError(response.toString());
                            showDialog(R.string.dialog_msg_system_error);
                            break;
                        case 2002:
                            showDialog(R.string.dialog_msg_lock_error);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Callback method for device registration requests.
     * 
     * @param result Result from FCM registration request
     */
    @Override
    public void onRegistered(RegistResult result, String userId, String password, String telNo) {
        // Only the result is used; the three string arguments are ignored.
        new Handler(Looper.getMainLooper()).post(() -> handleFcmRegistResult(result));
    }
}
