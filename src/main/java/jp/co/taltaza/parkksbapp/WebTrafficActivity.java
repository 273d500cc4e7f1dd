/*
 * Shows a traffic page in a WebView that is built in code and added to the layout, with a header
 * spinner choosing which area's page is loaded. The spinner listener builds the URL from
 * SpAppURL.TRAFFIC plus the chosen key and saves the position, so the last choice is loaded again
 * next time. MyWebViewClient decides for each link whether the WebView loads it or another app
 * gets it. It also drives the progress bar and the mLoadingPage flag that onPause reads. Lifecycle
 * methods forward pause and resume to the WebView and tear it down on destroy.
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
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.net.URISyntaxException;

import mylib.ServerErrorDialog;
import mylib.SslAlertDialog;

public class WebTrafficActivity extends BaseAppCompatActivity {

    final static String TAG = "WebTrafficActivity";
    final static boolean DEBUG = false;

    private FrameLayout mMainContents;
    private WebView mWv;
    private ProgressBar mProgressBar;
    Spinner mSpinner_pref;

    /**
     * Set true in onPageStarted and false in onPageFinished or onPause, so onPause stops only a
     * load that is still running.
     */
    private boolean mLoadingPage = false;
    /**
     * True when the starting intent carried the start_link extra; the back button then starts
     * MainActivity before finishing, so the user returns there rather than only closing this
     * screen.
     */
    private boolean startLinkFlag = false;

    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_traffic);
        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);
        mProgressBar = (ProgressBar) findViewById(R.id.prg_bar);

        // WebViewの生成に失敗した場合はApplicationContextで生成する
        try {
            mWv = new WebView(this);
        } catch (Resources.NotFoundException e) {
            mWv = new WebView(getApplicationContext());
        }

        // Index 0 puts the WebView below any views already in contents_frame, since a FrameLayout
        // draws later children on top.
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Must run after mWv exists and before initSpinner_pref, because the spinner's selection
        // loads a URL into mWv.
        initWebView();

        Intent i = getIntent();
        if(i != null) {
            startLinkFlag = i.getBooleanExtra(WebTrafficActivity.INTENT_ACTION_EXTRA_START_LINK, false);
        }

        // The spinner's first selection fires onItemSelected, and that is what makes the first
        // page load.
        initSpinner_pref();

        View headerPrefBtn = findViewById(R.id.header_pref_select_btn);
        headerPrefBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Opens the spinner's dropdown, as if the spinner itself had been tapped.
                mSpinner_pref.performClick();
            }
        });

        // Back-Button
        View headerBackBtn = findViewById(R.id.btnHeaderBack);
        headerBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(startLinkFlag) {
                    Intent intent = new Intent(WebTrafficActivity.this, MainActivity.class);
                    // CLEAR_TOP clears the activities above an existing MainActivity in the task,
                    // this one included, instead of stacking a new copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mWv != null) {
            mWv.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops only a load in progress, and clears the flag so a later pause does not stop again.
        if(mLoadingPage && mWv != null) {
            mWv.stopLoading();
            mLoadingPage = false;
        }
        if(mWv != null) {
            mWv.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mWv != null) {
            // The WebView is detached from its parent before destroy(); nulling it makes the null
            // checks in onResume and onPause skip it afterwards.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    /**
     * WebViewの初期化
     */
    private void initWebView() {
        setWebViewClient(mWv);
        initWebSettings(mWv.getSettings());
        mWv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Progress arrives as 0 to 100 and feeds the bar; onPageStarted resets it to 0 for each
        // new page.
        mWv.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Update the progress bar with page loading progress
                mProgressBar.setProgress(newProgress);
            }
        });
    }

    /**
     * WebViewClientを設定する
     * @param wv
     */
    void setWebViewClient(WebView wv) {
        wv.setWebViewClient(new MyWebViewClient());
    }


    /**
     * Initialize the WebSettings
     * @param settings
     */
    void initWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);

        // Appends a fixed token to the WebView's default user-agent string, so every request from
        // this WebView carries it.
        settings.setUserAgentString(settings.getUserAgentString() + "ksbapp_30001");
    }

    /**
     * 他アプリ起動のヘルパーメソッド
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    /**
     * <p>WebViewClientのサブクラス</p>
     */
    class MyWebViewClient extends WebViewClient {

        /**
         * 外部ブラウザで開くリンク
         * @return true ～ 外部ブラウザで開く
         */
        boolean openInApp(WebView view, String url) {
            Intent intent;

            // Any other scheme goes to ACTION_VIEW, for example tel: or mailto:. An intent: URL
            // that willOpenAsIntent could not parse also lands here.
            if(!url.startsWith("http:") && !url.startsWith("https:")) {
                // 電話・メール・マップ・ドキュメント・アプリ起動リンク
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);

                // openInApp済み
                return true;
            }
            // これ以降WebViewで開く場合

            // APIのURLはWebViewで開く
            if (url.startsWith(SpAppURL.APP_WEB_PAGE)) {
                return false;
            }

            // *.pdfファイルは外部Viewerで表示する.
            String fileExt = MimeTypeMap.getFileExtensionFromUrl(url);
            // The extension comes back without its dot, and contains() also matches longer
            // extensions that include "pdf".
            if(fileExt != null){
                if(fileExt.contains("pdf")) {
                    // ACTION_VIEW
                    Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                    // openInApp済み
                    return true;
                }
            }

            // ドメインチェック
            Uri uri = Uri.parse(url);
            String url_host = uri.getHost();
            String ksb_host = SpAppURL.DOMAIN;
            if(url_host != null) {
                // Any host containing SpAppURL.DOMAIN, subdomains included, stays in the WebView.
                if (url_host.contains(ksb_host)) {
                    // これ以降WebViewで開く
                    return false;
                }
            }

            // 上記以外の外部リンクは外部ブラウザで開く
            Uri url_uri = Uri.parse(url);
            // Reached only by http/https URLs on other hosts, which go to whatever app handles
            // ACTION_VIEW.
            intent = new Intent(Intent.ACTION_VIEW, url_uri);
            startActivitySafely(intent);
            // openInApp済み
            return true;
        }

        /**
         * intentを解析してブラウザで開く
         */
        private boolean willOpenAsIntent(WebView view, String url) {
            // Handles only "intent:" URLs. It returns true when it launched an app or handled the
            // fallback URL, and false otherwise, so shouldOverrideUrlLoading then tries openInApp.
            // A parse failure also ends in false.
            if(url.startsWith("intent:")) {
                Intent intent;
                try {
                    intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                    // Adding BROWSABLE and clearing the component and selector means the intent
                    // resolves only as an implicit browsable intent, never as an explicit target
                    // named in the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if(intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        return true;
                    }
                    else {
                        // The fallback URL goes through openInApp so the same routing rules apply;
                        // the WebView loads it only when openInApp returns false.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if(fallbackUrl != null) {
                            if (!openInApp(view, fallbackUrl)) {
                                view.loadUrl(fallbackUrl);
                            }
                            return true;
                        }
                        else {
                            // Last resort is a store details page for the intent's package,
                            // started only if some app resolves the market: URI; otherwise the
                            // method falls through to false.
                            Intent m_intent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=" + intent.getPackage()));
                            if(m_intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(m_intent);
                                return true;
                            }
                        }
                    }
                }
                catch (URISyntaxException e) {
                    // Do Nothing
                }
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // willOpenAsIntent runs first, so intent: URLs are parsed before openInApp would treat
            // them as a plain non-http scheme. super returns false, which lets the WebView load
            // the URL.
            if(willOpenAsIntent(view,url) || openInApp(view, url)) {
                return true;
            }
            else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload delegates to the string version, so both callbacks apply
            // the same rules.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The handler goes to the dialog and super is not called, so the fate of the pending
            // load is left to the dialog.
            new SslAlertDialog(handler, WebTrafficActivity.this).show();
        }

        // The webview was start to load new page.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            mLoadingPage = true;
        }

        // The webview is finished loading new page.
        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mLoadingPage = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Handle the error
            // Send offline page
            // And Show Alert

            // WEBview errorCode to Show Alert
            if( errorCode < 0 ) {
                // Negative codes are WebViewClient's ERROR_* constants; a blank page replaces the
                // WebView's error content before the dialog shows. Non-negative codes are ignored.
                view.loadData("", "text/html", "utf-8");
                ServerErrorDialog.createServerErrorDialog(WebTrafficActivity.this).show();
            }
        }
    }


    // header-spinner
    private void initSpinner_pref() {

        // The same preferences store holds the saved spinner position read at the end of this
        // method.
        final SharedPreferences sp = SpAppPref.getPref(WebTrafficActivity.this);

        // create ListItem of ComboBox
        PairAdapter adapter = new PairAdapter(WebTrafficActivity.this, android.R.layout.simple_spinner_item);

        // 値を生成
        adapter.add(new KeyValuePair("99", "両方"));
        // Keys are appended to SpAppURL.TRAFFIC: picking position 1 loads SpAppURL.TRAFFIC + "33".
        adapter.add(new KeyValuePair("33", "岡山県"));
        adapter.add(new KeyValuePair("37", "香川県"));

        // Specify the layout of ComboBox list.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_pref = (Spinner) findViewById(R.id.header_pref_select_sp);
        // Add ListItem to ComboBox.
        mSpinner_pref.setAdapter(adapter);
        // Spinnerが開かれて要素が選択されたことを検知
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Loads the selected area's page and saves its position under PREF_SELECT_POS.
                KeyValuePair selectedItem = (KeyValuePair)mSpinner_pref.getSelectedItem();
                mWv.loadUrl(SpAppURL.TRAFFIC + selectedItem.getKey());
                SharedPreferences.Editor editor = sp.edit();
                // Saved as a position index, not a key, so it depends on the order of the add()
                // calls above.
                editor.putInt("PREF_SELECT_POS", position);
                editor.apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // SharedPreferencesに保存された値
        int pos = sp.getInt("PREF_SELECT_POS",0);
        // SharedPreferencesに保存された値をselectedさせる
        mSpinner_pref.setSelection(pos);
    }
}
