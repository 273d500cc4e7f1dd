/*
 * Runs a four-choice quiz site inside a WebView, deciding for each link whether the WebView,
 * another screen of the app or an outside app handles it, and logging page views to Firebase
 * Analytics. onCreate checks the network, builds the WebView in contents_frame, configures it
 * through initWebView, then loads the URL from the launching intent. The "ksbapp" JavaScript
 * bridge is attached only when that URL is on SpAppURL.DOMAIN. Prize links start a background
 * lookup in movePrizePage, and its JSON reply chooses between a message dialog, WebActivity and
 * PrizeFormActivity. mWv stays null if onCreate returns early, so every lifecycle method checks it
 * first.
 */
package jp.co.taltaza.parkksbapp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mylib.HttpManager;
import mylib.WebViewUtils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 4択クイズの動作をするWebView画面
 * <p>
 * WebViewに与えらるURLによって処理を大きく変える。
 */

public class WebChoiceActivity extends RnbBaseActivity {
    /**
     * Log tag used by movePrizePage when the prize request or its JSON fails.
     */
    static final String TAG = "WebChoiceActivity";
    static final boolean DEBUG = false;
    /**
     * Extra key for the start URL; movePrizePage passes the same literal string to WebActivity.
     */
    public static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";

    // 遷移されたページに応じてFirebaseに出力するログのページ情報
    private static final Map<String, String> PAGES;
    /**
     * Boolean extra; when true, a back press with no WebView history opens MainActivity before
     * this screen finishes.
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    static {
        // Keys are the bare file name of the page path, as onPageStarted extracts it, so query
        // strings and directories do not affect the lookup.
        Map<String, String> temp = new HashMap<>();
        temp.put("question_list.php", "ksb_question_list");
        temp.put("question_parent.php", "ksb_question_parent_list");
        temp.put("question_question.php", "ksb_question_answer_select");
        temp.put("question_response_confirm.php", "ksb_question_answer_confirm");
        temp.put("question_response_entry.php", "ksb_question_answer_complete");
        temp.put("question_response.php", "ksb_question_result");
        temp.put("question_prize.php", "ksb_question_apply_input");
        temp.put("question_prize_confirm.php", "ksb_question_apply_confirm");
        temp.put("question_prize_entry.php", "ksb_question_apply_complete");
        temp.put("contact.php", "ksb_question_contact");
        PAGES = Collections.unmodifiableMap(temp);
    }

    // 遷移されたページに応じてAccessに出力するログの文字列
    private static final Map<String, String> ACCESS;

    static {
        Map<String, String> temp = new HashMap<>();
        temp.put("question_list.php", "4択一覧");
        temp.put("question_parent.php", "4択質問一覧");
        temp.put("question_question.php", "4択アンケート選択");
        temp.put("question_response_confirm.php", "4択回答選択");
        temp.put("question_response_entry.php", "4択回答完了");
        temp.put("question_response.php", "4択回答結果確認");
        temp.put("question_prize.php", "アンケート抽選結果選択");
        temp.put("question_prize_confirm.php", "アンケート当選後入力");
        temp.put("question_prize_entry.php", "アンケート当選後応募完了");
        temp.put("contact.php", "アンケート抽選結果一覧");
        ACCESS = Collections.unmodifiableMap(temp);
    }

    private WebView mWv;
    private FrameLayout mMainContents;

    private boolean startLinkFlag = false;
    /**
     * File name of the last page seen by onPageStarted; it starts empty, so the first page with a
     * non-empty file name always counts as a change.
     */
    private String currentPage = "";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_web);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // When offline, the error dialog's OK button finishes the activity; returning here leaves
        // mWv null and the header buttons without listeners.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        // The header back button walks WebView history first and closes the screen only when none
        // is left; unlike the back key, it ignores startLinkFlag.
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mWv && mWv.canGoBack()) {
                    mWv.goBack();
                } else {
                    finish();
                }
            }
        });

        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing MainActivity and
        // hands it this intent instead of creating a new one.
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WebChoiceActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        mMainContents = findViewById(R.id.contents_frame);
        try {
            // If building the WebView with the activity context throws
            // Resources.NotFoundException, it is built again with the application context.
            mWv = new WebView(this);
        } catch (Resources.NotFoundException e) {
            mWv = new WebView(getApplicationContext());
        }

        // activity_webで追加させるWebViewにLayoutParamsの指定が必要
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Client and settings are installed before loadUrl so the first page already uses them.
        initWebView();

        Intent startIntent = this.getIntent();
        if (null != startIntent) {
            startLinkFlag = startIntent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
            String url = startIntent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            if (null != url) {
                // The bridge is added only for the app's own host, so pages from other hosts
                // loaded first never get the "ksbapp" object.
                if (isAppHostUrl(url)) {
                    RnbJavascriptInterface rji = new RnbJavascriptInterface(this);
                    mWv.addJavascriptInterface(rji, "ksbapp");
                }

                // Passing true also deletes the disk cache, so the first page is fetched again
                // from the network.
                mWv.clearCache(true);

                mWv.loadUrl(url);
            }
        }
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

        if (null != mWv) {
            mWv.stopLoading();

            // 更新スレッドのポーズを促す
            mWv.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != mWv) {
            // The WebView is detached from its parent before destroy, which WebView requires.
            mMainContents.removeView(mWv);

            mWv.removeAllViews();

            mWv.clearHistory();

            // キャッシュを空にする。
            mWv.clearCache(true);

            mWv.destroy();
            // Nulling the field makes the null checks in the other callbacks skip it after
            // teardown.
            mWv = null;
        }
    }

    /**
     * WebView周りの初期化
     */
    private void initWebView() {
        setWebViewClient(mWv);
        initWebSettings(mWv.getSettings());

        // スクロールバーをコンテンツ内に重ねて表示する
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The chrome client only overrides progress with an empty body, so progress is not shown
        // on this screen.
        mWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        });
    }

    /**
     * WebViewClientクラスのshouldOverrideUrlLoadingメソッドをオーバーライドして
     * どのWebViewでも受け取るURLに対して反応
     *
     * @param wv WebViewのインスタンス
     */
    void setWebViewClient(WebView wv) {
        // Both overloads call the same routine: the String form is used on older Android versions
        // and the WebResourceRequest form from API 24 on.
        wv.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            // ページ読み込み開始時の処理
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //　URLから末端のファイル名を取得する
                String filename;
                try {
                    URL nowURL = new URL(url);
                    filename = FilenameUtils.getName(nowURL.getPath());
                } catch (MalformedURLException e) {
                    filename = null;
                }

                // Logging happens only when the file name changes, so reloads or query-only
                // changes on the same page are not logged again; currentPage is updated even for
                // names that are not in PAGES.
                if (!currentPage.equals(filename) && filename != null) {
                    if (PAGES.containsKey(filename)) {
                        Bundle bundle = new Bundle();
                        mFirebaseAnalytics.logEvent(PAGES.get(filename), bundle);
                    }
                    currentPage = filename;
                }
            }

            // ページ読み込み完了時の処理
            public void onPageFinished(WebView view, String url) {
            }
        });
    }

    /**
     * WebViewに対するSetting値の設定
     *
     * @param settings WebViewのSetting値
     */
    void initWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        // Compatibility mode lets some http content load inside https pages, following WebView's
        // own rules for which kinds are allowed.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        String userAgent = settings.getUserAgentString();
        // The token is appended directly to the default user agent with no separator.
        settings.setUserAgentString(userAgent + "ksbapp_30001");
    }

    /**
     * 動作しているandroid端末からインテントを発行して、別の動作を呼び出す処理
     *
     * @param intent 動作させるインテント
     * @return 常にfalse
     */
    boolean startActivitySafely(Intent intent) {
        // Both branches return false; a missing handler is logged instead of crashing, and the
        // caller decides the loading result itself.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
            return false;
        }
        return false;
    }

    /**
     * キー入力後のイベント
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here: MENU is swallowed, and BACK walks history, then
        // optionally restarts MainActivity, then finishes; every other key and action goes to
        // super.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MENU:      // menuキー
                        return true;
                    case KeyEvent.KEYCODE_BACK:      // キーを押した時
                        if (null != mWv && mWv.canGoBack()) {
                            mWv.goBack();
                        } else {
                            if (startLinkFlag) {
                                // 外部アプリから起動している場合MainActivity起動
                                // 起動済みのMainActivityは破棄し新規にてMainActivityを起動する
                                Intent intent = new Intent(this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            finish();
                        }
                        return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean isAppHostUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (null == host || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return false;
        }
        return host.equals(SpAppURL.DOMAIN) || host.endsWith("." + SpAppURL.DOMAIN);
    }

    private void showServerErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.msg_network_ng_3);
        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
        );
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Returns true when the app handles the URL and false when the WebView should load it. The
     * checks run in order: prize links, then non-http schemes sent to ACTION_VIEW (for example
     * "tel:"), then PDF links, then the app's own pages, and finally every other http page goes to
     * an outside app. The prize check must come before the scheme check, or "in-app:" URLs would
     * be sent to ACTION_VIEW.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        if (url.startsWith("in-app://prize/")) {
            final String prizeId = url.substring("in-app://prize/".length());
            if (prizeId.isEmpty()) {
                startActivity(new Intent(this, WebPrizeListActivity.class));
            } else {
                movePrizePage(prizeId);
            }
            return true;
        }
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            Uri parsedUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
            startActivitySafely(intent);
            return true;
        }
        if (WebViewUtils.handlePdfLink(url, this)) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        // The null check covers http URLs with no host, which then go to an outside app.
        if (null != host && (WebViewUtils.isHostOf(host, SpAppURL.DOMAIN) || url.startsWith(SpAppURL.URL_FOR_APP))) {
            return false;
        }

        Uri parsedUri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
        startActivitySafely(intent);
        return true;
    }

    private void movePrizePage(final String prizeId) {
        // An unset USER_ID becomes "", which is still sent as an empty uuid parameter.
        final String uuid = SpAppPref.getPref(this).getString("USER_ID", "");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String res = null;
                String url = SpAppURL.PRIZE_CHECK;
                try {
                    // Both values are percent-encoded, so characters such as '&' in the id cannot
                    // break the query; an IOException leaves res null.
                    String paramUrl = url + "?id=" + Uri.encode(prizeId) + "&uuid=" + Uri.encode(uuid);
                    res = httpManager.doGet(paramUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                // The request can finish after the user has left, and showing a dialog on a
                // finished activity fails, so the result is dropped then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (null == result) {
                    showMessageDialog("通信に失敗しました");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Reply fields are checked in order: has_sent "1" means already applied; a
                        // missing or "0" status means failure; a non-empty hook_url opens
                        // WebActivity with it; otherwise PrizeFormActivity opens with the prize
                        // id. For example {"status":"1","hook_url":""} opens the form.
                        String hasSent = jsonObject.optString("has_sent", "0");
                        if ("1".equals(hasSent)) {
                            showMessageDialog("既に応募済みです");
                            return;
                        }
                        String status = jsonObject.optString("status", "0");
                        if ("0".equals(status)) {
                            showMessageDialog("応募情報の取得に失敗しました");
                            return;
                        }
                        String hookUrl = jsonObject.optString("hook_url", "");
                        if (!hookUrl.equals("")) {
                            Intent intent = new Intent(WebChoiceActivity.this, WebActivity.class);
                            intent.putExtra("INTENT_ACTION_EXTRA_URL", hookUrl);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(WebChoiceActivity.this, PrizeFormActivity.class);
                            intent.putExtra("INTENT_ACTION_EXTRA_ID", prizeId);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        showMessageDialog("応募情報の取得に失敗しました");
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The OK button only closes the dialog and leaves the current page as it is.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        AlertDialog dialog = alert.create();
        dialog.show();
    }

}
