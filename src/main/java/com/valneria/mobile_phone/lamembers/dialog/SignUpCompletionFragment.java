/*
 * Sign-up completion step: when the host activity is ready it logs a display event, builds a URL
 * carrying the stored JWT, the encrypted phone number and a fixed sid, starts MainActivityImpl
 * with it as the "url" extra and finishes the host activity. newInstance gives it an empty
 * argument bundle.
 */
package com.valneria.mobile_phone.lamembers.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.activity.MainActivityImpl;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.AesCipherUtil;
import com.valneria.mobile_phone.lamembers.support.AnalyticsLogger;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;

/**
 * 新規会員登録完了画面。
 * onActivityCreated にて完了URLを構築してメイン画面へ遷移する。
 */
public class SignUpCompletionFragment extends BaseFragment {

    /**
     * Computed once when the class is initialized, so AppConfig's base URL is read only at that
     * time.
     */
    private static final String SIGN_UP_URL_BASE = AppConfig.getBaseUrl() + "/android/easyRegister2";

    private View rootView;

    // ─── ライフサイクル ────────────────────────────────────────────────────────

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Logger.logInfo("onActivityCreated execution");
        super.onActivityCreated(savedInstanceState);
        new AnalyticsLogger().logEvent(requireContext(), "Registered", "Display");
        // 完了URLを構築してメイン画面へ遷移
        Intent mainIntent = new Intent(requireActivity(), MainActivityImpl.class);
        // buildReturnUrl also raises the completion toasts, so they appear just before the main
        // screen starts.
        mainIntent.putExtra("url", buildReturnUrl());
        startActivity(mainIntent);
        requireActivity().finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.logInfo("onCreate execution");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("onCreateView execution");
        rootView = inflater.inflate(R.layout.fragment_sign_up_completion, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        Logger.logInfo("onResume execution");
        super.onResume();
    }

    // ─── ファクトリ ───────────────────────────────────────────────────────

    public static SignUpCompletionFragment newInstance() {
        Logger.logInfo("SignUpCompletionFragment execution");
        SignUpCompletionFragment fragment = new SignUpCompletionFragment();
        // An empty bundle, so getArguments does not return null for this fragment even though
        // nothing here reads it.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    // ─── URL構築 ──────────────────────────────────────────────────────────────

    /**
     * 完了時にメイン画面へ遷移するURLを構築する。
     * JWT・電話番号を含むクエリパラメータを付与する。
     */
    private String buildReturnUrl() {
        Logger.logInfo("getReturnUrl execution");
        Toast.makeText(requireContext(), R.string.toast_easy_register, Toast.LENGTH_LONG).show();
        Toast.makeText(requireContext(), R.string.toast_easy_register, Toast.LENGTH_SHORT).show();

        String jwt = PreferenceHelper.getJwt(requireContext());
        String telno = PreferenceHelper.getTelno(requireContext());
        // Only a non-empty number is encrypted; null or empty is passed to the query unchanged.
        if (telno != null && !telno.isEmpty()) {
            telno = AesCipherUtil.encryptWithDefaultKey(telno);
        }

        // Uri.Builder percent-encodes each value, so characters in the JWT or the encrypted number
        // stay inside their parameter; the result has the form
        // base/android/easyRegister2?jwt=…&telno=…&sid=community.
        return Uri.parse(SIGN_UP_URL_BASE)
                .buildUpon()
                .appendQueryParameter("jwt", jwt)
                .appendQueryParameter("telno", telno)
                .appendQueryParameter("sid", "community")
                .build()
                .toString();
    }
}
