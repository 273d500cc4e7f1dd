/*
 * Shows a web page in an embedded WebView and decides for each navigation whether it stays in the
 * view or is handed to another app. onCreate builds the WebView, configures it through
 * initWebView, and loads the URL from the launching intent with an extra request header. Intent
 * flags change how back navigation and foreign links behave. MyWebViewClient routes each URL
 * through the intent-scheme check first and then openInApp, while the chrome client handles
 * fullscreen video and image picking. A picker callback waits in a field until onActivityResult
 * resolves it, and mLoadingPage is set by page start and finish and read by the back key and
 * onPause.
 */
package jp.co.taltaza.parkksbapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import mylib.ServerErrorDialog;
import mylib.SslAlertDialog;
import mylib.ViewUtils;
import mylib.WebViewUtils;
import mylib.view.LandscapeFrameLayout;

/**
 * Owns one WebView per screen; it is created in code rather than inflated so onDestroy can detach
 * and destroy it explicitly.
 */
public class WebActivity extends BaseAppCompatActivity {

    final static boolean DEBUG = false;
    final static String TAG = WebActivity.class.getSimpleName();

    //入力値Key
    public final static String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";
    /**
     * When true, exiting this screen with no back history opens MainActivity with CLEAR_TOP
     * instead of only finishing.
     */
    final static String INTENT_ACTION_EXTRA_START_LINK = "start_link";
    /**
     * When true, links to hosts outside the app domains load inside the WebView instead of going
     * to an external app.
     */
    public final static String INTENT_EXTRA_KEY_ALL_ALLOW = "AllAllow";

    private WebView mWv;

    LandscapeFrameLayout mFrameLayout;
    private FrameLayout mMainContents;
    private ProgressBar mProgressBar;
    private View mVideoView;

    /**
     * True between onPageStarted and onPageFinished; the back key and onPause use it to stop a
     * load in progress first.
     */
    private boolean mLoadingPage = false;
    private boolean startLinkFlag = false;
    private boolean allAllow = false;

    //ファイル選択用のコールバック
    private WebChromeClient mWebChromeClient;
    /**
     * Pending callback from onShowFileChooser; it must receive exactly one value, a null included,
     * or the page's file input stays waiting.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Pending callback for the older openFileChooser path; onActivityResult checks it before
     * mFilePathCallback.
     */
    private ValueCallback<Uri> mUploadMessage;

    private static final String TYPE_IMAGE = "image/*";
    /**
     * Shared by both picker paths, so onActivityResult tells them apart only by which callback
     * field is non-null.
     */
    private static final int FILECHOOSER_REQUEST_CODE = 1;

