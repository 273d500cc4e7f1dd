/*
 * Hosts a stamp-rally web page in a WebView and turns special link schemes from that page into
 * native app actions. onCreate builds and configures the WebView. Its WebViewClient sends every
 * navigation through commonShouldOverrideUrlLoading and logs one analytics event each time the
 * page file name changes. A location prompt from the page is held in tempCallBack and tempString
 * until onRequestPermissionsResult answers it. Prize links start an AsyncTask whose main-thread
 * result picks an error dialog, an external hook URL or the prize form. Setting returnFlag makes
 * onResume reload the page once the user comes back.
 */
package jp.co.taltaza.parkksbapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import mylib.HttpManager;
import mylib.WebViewUtils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebStamprallyActivity extends BaseAppCompatActivity {

    static final String TAG = "WebStamp";

    public static final String INTENT_ACTION_EXTRA_URL = "url";

    WebView webView;

    /**
     * Holds the file name of the last page that was logged. onPageStarted compares against it so
     * that reloading the same file does not log the same event twice.
     */
    String currentPage = "";

    private FrameLayout mMainContents;
    private ProgressBar mProgressBar;

    /**
     * Set just before leaving for an external hook URL or the point-user screens. onResume reloads
     * the page when it is set and then clears it.
     */
    private boolean returnFlag = false;
    /**
     * Becomes true once any permission result has arrived. After that, a location prompt can be
     * granted on coarse permission alone, without asking the user again.
     */
    private boolean hasPermissionRequired = false;
    /**
     * Only the most recent pending location prompt is kept. A newer prompt that arrives before the
     * permission result overwrites the earlier one.
     */
    private GeolocationPermissions.Callback tempCallBack;
    private String tempString;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_stamp);

        // GoogleAnalytics 送信
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // ネットワークステータス
        if (!AppModel.checkNetwork(this)) {
            // Returning here leaves webView null. The lifecycle methods and the back handlers
            // check for null, and the dialog's OK button finishes the activity.
            showServerErrorDialog();
            return ;
        }

        mMainContents = findViewById(R.id.contents_frame);
        mProgressBar = findViewById(R.id.prg_bar);

        try {
            // Tries the activity context first. If constructing with it throws
            // Resources.NotFoundException, the WebView is built on the application context
            // instead.
            webView = new WebView(WebStamprallyActivity.this);
        } catch (Resources.NotFoundException e) {
            webView = new WebView(getApplicationContext());
        }

        mMainContents.addView(
                webView, 0,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        );

        // ヘッダー戻るボタン
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // ヘッダー閉じるボタン
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The page URL comes from the extra stored under the key "url". A missing extra gives
        // null, and isAppHost treats null as not an app host.
        String url = getIntent().getStringExtra(INTENT_ACTION_EXTRA_URL);

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // WebViewの設定
        webView.getSettings().setJavaScriptEnabled(true);
        // The JavaScript bridge named "ksbapp" is attached only when the starting URL is on the
        // app's domain. This check runs once, so later navigation does not add or remove it.
        if (isAppHost(url)) {
            webView.addJavascriptInterface(new RnbJavascriptInterface(this), "ksbapp");
        }
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);  // ズームコントロールなし
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        String ua = webView.getSettings().getUserAgentString();
        // The suffix is appended straight onto the default User-Agent string, with no separator in
        // between.
        ua += "ksbapp_30001";
        webView.getSettings().setUserAgentString(ua);
        webView.setWebChromeClient(new WebChromeClient(){
            /**
             * ページのロード時の処理
             */
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }
        });

        // Cashクリア
        webView.clearCache(true);

        // 読み込みURL
        webView.loadUrl(url);

        // geolocation の 有効化
        webView.setWebChromeClient(new WebChromeClient() {
            /**
             * ページのロード時の処理
             */
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String tempString,
                                                           final GeolocationPermissions.Callback tempCallBack) {
                // The WebView is granted location right away if fine location is already allowed.
                // Otherwise, the first prompt always triggers a system request, because
                // hasPermissionRequired is still false. Later prompts skip the request when coarse
                // location has been allowed.
                if (ActivityCompat.checkSelfPermission(WebStamprallyActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    if (!hasPermissionRequired || ActivityCompat.checkSelfPermission(WebStamprallyActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 0 must match the check in onRequestPermissionsResult. The
                        // callback is then stored and answered there, not here.
                        ActivityCompat.requestPermissions(WebStamprallyActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                0);

                        WebStamprallyActivity.this.tempCallBack = tempCallBack;
                        WebStamprallyActivity.this.tempString = tempString;
                        return;
                    }
                    else {
                        tempCallBack.invoke(tempString, true, false);
                    }
                }
                else {
                    tempCallBack.invoke(tempString, true, false);
                }
            }
        });

        // ページ読み込み設定
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pre-N WebViews call this String overload. N and later call the request overload
                // below, so both must give the same decision.
                return commonShouldOverrideUrlLoading(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(0);

                try {
                    // getPath drops the query string, so stamp_list.php?id=1 and
                    // stamp_list.php?id=2 give the same file name and count as the same page. A
                    // URL with a protocol that java.net.URL does not know throws
                    // MalformedURLException, and the page is then not tracked.
                    URL url2 = new URL(url);
                    String fileName = FilenameUtils.getName(url2.getPath());
                    if (!currentPage.equals(fileName) && fileName != null) {
                        if (fileName.equals("stamprally_list.php")) {
                            // スタンプリスト画面
                            mFirebaseAnalytics.logEvent("ksb_stamprally_list", new Bundle());
                        } else if (fileName.equals("stamprally_ref.php")) {
                            // スタンプラリー詳細画面
                            mFirebaseAnalytics.logEvent("ksb_stamprally_ref", new Bundle());
                        } else if (fileName.equals("spot_list.php")) {
                            // スポットリスト画面
                            mFirebaseAnalytics.logEvent("ksb_spot_list", new Bundle());
                        } else if (fileName.equals("spot_ref.php")) {
                            // スポット詳細画面
                            mFirebaseAnalytics.logEvent("ksb_spot_ref", new Bundle());
                        } else if (fileName.equals("stamp_get.php")) {
                            // スタンプ獲得画面
                            mFirebaseAnalytics.logEvent("ksb_stamp_get", new Bundle());
                        } else if (fileName.equals("stamp_list.php")) {
                            // スタンプ一覧画面
                            mFirebaseAnalytics.logEvent("ksb_stamp_list", new Bundle());
                        } else if (fileName.equals("stamprally_entry_finish.php")) {
                            // スタンプラリーエントリー完了画面
                            mFirebaseAnalytics.logEvent("ksb_stamprally_entry_finish", new Bundle());
                        } else if (fileName.equals("stamp_present.php")) {
                            // スタンプラリー景品応募画面
                            mFirebaseAnalytics.logEvent("ksb_stamp_present", new Bundle());
                        } else if (fileName.equals("coupon_get.php")) {
                            // スタンプラリークーポンゲット画面
                            mFirebaseAnalytics.logEvent("ksb_stamp_coupon_get", new Bundle());
                        }

                        // Updated for any new file name, even one that logs no event. Leaving a
                        // listed page and coming back to it therefore logs it again.
                        currentPage = fileName;
                    }
                } catch (MalformedURLException ex){

                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar is made invisible, not gone, so the layout does not shift when it
                // reappears on the next onPageStarted.
                mProgressBar.setVisibility(View.INVISIBLE);
            }

        });

        webView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Set before the checks, so even a denial lets later location prompts use the
        // coarse-location shortcut.
        hasPermissionRequired = true;
        // grantResults[0] is the result for ACCESS_FINE_LOCATION, the first entry in the requested
        // array. If fine location is denied but coarse is allowed, the prompt is still granted.
        // Only when both are missing is it denied, and retain is false in every case.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (tempCallBack != null)
                tempCallBack.invoke(tempString, true, false);
        }
        else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (tempCallBack != null)
                tempCallBack.invoke(tempString, true, false);
        }
        else if (tempCallBack != null) {
            tempCallBack.invoke(tempString, false, false);
        }
    }

    /**
     * Returns true when the app handles the URL itself, so the WebView does not load it. Returns
     * false only for an app-domain http(s) link that handlePdfLink does not claim, which the
     * WebView then loads. The in-app prefixes and the point-login URL are checked first because
     * the final else would otherwise send them to ACTION_VIEW.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        if ( url.startsWith("in-app://stamp_qr/")) {
            mFirebaseAnalytics.logEvent("ksb_stamprally_qr", new Bundle());

            Intent intent = new Intent(WebStamprallyActivity.this, QrStamprallyActivity.class);
            startActivitySafely(intent);
            return true;
        }

        if ( url.startsWith("in-app://prize/")) {
            int startPos = 15; // in-app://prize/ は15文字
            String prize_id = url.substring(startPos);
            mFirebaseAnalytics.logEvent("ksb_stamprally_prize", new Bundle());

            openSubscriptionFromTelop(prize_id);
            return true;
        }

        if ( url.startsWith("in-app://stamprally_coupon/")) {
            mFirebaseAnalytics.logEvent("ksb_stamprally_coupon", new Bundle());

            // An empty string stands in when no USER_ID is stored, and the coupon URL is then
            // COUPON_TOP with nothing appended.
            String user_id = SpAppPref.getPref(WebStamprallyActivity.this).getString("USER_ID", "");
            Intent intent = new Intent(WebStamprallyActivity.this, WebCouponActivity.class);
            // The URL is stored under the literal key "INTENT_ACTION_EXTRA_URL", not under this
            // class's constant "url".
            intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON_TOP+user_id);
            startActivity(intent);
            return true;
        }

        // ポイントユーザー登録アクションを実行した場合、ポイントユーザー登録用のダイアログを表示させる
        if ("ksbapp://point_user_login".equals(url)) {
            showLoginDialog();
            return true;
        }
        else if (url.startsWith("http:") || url.startsWith("https:")) {
            if (isAppHost(url)) {
                if (WebViewUtils.handlePdfLink(url, this))
                    return true;
                else
                    return false;
            }
            else {
                // Any http(s) link outside the app domain leaves the WebView and is handed to
                // whatever activity handles ACTION_VIEW.
                Uri uri = Uri.parse(url);
                Intent intent4 = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent4);
                return true;
            }
        } else {
            // Any other scheme, such as tel: or mailto:, also goes to ACTION_VIEW. If no activity
            // can handle it, startActivitySafely only logs the failure.
            Uri uri = Uri.parse(url);
            Intent intent3 = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent3);
            return true;
        }
    }

    /**
     * Accepts only http or https URLs whose lowercased host equals SpAppURL.DOMAIN or ends with a
     * dot plus DOMAIN. A subdomain matches, but a host that merely ends in the same letters
     * without the dot does not. Only the host is lowercased, so DOMAIN has to be lowercase to
     * match.
     */
    private static boolean isAppHost(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(SpAppURL.DOMAIN) || host.endsWith("." + SpAppURL.DOMAIN);
    }

    /**
     * 当選者フォームを開く
     */
    public void openSubscriptionFromTelop(final String prize_id) {

        // ユーザーIDを取得
        final String user_id = SpAppPref.getPref(WebStamprallyActivity.this).getString("USER_ID", "");

        // The GET runs on the thread pool, and onPostExecute runs on the main thread, where the
        // dialogs and activity starts happen.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            /**
             * バックグランド処理
             */
            @Override
            protected String doInBackground(Void... params) {
                HttpManager manager = new HttpManager();
                String result = null;
                try {
                    // prize_id and user_id are joined into the query string as they are. An
                    // IOException is logged and leaves result null.
                    result = manager.doGet(SpAppURL.PRIZE_CHECK + "?id=" + prize_id +"&uuid=" + user_id);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return result;
            }

            /**
             *   処理後処理
             */
            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // This dialog finishes the activity when the user taps OK.
                    showServerErrorDialog();
                } else {

                    try {
                        JSONObject rootObj = new JSONObject(result);
                        // The checks run in this order: an earlier application, then a failed
                        // status, then the hook URL. A missing status defaults to "0" and is
                        // treated as failure, so the server has to send a non-"0" status to get
                        // past it.
                        String hasSent = rootObj.optString("has_sent","0");
                        if ("1".equals(hasSent)) {
                            // すでに応募されています。
                            showErrorDialog("既に応募済みです");
                            return;
                        }
                        String status = rootObj.optString("status","0");
                        if("0".equals(status)) {
                            // 応募情報の取得に失敗しました。
                            showErrorDialog("応募情報の取得に失敗しました");
                            return;
                        }
                        String hook_url = rootObj.optString("hook_url","");
                        if(!hook_url.equals("")){

                            // Set before leaving for the hook URL, so the stamp page reloads when
                            // the user returns.
                            returnFlag = true;

                            Uri uri = Uri.parse(hook_url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivitySafely(intent);

                        }else{
                            // With no hook URL, the in-app prize form opens with the prize id.
                            // returnFlag is not set here, so no reload follows.
                            Intent intent = new Intent(WebStamprallyActivity.this, PrizeFormActivity.class);
                            intent.putExtra("INTENT_ACTION_EXTRA_ID", prize_id);
                            startActivity(intent);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        showErrorDialog("応募情報の取得に失敗しました");
                    }
                }

            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * WebViewからのリクエストに従ってアプリを起動する
     * @param intent 起動するアプリの情報。アプリの動作ためのデータが含まれる
     * @return 常に false
     */
    boolean startActivitySafely(Intent intent) {
        // Catches only ActivityNotFoundException, which it logs. The false return is ignored by
        // every caller in this class.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    /**
     * 物理キーを押したときのイベント
     * メニューキーを無効にし、戻るキーではWebViewの履歴を戻る。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN events are checked. ACTION_UP and other keys go straight to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // disable MENU key
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // Returning true consumes the menu key press, so nothing else receives it.
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if(webView != null && webView.canGoBack()) {
                    // With history, the back press is spent on the WebView and super is not called
                    // for it. Without history, super handles back as usual.
                    webView.goBack();
                    return false;
                }
                return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * onStart
     */
    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * The dialog only closes on OK, and the activity stays open.
     */
    private void showErrorDialog(String messaeg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("エラー");
        builder.setMessage(messaeg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showServerErrorDialog() {

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setMessage(R.string.msg_network_ng_2);
        builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Finishing here is what ends the activity after the network check in onCreate
                // fails or the prize request returns no result.
                finish();
            }
        });
        AlertDialog dialog2 = builder2.create();
        dialog2.show();
    }

    private void showLoginDialog() {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("ログインしてください")
                .setMessage("このスタンプラリーはポイントユーザーでのログインが必要です。")
                .setPositiveButton("登録はこちら", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons read USER_ID from the application's preferences and send it
                        // as the uuid query parameter. An empty value is sent when none is stored.
                        String user_id = SpAppPref.getPref(CustomApplication.getInstance()).getString("USER_ID", "");

                        // Set so that the stamp page reloads after returning from the point-user
                        // screen.
                        returnFlag = true;

                        Intent intent = new Intent(CustomApplication.getInstance(), WebPointActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.URL_POINT_USER_REG + "?uuid=" + user_id);
                        // This extra is set the same way by both buttons that open
                        // WebPointActivity.
                        intent.putExtra("from_stamrally", true);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("ログインはこちら", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String user_id = SpAppPref.getPref(CustomApplication.getInstance()).getString("USER_ID", "");

                        returnFlag = true;

                        Intent intent = new Intent(CustomApplication.getInstance(), WebPointActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.URL_POINT_LOGOUT_CHECK + "?uuid=" + user_id);
                        intent.putExtra("from_stamrally", true);
                        startActivity(intent);
                    }
                })
                .setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (webView != null) {
                            // Cancel reloads the current page instead of leaving it.
                            webView.reload();
                        }
                    }
                })
                .create();
        // Touching outside the dialog does not dismiss it, so the user has to pick one of the
        // three buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Resume
     */
    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Resumes the WebView paused in onPause. The reload happens at most once per return,
            // because returnFlag is cleared right after it.
            webView.onResume();
            if (returnFlag) {
                webView.reload();
                returnFlag = false;
            }
        }
    }

    /**
     * pause
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            // Pausing the WebView with the activity keeps page work from running while the
            // activity is in the background.
            webView.onPause();
        }
    }

    /**
     * wEBVIEW削除
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            // The WebView is cleared and destroyed after super.onDestroy. Setting the field to
            // null makes every later null check skip it.
            webView.destroy();
            webView = null;

        }
    }


}
