/*
 * Shows the terms of use in a WebView under a toolbar with a back arrow, loading the URL from
 * AppConfig. A link whose URL does not start with a whitelisted prefix is sent to an external
 * ACTION_VIEW activity and is not loaded in the WebView. A back callback registered in onCreate
 * steps back through WebView history, or pops this fragment when there is no history or the page
 * failed. The loadFailed field, shared between the WebViewClient and that callback, decides which
 * happens, and onDestroy removes the callback.
 */
package com.valneria.mobile_phone.lamembers.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.config.WebViewUrlWhitelist;
import com.valneria.mobile_phone.lamembers.support.AnalyticsLogger;
import com.valneria.mobile_phone.lamembers.support.Logger;

import java.util.List;
import java.util.Objects;

/**
 * 利用規約フラグメント。
 */
public class TermsOfUseFragment extends Fragment {

    private WebView webView;
    private OnBackPressedCallback backCallback;
    /**
     * Set when the main frame fails and never reset, so from then on back always leaves the
     * fragment.
     */
    private Boolean loadFailed = false;

    private void popBackStack() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * URLがアプリ外か判定する。
     *
     * @param url URL。
     * @return 判定結果。
     */
    private boolean isExternalUrl(final String url) {
        Logger.logInfo("checkBrowserUrl execution");

        List<String> urls;
        // 許可URLの一覧を取得
        WebViewUrlWhitelist whiteList = new WebViewUrlWhitelist();
        urls = whiteList.getWebViewUrls();

        // Matching is a plain string prefix test, and an empty whitelist makes every URL external.
        for (String allowedUrl : urls) {
            // 許可URLから始まっていたらフォローする
            if (url.startsWith(allowedUrl)) {
                return false;
            }
        }
        // アプリ外のURL
        return true;
    }

    /**
     * URL処理。
     *
     * @param url URL。
     * @return 判定結果。
     */
    private boolean handleUrlLoading(final Uri url) {
        // Returning true stops the WebView loading the URL itself. If no activity can open an
        // external URL, the failure is logged and the URL is still not loaded.
        Logger.logInfo("handleOverrideUrlLoading execution");
        Logger.logDebug("handleOverrideUrlLoading uri:" + url.toString());

        // アプリ外のURLか判定
        if (isExternalUrl(url.toString())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Logger.logError("startActivity failed:" + e);
            }
            return true;
        }
        return false;
    }

    private void onNavigationClick(final View v) {
        popBackStack();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.logInfo("onCreate execution");
        super.onCreate(savedInstanceState);
        // Registered with this fragment as lifecycle owner, so it only intercepts back presses
        // while the fragment is at least started.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // After a main-frame failure, or with no history, back pops this fragment;
                // otherwise it goes back one WebView page.
                if (loadFailed || !webView.canGoBack()) {
                    popBackStack();
                } else {
                    webView.goBack();
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("onCreateView execution");
        AnalyticsLogger analyticsLogger = new AnalyticsLogger();
        analyticsLogger.logEvent(requireContext(), "Terms of service/Start", "Display");

        View rootView = inflater.inflate(R.layout.fragment_permission_for_use_detail,
                container, false);

        ViewStub viewStub = rootView.findViewById(R.id.text_context_vs);
        // The WebView lives inside the view inflated from the stub, not directly in rootView.
        View view = viewStub.inflate();

        Toolbar toolbar = rootView.findViewById(R.id.detail_title_tb);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        // Enabling home-as-up shows a navigation button; its icon, spoken label and click handler,
        // which pops the back stack, are set next.
        Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_backarrow);
        toolbar.setNavigationContentDescription(R.string.tts_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        //WebView
        webView = view.findViewById(R.id.agree_webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //UserAgent
        String userAgent = webSettings.getUserAgentString();
        // A fixed marker and the configured suffix are appended to the WebView's default user
        // agent.
        userAgent = userAgent + " arrowslifeApl_2.1" + AppConfig.userAgentSuffix;
        webSettings.setUserAgentString(userAgent);

        //キャッシュモードの設定
        //利用規約ページ上のリンクをクリックした場合、戻るボタンを操作すると、ロード失敗時の画面ではなく正しい画面が表示されるようにするため、ネットワークに接続して正しくデータを取得できなかった場合でもキャッシュは利用しない
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //WebViewClient
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                // Only the page itself failing replaces it; an image or script that fails does not.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    // Only the first newline of the error text becomes <br>; any later newlines
                    // stay as they are. The page is replaced with this HTML loaded as data with no
                    // base URL.
                    view.loadDataWithBaseURL(null, getResources().getString(R.string.dialog_msg_network_error).replaceFirst("\n", "<br>"), "text/html", "utf-8", null);
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
                // HTTP error statuses on the page get the same replacement as network failures.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    view.loadDataWithBaseURL(null, getResources().getString(R.string.dialog_msg_network_error).replaceFirst("\n", "<br>"), "text/html", "utf-8", null);
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // The URL is reparsed into a Uri for handleUrlLoading, whose result decides
                // whether the WebView loads the link.
                Uri url = Uri.parse(request.getUrl().toString());
                return handleUrlLoading(url);
            }
        });

        String url = AppConfig.getTermsOfUseUrl();
        webView.loadUrl(url);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removal here stops the callback intercepting back presses once this fragment is
        // destroyed.
        backCallback.remove();
        super.onDestroy();
    }
}
