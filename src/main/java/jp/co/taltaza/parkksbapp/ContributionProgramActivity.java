/*
 * Shows a web page listing contribution programs and turns each link tap into a native screen or
 * an external view. onCreate builds the WebView in code, configures it in initWebView, then loads
 * the list URL. The WebViewClient sends navigations to commonShouldOverrideUrlLoading, which picks
 * ContributionActivity, ContributionCustomActivity or an ACTION_VIEW intent by URL scheme. The
 * WebView follows the activity's resume, pause and destroy, and the back key or header arrow
 * closes the screen instead of going back in page history.
 */
package jp.co.taltaza.parkksbapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import mylib.ServerErrorDialog;
import mylib.SslAlertDialog;

public class ContributionProgramActivity extends BaseAppCompatActivity {
    /* for DEBUG and LOG */
    static final boolean DEBUG = false;
    static final String TAG = "CProgramActivity";

    private WebView mWv;
    private FrameLayout mMainContents;
    private FirebaseAnalytics mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        mAnalytics = FirebaseAnalytics.getInstance(this);
        mMainContents = (FrameLayout) this.findViewById(R.id.contents_frame);
        try {
            mWv = new WebView(this);
        } catch (Resources.NotFoundException e) {
            // System WebViewのバージョンによってはコンテキストの違いでランタイムエラーが発生する
            // ApplicationContextでWebViewを無理矢理生成　大丈夫な理由不明
            mWv = new WebView(this.getApplicationContext());
        }
        // init WebView.
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The WebView is added at index 0 of the frame, beneath its other children. It is
        // configured before loadUrl so that the client and user agent already apply to the first
        // request.
        initWebView();
        // call URL.
        mWv.loadUrl(SpAppURL.CONTRIBUTION_PROGRAM_LIST);

        // 閉じるボタンを表示しない
        this.findViewById(R.id.ic_close).setVisibility(View.GONE);

        // 矢印クリックで一つ前の画面に戻る
        this.findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This event name differs from the one logged for each link tap in
                // commonShouldOverrideUrlLoading.
                mAnalytics.logEvent("ksb_scoop_select_prev", new Bundle());
                finish();
            }
        });

    }

    /* オプションキーのキーイベント無効化 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
            /* 戻るキーで画面を終了する */
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Consuming the back key means the WebView's page history is never walked back;
                // any back press closes the screen.
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mWv is null after onDestroy, hence the check before forwarding lifecycle calls.
        if (mWv != null)
            mWv.onResume();
    }

    // Pause
    @Override
    protected void onPause() {
        super.onPause();
        if (mWv != null)
            mWv.onPause();
    }

    /**
     * WebViewアクティビティ破棄時の処理<br>
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWv != null) {
            // The view is detached from the frame before it is destroyed, and the field is then
            // nulled so that the null checks in onResume and onPause skip it.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    // 旧APIと新APIで実装に違いがあるので仕方なく2つ用意
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        /* Set Webview-Client */
        mWv.setWebViewClient(new WebViewClient() {
            // Both overloads call the same handler, so whichever one the platform invokes gives
            // the same result.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            /** SslError発生時の処理<br> */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //ダイヤログ表示
                SslAlertDialog dialog = new SslAlertDialog(handler, ContributionProgramActivity.this);
                dialog.show();
            }

            /** エラーダイアログ表示 */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The ERROR_ constants of WebViewClient are all negative, so any of them triggers
                // the blank page and dialog, while a non-negative code is ignored.
                if (errorCode < 0) {
                    //loaddataをキャンセルする
                    view.loadData("", "text/html", "utf-8");
                    //エラーダイアログを表示する
                    ServerErrorDialog.createServerErrorDialog(ContributionProgramActivity.this).show();
                }
            }
        });

        /*  Set Webview-Settings */
        WebSettings webSettings = mWv.getSettings();
        /* Enable JavaScript */
        webSettings.setJavaScriptEnabled(true);
        //Ordinary browsers do not use thw viewport tag.
        webSettings.setUseWideViewPort(true);
        // Support for zoom
        webSettings.setBuiltInZoomControls(true);
        // 表示を画面サイズに合わせる。
        webSettings.setLoadWithOverviewMode(true);
        //スクロールバーの消去
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        //UserAgent変更
        String defaultUserAgent = webSettings.getUserAgentString();
        // The app tag is appended with no separating space, so the agent string ends directly in
        // ksbapp_30001.
        defaultUserAgent += AppModel.KSB_USER_AGENT;
        webSettings.setUserAgentString(defaultUserAgent);
    }

    /**
     * WebViewのPageを遷移させる<br>
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        // Every branch returns true, so no URL passed here is loaded by the WebView itself; each
        // one is handed to an intent instead.
        Uri contributionUrl = Uri.parse(url);
        String scheme = contributionUrl.getScheme();
        // Missing id or name parameters come back as null and are passed on as null extras.
        String program_id = contributionUrl.getQueryParameter("id");
        String program_name = contributionUrl.getQueryParameter("name");

        // Logged for every intercepted URL, including those that go on to another app.
        mAnalytics.logEvent("ksb_scoop_select_next", new Bundle());

        // The scheme picks the target. default opens ContributionActivity, custom also passes
        // layout_id to ContributionCustomActivity, and anything else goes out through ACTION_VIEW.
        // The comparison is case-sensitive, and a null scheme falls to the last branch.
        if ("default".equals(scheme)) {
            Intent contributionIntent = new Intent(ContributionProgramActivity.this, ContributionActivity.class);
            contributionIntent.putExtra("program_id", program_id);
            contributionIntent.putExtra("program_name", program_name);
            startActivity(contributionIntent);
            return true;
        } else if ("custom".equals(scheme)) {
            String layout_id = contributionUrl.getQueryParameter("layout_id");
            Intent contributionIntent = new Intent(ContributionProgramActivity.this, ContributionCustomActivity.class);
            contributionIntent.putExtra("program_id", program_id);
            contributionIntent.putExtra("program_name", program_name);
            contributionIntent.putExtra("layout_id", layout_id);
            startActivity(contributionIntent);
            return true;
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, contributionUrl);
            startActivitySafely(intent);
            return true;
        }

    }

    /**
     * スキーム無しURLに対応するためのセーフティ実装.<br>
     *
     * @param intent Intent
     * @return boolean
     */
    boolean startActivitySafely(Intent intent) {
        // A missing handler app is swallowed, so an unhandled link does nothing. The method
        // returns false in every case, and its caller ignores the value.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }
}
