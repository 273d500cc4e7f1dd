/*
 * Shows coupon pages in a WebView with a progress bar, sending QR, return and PDF links to app
 * code and logging visited coupon pages with their shop or coupon id to Firebase Analytics.
 * onCreate builds the WebView, runs initWebView to install the client, settings and progress
 * callback, then loads the intent's URL, attaching the "ksbapp" bridge only for the app's own
 * host. onPageStarted and onPageFinished set and clear mLoadingPage and the progress bar. The back
 * key reads mLoadingPage so that a press during a load only stops it. mWv is null after onDestroy,
 * so later callers must check for null.
 */
package jp.co.taltaza.parkksbapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mylib.ServerErrorDialog;
import mylib.SslAlertDialog;
import mylib.ViewUtils;
import mylib.WebViewUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * クーポンの動作をするWebView画面
 * <p>
 * WebViewに与えらるURLによって処理を大きく変える。
 */
public class WebCouponActivity extends BaseAppCompatActivity {
    static final String TAG = "WebCouponActivity";
    static final boolean DEBUG = false;
    /**
     * Extra key holding the start URL read in onCreate.
     */
    static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";

    // 遷移されたページに応じてFirebaseに出力するイベント名
    private static final Map<String, String> COUPON_PAGES;

    static {
        // Keys are the bare file names of coupon page paths as onPageStarted extracts them; the
        // values are the event names sent.
        Map<String, String> temp = new HashMap<>();
        temp.put("coupon_top.php", "ksb_coupon_top");
        temp.put("coupon_list.php", "ksb_coupon_list");
        temp.put("coupon_check.php", "ksb_coupon_check");
        temp.put("coupon_event_list.php", "ksb_coupon_event_list");
        temp.put("coupon_event_check.php", "ksb_coupon_event_check");
        temp.put("coupon_no_input.php", "ksb_coupon_no");
        temp.put("new_coupon_check.php", "ksb_coupon_use");
        COUPON_PAGES = Collections.unmodifiableMap(temp);
    }

    private FrameLayout mMainContents;
    private ProgressBar mProgressBar;
    private WebView mWv;

