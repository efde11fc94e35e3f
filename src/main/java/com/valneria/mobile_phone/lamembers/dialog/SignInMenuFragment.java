/*
 * Sign-in menu screen: once the host activity exists it logs a display event, routes back presses
 * and the back arrow to MainActivityImpl with the return URL saved in preferences, announces the
 * title for accessibility and starts phone registration through
 * PhoneRegistrationHelper.simpleRegist. Permission results for the phone-number request, from the
 * system prompt or the launch-permission request code, re-run that registration when granted and
 * otherwise show a non-cancelable dialog whose OK also returns to MainActivityImpl. The static
 * instance field is the fragment reference that each registration call receives.
 */
package com.valneria.mobile_phone.lamembers.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.RequestCode;
import com.valneria.mobile_phone.lamembers.activity.FragmentBackgroundActivity;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.support.AccessibilityHelper;
import com.valneria.mobile_phone.lamembers.support.AnalyticsLogger;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PermissionUtils;
import com.valneria.mobile_phone.lamembers.support.PhoneRegistrationHelper;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

public class SignInMenuFragment extends BaseFragment {

    /**
     * Static, so it outlives this fragment and points at the latest instance whose
     * onActivityCreated ran; every simpleRegist call here is handed this reference.
     */
    private static Fragment instance;
    private Activity mActivity;

    /**
     * Kept from onCreateView because onActivityCreated looks up the back arrow through it.
     */
    private View rootView;

    // ─── ライフサイクル ────────────────────────────────────────────────────────

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Logger.logInfo("onActivityCreated execution");
        super.onActivityCreated(savedInstanceState);
        // Analytics Display イベント
        new AnalyticsLogger().logEvent(requireContext(), "Register & Login", "Display");

        mActivity = requireActivity();
        instance = this;

        // 戻るキー処理
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                openMainWithReturnUrl();
            }
        });

        rootView.findViewById(R.id.backarrow).setOnClickListener(v -> onBackClicked(v));

        PhoneRegistrationHelper helper = new PhoneRegistrationHelper();
        new AccessibilityHelper().announceForAccessibility(
                requireActivity(),
                getString(R.string.sign_in_menu_title));
        // Registration starts only after instance is assigned above, since simpleRegist is handed
        // that field.
        helper.simpleRegist(instance, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("onCreateView execution");
        // container の既存子ビューをクリア
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.fragment_sign_in_menu, container, false);
        return rootView;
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
        // Ignores resultCode and re-reads READ_PHONE_NUMBERS from the system.
        if (requestCode == RequestCode.LAUNCH_APP_PERMISSION_REQUEST_CODE.ordinal()) {
            if (PermissionUtils.hasPermissions(requireContext(), Manifest.permission.READ_PHONE_NUMBERS)) {
                PhoneRegistrationHelper helper = new PhoneRegistrationHelper();
                helper.simpleRegist(instance, "");
            } else {
                showDialog(R.string.permission_lack_description);
            }
        }
    }

    // ─── 権限 ─────────────────────────────────────────────────────────────

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.logInfo("onRequestPermissionsResult execution");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, is ignored; allZero
        // means every result equals PERMISSION_GRANTED.
        if (requestCode == RequestCode.TEL_NO_PERMISSION_REQUEST_CODE.ordinal() && grantResults.length != 0) {
            if (PermissionUtils.allZero(grantResults)) {
                PhoneRegistrationHelper helper = new PhoneRegistrationHelper();
                helper.simpleRegist(instance, "");
            } else {
                showDialog(R.string.permission_lack_description);
            }
        }
    }

    // ─── ダイアログ ───────────────────────────────────────────────────────────

    private void showDialog(int messageResId) {
        Logger.logInfo("showDialog execution");
        // Replaces any dialog already up, so the field that BaseFragment dismisses holds one
        // dialog at most.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new CustomDialog(requireActivity());
        dialog.setMessage(messageResId);
        dialog.setPositiveButton(R.string.ok, this::onDialogOk);
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    // ─── クリックハンドラ ─────────────────────────────────────────────────

    private void onBackClicked(View anchor) {
        openMainWithReturnUrl();
    }

    private void onDialogOk(View v) {
        // Clears the host activity's accessibility text before leaving.
        FragmentBackgroundActivity.setAccessibilityText("");
        openMainWithReturnUrl();
    }

    // ─── 遷移 ──────────────────────────────────────────────────────────────────

    /**
     * 保存済みの戻り先URLでメイン画面に戻る
     */
    private void openMainWithReturnUrl() {
        Logger.logInfo("back execution");
        // The URL comes from preferences, where PreLoginCheckFragment saved it before showing this
        // screen, rather than from arguments.
        String returnUrl = PreferenceHelper.getRetuenUrl(requireContext());
        Intent mainIntent = new Intent(requireActivity(), MainActivityImpl.class);
        mainIntent.putExtra("url", returnUrl);
        startActivity(mainIntent);
        // mActivity is set in onActivityCreated before any handler that reaches this method is
        // registered.
        mActivity.finish();
    }
}
