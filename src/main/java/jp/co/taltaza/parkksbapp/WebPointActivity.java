package jp.co.taltaza.parkksbapp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mylib.ViewUtils;
import mylib.WebViewUtils;

import org.apache.commons.io.FilenameUtils;

public class WebPointActivity extends BaseAppCompatActivity {
	// WebView
    private WebView mWv;
    private FrameLayout mMainContents;
    private ProgressBar mProgressBar;
    private FirebaseAnalytics mFirebaseAnalytics; 
    /**
     * Set from the start_link extra; when true, leaving the screen from the start of history
     * reopens MainActivity instead of simply finishing.
     */
    private boolean startLinkFlag = false;
    /**
     * Starts empty, so the first page with a listed file name always logs an event.
     */
    private String currentPage = ""; // 現在表示しているサブ画面のファイル名を保持
    
	public static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";
	static final String INTENT_ACTION_FROM_STAMPRALLY = "from_stamrally"; // スタンプラリーから開かれた時のパラメータ
	static final String INTENT_ACTION_FROM_HOSUU = "from_hosuu"; // 歩数連携から開かれた時のパラメータ
	static final String INTENT_ACTION_EXTRA_START_LINK = "start_link"; // PUSH/メッセージから開かれた時のパラメータ
    Boolean isFromHosuu = false; // 歩数で開かれたか
    Boolean isFromStamprally = false; // スタンプラリーから開かれたか
    
	// 定数
    static final String TAG = "WebPointActivity";
	
