/*
 * Shows the step-counter web page in a WebView and sends the page's links either to other app
 * screens or to outside apps. selectedFragment loads the page with the user id and name read from
 * shared preferences, and skips the reload if the last load was under ten seconds ago. The isFirst
 * flag lets the WebView follow its own navigation until a page has started. After that,
 * commonShouldOverrideUrlLoading takes over every link. When the saved step flags are all set,
 * today's step count is read from Health Connect and passed to the page's script.
 */
package mylib.flagment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import jp.co.taltaza.parkksbapp.CustomApplication;
import jp.co.taltaza.parkksbapp.R;
import jp.co.taltaza.parkksbapp.RnbHosuuJavascriptInterface;
import jp.co.taltaza.parkksbapp.SpAppPref;
import jp.co.taltaza.parkksbapp.SpAppURL;
import jp.co.taltaza.parkksbapp.WebActivity;
import jp.co.taltaza.parkksbapp.WebHosuuActivity;
import jp.co.taltaza.parkksbapp.service.StepSensorService;

import mylib.CustomContinuation;
import mylib.HealthConnectManager;
import mylib.WebViewUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * 歩数
 */
public class TopHosuuFlagment extends Fragment {
    /**
     * Reset in onDestroyView, so the next selection after the view is rebuilt reloads the page and
     * checks the activity-recognition permission again.
     */
    private Boolean hasLoaded = false; // 一度でも読み込んだかどうか
    /**
     * Set in onCreateView and nulled in onDestroyView; the asynchronous step callback checks it
     * for null before using it.
     */
    private WebView mWebView;
    /**
     * True from just before loadUrl until the first onPageStarted, so redirects while that page
     * starts load inside the WebView and are not routed away.
     */
    private Boolean isFirst = true;
    /**
     * Created on first use in readTodayStepsDataFromHealthConnect and kept for later calls.
     */
    private HealthConnectManager healthConnectManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Obtained here, before any view exists, because commonShouldOverrideUrlLoading logs
        // events through it without a null check.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_top_web, null);
        mWebView = (WebView) view.findViewById(R.id.home_webview);
        WebSettings wSettings = mWebView.getSettings();

        wSettings.setJavaScriptEnabled(true);
        // Page scripts reach the RnbHosuuJavascriptInterface methods under the name jsIF; this
        // only works because JavaScript was enabled on the line before.
        mWebView.addJavascriptInterface(new RnbHosuuJavascriptInterface(getActivity()), "jsIF");

