/*
 * Shows a news page in a WebView that is built in code, placed in a frame and loaded from the URL
 * passed in the launching Intent. A nested WebViewClient decides for each navigation whether the
 * page stays in the view, goes to another app through an Intent, or opens outside. It also shows
 * the share button only on article URLs under the two news bases. Page start and finish callbacks
 * set mLoadingPage, isStop and isLoadComplete, which the back key, onPause and onResume read to
 * stop a load or to reload a page that never finished. A WebChromeClient drives the progress bar
 * and opens an image picker whose result onActivityResult hands back to whichever stored callback
 * is waiting.
 */
package jp.co.taltaza.parkksbapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mylib.ServerErrorDialog;
import mylib.SslAlertDialog;
import mylib.ViewUtils;
import mylib.WebViewUtils;

/**
 * The activity owns the WebView: onCreate creates it, onResume and onPause follow the activity,
 * and onDestroy detaches and destroys it, leaving mWv null.
 */
public class WebNewsActivity extends BaseAppCompatActivity {
    // *** アクセサ定義 ***
    final WebView getmWv() {
        // Returns the live WebView, or null once onDestroy has run.
        return mWv;
    }

    // *** 強制オーバーライド ***
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_news);
        mMainContents = (FrameLayout)findViewById(R.id.contents_frame);
        // プログレスバーの初期化
        mProgressBar = (ProgressBar)findViewById(R.id.prg_bar);

        try {
            // If creating the WebView with the activity context throws
            // Resources.NotFoundException, the application context is used instead.
            mWv = new WebView(this);	// 引数にactivityのthisを渡している
        }catch(Resources.NotFoundException e) {
            mWv = new WebView(getApplicationContext());
        }
        // Index 0 puts the WebView beneath any children the frame already holds from the layout,
        // so they draw on top of it.
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Client, chrome client and settings must be attached before the first loadUrl below, so
        // that load already gets the user agent and the callbacks.
        initWebView();
        // uriが指定されていれば読み込み
        Intent i = getIntent();
        // The extra header is passed only to the initial loadUrl call below; links followed later
        // inside the page are loaded by this code without it.
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-ksb-login", "news5");

        // 右上のシェアボタン設定
        shareBtn = (ImageView) findViewById(R.id.btn_share);
        shareBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The current URL is checked again at click time, because in-page navigation may
                // have left the article. For example NEWS_LOCAL + "article/123" is shared, while
                // the section's top page gets the error dialog.
                final String newsUrl = mWv.getUrl();
                if(newsUrl.startsWith(SpAppURL.NEWS_LOCAL + "article/")
                    || newsUrl.startsWith(SpAppURL.NEWS_ZENKOKU + "article/")) {
                    shareNews(newsUrl);
                } else {
                    showErrorMessageDialog("シェア情報の取得に失敗しました。");
                }
            }
        });
        if (i != null) {
            String uri = i.getStringExtra(INTENT_ACTION_EXTRA_URL);
            // startLinkFlag records an outside-link launch, so back handling opens MainActivity
            // instead of only finishing.
            startLinkFlag = i.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
            if (uri != null)  {
                mWv.loadUrl(uri, headers);
                // Sets the button's first state for the launch URL; later updates come from
                // openInApp and goBackUrlCheckShareBtnVisible.
                if (uri.startsWith(SpAppURL.NEWS_LOCAL + "article/") || uri.startsWith(SpAppURL.NEWS_ZENKOKU + "article/")) {
                    shareBtn.setVisibility(View.VISIBLE);
                } else {
                    shareBtn.setVisibility(View.GONE);
                }
            }
        }

        // ×ボタン設定
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //HEADERのxボタンを押したときに処理を行う
                ViewUtils.protect(v);
                // CLEAR_TOP brings an existing MainActivity forward and removes activities above
                // it. finish() also ends this screen.
                final Intent intent = new Intent(WebNewsActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        //〈ボタンを押したら戻る
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A history step does not pass through shouldOverrideUrlLoading, so the button
                // state is set here from the entry being returned to, before goBack.
                if (mWv != null && mWv.canGoBack()) {
                    //ここでシェアボタンの表示を取得
                    goBackUrlCheckShareBtnVisible();
                    mWv.goBack();

                } else {
                    // No history left: an outside-link launch first opens MainActivity; in both
                    // cases this screen then finishes.
                    if (startLinkFlag) {
                        final Intent intent = new Intent(WebNewsActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        });
    }


    /**
     * 戻るを押したときに1つ戻るURLを取得してshareBtnを表示非表示にする
     *
     */
    private void goBackUrlCheckShareBtnVisible(){
        // Works on a copy of the history where index 0 is the oldest entry, so currentIndex - 1 is
        // the page goBack will show. At index 0 the button is left as it is.
        WebBackForwardList mWebBackForwardList = mWv.copyBackForwardList();

        int currentIndex = mWebBackForwardList.getCurrentIndex();
        if(currentIndex > 0) {
            String historyUrl = mWebBackForwardList.getItemAtIndex(currentIndex - 1).getUrl();


            if(historyUrl.startsWith(SpAppURL.NEWS_LOCAL + "article/") || historyUrl.startsWith(SpAppURL.NEWS_ZENKOKU + "article/")) {
                shareBtn.setVisibility(View.VISIBLE);
            } else {
                shareBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * キーが押された時
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A back press is handled in order. While loading, it only stops the load. With history,
        // it steps back. At the start of history after an outside-link launch, it opens
        // MainActivity.
        if(keyCode == KeyEvent.KEYCODE_BACK) { // 戻るキーだった場合
            // 読み込み中
            if(mLoadingPage) {
                mWv.stopLoading(); // 読み込み停止
                mLoadingPage = false;

                return true; // 処理中断
            }
            // 履歴が存在する場合は戻る
            if(mWv != null && mWv.canGoBack()) {
                //戻る際に表示するボタンを変更する
                goBackUrlCheckShareBtnVisible();
                mWv.goBack();
                return true; // 処理中断
            }
            //起動元リンクから開かれた場合は戻る際にMainActivityを表示する
            if (startLinkFlag) {
                final Intent intent = new Intent(WebNewsActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }

        // Other keys, and a back press not consumed above, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 再開の時
     */
    @Override
    public void onResume() {

        super.onResume();

        if(mWv != null) {
            // Resumes the WebView processing that onPause paused.
            mWv.onResume();
        }

        // isLoadComplete is still false when onPause stopped a load, because isStop blocked it in
        // onPageFinished, so the page is reloaded on return. mLoadingPage is set now so a back
        // press can stop this reload.
        if (!isLoadComplete) {
            mWv.reload();
            mLoadingPage = true;
        }
    }


    /**
     * 一時停止の時
     */
    @Override
    protected void onPause() {
        super.onPause();

        // A running load is stopped and isStop is set, so an onPageFinished that follows the stop
        // does not count the page as complete.
        if(mLoadingPage) {
            if(mWv != null) {
                mWv.stopLoading();
                isStop = true;
                mLoadingPage = false;
            }
        }

        if (mWv != null) {
            mWv.onPause();
        }
    }

    /**
     * アプリが閉じられる時
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if(mWv != null) {
            // The WebView is removed from its parent before destroy(), then nulled so the null
            // checks elsewhere skip it.
            mMainContents.removeView(mWv);
            mWv.removeAllViews(); //Viewもいったん全部消す
            mWv.destroy();
            mWv = null;
        }
    }

    // *** デバッグ用ログ出力 ***
    static final String TAG = "WebActivity";
    static final boolean DEBUG = false;

    // *** インテントアクション群 ***
    static final String INTENT_ACTION_EXTRA_URL =
            "INTENT_ACTION_EXTRA_URL";
    static final String INTENT_ACTION_EXTRA_START_LINK =
            "start_link";

    // *** View変数群 ***
    private WebView mWv;							// WebViewクラスを変数wvとして定義
    private FrameLayout mMainContents;
    private ProgressBar mProgressBar;				// プログレスバー
    private ImageView shareBtn;

    // *** フラグ群 ***
    private boolean mLoadingPage = false;	// Webページの読み込み中のフラグ
    /**
     * Set only when onPause stops a load and cleared by onPageStarted.
     */
    private boolean isStop = false;                 //読み込みを停止したかの変数
    /**
     * True only after onPageFinished for a load that was not stopped; onResume reloads while it is
     * false.
     */
    private boolean isLoadComplete = false;         //ページ表示完了しているかの変数
    private boolean startLinkFlag = false;          //起動元リンクから開かれたかのフラグ

    /**
     * Pending picker callbacks. At most one of each is held, and an older one is answered with
     * null before it is replaced.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Shared by both picker paths; onActivityResult tells them apart by which callback is
     * non-null.
     */
    private static final int FILECHOOSER_REQUEST_CODE = 1;
    private static final String TYPE_IMAGE = "image/*";

    // *** デリゲート群 ***
    // 標準WebView および Chrome にフィルタを入れる場合。
    class MyWebViewClient extends WebViewClient {
        //"intent://" URIの処理
        private boolean willOpenAsIntent(WebView view, String url) {
            // Handles only intent: URLs. True means the URL was consumed and the WebView must not
            // load it; parse failures and unresolved cases return false.
            if (url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // BROWSABLE is added and component and selector are cleared, so the system
                    // picks the target from activities that accept browsable intents instead of
                    // one named in the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        return true;	//WebViewで空URIがロードされるのを防ぐ
                    }
                    //インストールされてない場合の代替URLが入っていたらそのURLを読み込む
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        if (!openInApp(view, fallbackUrl)) {
                            view.loadUrl(fallbackUrl);
                        }
                        return true;
                    }
                    //アプリが存在しない時Google Playを表示する
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    if (marketIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(marketIntent);
                        return true;
                    }
                } catch (URISyntaxException e) {
                }
            }
            return false;
        }

        /**
         * Returns false when the WebView should load the URL itself and true when it was handed to
         * another app. For example, "tel:" goes out, and a link on an own-domain host stays.
         */
        boolean openInApp(WebView view, String url){
            // Schemes other than http and https, such as tel:, are sent to ACTION_VIEW.
            if(!url.startsWith("http:") && !url.startsWith("https:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivitySafely(intent);
                return true;
            }

            // URLs under APP_WEB_PAGE load in the view and leave the share button as it is.
            if(url.startsWith(SpAppURL.APP_WEB_PAGE)) {
                return false;
            }

            //PDFを開く
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null && extension.contains("pdf")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }

            //自社ドメインのURLが指定されたら自分でロードする
            String urlHost = Uri.parse(url).getHost();
            // Own-domain hosts stay in the WebView. The share button is updated here because every
            // in-page link load passes through this check.
            if (urlHost != null && (WebViewUtils.isHostOf(urlHost, SpAppURL.DOMAIN) || WebViewUtils.isHostOf(urlHost, "radio.example"))) {
                if(url.startsWith(SpAppURL.NEWS_LOCAL + "article/") || url.startsWith(SpAppURL.NEWS_ZENKOKU + "article/")) {
                    shareBtn.setVisibility(View.VISIBLE);
                } else {
                    shareBtn.setVisibility(View.GONE);
                }
                return false;
            }
            //それ以外はブラウザでロードする
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;

        }

        // 5#URLが読み込まれる直前に呼ばれる
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // intent: handling comes first. If it declines, openInApp still sees the URL, and its
            // non-http branch sends it to ACTION_VIEW.
            if (willOpenAsIntent(view, url) || openInApp(view, url) ) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        //こっちも必要らしい
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            // The request-based overload delegates to the string form, so both callback versions
            // follow one rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        //sslエラーを処理する
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // What to do about the certificate error is left to the dialog, which receives the
            // handler.
            final SslAlertDialog dialog = new SslAlertDialog(handler, WebNewsActivity.this);
            dialog.show();
        }

        // 6#ページの読み込みが開始された時
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 読み込みバーの表示を設定する
            mProgressBar.setVisibility(View.VISIBLE);
            // The bar is reset to 0 for each page; onProgressChanged then advances it.
            mProgressBar.setProgress(0);

            // ページが開始された時、読み込み中のフラグをセットする
            mLoadingPage = true;
            // A new page clears isStop, so an earlier stop cannot block completion of this load.
            isStop = false;
            isLoadComplete = false;
        }

        // 7#ページの読み込みが完了した時
        @Override
        public void onPageFinished(WebView view, String url) {
            // 読み込みバーを非表示にする
            mProgressBar.setVisibility(View.INVISIBLE);

            // ページが完了したら読み込み中かのフラグを未読み込み中とする
            mLoadingPage = false;

            // 読み込みを停止していなければ表示完了とする
            if (!isStop) {
                // Stays false when the load was stopped, so onResume reloads it.
                isLoadComplete = true;
            }
        }

        // ＃エラーが発生した時
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Only negative codes, the WebViewClient ERROR_* constants, are handled. The page is
            // replaced with blank content and the server error dialog is shown.
            if(errorCode<0) {

                //URLの読み込みエラー
                view.loadData("", "text/html", "utf-8");		//エラーページを消去する

                ServerErrorDialog.createServerErrorDialog(
                        WebNewsActivity.this).show();
            }
        }
    }

    /**
     * WebViewに各種設定
     */
    private void initWebView() {

        // WebViewClientクラスでwebviewを作る
        setWebViewClient(mWv);
        WebSettings set = mWv.getSettings();

        initWebSettings(set);
        // Scrollbars overlay the content instead of taking a strip on the right edge.
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);   // 右端に付くスクロール用の余白を消去。続けてスクロールの表示も

        // webChromClient;
        mWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // progress runs from 0 to 100 and drives the bar that onPageStarted made visible.
                mProgressBar.setProgress(progress);
            }

            //旧WebView向けファイル選択
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

                // The two-argument form forwards with an empty capture value.
                openFileChooser(uploadMsg, acceptType, "");
            }

            //旧WebView向けファイル選択（capture指定あり）
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

                // Callback をセット
                if (mUploadMessage != null) {
                    // The earlier request is answered with null so the WebView is not left waiting
                    // on it.
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;

                // ファイルチューザの起動
                Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fileIntent.setType(TYPE_IMAGE);
                // Opens a picker for openable image content; the result arrives in
                // onActivityResult.
                startActivityForResult(fileIntent, FILECHOOSER_REQUEST_CODE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // Callback をセット
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                // ファイルチョーザの起動
                Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fileIntent.setType(TYPE_IMAGE);
                startActivityForResult(fileIntent, FILECHOOSER_REQUEST_CODE);
                // Returning true tells the WebView this code will call filePathCallback.
                return true;
            }
        });
    }

    //WebViewClientを設定する
    void setWebViewClient(WebView wv) {
        wv.setWebViewClient(new MyWebViewClient());
    }

    //WebViewのセッティングを行う
    void initWebSettings(WebSettings settings) {
        // Turns on JavaScript and DOM storage, fits wide pages to the screen and allows pinch zoom
        // without the on-screen zoom buttons.
        settings.setJavaScriptEnabled(true);			// javascriptの有効化

        settings.setUseWideViewPort(true);				// ワイドビューポートを利用していることをセットする
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);

        settings.setDomStorageEnabled(true);

        settings.setDisplayZoomControls(false);         //zoom操作のボタンを非表示にする

        //UserAgentの編集
        String userAgent = settings.getUserAgentString();
        // Appends a fixed token to the WebView's default user agent string.
        userAgent += " KSBApp ksbapp_30001";
        settings.setUserAgentString(userAgent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The array callback comes first; the single-Uri callback is answered only when no array
        // callback is pending. A cancel gives null either way, so the page's picker can be used
        // again.
        switch (requestCode) {
            case FILECHOOSER_REQUEST_CODE:
                if (mFilePathCallback == null) {
                    if (mUploadMessage != null) {
                        Uri result = (resultCode == RESULT_OK && intent != null) ? intent.getData() : null;
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                        return;
                    }
                    // With no callback pending, the result goes to the superclass.
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                Uri[] results = null;
                if (resultCode == RESULT_OK) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        // Only a single picked item is returned, parsed from the intent's data
                        // string.
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                // Cleared after answering, so the next chooser starts fresh.
                mFilePathCallback = null;
        }
    }

    // ActivityNotFoundException対策
    boolean startActivitySafely(Intent intent) {
        // A missing handler for the intent is ignored without a message.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    //URLの共有を行う
    private void shareNews(String shareUrl) {
        try {
            // The share text comes from the page title; with no title, the error dialog is shown
            // and nothing is shared.
            final String title = mWv.getTitle();

            if(title == null || title.equals("")) {
                showErrorMessageDialog("シェア情報の取得に失敗しました。");
                return;
            }

            //ACTION_SENDに対応しているアプリを検索してIntentを生成する
            Intent baseIntent = new Intent();
            baseIntent.setAction(Intent.ACTION_SEND);
            baseIntent.setType("text/plain");

            //アプリが1つもないなら事前リターン
            final List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(baseIntent,0);
            if(resInfo.isEmpty()) return;

            //シェアアプリに特定アプリを追加
            List<Intent> shareIntentList = new ArrayList<>();

            // Only the five package names below are matched, and all other apps are left out. Each
            // match gets its own clone of the base intent.
            for(final ResolveInfo info : resInfo) {
                Intent shareIntent = (Intent) baseIntent.clone();
                final String packageName = info.activityInfo.packageName.toLowerCase();
                final String componentName = info.activityInfo.name;


                if(packageName.equals("com.twitter.android")) {
                    //Twitterメッセージ送信は候補に入れない
                    if(!componentName.equals("com.twitter.android.DMActivity") && !componentName.equals("com.twitter.app.dm.DMActivity")){
                        shareIntent.putExtra(Intent.EXTRA_TEXT,title+"　"+shareUrl);
                        shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        shareIntentList.add(shareIntent);
                    }
                } else if (packageName.equals("com.facebook.katana")) {

                    //FacebookにはURLのみを渡す
                    shareIntent.putExtra(Intent.EXTRA_TEXT,shareUrl);
                    shareIntent.setPackage(info.activityInfo.packageName);
                    shareIntentList.add(shareIntent);

                } else if (packageName.equals("com.android.email")) {

                    // The mail packages get the title as subject and the URL as body.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    shareIntent.setPackage(info.activityInfo.packageName);
                    shareIntentList.add(shareIntent);

                } else if(packageName.equals("com.google.android.gm")) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    shareIntent.setPackage(info.activityInfo.packageName);
                    shareIntentList.add(shareIntent);
                } else if (packageName.equals("jp.naver.line.android")) {
                    if(!componentName.equals("com.linecorp.linekeep.ui.KeepSaveActivity")){
                        String message = title + "　" + shareUrl;
                        // This package gets an ACTION_VIEW with a message URI made from title and
                        // URL instead of SEND; its save activity is skipped.
                        shareIntent.setAction(Intent.ACTION_VIEW);
                        shareIntent.setData(Uri.parse("line://msg/text/" + message));
                        shareIntent.setPackage(info.activityInfo.packageName);
                        shareIntentList.add(shareIntent);
                    }
                }
            }

            //重複防止
            if(shareIntentList.size() > 0 ) {
                // The first intent becomes the chooser's target and the rest go in
                // EXTRA_INITIAL_INTENTS. Removing it first keeps it from appearing twice.
                Intent chooserIntent = Intent.createChooser(shareIntentList.remove(0), "シェア");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toArray(new Parcelable[]{}));//配列の方が良いみたい。
                startActivitySafely(chooserIntent);
            } else {
                Toast.makeText(getApplication(), "シェアするアプリが見つかりません。", Toast.LENGTH_LONG).show();
            }
        }
        catch (ActivityNotFoundException e){
        }
    }

    //エラーメッセージダイアログを表示する
    private void showErrorMessageDialog(String title) {
        // Modal error dialog with a fixed title and the given text as message; OK only dismisses
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("エラー");
        builder.setMessage(title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

}