    /**
     * 画面生成時の処理
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);
        mProgressBar = (ProgressBar) findViewById(R.id.prg_bar);

        // If creating the WebView with the activity context throws Resources.NotFoundException, it
        // is retried with the application context.
        try {
            mWv = new WebView(this);
        } catch (Resources.NotFoundException e) {
            mWv = new WebView(getApplicationContext());
        }

        // Index 0 puts the WebView beneath the other children of the contents frame.
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        mFrameLayout = (LandscapeFrameLayout) findViewById(R.id.video_parent_frame);

        initWebView();

        //URLロード
        Intent intent = getIntent();
        // Every page loaded from the intent carries this fixed header; later link navigations do
        // not add it.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-ksb-login", "news5");

        String url;
        // With no URL extra nothing is loaded, but the flags are still read and the buttons still
        // work.
        if (intent != null) {
            url = intent.getStringExtra(WebActivity.INTENT_ACTION_EXTRA_URL);
            startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
            allAllow = intent.getBooleanExtra(INTENT_EXTRA_KEY_ALL_ALLOW, false);
            if (url != null) {
                mWv.loadUrl(url, headers);
            }
        }

        //トップに戻る
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Intent intent = new Intent(WebActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        //WebView grandBack iconBtn
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebView history is walked first; the screen closes only once there is nothing to
                // go back to.
                if (mWv != null && mWv.canGoBack()) {
                    mWv.goBack();
                } else {

                    //起動リンクから開いた場合はトップ画面に戻る
                    if (startLinkFlag) {
                        Intent intent = new Intent(WebActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        });
    }

    /**
     * Activity毎のKey処理
     *
     * @param keyCode オンキーコード。
     * @param keyEvent オンキーイベント。
     * @return バックキーを処理した場合はtrue
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Priority order for back: stop a running load, then go back in history, then leave the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLoadingPage) {
                mWv.stopLoading();
                mLoadingPage = false;
                return true;
            }
            else if (mWv != null && mWv.canGoBack()) {
                mWv.goBack();
                return true;
            } else {
                //起動リンクから開いた場合はトップ画面に戻る
                if (startLinkFlag) {
                    Intent intent = new Intent(WebActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
        // Reached only when back was not consumed above, or for other keys; after the
        // startLinkFlag branch it runs even though finish() was already called.
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWv != null) {
            mWv.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a load that is still running when the screen leaves the foreground and clears the
        // flag so the next back press is not swallowed.
        if (mLoadingPage && mWv != null) {
            mWv.stopLoading();
            mLoadingPage = false;
        }
        if (mWv != null) {
            mWv.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWv != null) {
            // Detaches the WebView before destroying it; nulling mWv makes the other null checks
            // skip it after this point.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    private void initWebView() {
        setWebViewClient(mWv);
        initWebSettings(mWv.getSettings());
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        //ファイル選択用のコールバック
        mWv.setWebChromeClient(new WebChromeClient() {

            // Fullscreen video: the view supplied by the page goes into the video frame and the
            // WebView is hidden until onHideCustomView.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                mFrameLayout.setVisibility(View.VISIBLE);
                mVideoView = view;
                mFrameLayout.addView(mVideoView);
                mWv.setVisibility(View.GONE);
            }

            // Undoes onShowCustomView; mWv may already be null if the activity was destroyed,
            // hence the check.
            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;
                if (mWv != null) {
                    mWv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }

            ///////////////////////////////////////////////////////////////////////
            // 旧方式のファイル選択用コールバック //
            ///////////////////////////////////////////////////////////////////////
            /**
             * file upload callback
             **/
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // Calls the three-argument form with an empty capture value, so both signatures
                // share one path.
                openFileChooser(uploadMsg, acceptType, "");
            }

            /**
             * file upload callback
             **/
            // openFileChooserは公開APIに無いため@Overrideは付けない
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // An earlier request that was never answered gets null first, so it does not stay
                // waiting forever.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }

                mUploadMessage = uploadMsg;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(TYPE_IMAGE);

                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);
            }

            ///////////////////////////////////////////////////////////////////////
            // ファイル選択用コールバック //
            ///////////////////////////////////////////////////////////////////////
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true below tells the WebView this method now owns filePathCallback and
                // will answer it.
                if (mFilePathCallback != null) {
                    // 消してしまう代わりに既存のコールバックにnullを返している。
                    mFilePathCallback.onReceiveValue(null);
                }

                mFilePathCallback = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(TYPE_IMAGE);

                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);
                return true;
            }
        });

    }

    void setWebViewClient(WebView view) {
        view.setWebViewClient(new MyWebViewClient());
    }

    void initWebSettings(WebSettings settings) {
        // 設定の読み込み
        settings.setJavaScriptEnabled(true);  // javascript有効か
        settings.setUseWideViewPort(true);  // 広いビューポートを使用するようにWebViewを設定  std:false
        settings.setBuiltInZoomControls(true);  // ズーム機能使うか
        settings.setLoadWithOverviewMode(true); // 既存のビューポートに合わようにWebViewをセットアップ（ズームアウトする）
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false); // 画面上のズームボタンを非表示に
        // Appends an identifying token to the default user agent so the server can tell requests
        // from this app apart from a browser.
        settings.setUserAgentString(settings.getUserAgentString() + " KSBApp ksbapp_30001");    // アプリ識別用の文字列を付け加え
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with other request codes are ignored here, and super is not called for them.
        if (requestCode == FILECHOOSER_REQUEST_CODE) {
            // The older path takes a single Uri; a cancelled pick or missing data sends null.
            if (mUploadMessage != null) {
                Uri result = (resultCode == Activity.RESULT_OK && intent != null) ? intent.getData() : null;
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                return;
            }
            // No callback is waiting, so the result is passed on to the base class.
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    /**
     * Swallows ActivityNotFoundException, so a URL that no installed app can open is dropped
     * silently.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // 起動できるアプリがない場合は何もしない
        }
        return false;
    }

    final WebView getmWv() { return mWv; }

    class MyWebViewClient extends WebViewClient {

        /***
         * URLをアプリ内または外部アプリで処理するか判断する
         *
         * @param   view  表示中のWebView
         * @param  url  ロードするURL
         * @return  WebViewでロードしない場合はtrue
         */
        boolean openInApp(WebView view, String url) {
            ///////////////////////////////////////////////////
            //// for 賞品情報
            //// for 他のアプリケーション起動

            if (url.startsWith("in-app://prize/")) {
                //賞品情報
                Intent intent = new Intent(WebActivity.this, PrizeFormActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_ID", url.substring(15));
                startActivity(intent);
                return true;
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                // App pages stay in the WebView unless WebViewUtils.handlePdfLink reports it
                // handled the URL itself.
                if (url.startsWith(SpAppURL.APP_WEB_PAGE)) {
                    if (WebViewUtils.handlePdfLink(url, WebActivity.this)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);

                // PDFは外部アプリで開く
                if (extension != null) {
                    if (extension.contains("pdf")) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivitySafely(intent);
                        return true;
                    }
                }

                // 自社ドメイン以外は、全許可でなければ外部アプリで開く
                String host = Uri.parse(url).getHost();
                // A host equal to or under SpAppURL.DOMAIN or "radio.example", as judged by
                // isHostOf, stays in the WebView; other hosts, or a URL with no host, open
                // externally unless allAllow is set.
                if (host == null || (!WebViewUtils.isHostOf(host, SpAppURL.DOMAIN) && !WebViewUtils.isHostOf(host, "radio.example"))) {
                    if (!allAllow) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivitySafely(intent);
                        return true;
                    }
                }
                return false;
            }
            // Any scheme other than in-app, http or https, such as tel: or mailto:, is handed to
            // whatever app registers for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        }

        /**
         * Handles "intent:" URLs; returning false lets shouldOverrideUrlLoading fall through to
         * openInApp.
         */
        private boolean willOpenAsIntent(WebView view, String url) {
            final String SCHEME_INTENT = "intent:";
            final String KEY_BROWSER_FALLBACK_URL = "browser_fallback_url";
            if (url.startsWith(SCHEME_INTENT)) {
                try {
                    // Component and selector are cleared and the BROWSABLE category added, so the
                    // page can reach only activities that accept browsable links, not a named one.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // resolveActivity checks first that some app can take the intent, avoiding
                    // ActivityNotFoundException from startActivity.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        // 該当するアプリがない場合、Google Play Store または代替URLの処理
                        String fallbackUrl = intent.getStringExtra(KEY_BROWSER_FALLBACK_URL);
                        // The fallback URL goes through openInApp and is loaded in the WebView
                        // only if openInApp leaves it there.
                        if (fallbackUrl != null) {
                            if (!openInApp(view, fallbackUrl)) {
                                view.loadUrl(fallbackUrl);
                            }
                            return true;
                        } else {
                            // With no fallback, the store page for the intent's package is opened;
                            // if no app can show it, false is returned and openInApp receives the
                            // original intent: URL.
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
                            if (marketIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(marketIntent);
                                return true;
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    // 解析できないURLは通常の処理に任せる
                }
            }
            return false;
        }

        /**
         * ロードしようとするURLをリダイレクトするかどうかを返す。
         *
         * @param view WebView
         * @param url ロードするURL
         * @return このフレームワークでURLを処理しない場合はtrue
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Short-circuit order matters: intent: URLs are tried first, then openInApp, and only
            // if both decline does the default decide.
            return willOpenAsIntent(view, url) || openInApp(view, url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload defers to the string overload so both WebView callback
            // forms follow the same rules.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The decision to proceed or cancel is left to SslAlertDialog, which receives the
            // handler.
            new SslAlertDialog(handler, WebActivity.this).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            // Progress restarts at zero for each new page; onProgressChanged in the chrome client
            // moves it forward.
            mLoadingPage = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mLoadingPage = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // ネットワークエラー
            if (errorCode < 0 ) {
                // The WebViewClient error constants are negative, so only those errors blank the
                // page and show the server error dialog.
                view.loadData("", "text/html", "utf-8");
                ServerErrorDialog.createServerErrorDialog(WebActivity.this).show();
            }
        }
    }
}
