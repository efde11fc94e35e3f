/*
 * Gate shown before sign-in: once its view exists it checks that the SIM is ready and, if so,
 * saves the return URL and launch item from its arguments to preferences and replaces itself with
 * the sign-in menu or the migration sign-in screen. A SIM that is not ready, or a phone-number
 * permission that was refused, shows a non-cancelable dialog whose OK sends the user back to
 * MainActivityImpl with the argument URL and finishes the host activity. The dialog field
 * inherited from BaseFragment holds whichever dialog is up. Create it through newInstance so the
 * "url" and "launch_item" arguments exist.
 */
package com.valneria.mobile_phone.lamembers.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.RequestCode;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PermissionUtils;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

public class PreLoginCheckFragment extends BaseFragment {

    /**
     * Host activity, captured in onActivityCreated, which runs after onViewCreated;
     * openMainActivity finishes it and is reached only from dialog buttons tapped later, so the
     * field is set by then.
     */
    private Activity mActivity;

    // ─── ライフサイクル ────────────────────────────────────────────────────────

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.logInfo("onViewCreated execution");
        super.onViewCreated(view, savedInstanceState);
        // Starts the check each time the view is created; a ready SIM moves straight on to the
        // next fragment.
        proceedIfSimReady();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Logger.logInfo("onActivityCreated execution");
        super.onActivityCreated(savedInstanceState);
        mActivity = requireActivity();
    }

    @Override
    public void onResume() {
        Logger.logInfo("onResume execution");
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("onActivityResult execution");
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to the launch-permission request code and ignores resultCode, re-reading
        // READ_PHONE_NUMBERS directly from the system.
        if (requestCode == RequestCode.LAUNCH_APP_PERMISSION_REQUEST_CODE.ordinal()) {
            if (PermissionUtils.hasPermissions(requireContext(), Manifest.permission.READ_PHONE_NUMBERS)) {
                proceedIfSimReady();
            } else {
                showPermissionDeniedDialog();
            }
        }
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

    // ─── 権限 ─────────────────────────────────────────────────────────────

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.logInfo("onRequestPermissionsResult execution");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, is ignored rather than
        // treated as a denial; allZero means every entry equals PERMISSION_GRANTED, which is 0.
        if (requestCode == RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal() && grantResults.length != 0) {
            if (PermissionUtils.allZero(grantResults)) {
                proceedIfSimReady();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    // ─── ダイアログ ───────────────────────────────────────────────────────────

    private void showPermissionDeniedDialog() {
        // Drops any dialog already showing so two dialogs do not stack; the new one is
        // non-cancelable, so OK is the only way out.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new CustomDialog(requireActivity());
        dialog.setMessage(R.string.dialog_msg_permission_denied);
        dialog.setPositiveButton(R.string.ok, this::onPermissionDeniedOk);
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    private void onPermissionDeniedOk(View view) {
        openMainActivity();
    }

    // ─── 遷移 ──────────────────────────────────────────────────────────────────

    /**
     * SIMチェック → 問題なければ次画面へ
     */
    private void proceedIfSimReady() {
        // Nothing else happens on a false result, because the SIM dialog is already up and its OK
        // leaves the screen.
        if (checkSimReady()) {
            showNextFragment();
        }
    }

    /**
     * SIMカード状態チェック。SIMが利用可能でなければダイアログを表示しMainActivityへ戻す。
     */
    private boolean checkSimReady() {
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // SIM_STATE_READY is the only accepted state; absent, locked or unknown SIMs all take the
        // dialog path.
        if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            dialog = new CustomDialog(requireActivity());
            dialog.setMessage(R.string.dialog_msg_no_sim);
            dialog.setPositiveButton(R.string.ok, this::onSimDialogOk);
            dialog.setCancelable(false);
            dialog.showDialog();
            return false;
        }
        return true;
    }

    private void onSimDialogOk(View view) {
        // When a restore login is in progress it is ended here: the stored restore-login status is
        // set to 11 and the process-wide flag cleared before leaving.
        if (AppConfig.RestoreState.doingRestoreLogin) {
            PreferenceHelper.getRestoreLoginStatus(requireContext());
            PreferenceHelper.setRestoreLoginStatus(requireContext(), 11);
            Logger.logInfo("SET RestoreLoginStatus =  11");
            AppConfig.RestoreState.doingRestoreLogin = false;
            Logger.logInfo("DoingRestoreLogin = false");
        }
        openMainActivity();
    }

    private void showNextFragment() {
        // Arguments are persisted first because SignInMenuFragment reads the return URL back from
        // preferences after this fragment has been replaced.
        saveReturnInfo();
        // 起動項目が "1" ならサインインメニューを表示する
        Fragment next = "1".equals(PreferenceHelper.getLaunchItem(requireContext()))
                ? new SignInMenuFragment()
                : MigrationSignInFragment.newInstanceWithOptions(false, true);
        replaceFragment(next);
    }

    // ─── ファクトリ ───────────────────────────────────────────────────────

    public static PreLoginCheckFragment newInstance(String url, String launchItem) {
        Logger.logDebug("newInstance execution");
        // Either value may be null; saveReturnInfo later writes both to preferences unchanged.
        PreLoginCheckFragment fragment = new PreLoginCheckFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("launch_item", launchItem);
        fragment.setArguments(args);
        return fragment;
    }

    private void openMainActivity() {
        Logger.logInfo("back execution");
        // Uses the URL from the arguments, not from preferences, since saveReturnInfo runs only on
        // the success path and has not run when the SIM or permission check fails.
        String returnUrl = getArguments().getString("url");
        Intent mainIntent = new Intent(requireActivity(), MainActivityImpl.class);
        mainIntent.putExtra("url", returnUrl);
        startActivity(mainIntent);
        mActivity.finish();
    }

    /**
     * フラグメントを置換し、状態保存後でも安全に処理する
     */
    private void replaceFragment(Fragment fragment) {
        // commit throws IllegalStateException once the activity has saved its state; the retry
        // with commitAllowingStateLoss still performs the replace, but it can be lost if the
        // activity is recreated.
        try {
            FragmentTransaction fragTran = requireActivity().getSupportFragmentManager().beginTransaction();
            fragTran.replace(R.id.fragmentContainerView, fragment);
            fragTran.commit();
        } catch (IllegalStateException e) {
            FragmentTransaction fragTran = requireActivity().getSupportFragmentManager().beginTransaction();
            fragTran.replace(R.id.fragmentContainerView, fragment);
            fragTran.commitAllowingStateLoss();
        }
    }

    private void saveReturnInfo() {
        Logger.logInfo("setReturnInfo execution");
        String url = getArguments().getString("url");
        String launchItem = getArguments().getString("launch_item");
        PreferenceHelper.setRetuenUrl(requireContext(), url);
        PreferenceHelper.setLaunchItem(requireContext(), launchItem);
    }
}
