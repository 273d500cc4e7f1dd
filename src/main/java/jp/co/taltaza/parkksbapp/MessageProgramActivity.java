/*
 * Shows a server-hosted program list in a WebView placed in the layout's content frame, and turns
 * every link tap into an app-side action instead of in-page navigation. Links with the "default"
 * scheme open MessageActivity and links with the "custom" scheme open MessageCustomActivity, each
 * carrying the link's id and name query values. Any other link is handed to the system as a view
 * intent. Back, whether from the header button or the hardware key, finishes the activity, and the
 * WebView's pause, resume and destroy follow the activity's lifecycle.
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

/**
 *  プログラム選択用のWebViewActivity
 */

public class MessageProgramActivity extends BaseAppCompatActivity{

    static final boolean DEBUG = false;
    static final String TAG = "MessageProgramActivity";

    /*
     * Firebase
     */
    private FirebaseAnalytics mAnalytics;

    /**
     * Created in onCreate and set to null in onDestroy, which is why the lifecycle callbacks check
     * it for null first.
     */
    private WebView mWv;
    private FrameLayout mMainContents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // analytics
        mAnalytics = FirebaseAnalytics.getInstance(MessageProgramActivity.this);

        // メインレイアウトのコンテンツエリアに WebView追加
        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);
        // If building the WebView with the activity context throws Resources.NotFoundException, it
        // is built again with the application context so the screen still gets a WebView.
        try {
            mWv = new WebView(this);
        } catch (Resources.NotFoundException e) {
            mWv = new WebView(getApplicationContext());
        }
        // Index 0 puts the WebView beneath any other children already in the frame, and the params
        // make it fill the frame in both directions.
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // WebView の初期化処理
        initWebView();

        // WebView 表示
        mWv.loadUrl(SpAppURL.MSG_PROGRAM_LIST);

        // Hides the close icon, leaving the header back button as the on-screen way out.
        findViewById(R.id.ic_close).setVisibility(View.GONE);
        /**
         *  戻る 下記必須
         **/
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.logEvent("ksb_message_select_prev",new Bundle());
                finish();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; the matching key-up and all other keys fall
        // through to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // Consuming the menu key stops any options menu from opening.
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Back closes the screen rather than stepping back through the WebView's page
                // history.
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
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
        if (mWv != null) {
            mWv.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWv != null) {
            // The WebView is detached from its parent before destroy. The field is then nulled so
            // a later onPause or onResume does not touch a destroyed view.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    private void initWebView(){
        // WebViewClient の設定
        mWv.setWebViewClient(new WebViewClient() {

            /**
             * URL読込時のフック
             * @param view WebView
             * @param url URL
             * @return true = 自動遷移させない
             */
            @ Override
            public boolean shouldOverrideUrlLoading(WebView view,String url) {
                // Older platform versions call this String overload and newer ones call the
                // WebResourceRequest overload. Both route to the same handler, so the behaviour
                // does not depend on the API level.
                return commonShouldOverrideUrlLoading(url);
            }

            /**
             * URL読込時のフック
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
               return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The SslErrorHandler is passed to the dialog; the page load stays paused until
                // proceed or cancel is called on that handler.
                SslAlertDialog dialog = new SslAlertDialog(handler,MessageProgramActivity.this);
                dialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // TODO 共通エラーレイアウトを表示、閉じる、のみのレイアウト
                if (errorCode < 0) {
                    // 表示しているサイトがPhpErrorならココで表示
                    view.loadData("", "text/html", "utf-8");
                    // The codes passed to this callback are WebViewClient's ERROR_* constants,
                    // which are negative. The WebView's content is replaced with an empty page
                    // before the server-error dialog appears.
                    ServerErrorDialog.createServerErrorDialog(MessageProgramActivity.this).show();
                }
            }
        });

        // WebSettings の設定
        WebSettings settings = mWv.getSettings();
        settings.setJavaScriptEnabled(true);

        // wide viewport を設定する
        settings.setUseWideViewPort(true);
        // Wide viewport together with overview mode opens the page zoomed out to the screen width,
        // and the built-in controls let the user zoom in.
        settings.setBuiltInZoomControls(true);

        // コンテンツサイズにあわせる
        settings.setLoadWithOverviewMode(true);
        // スクロールバーをコンテンツ内に重ねて表示
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // 端末判定用ユーザーエージェント
        settings.setUserAgentString(settings.getUserAgentString() + "ksbapp_30001");
    }

    /**
     * URL読込時の共通処理
     */
    private boolean commonShouldOverrideUrlLoading(String requestUrl) {

        //リンクに設定された情報を取得
        Uri uri = Uri.parse(requestUrl);
        // Every intercepted URL is parsed here, and the select-next event is logged before the
        // scheme is checked, so external links are counted too. A query parameter that is absent
        // comes back as null and is passed on as a null extra.
        String Scheme = uri.getScheme();
        String id = uri.getQueryParameter("id");
        String name = uri.getQueryParameter("name");

        // analytics
        mAnalytics.logEvent("ksb_message_select_next",new Bundle());

        // スキームが"default"または"custom"の時はアプリ内のアクティビティを起動
        if ("default".equals(Scheme)) {
            Intent intent = new Intent(this,MessageActivity.class);
            intent.putExtra("program_id",id);
            intent.putExtra("program_name",name);

            startActivity(intent);
        } else if("custom".equals(Scheme)) {
            // Only the custom scheme reads layout_id, which it passes as a third extra.
            String layoutId = uri.getQueryParameter("layout_id");
            Intent intent = new Intent(this,MessageCustomActivity.class);
            intent.putExtra("program_id",id);
            intent.putExtra("program_name",name);
            intent.putExtra("layout_id",layoutId);

            startActivity(intent);
        } else {
            // Any other scheme, including http and https, leaves the app through a view intent.
            // The method returns true on every path, so the WebView itself never navigates away
            // from the list.
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
        }

        // WebView内でリンクを開きたくないので true 返す
        return true;
    }

    /**
     * Starts the intent and ignores ActivityNotFoundException, so a link that no installed app can
     * handle does nothing. The method returns false in every case.
     */
    boolean startActivitySafely(Intent i) {
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }
}
