/*
 * Permission step of a restore login: after its view is created it checks whether READ_SMS or
 * READ_PHONE_NUMBERS is granted and shows a non-cancelable dialog whose button either continues,
 * requests READ_PHONE_NUMBERS, or opens the app's settings page. Each permission outcome ends in
 * waitForFcmTokenThenStart, which starts MainActivityImpl at once when a token is stored, or after
 * fetching one from Firebase Messaging. A refused permission also marks the restore as failed in
 * preferences and clears the stored JWT before continuing. pendingRecheck carries the settings
 * round trip: it is set before leaving and consumed in onResume to run the check again.
 */
package com.valneria.mobile_phone.lamembers.dialog;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.RequestCode;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.fcm.FcmTokenHelper;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PermissionUtils;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class RestorePermissionFragment extends BaseFragment {

    /**
     * True only between opening the settings page and the next onResume, so ordinary resumes do
     * not re-run the check.
     */
    private boolean pendingRecheck = false;

    // ─── ライフサイクル ────────────────────────────────────────────────────────

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.logInfo("onViewCreated execution");
        super.onViewCreated(view, savedInstanceState);
        checkTelPermissions();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.logInfo("onCreate execution");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Logger.logInfo("onDestroy execution");
        super.onDestroy();
        // ダイアログの破棄はBaseFragment.onDestroyViewの共通処理に委譲
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("onCreateView execution");
        return inflater.inflate(R.layout.fragment_pre_login_check, container, false);
    }

    @Override
    public void onResume() {
        Logger.logInfo("onResume execution");
        super.onResume();
        // Cleared before re-checking so a later resume does not start another dialog round.
        if (pendingRecheck) {
            pendingRecheck = false;
            checkTelPermissions();
        }
    }

    // ─── 権限 ─────────────────────────────────────────────────────────────

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.logInfo("onRequestPermissionsResult execution");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal() && grantResults.length != 0) {
            // A refusal does not stop the flow: the restore is recorded with status -100, the
            // process-wide flag is cleared and the JWT is overwritten with an empty string, then
            // MainActivityImpl starts just as after a grant.
            if (!PermissionUtils.allZero(grantResults)) {
                PreferenceHelper.setRestoreLoginStatus(requireContext(), -100);
                Logger.logInfo("onRestoreFinished(): SET RestoreLoginStatus =  -100");
                AppConfig.RestoreState.doingRestoreLogin = false;
                Logger.logInfo( "DoingRestoreLogin = false");
                PreferenceHelper.setJwt(requireContext(),"");
            }
            waitForFcmTokenThenStart();
        }
    }

    private void checkTelPermissions() {
        Logger.logInfo("chkPermission execution");
        TelephonyManager tm = (TelephonyManager) requireActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Either READ_SMS or READ_PHONE_NUMBERS counts as enough; with both missing, the branch
        // below picks the dialog from what the system and preferences say about earlier requests.
        boolean phoneAllowed = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_NUMBERS)
                == PackageManager.PERMISSION_GRANTED;
        if (!phoneAllowed) {
            // The system asks for a rationale after an earlier denial, so this dialog's button
            // requests the permission again directly.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_NUMBERS)) {
                if (dialog != null) dialog.dismiss();
                dialog = new CustomDialog(requireActivity());
                dialog.setMessage(R.string.dialog_msg_restore_tel_permission_none);
                dialog.setPositiveButton(R.string.next, this::requestTelPermission);
            } else if (!PreferenceHelper.isFirstPermissionCheckReadPhoneNumbers(requireContext())) {
                showNeverAskAgainDialog();
                return;
            } else {
                // First request ever: tapping next clears the first-check flag, so a later denial
                // without rationale reaches the settings branch above.
                if (dialog != null) dialog.dismiss();
                dialog = new CustomDialog(requireActivity());
                dialog.setMessage(R.string.dialog_msg_restore_tel_permission_none);
                dialog.setPositiveButton(R.string.next, this::onRationaleSkipOk);
            }
        } else {
            // Permission already granted, so the dialog only confirms and continues.
            if (dialog != null) dialog.dismiss();
            dialog = new CustomDialog(requireActivity());
            dialog.setMessage(R.string.dialog_msg_restore_tel_permission_exist);
            dialog.setPositiveButton(R.string.next, this::onPermissionExistOk);
        }
        // Shared tail for the three dialogs built above; the settings branch has already returned.
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    private void requestTelPermission(View view) {
        requestPermissions(
                new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal());
    }

    private void onRationaleSkipOk(View view) {
        // Cleared before requesting, so every later check without a rationale is treated as a
        // prior refusal.
        PreferenceHelper.setFirstPermissionCheckReadPhoneNumbers(requireContext(), false);
        requestPermissions(
                new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal());
    }

    private void onPermissionExistOk(View view) {
        waitForFcmTokenThenStart();
    }

    private void openAppSettings(View unused) {
        // Builds a package: URI naming this app, which opens its app-details settings page.
        String packageUri = "package:" + requireActivity().getPackageName().toString();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageUri));
        // Checked again in onResume, on the way back from the settings.
        pendingRecheck = true;
        // The return is handled by the pendingRecheck path in onResume, which runs the whole check
        // again.
        startActivityForResult(intent, RequestCode.LAUNCH_APP_PERMISSION_REQUEST_CODE.ordinal());
    }

    private void onFcmTokenReady(Task<String> task) {
        // A failed fetch only logs; MainActivityImpl starts either way, unless the screen is gone.
        if (!task.isSuccessful()) {
            Logger.logDebug("GetToken After Toast: getToken is not success.");
        } else {
            String token = task.getResult();
            Logger.logDebug("GetToken After Toast: getToken is success.");
            // Uses the application instance, so storing the token does not depend on the fragment
            // still being attached.
            new FcmTokenHelper().storeFcmToken(
                    AtFwebSiteApplication.getInstance(), token);
        }
        if (isAdded()) {
            startMainActivity();
        }
    }

    // ─── ファクトリ ───────────────────────────────────────────────────────

    public static RestorePermissionFragment newInstance(int flag, Bundle args) {
        Logger.logDebug("newInstance execution");
        RestorePermissionFragment fragment = new RestorePermissionFragment();
        // A caller-supplied bundle is used as is, gaining a "flag" entry, and becomes the
        // fragment's arguments; null gets a fresh bundle.
        Bundle bundleArgs = args != null ? args : new Bundle();
        bundleArgs.putInt("flag", flag);
        fragment.setArguments(bundleArgs);
        return fragment;
    }

    // ─── ダイアログ ───────────────────────────────────────────────────────────

    private void showNeverAskAgainDialog() {
        Logger.logInfo("onLoginNeverAskAgain execution");
        if (dialog != null) dialog.dismiss();
        dialog = new CustomDialog(requireActivity());
        dialog.setMessage(R.string.dialog_msg_restore_tel_permission_none);
        dialog.setPositiveButton(R.string.next, this::openAppSettings);
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    // ─── 遷移 ──────────────────────────────────────────────────────────────────

    private void startMainActivity() {
        Logger.logInfo("startMainActivityImpl execution");
        // Finishing the host activity removes this screen, so going back from MainActivityImpl
        // does not return here.
        startActivity(new Intent(requireActivity(), MainActivityImpl.class));
        requireActivity().finish();
    }

    private void waitForFcmTokenThenStart() {
        Logger.logInfo("waitAndStartMainActivityImpl execution");
        String fcmToken = PreferenceHelper.getFcmToken(requireActivity());
        // An empty stored token means none has been saved yet, so one is fetched asynchronously
        // behind a long toast, and onFcmTokenReady continues the flow.
        if (fcmToken.isEmpty()) {
            Toast.makeText(getContext(), R.string.getting_fcmtoken_toast, Toast.LENGTH_LONG).show();
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(this::onFcmTokenReady);
        } else {
            startMainActivity();
        }
    }
}
