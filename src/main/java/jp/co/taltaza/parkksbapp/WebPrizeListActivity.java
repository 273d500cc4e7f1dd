/*
 * Shows the prize list web page in a WebView that is created in code and added to the layout's
 * contents frame. onCreate builds the page URL from stored user settings and loads it. After that,
 * each link the page opens goes through commonShouldOverrideUrlLoading, which either starts
 * PrizeFormActivity for in-app prize links or hands the URL to another app. mLoadingPage is kept
 * by the WebViewClient's page callbacks and lets the back key and onPause cancel a load in
 * progress. isNewActivity links a prize tap to onStop, which then steps the WebView back one page.
 */
package jp.co.taltaza.parkksbapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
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

public class WebPrizeListActivity extends BaseAppCompatActivity {

    // デバッグフラグ
    static final boolean DEBUG = false;
    static final String TAG = "WebPrizeListActivity";

    private WebView mWv;
    private FrameLayout mMainContents;
    // ページ読み込み中フラグ
    private boolean mLoadingPage = false;
    /**
     * Set true only when a prize link starts PrizeFormActivity; onStop consumes it and onResume
     * clears it.
     */
    private boolean isNewActivity = false;

    private FirebaseAnalytics mAnalytics;
    private final int requestPrizeQrCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // レイアウト設定
        setContentView(R.layout.activity_prize_list);

        // Logs one ksb_apply_select event with empty parameters each time this activity is
        // created.
        mAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        mAnalytics.logEvent("ksb_apply_select", params);

        // WebView作成
        mMainContents = (FrameLayout)findViewById(R.id.contents_frame);
        // 生成に失敗した場合はAPP側のContextをわたして作成する。
        try {
            mWv = new WebView(this);
        }catch (Resources.NotFoundException e) {
            mWv = new WebView(getApplicationContext());
        }
        // Index 0 makes the WebView the frame's first child, so any views from the layout are
        // drawn over it.
        mMainContents.addView(
                mWv,
                0,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        );
        initWebView();

        // userId, genderは引き継ぐ
        SharedPreferences pref = SpAppPref.getPref(this);
        // A missing preference reads as an empty string, so the URL is still built, with blank
        // values in its place.
        String userId = pref.getString("USER_ID", "");
        String sex = pref.getString("GENDER_KEY", "");
        String prefecture = pref.getString("PREF_CODE", "");
        String city = pref.getString("CITY_CODE", "");
        int tmpAge = AppModel.getAge(this);
        String age = "";
        // A negative age, such as -1, leaves age as the empty string, so no negative number goes
        // into the URL.
        if (tmpAge >= 0) {
            age = String.valueOf(tmpAge);
        }
        // The five values are passed to the format in this order: user ID, gender, age, prefecture
        // code, city code.
        String url = String.format(SpAppURL.PRIZE_LIST_PAGE, userId, sex, age, prefecture, city);

        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        mWv.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first cancels a load in progress, then steps back through WebView history, and
        // falls through to the default back handling only when neither applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLoadingPage) {
                mWv.stopLoading();
                mLoadingPage = false;
                return true;
            }
            if (mWv != null) {
                if (mWv.canGoBack()) {
                    mWv.goBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mWv != null) {
            isNewActivity = false;
            mWv.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLoadingPage && mWv != null) {
            mWv.stopLoading();
            mLoadingPage = false;
        }
        if (mWv != null) {
            mWv.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After a prize link has started PrizeFormActivity, this steps the WebView back one page
        // while it is hidden and clears the flag. With no history the flag stays set until
        // onResume.
        if (isNewActivity) {
            if (mWv != null) {
                if (mWv.canGoBack()) {
                    mWv.goBack();
                    isNewActivity = false;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWv != null) {
            // The WebView is detached from its parent before destroy(), and the field is set to
            // null so later lifecycle and key callbacks skip it.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    /**
     * WebViewの初期設定
     */
    private void initWebView() {
        mWv.setWebViewClient(new WebViewClient(){

            // Both overloads use one handler: older platform versions call the String form and
            // newer ones the WebResourceRequest form.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The SslErrorHandler is handed to SslAlertDialog instead of being resolved here.
                SslAlertDialog sslAlertDlg = new SslAlertDialog(handler, WebPrizeListActivity.this);
                sslAlertDlg.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadingPage = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingPage = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // WebViewClient's error codes are negative constants, so this reacts to those load
                // failures. Loading empty HTML replaces the platform's error page before the
                // dialog appears.
                if (errorCode < 0) {
                    view.loadData("", "text/html", "utf-8");
                    ServerErrorDialog serverErrorDialog = ServerErrorDialog.createServerErrorDialog(WebPrizeListActivity.this);
                    serverErrorDialog.show();
                }
            }
        });
        WebSettings ws = mWv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(false);
        ws.setLoadWithOverviewMode(true);

        // ここでユーザエージェント末尾にksbappを加える。
        String OriginalUA = ws.getUserAgentString();
        // The tag is appended to the WebView's default user agent and is sent with each request
        // the WebView makes.
        ws.setUserAgentString(OriginalUA + "ksbapp_30001");
        // スクロールバーはコンテンツ上に重ねて表示
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    private boolean commonShouldOverrideUrlLoading(String url) {
        if (url.startsWith("in-app://prize/")) {
            // 応募フォーム画面へ賞品IDを渡して遷移する
            Intent intent = new Intent(WebPrizeListActivity.this, PrizeFormActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_ID", url.substring("in-app://prize/".length()));
            startActivity(intent);
            isNewActivity = true;
            return true;
        } else {
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
    }

    /**
     * If no app can handle the intent, the exception is caught and nothing opens. The result is
     * false in both cases, and the caller does not use it.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }
}
