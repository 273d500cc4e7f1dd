/*
 * Hosts the pedometer web pages in a WebView and links them to native step counting. onCreate
 * checks the network and sends any start URL outside the app's page prefix to an external viewer.
 * Otherwise it sets up and loads the WebView and registers the Health Connect permission launcher.
 * commonShouldOverrideUrlLoading then turns custom-scheme links from the page into native actions
 * (preference writes, dialogs, step-service start and stop, Health Connect checks) or routes them
 * to other activities and apps. Preference flags written there are read back in onResume, which
 * pushes today's Health Connect step count into the page through JavaScript.
 */
package jp.co.taltaza.parkksbapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import jp.co.taltaza.parkksbapp.service.StepSensorService;

import mylib.CustomContinuation;
import mylib.HealthConnectManager;
import mylib.WebViewUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * Deprecation and NewApi lint checks are suppressed for the whole class; the code guards API
 * levels itself with Build.VERSION checks before Health Connect, mixed-content and
 * activity-recognition calls.
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class WebHosuuActivity extends BaseAppCompatActivity {
    /**
     * Intent extra key under which the caller passes the start URL that onCreate reads into
     * firstPageUrl.
     */
    public static final String INTENT_ACTION_EXTRA_URL = "url" ;
    /**
     * URL the WebView started on; goBack falls back to it and finishes when it is current.
     * onResume rewrites it so that its user_name query parameter matches the stored point user
     * name.
     */
    private String firstPageUrl = "" ;
    /**
     * Back/forward list index saved just before opening the ranking page, so that leaving the
     * ranking can jump straight back there. The value -1 means no index is saved; goBack resets it
     * to -1 after each use.
     */
    private int backPageIndex = -1 ;
    WebView webView ;
    /**
     * Set when a login or store dialog sends the user to another screen; the next onResume clears
     * it and reloads the page with the user name added.
     */
    private boolean needReload = false ;
    /**
     * Set by onResume just before it loads a rewritten URL; onPageFinished clears it and wipes
     * history, so Back cannot return to pre-login pages.
     */
    private boolean needClearHistory = false ;

    /**
     * Created lazily in createHealthConnectPermission, and only on API 28 or higher; stays null
     * below that. Every method that uses it returns early on those versions.
     */
    private HealthConnectManager healthConnectManager ;
    /**
     * Launcher for the Health Connect permission screen. It is registered in onCreate because
     * AndroidX requires registration before the activity is started, and it stays null when
     * onCreate returns early or the API level is below 28.
     */
    ActivityResultLauncher<Set<String>> mRequestPermissions ;

    /**
     * Request code passed with the activity-recognition permission request.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR = 1 ;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState ) ;

        // Analytics instance used to log a named event for each pedometer page or action the user
        // opens.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // タイトルバーの削除
        requestWindowFeature( Window.FEATURE_NO_TITLE ) ;

        // レイアウト設定
        setContentView( R.layout.activity_web_hosuu ) ;

        // Without a network connection the dialog's OK finishes the activity, and the WebView,
        // buttons and permission launcher are never set up, so webView stays null for the rest of
        // the lifecycle.
        if( !AppModel.checkNetwork( WebHosuuActivity.this ) ) {
            showServerErrorDialog() ;
            return ;
        }

        // 戻るボタンの設定
        ImageView btnBack = findViewById( R.id.btnHeaderBack ) ;
        // The header back button shares goBack with the hardware back key handled in
        // dispatchKeyEvent.
        btnBack.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                goBack() ;
            }
        } ) ;

        // ×ボタンの設定
        View closeBtn = findViewById( R.id.ic_close ) ;
        closeBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task,
                // closing whatever sits above it, instead of stacking a new copy.
                Intent intent = new Intent( WebHosuuActivity.this, MainActivity.class ) ;
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) ;
                intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ) ;
                startActivity( intent ) ;
                finish() ;
            }
        } ) ;

        Intent intent = getIntent() ;
        firstPageUrl = intent.getStringExtra( INTENT_ACTION_EXTRA_URL ) ;

        // Only URLs under the app's own page prefix are shown here; any other URL is handed to an
        // external app and this activity closes at once. A null extra skips this check and
        // continues to the WebView setup.
        if( firstPageUrl != null && !firstPageUrl.startsWith( SpAppURL.APP_WEB_PAGE ) ) {
            // API群以外ならばExternalBrowserで開く
            Intent outIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( firstPageUrl ) ) ;
            // If no app can handle the URL, startActivitySafely only logs it, and the activity
            // still finishes.
            startActivitySafely( outIntent ) ;
            finish() ;
            return ;
        }

        webView = (WebView)findViewById( R.id.webView ) ;
        // httpsコンテンツ内のhttpを許可
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // Compatibility mode lets the https pages load some http sub-resources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode( android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE ) ;
        }
        // JavaScriptの使用を許可する設定
        webView.getSettings().setJavaScriptEnabled( true ) ;
        // JSインターフェイス
        webView.addJavascriptInterface( new RnbHosuuJavascriptInterface( this ), "jsIF" ) ;
        // ズーム機能を設定する
        webView.getSettings().setBuiltInZoomControls( true ) ;
        // ズームインアウト用の矢印を表示しない
        webView.getSettings().setDisplayZoomControls( false ) ;
        // スクロールバーをコンテンツ内に重ねて表示
        webView.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY ) ;
        // ローカルストレージを有効化
        webView.getSettings().setDomStorageEnabled( true );
        // キャッシュがあればキャッシュを優先
        webView.getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK ) ;
        // user agentにカスタマイズを加える
        String userAgentStr = webView.getSettings().getUserAgentString( ) ;
        // Appends a fixed marker directly to the default user-agent string, with no separator, so
        // every request from this WebView carries it.
        webView.getSettings().setUserAgentString( userAgentStr + "ksbapp_30001" ) ;
        // キャッシュクリア
        webView.clearCache( true ) ;
        // 設定したURLを読み込む
        webView.loadUrl( firstPageUrl ) ;

        Bundle bundle = new Bundle() ;
        // Logs that the pedometer screen was opened; the bundle carries no parameters.
        mFirebaseAnalytics.logEvent( "ksb_pedometer_steps", bundle) ;

        // 次アクティビティを起動する場合、そのアクティビティに遷移する動作が、
        // WebViewにて呼び出された場合
        // このアクティビティ自体に遷移する動作が、WebViewにて呼び出された場合
        webView.setWebChromeClient( new WebChromeClient() {
        } ) ;
        // Both overloads are routed to commonShouldOverrideUrlLoading, so link handling is the
        // same on old and new API levels. Returning true cancels the WebView's own navigation.
        webView.setWebViewClient( new WebViewClient() {
            // for API Level 24 or more
            public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
                String url = request.getUrl().toString() ;
                return commonShouldOverrideUrlLoading( url ) ;
            }
            // for API Level 23 or less
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                return commonShouldOverrideUrlLoading( url ) ;
            }

            public void onPageStarted( WebView view, String url, Bitmap favicon ) {
            }
            public void onPageFinished( WebView view, String url ) {
                // The flag is cleared before clearHistory so the wipe happens only once, after the
                // page that onResume loaded has finished. That page remains as the only history
                // entry.
                if( needClearHistory ) {
                    needClearHistory = false ;
                    webView.clearHistory() ;
                }
            }
        } ) ;

        webView.setVisibility( View.VISIBLE ) ;

        // Activity recognition is a runtime permission from API 29 (Android 10), so older devices
        // skip the request.
        if( Build.VERSION.SDK_INT >= 29 ) {
            // ACTIVITY_RECOGNITIONの権限が無ければ1秒後に要求する
            if (!checkSensorPermissions()) {
                // The request is posted with a one-second delay on the main looper rather than
                // made straight away during onCreate.
                new Handler(Looper.getMainLooper()).postDelayed(this::requestSensorPermissions, 1000);
            }
        }

        createHealthConnectPermission() ;
    }

    // HealthConnect関連の処理
    private void createHealthConnectPermission() {
        // Below API 28 the manager and launcher are never created, so every later Health Connect
        // call has its own API-level guard.
        if (Build.VERSION.SDK_INT < 28) return ;

        // Health Connectのアクセス許可を受け取る共通のコンテキストを作成
        if (healthConnectManager == null) {
            healthConnectManager = new HealthConnectManager(WebHosuuActivity.this) ;
        }
        // The callback receives the set of granted permissions. Only when it contains every
        // permission the manager asks for does it record read access, stop the sensor-based
        // service and fetch today's steps. A partial or empty grant instead turns the pedometer
        // off, reloads the page and shows a toast.
        mRequestPermissions = registerForActivityResult(
                healthConnectManager.requestPermissionsActivityContract(), permissions -> {
                    if (permissions.containsAll(healthConnectManager.getPermissions())) {
                        // すべての権限があるので実施
                        Log.i("HealthConnect Test", "Grant Permission OK");
                        SharedPreferences pref = SpAppPref.getPref(WebHosuuActivity.this);
                        Editor editor = pref.edit();
                        editor.putBoolean("sp.step.can.read.healthconnect", true);
                        editor.apply();

                        // StepSensorServiceが着火していたらストップ
                        try {
                            // Health Connect replaces the sensor service as the step source, so
                            // the service is stopped here. Any exception from stopping it is
                            // ignored.
                            Intent serviceIntent = new Intent(CustomApplication.getInstance(), StepSensorService.class);
                            CustomApplication.getInstance().stopService(serviceIntent);
                        } catch (Exception e) {
                            // 特に何もしない
                        }

                        // 当日歩数取得
                        readTodayStepsDataFromHealthConnect();
                    }
                    // ここでエラーになるのは権限未許可してしまう場合
                    else {
                        SharedPreferences pref = SpAppPref.getPref(WebHosuuActivity.this);
                        Editor editor = pref.edit();
                        // Clears both read access and the pedometer-enabled flag, so onResume
                        // stops pulling Health Connect data.
                        editor.putBoolean("sp.step.can.read.healthconnect", false);

                        Log.i("HealthConnect Test", "Grant Permission NG");
                        editor.putBoolean("sp.stepsensor.user.available", false);
                        editor.apply();
                        // The page is reloaded so that it picks up the disabled state; webView may
                        // already be null if the activity was destroyed before the result arrived.
                        if (webView != null) {
                            webView.reload();
                        }
                        // なにか権限が許可されていない
                        Toast.makeText(WebHosuuActivity.this, "ヘルスコネクトで権限が許可されていません", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Runs when the page reports that Health Connect was switched on. If Health Connect is
     * unavailable, a store dialog is shown. If permissions are already granted, the flags are
     * saved and steps are read. Otherwise the permission screen is launched through
     * mRequestPermissions.
     */
    private void checkHealthConnectPermission() {
        if (Build.VERSION.SDK_INT < 28) return ;

        // 実行環境をチェックし、満たされていない場合は何もしない
        if (!healthConnectManager.isHealthConnectAvailable()) {
            showHealthConnectDialog();
            return;
        }
        // The callback receives either a result or an error. When there is an error it only logs,
        // so no flags change and no permission screen opens.
        healthConnectManager.hasPermissionWithCallback((hasPermission, error) -> {
            // hasPermissionにはパーミッションが許可されているかがboolで入る
            // errorにはエラーが入る
            if (error != null) {
                Log.i("HealthConnect Test", "Check permission error : " + error) ;
            }
            else {
                Log.i("HealthConnect Test", "Check permission result : " + hasPermission) ;
                if( hasPermission ) {
                    // 権限付与済なら当日歩数を取得する
                    SharedPreferences pref = SpAppPref.getPref(WebHosuuActivity.this);
                    Editor editor = pref.edit();
                    editor.putBoolean("sp.step.can.read.healthconnect", true);
                    // Also sets the use flag here, so onResume's three-flag check passes on later
                    // resumes.
                    editor.putBoolean("sp.step.use.healthconnect", true);
                    editor.apply();

                    // StepSensorServiceが着火していたらストップ
                    try {
                        Intent serviceIntent = new Intent( CustomApplication.getInstance(), StepSensorService.class) ;
                        CustomApplication.getInstance().stopService( serviceIntent ) ;
                    } catch( Exception e ) {
                        // 特に何もしない
                    }

                    // 当日歩数取得
                    readTodayStepsDataFromHealthConnect() ;
                }
                else {
                    // 権限付与されていないのでアクセス許可を促す
                    if (mRequestPermissions != null) {
                        healthConnectManager.requestPermissions(mRequestPermissions);
                    }
                }
            }
            return null;
        });
    }

    /**
     * Asks the manager to read today's step count, save it, and deliver the count through a
     * CustomContinuation wrapped around resultFuture. Failures are dropped silently and the page
     * is not updated.
     */
    private void readTodayStepsDataFromHealthConnect() {
        if (Build.VERSION.SDK_INT < 28) return ;

        CompletableFuture<Long> resultFuture = new CompletableFuture<>() ;
        healthConnectManager.readAndSaveTodayStepCount(new CustomContinuation<>(resultFuture)) ;
        // whenComplete may run on whichever thread completes the future, so the WebView call is
        // posted to the UI thread.
        resultFuture.whenComplete((result, e) -> {
            if (e != null) {
                return ;
            }
            runOnUiThread(() -> {
                if (webView != null) {
                    // The count is inlined into a script that calls the page's
                    // app_pedometer.setTodayStep. The try/catch keeps a page without that object
                    // from throwing; it logs a console warning instead.
                    webView.evaluateJavascript("try { app_pedometer.setTodayStep(" + result + "); } catch(e) { console.warn(e); }", null);
                }
            }) ;
        });
    }

    private void goBack() {
        if( webView == null ) {
            finish() ;
            return ;
        }
        String currUrl = webView.getUrl() ;
        // A null URL (nothing loaded yet) or being on the start page closes the activity instead
        // of navigating.
        if( currUrl == null || currUrl.equals( firstPageUrl ) ) {
            finish() ;
        }
        else {
            // On the ranking page, Back returns to the page that was open before the ranking link,
            // skipping any pages browsed inside the ranking, or goes to the start page if no index
            // was saved.
            if( currUrl.startsWith( SpAppURL.URL_PEDOMETER_RANKING_PAGE ) ) {
                if( backPageIndex >= 0 ) {
                    // バックフォワードリストを取得
                    WebBackForwardList webBackForwardList = webView.copyBackForwardList() ;

                    // 現在のページのインデックス
                    int currIndex = webBackForwardList.getCurrentIndex() ;

                    // Negative offset means going back. For example, with index 2 saved and the
                    // current index 4, moveIndex is -2, which goes back two entries at once.
                    int moveIndex = backPageIndex - currIndex ;

                    // ページに指定のindexへ移動というブール型の変数に代入
                    boolean flag = webView.canGoBackOrForward( moveIndex ) ;
                    if( flag ) {
                        webView.goBackOrForward( moveIndex ) ;
                        backPageIndex = -1 ;
                    }
                    else {
                        // If the saved entry is no longer in history, the index is dropped and the
                        // start page is reloaded instead.
                        backPageIndex = -1 ;
                        webView.loadUrl( firstPageUrl ) ;
                    }
                }
                else {
                    webView.loadUrl( firstPageUrl ) ;
                }
            }
            else {
                if( webView.canGoBack() ) {
                    webView.goBack() ;
                }
                else {
                    // When there is no history, for example after onPageFinished cleared it, Back
                    // reloads the start page rather than closing the activity.
                    webView.loadUrl( firstPageUrl ) ;
                }
            }
        }
    }

    /**
     * Maps each URL the page tries to open to an action. True means this code handled it and the
     * WebView must not load it; false, returned only for in-app http(s) pages that are not PDFs,
     * lets the WebView load it normally. The checks run in order, and the first match wins.
     */
    private boolean commonShouldOverrideUrlLoading( String url ) {
        if( "ksbapp://pedometer_setting".equals( url ) ) {
            // The custom scheme is replaced by the real settings page with uuid and, when known,
            // user_name added by addQueryOnCustomUrl.
            String overwriteUrl = addQueryOnCustomUrl(SpAppURL.URL_PEDOMETER_SETTING_PAGE) ;
            webView.loadUrl( overwriteUrl ) ;
            mFirebaseAnalytics.logEvent( "ksb_pedometer_setting", new Bundle() ) ;
            return true ;
        }
        if( "ksbapp://pedometer_campaign_list".equals( url ) ) {
            String overwriteUrl = addQueryOnCustomUrl(SpAppURL.URL_PEDOMETER_CAMPAIGN_LIST_PAGE) ;
            webView.loadUrl( overwriteUrl ) ;
            mFirebaseAnalytics.logEvent( "ksb_pedometer_campaign_list", new Bundle() ) ;
            return true ;
        }

        // rankingから戻る時に遷移前のページへ戻すためインデックスを保存する
        if( url.startsWith( "ksbapp://pedometer_ranking" ) ) {
            // バックフォワードリストを取得
            WebBackForwardList webBackForwardList = webView.copyBackForwardList() ;

            // 現在のページのインデックス
            backPageIndex = webBackForwardList.getCurrentIndex() ;

            // 遷移先
            Uri uri = Uri.parse( url ) ;
            String param = uri.getQuery() ;
            String tgtUrl = "" ;
            if( param == null || param.length() == 0 ) {
                tgtUrl = SpAppURL.URL_PEDOMETER_RANKING_PAGE ;
            }
            else {
                tgtUrl = SpAppURL.URL_PEDOMETER_RANKING_PAGE + "?" + param ;
            }
            webView.loadUrl( tgtUrl ) ;
            mFirebaseAnalytics.logEvent( "ksb_pedometer_ranking", new Bundle() ) ;
            return true ;
        }

        if( "ksbapp://osSettingPrivacy".equals( url ) ) {
            // Opens the system app-details screen for this package, where the user can change
            // permissions.
            String packageName = "package:" + getPackageName() ;
            Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse( packageName ) ) ;
            startActivity( intent ) ;

            return true ;
        }
        if( url.startsWith("in-app://web/" ) ) {
            // 自社サイトはWebActivityで開く
            String tgtUrl = url.substring( 13 ) ;
            Uri uri = Uri.parse( tgtUrl ) ;

            if( uri == null ) {
                return true ;
            }

            String host = uri.getHost() ;
            // Only URLs whose host contains the app's domain, or that start with the app page
            // prefix, stay inside the app; any other URL, or one with no host, goes to an external
            // app.
            if( host == null || ( !host.contains( SpAppURL.DOMAIN ) && !tgtUrl.startsWith( SpAppURL.APP_WEB_PAGE ) ) ) {
                // 外部アプリ起動
                Uri outapp = Uri.parse( tgtUrl ) ;
                Intent intent= new Intent( Intent.ACTION_VIEW, outapp ) ;
                startActivitySafely(intent) ;
                return true ;
            }

            // PDFリンクならハンドラで処理する
            if( WebViewUtils.handlePdfLink( tgtUrl, this ) ) {
                return true ;
            }

            Intent intent = new Intent( this, WebActivity.class ) ;
            // The extra is keyed by the literal text "INTENT_ACTION_EXTRA_URL", not by this
            // class's constant of that name, whose value is "url".
            intent.putExtra( "INTENT_ACTION_EXTRA_URL", tgtUrl ) ;
            startActivity( intent ) ;
            return true ;
        }
        else if( url.startsWith("out-app://web/" ) ) {
            // 外部アプリで開く
            String tgtUrl = url.substring( 14 ) ;
            Uri outapp = Uri.parse( tgtUrl ) ;
            if( outapp == null ) {
                return true ;
            }

            Intent intent = new Intent( Intent.ACTION_VIEW, outapp ) ;
            startActivitySafely( intent ) ;
            return true ;
        }
        else if( "ksbapp://isHealthConnectEnabled=true".equals( url ) ) {
            // 使用設定ヘルスコネクトオン時判定
            SharedPreferences pref = SpAppPref.getPref( this ) ;
            Editor editor = pref.edit() ;
            // Turns the pedometer on with Health Connect as the source;
            // checkHealthConnectPermission then decides between reading steps, prompting, or the
            // store dialog.
            editor.putBoolean( "sp.stepsensor.user.available", true ) ;
            editor.putBoolean( "sp.step.use.healthconnect", true ) ;
            editor.apply() ;

            checkHealthConnectPermission() ;
            return true ;
        }
        else if( "ksbapp://point_user_login".equals( url ) ) {
            // ポイントユーザー名が未設定ならログインを促す
            String pointUserName = SpAppPref.getPref( this ).getString( "POINT_USER_NAME", "" ) ;
            // When a point user name is already stored, the link does nothing beyond cancelling
            // navigation.
            if( "".equals( pointUserName ) ) {
                showLoginDialog() ;
            }
            return true ;
        }
        else if( "ksbapp://isPedometerEnabled=true".equals( url ) ) {
            // 使用設定オン時判定
            SharedPreferences pref = SpAppPref.getPref( this );
            Editor editor = pref.edit() ;
            // Chooses the device step sensor as the source, with Health Connect off.
            editor.putBoolean( "sp.stepsensor.user.available", true ) ;
            editor.putBoolean( "sp.step.use.healthconnect", false ) ;
            editor.apply() ;

            CustomApplication.getInstance().getModel().initDB();

            // とりあえず昨日のSmartStepLog削除
            Calendar yesterday = Calendar.getInstance() ;
            yesterday.add( Calendar.DAY_OF_MONTH, -1 ) ;
            // Calendar.MONTH is zero-based, so +1 gives 1 to 12. add(-1) rolls the month and year
            // over, so on the first day of a month yesterday is the previous month's last day.
            CustomApplication.getInstance().getModel().mDb.deleteSmartStepLog(
                    yesterday.get( Calendar.YEAR ),
                    yesterday.get( Calendar.MONTH ) + 1,
                    yesterday.get( Calendar.DAY_OF_MONTH )
            ) ;
            // LATEST_STEPとLATEST_TIMEを初期化
            CustomApplication.getInstance().getModel().mDb.writeUtilityTable( "LATEST_STEP", -1L );
            // -1 marks both latest-step values as unset, so the sensor service starts counting
            // from a fresh baseline.
            CustomApplication.getInstance().getModel().mDb.writeUtilityTable( "LATEST_TIME", -1L );

            // ポイントユーザーアカウント名が設定されていない場合はログインを促す
            String pointUserName = pref.getString( "POINT_USER_NAME", "" ) ;
            // The service is started only with a point user name; otherwise the login dialog is
            // shown, and its buttons decide what happens next.
            if( "".equals( pointUserName ) ) {
                showLoginDialog() ;
            }
            else {
                startStepService() ;
            }
            return true ;
        }
        else if( "ksbapp://isPedometerEnabled=false".equals( url ) ) {
            // 使用設定オフ時判定
            SharedPreferences pref = SpAppPref.getPref( this ) ;
            Editor editor = pref.edit() ;
            editor.putBoolean( "sp.stepsensor.user.available", false ) ;
            editor.putBoolean( "sp.step.use.healthconnect", false ) ;
            editor.apply() ;

            // StepSensorServiceが着火していたらストップ
            Intent serviceIntent = new Intent( CustomApplication.getInstance(), StepSensorService.class) ;
            // stopService on a service that is not running has no effect, so it is called
            // unconditionally.
            CustomApplication.getInstance().stopService( serviceIntent ) ;
            return true ;
        }
        else {
            // Plain web links: pages outside the app prefix open externally, PDFs go to the PDF
            // handler, and the rest load in this WebView.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                if( !url.startsWith(SpAppURL.APP_WEB_PAGE)) {
                    // API群以外ならばExternalBrowserを立ち上げる
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                    return true;
                }
                // PDFリンクならハンドラで処理する
                if( WebViewUtils.handlePdfLink( url, this ) ) {
                    return true ;
                }
                // APIからの遷移先判定
                try {
                    URL urlO = new URL(url);
                    String path = urlO.getPath();
                    // getPath drops the query, and getName takes the last path segment. For
                    // example, /app/pedometer_campaign_detail.php?id=3 gives
                    // pedometer_campaign_detail.php, which is logged as a campaign-detail view.
                    String filename = FilenameUtils.getName( path );
                    if( filename != null && filename.equals("pedometer_campaign_detail.php") ) {
                        // キャンペーン詳細
                        mFirebaseAnalytics.logEvent( "ksb_pedometer_campaign_detail", new Bundle() ) ;
                    }
                }
                catch( MalformedURLException ex ) {

                    // A URL that cannot be parsed only skips the analytics step; the page still
                    // loads because false is returned.
                    ex.printStackTrace() ;
                }
                return false;
            }
            else {
                // Any other scheme, such as tel: or mailto:, is handed to the system, and nothing
                // is loaded in the WebView.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }
        }
    }

    /**
     * Appends ?uuid= plus the stored user ID, and &user_name= only when a point user name exists.
     * For example, with ID u1 and name "a b" the result is inputUrl?uuid=u1&user_name=a%20b. The
     * input is assumed to have no query already.
     */
    private String addQueryOnCustomUrl( String inputUrl ) {
        SharedPreferences pref = SpAppPref.getPref( this ) ;
        String userId = pref.getString( "USER_ID", "" ) ;
        String pointUserName = pref.getString( "POINT_USER_NAME", "" ) ;

        StringBuilder paramData = new StringBuilder();
        paramData.append( inputUrl ) ;
        paramData.append( "?" ) ;
        paramData.append( "uuid=" ) ;
        paramData.append( userId ) ;

        if( !"".equals( pointUserName ) ) {
            paramData.append( "&user_name=" ) ;
            // Uri.encode percent-encodes the name so spaces and reserved characters do not break
            // the query; the user ID is appended as it is.
            paramData.append( Uri.encode(pointUserName) ) ;
        }

        return paramData.toString() ;
    }

    private boolean checkSensorPermissions() {
        // Only ACTIVITY_RECOGNITION is checked; onCreate calls this only on API 29 or higher.
        return ActivityCompat.checkSelfPermission( WebHosuuActivity.this, Manifest.permission.ACTIVITY_RECOGNITION ) == PackageManager.PERMISSION_GRANTED ;
    }
    private void requestSensorPermissions() {
        ActivityCompat.requestPermissions(
                WebHosuuActivity.this,
                new String[] { Manifest.permission.ACTIVITY_RECOGNITION },
                REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR
        ) ;
    }

    //-------------------------------------------------------------------------
    // ダイアログ処理
    //-------------------------------------------------------------------------
    private void showLoginDialog() {
        // All three buttons end the dialog. Register and Login open point-user screens and set
        // needReload so onResume can add the new user name to the page. Cancel turns the pedometer
        // off and stops the sensor service.
        final AlertDialog.Builder ab = new AlertDialog.Builder(this)
                .setTitle( "ログインしてください" )
                .setMessage( "歩数計を有効にするには、ポイントユーザーでのログインが必要です。" )
                .setPositiveButton( "登録はこちら",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                SharedPreferences pref = SpAppPref.getPref( CustomApplication.getInstance() ) ;
                                String userId = pref.getString( "USER_ID", "" ) ;
                                // ポイント画面表示
                                Intent intent = new Intent( CustomApplication.getInstance(), WebPointActivity.class) ;
                                // The from_hosuu extra is passed to WebPointActivity along with
                                // the URL.
                                intent.putExtra( "INTENT_ACTION_EXTRA_URL", SpAppURL.URL_POINT_USER_REG + "?uuid=" + userId ) ;
                                intent.putExtra( "from_hosuu", true ) ;
                                startActivity( intent ) ;

                                needReload = true ;
                            }
                        }
                )
                .setNegativeButton( "ログインはこちら",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        SharedPreferences pref = SpAppPref.getPref( CustomApplication.getInstance() ) ;
                        String userId = pref.getString( "USER_ID", "" ) ;
                        // ポイント画面表示
                        Intent intent = new Intent( CustomApplication.getInstance(), WebPointActivity.class) ;
                        intent.putExtra( "INTENT_ACTION_EXTRA_URL", SpAppURL.URL_POINT_LOGOUT_CHECK + "?uuid=" + userId ) ;
                        intent.putExtra( "from_hosuu", true ) ;
                        startActivity( intent ) ;

                        needReload = true ;
                    }
                }
        )
                .setNeutralButton( "キャンセル",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // preferenceでステップ機能利用なしに変更する
                                SharedPreferences pref = SpAppPref.getPref( CustomApplication.getInstance() ) ;
                                Editor editor = pref.edit() ;
                                editor.putBoolean( "sp.stepsensor.user.available", false ) ;
                                editor.apply() ;

                                // StepSensorServiceが着火していたらストップ
                                Intent serviceIntent = new Intent( CustomApplication.getInstance(), StepSensorService.class) ;
                                CustomApplication.getInstance().stopService( serviceIntent ) ;
                            }
                        }
                )
        ;
        AlertDialog dlg = ab.create() ;
        // Touches outside the dialog do not dismiss it; the back key still can, and then none of
        // the button actions run.
        dlg.setCanceledOnTouchOutside(false) ;
        dlg.show() ;
    }

    /**
     * Launches an intent and logs ActivityNotFoundException instead of crashing when no app can
     * handle it. Other exceptions still propagate.
     */
    boolean startActivitySafely( Intent toLaunch ) {
        try {
            startActivity( toLaunch ) ;
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + toLaunch, e ) ;
        }
        return false ;
    }

    //-------------------------------------------------------------------------
    // ダイアログ処理
    //-------------------------------------------------------------------------
    private void showHealthConnectDialog() {
        // Shown when Health Connect is not available. Both buttons turn the pedometer off; the
        // store button also sets needReload, while Cancel stops the sensor service and reloads the
        // page at once.
        final AlertDialog.Builder ab = new AlertDialog.Builder(this)
                .setTitle( "ヘルスコネクト" )
                .setMessage( "バージョンが古くなっているか、アプリがインストールされていません。" )
                .setPositiveButton( "ストアはこちら",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                SharedPreferences pref = SpAppPref.getPref( CustomApplication.getInstance() ) ;
                                Editor editor = pref.edit() ;
                                editor.putBoolean( "sp.stepsensor.user.available", false ) ;
                                editor.apply() ;

                                Uri myAppStoreUrl = Uri.parse( "https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata&hl=ja" ) ;
                                Intent intent = new Intent( Intent.ACTION_VIEW, myAppStoreUrl ) ;
                                startActivitySafely( intent ) ;

                                needReload = true ;
                            }
                        }
                )
                .setNeutralButton( "キャンセル",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // preferenceでステップ機能利用なしに変更する
                                SharedPreferences pref = SpAppPref.getPref( CustomApplication.getInstance() ) ;
                                Editor editor = pref.edit() ;
                                editor.putBoolean( "sp.stepsensor.user.available", false ) ;
                                editor.apply() ;

                                // StepSensorServiceが着火していたらストップ
                                Intent serviceIntent = new Intent( CustomApplication.getInstance(), StepSensorService.class) ;
                                CustomApplication.getInstance().stopService( serviceIntent ) ;

                                if( webView != null ) {
                                    webView.reload() ;
                                }
                            }
                        }
                )
        ;
        AlertDialog dlg = ab.create() ;
        dlg.setCanceledOnTouchOutside( false ) ;
        dlg.show() ;
    }

    //-------------------------------------------------------------------------
    // システム処理
    //-------------------------------------------------------------------------
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        // Only key-down events are consumed; other actions and keys go to the default handling.
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            if( event.getKeyCode() == KeyEvent.KEYCODE_MENU ) {
                // MENUキーは無効化
                return true ;
            }
            else if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
                // Back always goes through goBack's history rules instead of closing the activity
                // directly.
                goBack() ;
                return true ;
            }
        }
        return super.dispatchKeyEvent( event ) ;
    }

    // アクティビティが開始された際に呼び出される
    @Override
    protected void onStart() {
        super.onStart() ;
    }

    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this ) ;
        // OK finishes the activity, ending the offline path that onCreate left with no WebView.
        builder.setMessage( R.string.msg_network_ng_3 ) ;
        builder.setPositiveButton( R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        finish() ;
                    }
                }
        ) ;
        AlertDialog dlg = builder.create() ;
        dlg.show() ;
    }

    @Override
    public void onResume() {
        super.onResume() ;
        // webView is null after the offline early return or onDestroy, so everything below is
        // skipped then.
        if( this.webView != null ) {
            this.webView.onResume() ;

            SharedPreferences pref = SpAppPref.getPref( CustomApplication.getInstance() ) ;
            boolean isAvailable = pref.getBoolean( "sp.stepsensor.user.available", false ) ;
            boolean canReadHealthConnect = pref.getBoolean( "sp.step.can.read.healthconnect", false ) ;
            boolean useHealthConnect = pref.getBoolean( "sp.step.use.healthconnect", false ) ;
            // Steps are pulled from Health Connect only when the pedometer is on, read access was
            // granted, and Health Connect is the chosen source.
            if( isAvailable && canReadHealthConnect && useHealthConnect ) {
                readTodayStepsDataFromHealthConnect() ;
            }

            if (needReload) {
                needReload = false ;

                String currUrl = this.webView.getUrl() ;
                if( currUrl == null ) {
                    // The flag is already cleared, so a missing URL or user name drops the reload
                    // for good rather than retrying on the next resume.
                    return ;
                }
                String pointUserName = pref.getString( "POINT_USER_NAME", "" ) ;
                if( "".equals( pointUserName ) ) {
                    return ;
                }

                // ここに来るのは設定された場合のみ
                needClearHistory = true ;

                StringBuilder paramData = new StringBuilder() ;
                paramData.append( firstPageUrl ) ;
                paramData.append( "&user_name=" ) ;
                paramData.append( Uri.encode(pointUserName) ) ;
                // The name is added to the start URL first, and then the query is rebuilt without
                // any user_name keys before one user_name is appended. For example,
                // ...?uuid=1&user_name=old becomes ...?uuid=1&user_name=new. Each other key keeps
                // only its first value.
                firstPageUrl = paramData.toString() ;

                Uri uri = Uri.parse( firstPageUrl ) ;
                Uri.Builder builder = uri.buildUpon() ;
                builder.clearQuery() ;
                for( String key : uri.getQueryParameterNames() ) {
                    if( !key.equals( "user_name" ) ) {
                        builder.appendQueryParameter( key, uri.getQueryParameter( key ) ) ;
                    }
                }

                builder.appendQueryParameter( "user_name", pointUserName ) ;
                firstPageUrl = builder.build().toString() ;

                // The current URL is rewritten the same way and loaded, so the user stays on the
                // same page but with the new name.
                uri = Uri.parse( currUrl ) ;
                builder = uri.buildUpon() ;
                builder.clearQuery() ;
                for( String key : uri.getQueryParameterNames() ) {
                    if( !key.equals( "user_name" ) ) {
                        builder.appendQueryParameter( key, uri.getQueryParameter( key ) ) ;
                    }
                }
                builder.appendQueryParameter( "user_name",pointUserName ) ;
                currUrl = builder.build().toString() ;

                this.webView.loadUrl( currUrl ) ;
            }
        }
    }

    protected void onPause() {
        super.onPause() ;
        if( this.webView != null ) {
            // Loading stops before the WebView is paused.
            this.webView.stopLoading() ;
            this.webView.onPause() ;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy() ;
        if( this.webView != null ) {
            // Releases the WebView and sets the field to null, so later Health Connect callbacks
            // see null and skip their page updates.
            this.webView.removeAllViews() ;
            this.webView.clearHistory() ;
            this.webView.clearCache( true ) ;
            this.webView.destroy() ;
            this.webView = null ;
        }
    }

    /**
     * Starts the step sensor service for the sensor source, or stops it for the Health Connect
     * source. A missing point user name turns the pedometer-enabled flag off in both cases.
     */
    private void startStepService() {
        final SharedPreferences pref = SpAppPref.getPref( this ) ;
        boolean useHealthConnect = pref.getBoolean( "sp.step.use.healthconnect", false ) ;

        // StepSensorServiceが起動中か確認
        Boolean bExist = false ;
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE) ;
        // On current Android versions getRunningServices only reports this app's own services,
        // which is enough to find StepSensorService.
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices( Integer.MAX_VALUE ) ;
        String settingServiceName = StepSensorService.class.getName( ) ;
        for( ActivityManager.RunningServiceInfo serviceInfo : serviceList ) {
            if( serviceInfo.service.getClassName().equals( settingServiceName ) ) {
                bExist = true ;
                break ;
            }
        }
        // With Health Connect as the source, the sensor service is stopped and never started here.
        if( useHealthConnect ) {
            if( bExist ) {
                Intent serviceIntent = new Intent( CustomApplication.getInstance(), StepSensorService.class );
                CustomApplication.getInstance().stopService( serviceIntent );
            }
            String pointUserName = pref.getString( "POINT_USER_NAME", "" ) ;
            if( "".equals( pointUserName ) ) {
                Editor editor = pref.edit() ;
                editor.putBoolean( "sp.stepsensor.user.available", false ) ;
                editor.apply() ;
                return ;
            }
        }
        else {
            // すでに起動しているなら何もしない
            if( !bExist ) {
                String pointUserName = pref.getString( "POINT_USER_NAME", "" ) ;
                if( "".equals( pointUserName ) ) {
                    Editor editor = pref.edit() ;
                    editor.putBoolean( "sp.stepsensor.user.available", false ) ;
                    editor.apply() ;
                    return ;
                }
                else {
                    // Starting needs both the sp.stepsensor.available flag (true when unset) and
                    // the pedometer-enabled flag. The database is initialised before the service
                    // starts.
                    boolean enable = pref.getBoolean( "sp.stepsensor.available", true ) ;
                    boolean isUserAvailable = pref.getBoolean( "sp.stepsensor.user.available", false ) ;
                    if( !"".equals( pointUserName ) && enable && isUserAvailable ) {
                        CustomApplication application = (CustomApplication)getApplicationContext() ;
                        application.getModel().initDB();
                        StepSensorService.start(WebHosuuActivity.this) ;
                    }
                }
            }
        }
    }
}