    /**
     * Not read anywhere in this class.
     */
    static final boolean DEBUG = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_web);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// 回線がない場合
		if (!AppModel.checkNetwork(this)) {
			showServerErrorDialog();
			return;
		}
		
		mMainContents = (FrameLayout)findViewById(R.id.contents_frame);
		mProgressBar = (ProgressBar)findViewById(R.id.prg_bar);
		
		try {
			mWv = new WebView(this);
		} catch (Resources.NotFoundException e) {
			// Retried with the application context if the activity context throws
			// Resources.NotFoundException while building the WebView.
			mWv = new WebView(getApplicationContext());
		}
		// Index 0 puts the WebView behind any other children of the frame, filling it in both
		// directions.
		mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Client, settings and progress handling are set up before any URL is loaded, so the first
		// page load already goes through them.
		initWebView();
		
		// URLの取得
		Intent intent = getIntent();
		if (intent != null) {
			String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
			startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
			isFromHosuu = intent.getBooleanExtra(INTENT_ACTION_FROM_HOSUU, false);
			isFromStamprally = intent.getBooleanExtra(INTENT_ACTION_FROM_STAMPRALLY, false);
			if (url != null) {
				// 許可するドメインの場合のみJavascriptを許可する
				if (isAllowedHost(Uri.parse(url).getHost())) {
					mWv.addJavascriptInterface(new RnbJavascriptInterface(this), "ksbapp");
				}
				// キャッシュをクリア
				mWv.clearCache(true);
				// 指定したURLを読み込ませる
				mWv.loadUrl(url);
			}
		}
		
		// バツボタン
		findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewUtils.protect(v);
				// When opened from the stamp rally or step screens, closing returns to that
				// screen; otherwise FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity
				// forward and removes the activities above it.
				if (isFromStamprally || isFromHosuu) {
					// スタンプラリー、歩数から開かれた場合はこの画面だけ閉じる
					finish();
				} else {
					// そうでなければホームに戻る
					Intent intent = new Intent(WebPointActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		});
		// WebView戻る
		findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
			// Works like the hardware back key in dispatchKeyEvent: it steps back through WebView
			// history first, and only when no history is left does it leave the screen.
			public void onClick(View v) {
				//　WebView に戻る履歴がある時
				if (mWv != null && mWv.canGoBack()) {
					mWv.goBack();
				} else {
					if (startLinkFlag) {
						// PUSHやメールなどのリンクで開かれた場合
						Intent intent = new Intent(WebPointActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					finish();
				}
			}
		});
	}
	
	@Override
    public void onResume() {
		super.onResume();
		if (mWv != null) mWv.onResume();
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		// Loading is stopped before pausing so that a half-loaded page does not keep running while
		// the activity is hidden.
		if (mWv != null) {
			mWv.stopLoading();
			mWv.onPause();
		}
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		if (mWv != null) {
			mWv.removeAllViews();
			mWv.clearHistory();
			mWv.clearCache(true);
			mWv.destroy();
			// Set to null after destroy so the null checks in later callbacks and listeners skip
			// the released WebView.
			mWv = null;
		}
	}

    private void initWebView(){
        setWebViewClient(mWv);
        initWebSettings(mWv.getSettings());
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWv.setWebChromeClient(new WebChromeClient() {
        	@Override
          	public void onProgressChanged(WebView view, int newProgress)  {
            	// newProgress runs from 0 to 100 and is shown directly on the progress bar, which
            	// onPageStarted resets to 0.
            	mProgressBar.setProgress(newProgress);
          	}
        });
    }
    
    void setWebViewClient(WebView wv){
        wv.setWebViewClient(new WebViewClient() {
        	@SuppressWarnings("deprecation")
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Both overloads pass on the URL string, so old and new WebView versions follow
        		// the same routing rules.
        		return commonShouldOverrideUrlLoading(url);
        	}
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
        	}
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon){
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(0);
                try{
                    URL u = new URL(url);
                    String currentPoint = FilenameUtils.getName(u.getPath());
                    // Comparing with currentPage stops reloads or repeat starts of the same page
                    // from logging twice. Unlisted file names still update currentPage, so going
                    // back to a listed page logs it again.
                    if (!currentPage.equals(currentPoint) && currentPoint != null){
                        if (POINT_PAGES.containsKey(currentPoint)){
                            Bundle params = new Bundle();
                            mFirebaseAnalytics.logEvent(POINT_PAGES.get(currentPoint), params);
                        }
                        currentPage = currentPoint;
                    }
                } catch (MalformedURLException e){
                    // nothing...
                }

            }

        	@Override
        	public void onPageFinished(WebView view, String url){
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }
    void initWebSettings(WebSettings websettings){
        // JavaScriptの使用許可
        websettings.setJavaScriptEnabled(true);
        // ワイドビューポート設定
        websettings.setUseWideViewPort(true);
        // ズームの許可
        websettings.setBuiltInZoomControls(true);
        // 画面サイズにページサイズを合わせる
        websettings.setLoadWithOverviewMode(true);
        // DOM Storageの許可
        websettings.setDomStorageEnabled(true);
        // Zoomの調節
        websettings.setDisplayZoomControls(false);
        // 混在コンテンツの禁止
        websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // キャッシュの利用
        websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // UserAgnetの設定
        String orgUA = websettings.getUserAgentString();
        // The marker is appended with no separator to the WebView's own user agent, so servers can
        // tell requests from this app apart.
        websettings.setUserAgentString(orgUA + "ksbapp_30001");
    }
    /**
     * Catches the failure when no app can handle the intent, logs it, and lets the caller go on;
     * callers ignore the returned value.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
            return false;
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
            return false;

        }
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ハードキーイベント処理
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// メニューキーは無効にする
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				
				// Consuming MENU key-down events keeps them from reaching the rest of the key
				// handling.
				return true;
			}
			// 戻るキー
			else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				//　WebView に戻る履歴がある時
				if (mWv != null && mWv.canGoBack()) {
					mWv.goBack();
					return true;
				} else {
					// With startLinkFlag false and no history, the event falls through to the
					// superclass, which does the default back handling. With it true, MainActivity
					// is opened and this screen finishes, and the event still reaches the
					// superclass afterwards.
					if (startLinkFlag) {
						// PUSHやメールなどのリンクで開かれた場合
						Intent intent = new Intent(WebPointActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

    // サーバーに接続できなかった時のエラーダイアログを出して自身を終了させる
    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_network_ng_2);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Finishing on OK is the only way out of this screen, because onCreate stopped
            	// before the WebView was set up.
            	WebPointActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Maps a page's file name to its analytics event name. Lookups are exact and case-sensitive,
     * and the map is wrapped as unmodifiable so it cannot change after class loading.
     */
    private static final Map<String, String> POINT_PAGES;

    static {
        Map<String, String> pagesMap = new HashMap<String, String>();
        pagesMap.put("index.php", "ksb_point_login");
        pagesMap.put("user_less.php", "ksb_point_id_less");
        pagesMap.put("pass_less.php", "ksb_point_pass_less");
        pagesMap.put("user_reg.php", "ksb_point_reg_input");
        pagesMap.put("user_conf.php", "ksb_point_reg_confirm");
        pagesMap.put("user_comp.php", "ksb_point_reg_complete");
        pagesMap.put("mypage.php", "ksb_point_mypage");
        pagesMap.put("point_about.php", "ksb_point_point_about");
        pagesMap.put("point_log.php", "ksb_point_point_log");
        pagesMap.put("howto.php", "ksb_point_howto");
        pagesMap.put("terms_of_service.php", "ksb_point_terms");
        pagesMap.put("userinfo_ref.php", "ksb_point_user_ref");
        pagesMap.put("userinfo_upd.php", "ksb_point_user_upd");
        pagesMap.put("userinfo_conf.php", "ksb_point_user_confirm");
        pagesMap.put("userinfo_comp.php", "ksb_point_user_complete");
        pagesMap.put("pass_edit.php", "ksb_point_pass_edit");
        pagesMap.put("pass_comp.php", "ksb_point_pass_complete");
        pagesMap.put("ex_list.php", "ksb_point_ex_list");
        pagesMap.put("ex_item.php", "ksb_point_ex_item");
        pagesMap.put("ex_app.php", "ksb_point_ex_app");
        pagesMap.put("ex_conf.php", "ksb_point_ex_confirm");
        pagesMap.put("ex_comp.php", "ksb_point_ex_complete");
        pagesMap.put("input_code.php", "ksb_point_input_code");
        pagesMap.put("code_check.php", "ksb_point_code_check");
        pagesMap.put("user_del_conf.php", "ksb_point_user_del_confirm");
        POINT_PAGES = Collections.unmodifiableMap(pagesMap);
    }

    private boolean commonShouldOverrideUrlLoading(String url) {
        if (url.startsWith("in-app://point-qr/") == true) {
            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("ksb_point_qr", params);
            // PONT-QR
            Intent intent = new Intent(WebPointActivity.this, QrPointActivity.class);
            startActivitySafely(intent);
            return true;
        } else if (url.startsWith("in-app://gacha_top/") == true) {
            // ガチャボタン
            Intent intent = new Intent(WebPointActivity.this, WebGachaActivity.class);
            SharedPreferences pref = SpAppPref.getPref(WebPointActivity.this);
            // Builds, for example, URL_GACHA_PLAY?type=11&uuid=<USER_ID>&user_name=<encoded name>.
            // Only the user name is URL-encoded, and missing preferences become empty values.
            intent.putExtra("url", SpAppURL.URL_GACHA_PLAY + "?type=11" + "&uuid=" + pref.getString("USER_ID", "") + "&user_name=" + Uri.encode(pref.getString("POINT_USER_NAME", "")));
            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("ksb_point_gacha", params);
            startActivity(intent);
            return true;
        } else if (url.startsWith("in-app://game/") == true) {
            // ゲームボタン
            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("ksb_point_game", params);
            Intent intent = new Intent(WebPointActivity.this, WebActivity.class);
            SharedPreferences pref = SpAppPref.getPref(WebPointActivity.this);
            String userId = pref.getString("USER_ID", "");
            String userName = pref.getString("POINT_USER_NAME", "");
            String pageUrl = SpAppURL.URL_KSB_GAME + "?uuid=" + userId;
            // The user_name parameter is left out completely when no point user name is stored,
            // giving just URL_KSB_GAME?uuid=<USER_ID>.
            if (!"".equals(userName)) {
                pageUrl = pageUrl + "&user_name=" + Uri.encode(userName);
            }
            intent.putExtra(INTENT_ACTION_EXTRA_URL, pageUrl);
            startActivity(intent);
            return true;
        } else if (url.startsWith("in-app://message/") == true) {
            // メッセージボタン
            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("ksb_point_message", params);
            Intent intent = new Intent(WebPointActivity.this, MessageProgramActivity.class);
            startActivity(intent);
            return true;
        } else if (url.startsWith("in-app://pedometer/") == true) {
            // 歩数連携ボタン
            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("ksb_point_pedometer", params);
            // When this screen was opened from the step screen, finishing returns to that screen
            // instead of stacking a second one on top.
            if (isFromHosuu) {
                // 歩数画面から歩数に飛んできた場合は生成しない
                finish();
                return true;
            }
            Intent intent = new Intent(WebPointActivity.this, WebHosuuActivity.class);
            SharedPreferences pref = SpAppPref.getPref(WebPointActivity.this);
            String userId = pref.getString("USER_ID", "");
            String userName = pref.getString("POINT_USER_NAME", "");
            String pageUrl = SpAppURL.URL_STEP_PAGE + "?uuid=" + userId;
            if (!"".equals(userName)) {
                pageUrl = pageUrl + "&user_name=" + Uri.encode(userName);
            }
            intent.putExtra("url", pageUrl);
            startActivity(intent);
            return true;
        } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
            // tel:やmailto:などの特殊URLはここで処理
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } else {
            // ドメインが指定のもの以外のNGリンクはブラウザに投げる
            // 許可するドメインのチェック
            String host = Uri.parse(url).getHost();
            if( !isAllowedHost(host)){
                Uri uri = Uri.parse(url);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            // pdfはブラウザで表示
            if (WebViewUtils.handlePdfLink(url, WebPointActivity.this)) {
                return true;
            }
            // ガチャなら新しいビューを生成
            if(url.contains("/gacha/" ) ){
                Intent intent = new Intent(WebPointActivity.this, WebGachaActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            } else{
                return false;
            }
        }
    }

    /**
     * Returns true only for a non-null host that WebViewUtils.isHostOf matches against
     * SpAppURL.DOMAIN or the second listed host.
     */
    private static boolean isAllowedHost(String host) {
        if (host == null) {
            return false;
        }
        return WebViewUtils.isHostOf(host, SpAppURL.DOMAIN) || WebViewUtils.isHostOf(host, "partner-dev.example");
    }

}