        // WebViewの初期化
        wSettings.setBuiltInZoomControls(true);      // ズーム可能(ズームパーセントボタンは表示しない)
        wSettings.setDisplayZoomControls(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);     // スクロールバーをコンテンツ上に重ねて表示
        wSettings.setDomStorageEnabled(true);        // localStorage有効化
        wSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);  //キャッシュを使う
        wSettings.setUseWideViewPort(true);          // viewportメタタグを有効にする
        wSettings.setLoadWithOverviewMode(true);     // ページ全体が収まるように表示する

        // 初期化時にユーザーエージェントの変更をする
        String ua = wSettings.getUserAgentString();
        // Pages see the default user agent with this suffix appended directly, with no separator.
        wSettings.setUserAgentString(ua + "ksbapp_30001");

        // Cached files are removed each time the view is built, so LOAD_CACHE_ELSE_NETWORK only
        // reuses entries fetched after this point.
        mWebView.clearCache(true);  // キャッシュを削除する
        mWebView.setWebViewClient(new WebViewClient() {

            // The String overload is the one older platform levels call, and the
            // WebResourceRequest overload below is the one newer levels call; both apply the same
            // isFirst rule.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isFirst) {
                    return false;
                } else {
                    return commonShouldOverrideUrlLoading(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {

                if (isFirst) {
                    return false;
                } else {
                    Uri uri = request.getUrl();
                    return commonShouldOverrideUrlLoading(uri.toString());
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view,url,favicon);
                // From here on, every navigation goes through commonShouldOverrideUrlLoading,
                // whose branches all return true, so the WebView never changes page by itself.
                isFirst=false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        return view;
    }

    /**
     * 歩数計を表示するようになった
     */
    public void setMaximumDisp() {

    }

    /**
     * 他の画面で歩数計を表示するようになった
     */
    public void setMinimumDisp() {

    }

    /**
     * Request code passed with the permission request; the result goes to the hosting activity.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR = 1;
    /**
     * センサーのパーミッションを確認
     * @return false : パーミションが無い
     */
    private boolean checkSensorPermissions() {
        boolean bPermitted = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;

        return bPermitted;
    }
    /**
     * Asks only for ACTIVITY_RECOGNITION; selectedFragment calls this only on Android Q or later
     * and only when checkSensorPermissions returned false.
     */
    private void requestSensorPermissions() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR);
    }

    /**
     * The permission check and the step read are started independently; the read does not wait for
     * the permission callback.
     */
    private void readTodayStepsDataFromHealthConnect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        if (healthConnectManager == null) {
            healthConnectManager = new HealthConnectManager(getActivity());
        }
        if (!healthConnectManager.isHealthConnectAvailable()) {
            return;
        }

        // ヘルスコネクトの権限を確認する
        healthConnectManager.hasPermissionWithCallback((granted, cause) -> {
            // The callback ends without action if the check failed, or if the activity is gone or
            // finishing.
            if (cause != null) {
                return null;
            }

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            if (!granted) {
                // ヘルスコネクトのアクセス権がリセットされている
                Toast.makeText(activity, "ヘルスコネクトの権限が削除されています。", Toast.LENGTH_LONG).show();
                return null;
            }
            // Once access is confirmed, both Health Connect flags are stored as true and the step
            // sensor service is stopped, with any exception from stopping it ignored.
            SharedPreferences sp = SpAppPref.getPref(activity);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("sp.step.can.read.healthconnect", true);
            e.putBoolean("sp.step.use.healthconnect", true);
            e.apply();
            try {
                CustomApplication application = CustomApplication.getInstance();
                Intent intent = new Intent(application, StepSensorService.class);
                CustomApplication.getInstance().stopService(intent);
            } catch (Exception e2) {};
            return null;
        });

        // The continuation is given this future, and the whenComplete handler below runs once the
        // future completes with a count or an error.
        CompletableFuture<Long> future = new CompletableFuture<>();
        CustomContinuation<Long> todayStepContinuation = new CustomContinuation<Long>(future);

        // 今日の歩数データを読み込むsuspend fun呼び出し
        healthConnectManager.readAndSaveTodayStepCount(todayStepContinuation);

        // 歩数を取得できた場合
        future.whenComplete((Long todayStep, Throwable cause) -> {
            if (cause != null) {
                return; // error
            }
            // The handler may run off the main thread, so the page script is called through
            // runOnUiThread, and only while the WebView still exists.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebView == null) {
                        return;
                    }
                    // For a count of 4200 the page runs app_pedometer.setTodayStep(4200); if that
                    // function is absent, the page's own try/catch logs a warning.
                    mWebView.evaluateJavascript("try { app_pedometer.setTodayStep(" + String.valueOf(todayStep) + "); } catch(e) { console.warn(e); }", null /* ret */);
                }
           });
        });
    }


    // 共通で使う画面遷移処理

    /**
     * 戻り値がtrueの時、WebViewでは読み込まない
     */
    private boolean commonShouldOverrideUrlLoading(String urlStr) {

        // Each branch opens its target itself and returns true, so the WebView never loads any of
        // these URLs.
        if ("ksbapp://pedometer_setting".equals(urlStr)) {
            mFirebaseAnalytics.logEvent("ksb_pedometer_setting", new Bundle());

            // For example, the settings page plus the saved user id, as in ?uuid=123, and also
            // &user_name when a name is saved.
            urlStr = addQueryOnCustomUrl(SpAppURL.URL_PEDOMETER_SETTING_PAGE);

            Intent intent = new Intent(getActivity(), WebHosuuActivity.class);
            intent.putExtra("url", urlStr);
            startActivity(intent);

            return true;
        } else if ("ksbapp://pedometer_campaign_list".equals(urlStr)) {
            mFirebaseAnalytics.logEvent("ksb_pedometer_campaign_list", new Bundle());

            urlStr = addQueryOnCustomUrl(SpAppURL.URL_PEDOMETER_CAMPAIGN_LIST_PAGE);

            Intent intent = new Intent(getActivity(), WebHosuuActivity.class);
            intent.putExtra("url", urlStr);
            startActivity(intent);

            return true;
        } else if (urlStr.startsWith("ksbapp://pedometer_ranking")) {
            mFirebaseAnalytics.logEvent("ksb_pedometer_ranking", new Bundle());
            Uri uri = Uri.parse(urlStr);
            String query = uri.getQuery();
            if (query == null || query.length() == 0) {
                urlStr = SpAppURL.URL_PEDOMETER_RANKING_PAGE;
            } else {
                urlStr = SpAppURL.URL_PEDOMETER_RANKING_PAGE + "?"+ query;
            }
            Intent intent = new Intent(getActivity(), WebHosuuActivity.class);
            intent.putExtra("url", urlStr);
            startActivity(intent);
            return true;

        } else if (urlStr.startsWith("in-app://web/")) {
            // in-appに移行するようにする
            urlStr = urlStr.substring(13);
            Uri uri = Uri.parse(urlStr);
            if (uri == null) {
                return true;
            }
            String host = uri.getHost();
            // Hosts equal to DOMAIN or ending in .DOMAIN, or URLs under APP_WEB_PAGE, stay in the
            // app; a URL with no host falls through to an outside app.
            if (host != null
                    && (host.equals(SpAppURL.DOMAIN) || host.endsWith("." + SpAppURL.DOMAIN)|| urlStr.startsWith(SpAppURL.APP_WEB_PAGE))) {
                // When handlePdfLink returns true the PDF link counts as handled and no
                // WebActivity is started.
                if (
                        // PDFリンクの場合
                        WebViewUtils.handlePdfLink(urlStr, getActivity())
                ) {
                    return true;
                }

                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", urlStr);
                startActivity(intent);
                return true;
            }

            // それ以外のホストは外部アプリで開く
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } else if (urlStr.startsWith("out-app://web/")) {
            urlStr = urlStr.substring(14);
            Uri uri = Uri.parse(urlStr);
            if (uri == null) {
                return true;
            }
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } else if (!urlStr.startsWith("http:") && !urlStr.startsWith("https:")) {

            // http/https以外のスキームは外部アプリで開く
            Uri uri = Uri.parse(urlStr);

            // Schemes such as tel: or mailto: reach here; startActivitySafely logs an error if no
            // app can open them.
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } else {

            // Only http(s) URLs under APP_WEB_PAGE stay in the app; any other web address opens
            // outside it.
            if ( !urlStr.startsWith(SpAppURL.APP_WEB_PAGE)) {
                Uri uri = Uri.parse(urlStr);

                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }

            if ( // PDFリンクの場合
                    WebViewUtils.handlePdfLink(urlStr, getActivity())
            ) {
                return true;
            }
            try {
                // The file name is taken from the URL path only, so a query string does not block
                // the campaign-detail event; a malformed URL skips the event but still opens the
                // page.
                URL aURL = new URL(urlStr);
                String filename = FilenameUtils.getName(aURL.getPath());
                if (filename != null && filename.equals("pedometer_campaign_detail.php")) {
                    mFirebaseAnalytics.logEvent("ksb_pedometer_campaign_detail", new Bundle());
                }
            } catch (
                    MalformedURLException e) {
                e.printStackTrace();
            }

            // カスタムURL以外の場合、歩数計の遷移画面呼び出し
            Intent intent = new Intent(getActivity(), WebHosuuActivity.class);
            intent.putExtra("url", urlStr);
            startActivity(intent);
            return true;
        }

    }

    /**
     * カスタムURLの場合、クエリの追加をする
     */
    private String addQueryOnCustomUrl(String urlStr) {

        // SPを取得します。
        SharedPreferences pref = SpAppPref.getPref(getActivity());
        // ユーザーIDとユーザー名を取得
        String userId = pref.getString("USER_ID", "");
        // Both values default to an empty string, so with no saved id the result still ends in
        // ?uuid= with nothing after it.
        String userName = pref.getString("POINT_USER_NAME", "");
        urlStr += "?uuid=" + userId;

        // userNameがある場合、クエリに追加する
        if (!"".equals(userName)) {
            // Uri.encode percent-encodes the name, so A B becomes A%20B and cannot break the
            // query.
            urlStr += "&user_name=" + Uri.encode(userName);
        }

        return urlStr;
    }

    /**
     * isNetworkUrl以外の画面を開く場合。
     * @return 常にfalse
     */
    boolean startActivitySafely(Intent intent) {
        // Catches only ActivityNotFoundException, so a missing handler is logged and not fatal;
        // callers ignore the fixed false result.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    /**
     * フラグメントが選択された時の処理
     */
    public void selectedFragment() {

        FragmentActivity fActivity = getActivity();
        if (fActivity == null) {
            return;
        }

        // The permission check runs only before the first load of this view, because hasLoaded
        // becomes true further down.
        if (!hasLoaded) {
            // 初回のみ、身体活動のパーミッションを確認する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                boolean bPermitted = checkSensorPermissions();
                if (!bPermitted) {
                    requestSensorPermissions();
                }
            }
        }

        // SPを取得します。
        SharedPreferences pref = SpAppPref.getPref(fActivity);
        if (hasLoaded) {
            // Throttle: if GetHosuuDate is 12:00:05 and it is now 12:00:10, that time is after
            // 12:00:00 (now minus ten seconds), so no reload happens; at 12:00:16 the page
            // reloads.
            Long startDate = pref.getLong("GetHosuuDate", 0);
            if (startDate != 0) {
                Date startDateDate = new Date(startDate);
                Date nowD = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(nowD);
                c.add(Calendar.SECOND, -10);
                if (startDateDate.after(c.getTime())) {
                    // 前回の読み込みから10秒経っていない
                    return;
                }
            }
        }


        String user_id = pref.getString("USER_ID", "");


        final String urlStr = SpAppURL.URL_STEP_PAGE;
        String tempurlStr = urlStr + "?uuid=" + user_id;
        String name = pref.getString("POINT_USER_NAME", "");
        if (!"".equals(name)) {
            tempurlStr += "&user_name=" + Uri.encode(name);
        }
        // Reset just before loadUrl so that redirects of this load stay in the WebView; mWebView
        // must already exist, so this method needs the view to have been created.
        isFirst = true;
        mWebView.loadUrl(tempurlStr);

        hasLoaded = true;

        // データ読み込み時間を記憶する
        Date timestamp = new Date();
        // EditorはPreferencesを変更するためのインターフェース
        SharedPreferences.Editor editor = pref.edit();
        // Stored in milliseconds; the stored value is compared on the next call to throttle
        // reloads, and apply writes it in the background.
        editor.putLong("GetHosuuDate", timestamp.getTime());
        // applyで非同期に書き込む
        editor.apply();


        // ヘルスコネクトから今日の歩数を読み込み、ページに反映する
        Boolean canSensorUser = pref.getBoolean("sp.stepsensor.user.available", false);
        Boolean canReatHC = pref.getBoolean("sp.step.can.read.healthconnect", false);
        Boolean canUseHC = pref.getBoolean("sp.step.use.healthconnect", false);

        if (
                // 設定されているパターン
                canSensorUser && canReatHC && canUseHC
        ) {
            // All three saved flags must be true; the Health Connect flags are set to true only by
            // the permission callback in readTodayStepsDataFromHealthConnect.
            readTodayStepsDataFromHealthConnect();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Passing the fragment's resume and pause to the WebView resumes and pauses its page
            // work, such as JavaScript timers, in step with the fragment.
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
        // Loading is stopped before destroy, and the field is nulled so that late callbacks and
        // lifecycle calls skip the destroyed WebView.
        if (mWebView != null) {
            // WebViewを破棄する
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
            hasLoaded = false;
        }
        super.onDestroyView();
    }
}