    /**
     * True from onPageStarted until onPageFinished, a stopping back press or onPause.
     */
    private boolean mLoadingPage = false;
    private int mMode;
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    private boolean startLinkFlag = false;
    /**
     * Most recent URL passed to onPageStarted, updated on every start, including repeats of the
     * same page.
     */
    private String nowUrl = "";
    private String currentPage = "";
    private FirebaseAnalytics mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);
        mAnalytics = FirebaseAnalytics.getInstance(this);

        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);

        mProgressBar = (ProgressBar) findViewById(R.id.prg_bar);

        try {
            // If building the WebView with the activity context throws
            // Resources.NotFoundException, it is built again with the application context.
            mWv = new WebView(this);
        } catch (Resources.NotFoundException e) {
            mWv = new WebView(getApplicationContext());
        }
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Client and settings must be in place before loadUrl below so the first page is routed
        // and logged.
        initWebView();

        Intent startIntent = this.getIntent();
        if (null != startIntent) {
            String url = startIntent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            startLinkFlag = startIntent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
            if (null != url) {
                // The bridge is added only when the start URL is on the app's own domain.
                if (isAppHostUrl(url)) {
                    RnbJavascriptInterface rji = new RnbJavascriptInterface(WebCouponActivity.this);
                    mWv.addJavascriptInterface(rji, "ksbapp");
                }
                mWv.loadUrl(url);
            }
        }

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Intent intent = new Intent(WebCouponActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                WebCouponActivity.this.startActivity(intent);
                WebCouponActivity.this.finish();
            }
        });

        // Unlike the back key, this button does not check mLoadingPage, so it navigates even while
        // a page is loading.
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mWv && mWv.canGoBack()) {
                    mWv.goBack();
                } else {
                    if (startLinkFlag) {
                        // 外部アプリから起動している場合MainActivity起動
                        // 起動済みのMainActivityは破棄し新規にてMainActivityを起動する
                        Intent intent = new Intent(WebCouponActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        WebCouponActivity.this.startActivity(intent);
                    }
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a page loads, the first back press only stops it. With history, it goes back and
        // returns false without calling super. Otherwise startLinkFlag decides whether
        // MainActivity opens first, and super's default back handling runs in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLoadingPage) {
                mWv.stopLoading();
                mLoadingPage = false;
                return true;
            } else {
                if (null != mWv && mWv.canGoBack()) {
                    mWv.goBack();
                    return false;
                }
                if (startLinkFlag) {
                    // 外部アプリから起動している場合MainActivity起動
                    // 起動済みのMainActivityは破棄し新規にてMainActivityを起動する
                    Intent intent = new Intent(WebCouponActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (null != mWv) {
            // 更新スレッドのポーズを解除
            mWv.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here also clears mLoadingPage, so a back press after returning is not used up
        // stopping a load that has already ended.
        if (mLoadingPage && (null != mWv)) {
            mWv.stopLoading();
            mLoadingPage = false;
        }
        if (null != mWv) {
            // 更新スレッドのポーズを促す
            mWv.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mWv) {
            // The WebView is detached before destroy, and the field is nulled for later checks.
            mMainContents.removeView(mWv);

            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    private void initWebView() {
        // html内のaタグや、JSなどでページ遷移するときに、この設定を行うと新しくwebviewを開かなくなる
        mWv.setWebViewClient(
            new WebViewClient() {
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    if (url.startsWith("in-app://qr-reader")) {
                        mAnalytics.logEvent("ksb_coupon_qr", new Bundle());
                        Intent intent = new Intent(WebCouponActivity.this, QrActivity.class);
                        Uri couponUri = Uri.parse(url);
                        String couponNo = couponUri.getQueryParameter("coupon_no");
                        if (null != couponNo) {
                            intent.putExtra("checkNo", couponNo);
                        }
                        intent.putExtra("qrModeKey", 1);
                        startActivitySafely(intent);
                        return true;
                    }
                    // Handled before any loading, so the WebView never tries to load this URL.
                    if (url.startsWith("in-app:return")) {
                        mWv.stopLoading();
                        finish();
                        return true;
                    }
                    if (WebViewUtils.handlePdfLink(url, WebCouponActivity.this)) {
                        return true;
                    }
                    // Only URLs under SpAppURL.APP_WEB_PAGE stay in the WebView; every other URL,
                    // including other http sites, is sent to ACTION_VIEW.
                    if (url.startsWith(SpAppURL.APP_WEB_PAGE)) {
                        return false;
                    }
                    Uri parsedUri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
                    startActivitySafely(intent);
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // API 24 and later use this overload, which passes the URL string on so both
                    // paths share the same routing.
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Whether to proceed or cancel the load is left to the dialog, which receives
                    // the handler.
                    new SslAlertDialog(handler, WebCouponActivity.this).show();
                }
    
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    URL nowURL = null;
                    String filename = null;
                    String couponId = "";
                    String shopId = "";
                    // A malformed URL leaves filename null, and the check below then skips every
                    // use of nowURL.
                    try {
                        nowURL = new URL(url);
                        filename = FilenameUtils.getName(nowURL.getPath());
                    } catch (MalformedURLException e) {
                    }
                    Map<String, String> map = new HashMap<String, String>();
                    if (!currentPage.equals(filename) && filename != null) {
                        String query = nowURL.getQuery();
                        if (query != null) {
                            // Parameters are split on '&' and '='. Pairs without a value are
                            // dropped, values are not URL-decoded, and a repeated key keeps its
                            // last value. Example: "shop_id=5&x" gives {shop_id: "5"}.
                            String[] queryParam = query.split("&");
                            if (queryParam.length > 0) {
                                for (int i = 0; i < queryParam.length; i++) {
                                    String[] nowparam = queryParam[i].split("=");
                                    if (nowparam.length > 1) {
                                        map.put(nowparam[0], nowparam[1]);
                                    }
                                }
                            }
                        }
                        Bundle bundle = new Bundle();
                        // Check pages log shop_id and the new-coupon page logs coupon_id, each as
                        // "" when missing; other pages log an empty bundle.
                        if (filename.equals("coupon_check.php") || filename.equals("coupon_event_check.php")) {
                            if (map.containsKey("shop_id")) {
                                shopId = map.get("shop_id");
                            }
                            bundle.putString("shop_id", shopId);
                        } else if(filename.equals("new_coupon_check.php")) {
                            if (map.containsKey("coupon_id")) {
                                couponId = map.get("coupon_id");
                            }
                            bundle.putString("coupon_id", couponId);
                        }
                        if (COUPON_PAGES.containsKey(filename)) {
                            mAnalytics.logEvent(COUPON_PAGES.get(filename), bundle);
                        }
                        // Updated for any changed file name, even one not in COUPON_PAGES.
                        currentPage = filename;
                    }
                    nowUrl = url;
                    // The progress bar is reset on every page start, even when the page was not
                    // logged.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);
                    mLoadingPage = true;
                }
    
                public void onPageFinished(WebView view, String url) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mLoadingPage = false;
                }
        
                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    // WebViewClient's ERROR_ constants are negative, so only load failures are
                    // handled. The empty page replaces the WebView's own error page before the
                    // dialog is shown.
                    if (errorCode < 0) {
                        view.loadData("", "text/html", "utf-8");
                        ServerErrorDialog.createServerErrorDialog(WebCouponActivity.this).show();
                    }
                }
        });
        WebSettings settings = mWv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // 独自UserAgentを付ける
        settings.setUserAgentString(settings.getUserAgentString()
                + " KSBApp "
                + "ksbapp_30001");
    
        mWv.setWebChromeClient(new WebChromeClient() {
            // Progress arrives as 0 to 100 and drives the bar that onPageStarted reset to 0.
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
            }
        });
    }

    /**
     * A missing handler is ignored without logging, and the method always returns false.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    /**
     * Accepts only http or https URLs whose host equals SpAppURL.DOMAIN or is a subdomain of it,
     * since a leading dot is required for a suffix match.
     */
    private static boolean isAppHostUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (null == host || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return false;
        }
        return host.equals(SpAppURL.DOMAIN) || host.endsWith("." + SpAppURL.DOMAIN);
    }

    /**
     * Returns the current WebView, which is null once onDestroy has run.
     */
    final WebView getmWv() {
        return mWv;
    }

}
