package jp.co.taltaza.parkksbapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import mylib.HttpManager;
import mylib.WebViewUtils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebGachaActivity extends BaseAppCompatActivity {
    static final String TAG = "WebGachaActivity";
    static final boolean DEBUG = false;

    /**
     * Key of the string extra read in onCreate as the first URL to load; a missing extra passes
     * null to loadUrl.
     */
    public static final String INTENT_ACTION_EXTRA_URL = "url";
    WebView webView;
    /**
     * Last page file name seen by onPageStarted; it starts empty so the first page always counts
     * as a change and is logged.
     */
    String currentPage = "";
    /**
     * A builder, not a dialog: each show() call builds and shows a fresh dialog. It is set only by
     * createHomeAlertDialog, so it stays null when onCreate returned early for lack of network.
     */
    AlertDialog.Builder dispHomeDialog;

    private FrameLayout mMainContents;

    /**
     * Driven by the WebChromeClient set in initWebView, which passes the 0–100 load progress
     * straight through.
     */
    private ProgressBar mProgressBar;

    // Firebase analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Must come before setContentView, since window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // レイアウトの反映
        setContentView(R.layout.activity_web);
        // Without a network the error dialog is shown and setup stops here; its OK button finishes
        // the activity.
        if(!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        mMainContents = (FrameLayout)findViewById(R.id.contents_frame);
        mProgressBar = (ProgressBar)findViewById(R.id.prg_bar);

        // WebView の設定
        try {
            webView = new WebView(this);
        }catch(Resources.NotFoundException e) {
            // リソースが見つからない場合はアプリケーションコンテキストで生成する
            webView = new WebView(getApplicationContext());
        }
        // Index 0 puts the WebView beneath any children the layout already placed in the frame,
        // since a FrameLayout draws later children on top.
        mMainContents.addView(webView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        initWebView();

        Intent intent = getIntent();
        String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);

        // With the header back button hidden, the only ways out are the close icon and the back
        // key, and both show the confirmation dialog.
        findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);

        //backクリック
        View ic_back_click =findViewById(R.id.ic_close);
        // dispHomeDialog is assigned just below, but always before any click can arrive, because
        // clicks are delivered only after onCreate returns.
        ic_back_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //back trans
                dispHomeDialog.show();
            }
        });

        //ホームへ戻る確認ダイアログ
        createHomeAlertDialog();

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Web Cache をクリアする
        webView.clearCache(true);
        // Clearing the cache first matters because initWebSettings uses LOAD_CACHE_ELSE_NETWORK,
        // so the first load of each screen comes from the network rather than from a stale cached
        // page.
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }

    private boolean commonShouldOverrideUrlLoading(String url) {
        // An in-app URL that matches none of the prefixes below still reaches finish() and returns
        // true, so it closes this screen without opening anything.
        if (url.startsWith("in-app://")) {
            Boolean reload = false;
            if (url.startsWith("in-app://web/")) {
                String url2 = url.substring(13);
                // When the helper reports the link handled, this returns before finish(), so the
                // gacha screen stays open.
                if (WebViewUtils.handlePdfLink(url2, this))
                    return true;
                Intent browserIntent = new Intent(this, WebActivity.class);
                browserIntent.putExtra("AllAllow", true);
                browserIntent.putExtra("INTENT_ACTION_EXTRA_URL", url2);
                startActivity(browserIntent);
            } else if (url.startsWith("in-app://home_youtube/")) {
                startYouTube();
            } else if (url.startsWith("in-app://news")) {
                startNews();
            } else if (url.startsWith("in-app://weather")) {
                startWeather();
            } else if (url.startsWith("in-app://viewing")) {
                startViewing();
            } else if (url.startsWith("in-app://movie/")) {
                startMovie();
            } else if (url.startsWith("in-app://message/")) {
                startMessage();
            } else if (url.startsWith("in-app://prize/")) {
                String id = url.substring(15);
                if (id.isEmpty()) {
                    startPrize();
                } else {
                    // The prize check runs asynchronously and shows its dialogs on this activity,
                    // so it must not be finished here; movePrizePage finishes it itself once it
                    // navigates.
                    reload = true;
                    movePrizePage(id);
                }
            } else if (url.startsWith("in-app://hakkyu/")) {
                startEvent();
            } else if (url.startsWith("in-app://sports/")) {
                startSports();
            } else if (url.startsWith("in-app://disaster/")) {
                startDisaster();
            } else if (url.startsWith("in-app://medical/")) {
                startDoctor();
            } else if (url.startsWith("in-app://shop/")) {
                startShop();
            } else if (url.startsWith("in-app://event/")) {
                startTraffic();
            } else if (url.startsWith("in-app://coupon/")) {
                startCoupon();
            } else if (url.startsWith("in-app://ticket/")) {
                startContact();
            } else if (url.startsWith("in-app://horoscope/")) {
                startHoroscope();
            } else if (url.startsWith("in-app://minnoshi/")) {
                startMinnoshi();
            } else if (url.startsWith("in-app://history/")) {
                startHistory();
            } else if (url.startsWith("in-app://point/")) {
                startPoint();
            } else if (url.startsWith("in-app://information/")) {
                startInformation();
            } else if(url.startsWith("in-app://stamprally/")) {
                startStamprally();
            } else if(url.startsWith("in-app://gacha-qr/")) {
                Intent newquery = new Intent(WebGachaActivity.this, QrGachaActivity.class);
                // This branch returns before finish(), so this screen stays under the QR screen.
                // The event is logged even when the launch failed, because startActivitySafely
                // only logs that case.
                startActivitySafely(newquery);
                mFirebaseAnalytics.logEvent("ksb_gacha_qr", new Bundle());
                return true;
            }else if(url.startsWith("in-app://link_url/")) {
                String url2 = url.substring(18);
                Uri uri = Uri.parse(url2);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }else if(url.startsWith("in-app://game/")) {
                startGame();
            }
            else if(url.startsWith("in-app://enquete/")) {
                String url2 = url.substring(17);
                if (!url2.isEmpty()) {
                    startChoice(url2);
                } else {
                startChoice();
                }
            }
            else if(url.startsWith("in-app://enquete_contact/")){
                startChoiceContact();
            }
            else if(url.startsWith("in-app://pedometer/")){
                startStep();
            }
            if (!reload)
                finish();
            return true;
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            if (WebViewUtils.handlePdfLink(url, this))
                return true;
            Uri uri = Uri.parse(url);
            // Pages under the app's own base URL fall through to return false and load inside this
            // WebView, so onPageStarted still tracks them; any other site opens externally.
            if (!url.startsWith(SpAppURL.URL_FOR_APP)) {
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        } else {
            // Other schemes, such as tel: or mailto:, are handed to the system, and when no app
            // accepts them the failure is only logged.
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        return false;
    }

    /**
     * Launches the intent, logging instead of crashing when no activity can handle it. It returns
     * false whether or not the launch worked, and callers here ignore the result.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Only key-down events are intercepted; the matching key-up gets the default handling.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            // Consumed, so the menu key does nothing on this screen.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
                return true;
            }else if((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && dispHomeDialog != null) {
                dispHomeDialog.show();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * OK, the only button, finishes this activity. The dialog is used both when the network check
     * fails and when the prize check gets no response.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_network_ng_2);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Informational only: OK just dismisses the dialog and this activity stays open.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Builds the confirmation shown by the close icon and the back key. OK starts MainActivity
     * with FLAG_ACTIVITY_CLEAR_TOP, so an existing MainActivity in the task is brought forward
     * with the activities above it cleared, then finishes this one; Cancel only dismisses.
     */
    private void createHomeAlertDialog(){
        dispHomeDialog = new AlertDialog.Builder(this);
        dispHomeDialog.setTitle(R.string.gacha_dialog_title);
        dispHomeDialog.setMessage(R.string.gacha_dialog_msg);
        dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent(WebGachaActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dispHomeDialog.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null checks are needed here and in onPause because webView is never created when
        // onCreate stopped at the network check.
        if (webView != null)
            webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null)
            webView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears the WebView down and drops the reference. destroy must come last, since the
        // WebView cannot be used after it, and nulling the field lets later callbacks see that it
        // is gone.
        if (webView != null) {
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Must run after webView is created and before loadUrl, so link handling, settings and
     * progress reporting apply from the first page.
     */
    private void initWebView() {
        setWebViewClient(webView);
        initWebSettings(webView.getSettings());

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
            }

        });
    }

    /**
     * Both overloads route to commonShouldOverrideUrlLoading: older WebView versions call the
     * String form and newer ones call the WebResourceRequest form.
     */
    void setWebViewClient(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                try {
                    URL u = new URL(url);
                    String pageName = FilenameUtils.getName(u.getPath());
                    // Reloading or revisiting the same file in a row logs nothing. Names not in
                    // the list below also log nothing, but they still become currentPage.
                    if (!currentPage.equals(pageName) && pageName != null) {
                        if (pageName.equals("gacha_play.php")) {
                            String type = Uri.parse(url).getQueryParameter("type");
                            if("11".equals(type)){
                                mFirebaseAnalytics.logEvent("ksb_gacha_play_login", new Bundle());
                            }else{
                                mFirebaseAnalytics.logEvent("ksb_gacha_play", new Bundle());
                            }
                        } else if (pageName.equals("gacha_top.php")) {
                            mFirebaseAnalytics.logEvent("ksb_gacha_top", new Bundle());
                        } else if (pageName.equals("gacha_description.php")) {
                            mFirebaseAnalytics.logEvent("ksb_gacha_description", new Bundle());
                        } else if (pageName.equals("gacha_log.php")) {
                            mFirebaseAnalytics.logEvent("ksb_gacha_log", new Bundle());
                        } else if (pageName.equals("input_code.php")) {
                            mFirebaseAnalytics.logEvent("ksb_gacha_input_code", new Bundle());
                        } else if (pageName.equals("code_check.php")) {
                            mFirebaseAnalytics.logEvent("ksb_gacha_code_check", new Bundle());
                        } else if (pageName.equals("ex_app.php")) {
                            mFirebaseAnalytics.logEvent("ksb_gacha_ex_app", new Bundle());
                        } else if (pageName.equals("ex_conf.php")) {
                            mFirebaseAnalytics.logEvent("ksb_gacha_ex_comp", new Bundle());
                        } else if (pageName.equals("gacha_disp_result.php")) {
                            mFirebaseAnalytics.logEvent("ksb_gacha_disp_result", new Bundle());
                        }
                        currentPage = pageName;
                    }
                } catch (MalformedURLException e) {
                }
            }
        });
    }

    /**
     * WEBViewの設定
     */
    void initWebSettings(WebSettings webSetting) {
        // Javascriptの有効化
        webSetting.setJavaScriptEnabled(true);
        // Page scripts reach the interface object through the global name "ksbapp", which works
        // only because JavaScript is enabled just above.
        webView.addJavascriptInterface(new RnbJavascriptInterface(this), "ksbapp");
        webSetting.setUseWideViewPort(true);
        // ズームコントロールの有効化
        webSetting.setBuiltInZoomControls(true);
        // Together with the wide viewport, overview mode zooms out so the page width fits the
        // screen on first display.
        webSetting.setLoadWithOverviewMode(true);

        webSetting.setDomStorageEnabled(true);
        // ズームコントロールを非表示
        webSetting.setDisplayZoomControls(false);

        webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // キャッシュがあればキャッシュを利用する
        webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // UA 末尾にアプリ識別子を付与
        String ua = webSetting.getUserAgentString();
        // The suffix is appended with no separator, so a user agent ending in "Safari/537.36"
        // becomes "Safari/537.36ksbapp_30001"; servers detecting the app must match the bare
        // token.
        webSetting.setUserAgentString(ua + "ksbapp_30001");
    }

    /**
     * Instead of opening a screen itself, it hands the in-app URL to MainActivity in the "target"
     * extra. CLEAR_TOP returns to an existing MainActivity rather than stacking a new one, and the
     * caller then finishes this activity. startViewing works the same way.
     */
    void startYouTube(){
        Intent intent = new Intent(this ,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("target", "in-app://home_youtube/");
        startActivity(intent);
    }

    /**
     * Looks up the area code whose mapped value equals the stored NEWS_LINK index, which defaults
     * to "0". If several codes match, the last one iterated wins; if none matches, the code stays
     * empty and the URL ends in "news.php?area=".
     */
    void startNews() {
        SharedPreferences pref = SpAppPref.getPref(this);

        String index = pref.getString("NEWS_LINK", "0");
        String code = "";

        for(Map.Entry<String, String> entry: AppModel.NEWS_LINK_CODE_LIST.entrySet()){
            if(entry.getValue().equals(index)){
                code = entry.getKey();
            }
        }
        String mUrl = SpAppURL.URL_FOR_APP + "news.php?area=" + code;
        String host = Uri.parse(mUrl).getHost();
        // Only hosts containing the app domain or the partner host open in WebNewsActivity. Any
        // other non-null host opens nothing, and only a URL without a host goes to the external
        // viewer.
        if(host != null){
            if (host.contains(SpAppURL.DOMAIN) || host.contains("radio-partner.example")) {
                Intent intent = new Intent(this, WebNewsActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", mUrl);
                startActivity(intent);
            }
        }else {
            Uri uri = Uri.parse(mUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    void startWeather() {
        Intent intent = new Intent(this, WebActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        // The stored PUSH_CITY_CODE is appended directly to the detail URL, with a fixed default
        // used when none is saved.
        String current = pref.getString("PUSH_CITY_CODE", "3310000");
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.WEATHER_DETAIL + current);
        startActivity(intent);
    }

    void startViewing() {
        Intent intent = new Intent(this ,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("target", "in-app://viewing/");
        startActivity(intent);
    }
    void startMovie() {
        Intent intent = new Intent(this, ContributionProgramActivity.class);
        startActivity(intent);
    }
    void startMessage() {
        Intent intent = new Intent(this, MessageProgramActivity.class);
        startActivity(intent);
    }
    void startPrize() {
        Intent intent = new Intent(this, WebPrizeListActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Asks the server whether the user may apply for prize id, identified by the stored USER_ID,
     * which is empty if none is saved. The request runs on the thread pool, while onPostExecute
     * runs on the main thread, so the dialogs and navigation happen there. This activity closes
     * only when a follow-up screen opens. The other dialogs leave it open, except the one for a
     * missing response, which closes it on OK.
     */
    private void movePrizePage(String id) {
        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String jsonString = null;
                try {
                    // A failed request leaves jsonString null, which onPostExecute treats as a
                    // server error.
                    jsonString = httpManager.doGet(SpAppURL.PRIZE_CHECK + "?id=" + id + "&uuid=" + uuid);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return jsonString;
            }

            @Override
            protected void onPostExecute(String jsonString) {
                if (jsonString == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(jsonString);
                    // Checked in order: has_sent "1" means the user already applied; then a status
                    // of "0", or a missing status, means failure; only after that is the hook URL
                    // read. For example, {"has_sent":"0","status":"1"} with no hook_url opens
                    // PrizeFormActivity for the id.
                    String hasSent = json.optString("has_sent", "0");
                    if ("1".equals(hasSent)) {
                        showMessageDialog("既に応募済みです");
                        return;
                    }
                    String status = json.optString("status", "0");
                    if ("0".equals(status)) {
                        showMessageDialog("応募情報の取得に失敗しました");
                        return;
                    }
                    String hookUrl = json.optString("hook_url", "");
                    // An empty or missing hook_url uses the native form; otherwise the page the
                    // server supplies opens in WebActivity.
                    if(hookUrl.equals("")){
                        Intent intent = new Intent(WebGachaActivity.this, PrizeFormActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_ID", id);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(WebGachaActivity.this, WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", hookUrl);
                        startActivity(intent);
                    }
                    finish();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showMessageDialog("応募情報の取得に失敗しました");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    void startEvent() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.EVENT);
        startActivity(intent);
    }
    void startSports() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.SPORTS);
        startActivity(intent);
    }

    void startDisaster() {
        Intent browserIntent = new Intent(this, WebActivity.class);
        browserIntent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.BOUSAI);
        startActivity(browserIntent);
    }

    void startDoctor() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.DOCTOR);
        startActivity(intent);
    }

    void startShop() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.LOCAL_FOOD);
        startActivity(intent);
    }

    void startTraffic() {
        Intent intent = new Intent(this, WebTrafficActivity.class);
        startActivity(intent);
    }

    void startCoupon() {
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId = pref.getString("USER_ID", "");
        Intent intent = new Intent(this, WebCouponActivity.class);
        // The user id is appended directly to COUPON_TOP, so the URL ends at the base when no
        // USER_ID is saved.
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON_TOP + userId);
        startActivity(intent);
    }

    void startContact() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_LOTTERY_LIST + SpAppPref.getPref(this).getString("USER_ID", ""));
        startActivity(intent);
    }

    void startHoroscope() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.HOROSCOPE + SpAppPref.getPref(this).getString("CONSTELLATION_CODE", ""));
        startActivity(intent);
    }

    void startMinnoshi() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.MINNOSHI);
        startActivity(intent);
    }

    void startHistory() {
        Intent intent = new Intent(this, NotificationHistoryActivity.class);
        // startInformation opens the same history activity and differs only in this tab extra,
        // "info" instead of "push".
        intent.putExtra("tab", "push");
        startActivity(intent);
    }

    /**
     * Builds the point page URL from the uuid and, when a name is saved, a user_name parameter.
     * Uri.encode percent-escapes the name, so "A B" becomes "user_name=A%20B", while the uuid is
     * appended as stored. startGame and startStep build their URLs the same way.
     */
    void startPoint() {
        Intent intent = new Intent(this, WebPointActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId = pref.getString("USER_ID", "");
        String userName =pref.getString("POINT_USER_NAME","");
        String url = SpAppURL.URL_POINT_USER_PAGE + "?uuid=" + userId;
        if(!"".equals(userName)){
            url += "&user_name="+Uri.encode(userName);
        }
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    void startInformation() {
        Intent intent = new Intent(this, NotificationHistoryActivity.class);
        intent.putExtra("tab", "info");
        startActivity(intent);
    }

    void startStamprally() {
        Intent intent = new Intent(this, WebStamprallyActivity.class);
        // This screen takes its URL under the "url" key, as in startStep, not under the
        // "INTENT_ACTION_EXTRA_URL" key used for the WebActivity launches.
        intent.putExtra("url", SpAppURL.URL_STAMPRALLY_TOP);
        startActivity(intent);
    }

    void startGame(){
        Intent intent = new Intent(this, WebActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId = pref.getString("USER_ID","");
        String userName =pref.getString("POINT_USER_NAME","");
        String url = SpAppURL.URL_KSB_GAME + "?uuid=" + userId;
        if(!"".equals(userName)){
            url += "&user_name="+Uri.encode(userName);
        }
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    void startChoice(){
        Intent intent = new Intent(this, WebChoiceActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId = pref.getString("USER_ID","");
        String url = SpAppURL.CHOICE_LIST + userId;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    /**
     * CHOICE_PARENT is a format string filled with the parent id first and the user id second, so
     * its placeholders must expect them in that order.
     */
    void startChoice(String pId){
        Intent intent = new Intent(this, WebChoiceActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId = pref.getString("USER_ID","");
        String url = String.format(SpAppURL.CHOICE_PARENT, pId, userId);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    void startChoiceContact(){
        Intent intent = new Intent(this, WebChoiceActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId = pref.getString("USER_ID","");
        String url = SpAppURL.CHOICE_CONTACT + userId;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    void startStep(){
        Intent intent = new Intent(this, WebHosuuActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId = pref.getString("USER_ID","");
        String userName =pref.getString("POINT_USER_NAME","");
        String url = SpAppURL.URL_STEP_PAGE + "?uuid=" + userId;
        if(!"".equals(userName)){
            url += "&user_name="+Uri.encode(userName);
        }
        // The URL goes under the "url" key here too, matching what the stamp rally launch uses
        // rather than the WebActivity key.
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
