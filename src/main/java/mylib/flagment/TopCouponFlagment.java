/*
 * Shows the coupon web page in a pager tab and routes every navigation on it out of the WebView.
 * onCreateView sets up the WebView with a JavaScript bridge and an extended user agent.
 * selectedFragment loads the coupon page for the stored user, at most once per ten minutes. The
 * isFirst flag lets that load through unfiltered. After it, commonShouldOverrideUrlLoading sends
 * each link to the QR reader, a PDF viewer, the coupon screen or an outside app.
 */
package mylib.flagment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;

import jp.co.taltaza.parkksbapp.QrActivity;
import jp.co.taltaza.parkksbapp.R;
import jp.co.taltaza.parkksbapp.RnbJavascriptInterface;
import jp.co.taltaza.parkksbapp.SpAppPref;
import jp.co.taltaza.parkksbapp.SpAppURL;
import jp.co.taltaza.parkksbapp.WebCouponActivity;

import mylib.WebViewUtils;

public class TopCouponFlagment extends Fragment {

    private WebView mWebView;
    /**
     * True once selectedFragment has loaded the page into the current WebView; cleared in
     * onDestroyView.
     */
    private Boolean hasLoaded = false;
    /**
     * True from a load request until its page starts; in that window the WebView handles
     * navigations itself.
     */
    private Boolean isFirst = true;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle onSavedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_top_web, null);

        mWebView = (WebView) v.findViewById(R.id.home_webview);

        final WebSettings settings = mWebView.getSettings();
        final Context ctx = getActivity();

        RnbJavascriptInterface jsif = new RnbJavascriptInterface(ctx);
        mWebView.addJavascriptInterface(jsif, "ksbapp");

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // ユーザーエージェントの設定：クーポン用
        String originalUA = settings.getUserAgentString();
        settings.setUserAgentString(originalUA + " KSBApp ksbapp_30001");

        /*
         *  ページ遷移をフック
         */
        mWebView.setWebViewClient(new WebViewClient(){

            // Older-API form of the override below; both skip filtering during the first load.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isFirst) {
                    return false;
                }
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {

                // 最初のページには URL フィルターを適用しない。
                if (isFirst) {
                    return false;
                }

                Uri uri = webResourceRequest.getUrl();
                return commonShouldOverrideUrlLoading(uri.toString());
            }

            // Clearing isFirst here lets redirects before the first page starts load in place,
            // while later taps go through the filter.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // 最初のページの読み込みが始まった
                isFirst = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        return v;
    }

    /**
     * Every path returns true, which stops the WebView from navigating, so after the first page
     * the URL is always passed to another screen or app.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        if (url == null) {
            return true; // 未定義のURLには遷移させない
        }

        // This link loads nothing: it logs an analytics event and opens QrActivity with qrModeKey
        // 1.
        if (url.equals("in-app://qr-reader")) {

            // Firebase
            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("ksb_coupon_qr", params);

            // QR コードリーダーを開始する.
            Intent intent = new Intent(getActivity(), QrActivity.class);
            intent.putExtra("qrModeKey", 1);
            startActivity(intent);
            return true;
        }

        if (url.startsWith("http:") || url.startsWith("https:")) {
            // The PDF check runs first, so a .pdf link under the app URL prefix goes to a viewer
            // rather than the coupon screen.
            if (WebViewUtils.handlePdfLink(url, getActivity())) {
                return true; // PDFがあったので処理した。
            }

            // クーポンAPIのページはクーポン画面で開く
            if (url.startsWith(SpAppURL.URL_FOR_APP)) {
                Intent intent = new Intent(getActivity(), WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);
                return true;
            }

            // その他のページは外部アプリで開く
            Uri uri = Uri.parse(url);
            startActivitySafely(createBrowsableViewIntent(uri));
            return true;
        }

        // Schemes other than http and https also go to an outside app.
        Uri uri = Uri.parse(url);
        startActivitySafely(createBrowsableViewIntent(uri));
        return true;
    }

    private static Intent createBrowsableViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // CATEGORY_BROWSABLE limits matches to activities that accept links from a browser;
        // clearing component and selector keeps the intent implicit.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns at once without an attached activity; otherwise mWebView must already exist from
     * onCreateView.
     */
    public void selectedFragment() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        SharedPreferences sp = SpAppPref.getPref(activity);

        /**
         * Fragmentとして選択された時、毎回loadするとweb画面に負荷がかかるので、10分間は再読み込みしない
         */
        if (hasLoaded) {
            // 最終ロード日時を取得
            Long last_load_date = sp.getLong("GetCouponDate", 0);

            // 10分以内に読み込んでいる場合は再読み込みを行わない
            if (last_load_date != 0) {
                // Returns early when the stored time is later than ten minutes ago: a load 5
                // minutes ago stops here, one 11 minutes ago reloads. A stored 0, or hasLoaded
                // false, always reloads.
                Date loaddate = new Date(last_load_date);
                Date today = new Date();
                Calendar limit = Calendar.getInstance();
                limit.setTime(today);
                limit.add(Calendar.MINUTE, -10);//10分前
                if (loaddate.after(limit.getTime())) {
                    return;
                }
            }
        }

        String targetUrl = SpAppURL.COUPON_TOP
                + sp.getString("USER_ID", "");
        // Raised before loadUrl so this load's own navigations are not filtered.
        isFirst = true;
        mWebView.loadUrl(targetUrl);
        hasLoaded = true;

        // ページの最終読み込み日時を設定(現在日時)
        SharedPreferences.Editor editor = sp.edit();
        Date today = new Date();
        editor.putLong("GetCouponDate", today.getTime());
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null-checked because the WebView is gone between onDestroyView and the next
        // onCreateView.
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();

            // Note: destroy() has already been called on this WebView.
            mWebView = null;
            // The next view then loads even within ten minutes of the last stored load.
            hasLoaded = false;
        }
        super.onDestroyView();
    }

    /**
     * A missing target app is only logged; callers get false either way.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }
}
