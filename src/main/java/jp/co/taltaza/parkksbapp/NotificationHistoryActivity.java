package jp.co.taltaza.parkksbapp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mylib.HttpManager;
import mylib.SslAlertDialog;
import mylib.ViewUtils;
import mylib.WebViewUtils;
import mylib.data.ProgramData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHistoryActivity extends BaseAppCompatActivity {

	static final boolean DEBUG = false;
	static final String TAG = "NotificationHistoryAct";

	/**
	 * Key of the extra that selects the tab; onCreate reads the same literal "tab" directly.
	 */
	static final String INTENT_ACTION_EXTRA_TAB = "tab";

	boolean mIsGettingContributionProgram;

	private FirebaseAnalytics mAnalytics;

	private WebView webView;
	private FrameLayout mainFrame;
	private ProgressBar progressBar;
	/**
	 * True between onPageStarted and onPageFinished; onKeyDown and onPause use it to stop a load
	 * in progress.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification_history);

		mAnalytics = FirebaseAnalytics.getInstance(this);

		// The close button is wired before the network check so it still works when startup stops
		// at the error dialog; CLEAR_TOP returns to an existing MainActivity and removes the
		// screens above it.
		findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				ViewUtils.protect(v);
				Intent intent = new Intent(NotificationHistoryActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		// ネットワーク接続チェック
		if (!AppModel.checkNetwork(this)) {
			// Returning here leaves webView and mainFrame null; the null checks in onKeyDown,
			// onResume, onPause and onDestroy cover this path.
			showServerErrorDialog();
			return;
		}

		findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Steps back through WebView history first, and closes the screen only when no
				// history is left.
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});

		mainFrame = (FrameLayout) findViewById(R.id.contents_frame);
		progressBar = (ProgressBar) findViewById(R.id.prg_bar);

		// If the activity context cannot supply WebView resources, creation is retried with the
		// application context.
		try {
			webView = new WebView(this);
		} catch (Resources.NotFoundException unused) {
			webView = new WebView(getApplicationContext());
		}

		// Index 0 places the WebView beneath any other children of the frame.
		mainFrame.addView(webView, 0,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Client and settings must be in place before loadUrl below, so the first page already
		// gets JavaScript, the custom user agent and link interception.
		initWebView();

		String tab = null;
		Intent intent = getIntent();
		if (intent != null) {
			tab = intent.getStringExtra("tab");

			// Any open that is not from a push, including one with no tab extra, stores the
			// current time as TapOshiraseDate; startInformation writes the same key.
			if (!"push".equals(tab)) {
				Date now = new Date();
				SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
				editor.putLong("TapOshiraseDate", now.getTime());
				editor.apply();
			}
		}
		// A missing tab becomes "info", so the URL then ends in &tab=info.
		if (tab == null) {
			tab = "info";
		}

		SharedPreferences pref = SpAppPref.getPref(this);
		String tokenYahoo = pref.getString("PUSH_TOKEN", "");

		// Example: token "abc" and tab "push" give NOTIFICATION_HISTORY + "abc&tab=push"; an unset
		// token puts the tab parameter straight after the constant.
		webView.loadUrl(SpAppURL.NOTIFICATION_HISTORY + tokenYahoo + "&tab=" + tab);
	}

	@Override
	public boolean onKeyDown(final int keyCode, @NonNull final KeyEvent event) {
		// While a page loads, back cancels it and is consumed; otherwise back walks WebView
		// history, and only with no history left does the default handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isLoading) {
				// ロード中なのでキャンセル
				webView.stopLoading();
				return true;
			} else if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (webView != null) {
			// Resumes the WebView paused in onPause; skipped when startup stopped at the network
			// check.
			webView.onResume();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// A load still running is stopped before the WebView is paused.
		if (isLoading) {
			if (webView != null) {
				webView.stopLoading();
			}
		}

		if (webView != null) {
			webView.onPause();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The WebView is detached and its clients cleared before destroy, so no client callbacks
		// run afterwards; webView is nulled so later null checks skip it.
		if (webView != null) {
			mainFrame.removeView(webView);
			webView.removeAllViews();
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}

	}

	private void initWebView() {

		// WebViewClientのセット（ページの読み込みとか画面遷移とかはコレ）
		webView.setWebViewClient(new WebViewClient() {

			// Both overloads, the String one for older platforms and the request one for newer, go
			// to the same handler, so link handling does not depend on the API level.
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				return commonShouldOverrideUrlLoading(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
				return commonShouldOverrideUrlLoading(request.getUrl().toString());
			}

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
				// Whether to proceed or cancel is left to SslAlertDialog, which receives the
				// handler.
				final SslAlertDialog ssl = new SslAlertDialog(handler, NotificationHistoryActivity.this);
				ssl.show();
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

				// Each page start resets the bar to 0 and shows it.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				isLoading = true;
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				progressBar.setVisibility(View.INVISIBLE);
				isLoading = false;
			}
		});

		// WebSettingsの設定
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true); // JavaScriptの有効化
		settings.setUseWideViewPort(true); // viewポートの設定を有効にする
		settings.setBuiltInZoomControls(false); // ズーム機能を使用しない
		settings.setLoadWithOverviewMode(true); // コンテンツを画面幅に合わせて表示する

		// ユーザーエージェントの設定
		String ua = settings.getUserAgentString();
		// A fixed token is appended directly to the default user agent, with no separator.
		ua += "ksbapp_30001";
		settings.setUserAgentString(ua);

		// その他設定
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	private boolean commonShouldOverrideUrlLoading(final String url) {
		// APIのアドレス
		if (url.startsWith(SpAppURL.URL_FOR_APP)) {
			String id = Uri.parse(url).getQueryParameter("id");
			// Analytics
			if (id != null && !"".equals(id))
			{
				Bundle anParam = new Bundle();
				anParam.putString("id", id);
				mAnalytics.logEvent("ksb_badge_list_select", anParam);
			}
			return false;
		}

		SharedPreferences pref = SpAppPref.getPref(this);
		pref.getString("PUSH_CITY_CODE", "");
		pref.getString("USER_ID", "");

		if (url != null && !url.isEmpty()) {
			// Prefixes are tested in order and the first match wins; most end in a slash, but
			// information, news, weather, viewing and ticket match any continuation.
			if (url.startsWith("in-app://")) {

				// Web連携
				if (url.startsWith("in-app://web/")) {
					String urlNext = url.substring("in-app://web/".length());

					// PDF リンクはここで処理する
					if (WebViewUtils.handlePdfLink(urlNext, this)) return true;

					Intent i = new Intent(this, WebActivity.class);
					i.putExtra("INTENT_ACTION_EXTRA_URL", urlNext);
					i.putExtra("start_link", true);

					startActivity(i);
				} else if (url.startsWith("in-app://home_youtube/")) {
					startYouTube();
				}

				// ショートカット
				else if (url.startsWith("in-app://information")) {
					startInformation();
				} else if (url.startsWith("in-app://news")) {
					startNews();
				} else if (url.startsWith("in-app://weather")) {
					startWeather();
				} else if (url.startsWith("in-app://viewing")) {
					startViewing();
				} else if (url.startsWith("in-app://movie/")) {
					startMovie();
				} else if (url.startsWith("in-app://message/")){
					startMessage();
				} else if (url.startsWith("in-app://prize/")){
					String id = url.substring("in-app://prize/".length());
					if (id.isEmpty()) {
						startPrize();
					}else{
						movePrizePage(id);
					}
				} else if (url.startsWith("in-app://hakkyu/")){
					startEvent();
				} else if (url.startsWith("in-app://sports/"))
				{
					startSports();
				}
				else if (url.startsWith("in-app://disaster/"))
				{
					startDisaster();
				} else if (url.startsWith("in-app://medical/"))
				{
					startDoctor();
				} else if (url.startsWith("in-app://shop/"))
				{
					startShop();
				} else if (url.startsWith("in-app://event/"))
				{
					startTraffic();
				} else if (url.startsWith("in-app://coupon/"))
				{
					startCoupon();
				} else if (url.startsWith("in-app://horoscope/"))
				{
					startHoroscope();
				} else if (url.startsWith("in-app://minnoshi/"))
				{
					startMinnoshi();
				} else if (url.startsWith("in-app://ticket"))
				{
					startContact();
				} else if (url.startsWith("in-app://point/"))
				{
					startPoint();
				} else if (url.startsWith("in-app://stamprally/"))
				{
					startStamprally();
				} else if (url.startsWith("in-app://gacha_top/"))
				{
					startGachaTop();
				} else if (url.startsWith("in-app://qr_gacha/"))
				{
					startQrGacha();
				} else if (url.startsWith("in-app://keyword_gacha/"))
				{
					startKeywordGacha();
				} else if (url.startsWith("in-app://login_gacha/"))
				{
					startLoginGacha();
				} else if (url.startsWith("in-app://game/"))
				{
					startGame();
				} else if (url.startsWith("in-app://enquete/")){
					String pid = url.substring("in-app://enquete/".length());
					if (!pid.isEmpty()) {
						startChoice(pid);
					}else{
						startChoice();
					}
				} else if (url.startsWith("in-app://enquete_contact/")){
					startChoiceContact();
				} else if (url.startsWith("in-app://pedometer/")) {
					startStep();
				}


			} else {

				// カスタムスキーム対応
				Uri uri = Uri.parse(url);
				// Other schemes go to the system as ACTION_VIEW; if no app can handle them the
				// failure is only logged.
				startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
			}
		}
		return true;
	}

	/**
	 * 起動できるアクティビティがない場合の例外をログに出して握りつぶす
	 */
	boolean startActivitySafely(final Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("NotificationHistoryAct", "Unable to start. intent=" + intent, e);
		}
		// Returns false whether or not the launch succeeded.
		return false;
	}

	/**
	 * Called only when there is no network at startup; OK finishes the activity, since nothing
	 * else was set up.
	 */
	private void showServerErrorDialog() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

		mBuilder.setMessage(R.string.msg_network_ng_2);
		mBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						finish();
					}
				});
		mBuilder.create().show();
	}

	/**
	 * Same message as showServerErrorDialog, but OK only dismisses and the activity stays open.
	 */
	void showServerErrorDialog2() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

		mBuilder.setMessage(R.string.msg_network_ng_2);
		mBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		mBuilder.create().show();
	}

	void startMovie() {
		// Ignores the request while a fetch is already running.
		if (mIsGettingContributionProgram) {
			return;
		}
		mIsGettingContributionProgram = true;
		new ContributionProgramCheck(new ContributionProgramCheck.Listener() {
			@Override
			public void onServerError() {
				// On failure the flag is cleared and this screen stays open.
				createServerErrorDialog2().show();
				mIsGettingContributionProgram = false;
			}

			@Override
			public void onDone(@NonNull final List<ProgramData> list) {
				// Exactly one program opens its form directly; zero or several open the program
				// chooser. Example: one program with layout id "0" opens ContributionActivity,
				// with "3" opens ContributionCustomActivity with layout_id "3".
				if (list.size() == 1) {
					ProgramData data = list.get(0);
					String id = data.getId();
					String name = data.getTitle();
					String layoutId = data.getLayoutId();
					if (layoutId == null || "0".equals(layoutId)) {
						// レイアウトIDが設定されていない場合は、シンプルな投稿フォーム
						Intent i = new Intent(NotificationHistoryActivity.this, ContributionActivity.class);
						i.putExtra("program_id", id);
						i.putExtra("program_name", name);
						startActivity(i);
					} else {
						// レイアウトIDが設定されている場合は、WEBレイアウトの投稿フォーム
						Intent i = new Intent(NotificationHistoryActivity.this, ContributionCustomActivity.class);
						i.putExtra("program_id", id);
						i.putExtra("program_name", name);
						i.putExtra("layout_id", layoutId);
						startActivity(i);
					}

				} else {
					Intent i = new Intent(NotificationHistoryActivity.this, ContributionProgramActivity.class);
					startActivity(i);
				}
				// After any of the three launches the flag is cleared and this screen closes.
				mIsGettingContributionProgram = false;
				finish();
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void startMessage() {
		Intent intent = new Intent(this, MessageProgramActivity.class);
		startActivity(intent);
		// startMessage, startPrize, startMovie and startNews close this screen after launching,
		// while the other shortcuts leave it on the back stack.
		finish();
	}

	void startPrize() {
		Intent intent = new Intent(this, WebPrizeListActivity.class);
		startActivity(intent);
		finish();
	}

	void startNews() {
		SharedPreferences pref = SpAppPref.getPref(this);
		// Reverse lookup: the stored NEWS_LINK value is matched against the map's values and the
		// matching key becomes the area; with several matches the last one iterated wins, and with
		// none area stays empty.
		String newsLink = pref.getString("NEWS_LINK", "0");
		String area = "";

		for (Map.Entry<String, String> entry : AppModel.NEWS_LINK_CODE_LIST.entrySet()) {
			if (entry.getValue().equals(newsLink)) {
				area = entry.getKey();
			}
		}

		String url = SpAppURL.URL_FOR_APP + "news.php?area=" + area;

		Log.d("MainActivity", "リンク先設定：" + url);

		android.net.Uri uri = android.net.Uri.parse(url);

		String host = uri.getHost();

		// ホストが取得できた場合
		if (host != null) {
			// The parsed host must belong to the app domain or one other host before
			// WebNewsActivity opens; if it matches neither, nothing is started but the activity
			// still finishes.
			if (WebViewUtils.isHostOf(host, SpAppURL.DOMAIN) ||
					WebViewUtils.isHostOf(host, "fmkagawa.co.jp")) {
				Intent i = new Intent(this, WebNewsActivity.class);
				i.putExtra("INTENT_ACTION_EXTRA_URL", url);
				i.putExtra("start_link", true);
				startActivity(i);
			}
		}
		// ホストが取得できない場合
		else {
			// Without a host the URL goes to the system viewer instead.
			android.net.Uri pageUri = android.net.Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, pageUri));
		}
		finish();
	}

	void startSports() {
		String url = SpAppURL.SPORTS;
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("INTENT_ACTION_EXTRA_URL", url);
		i.putExtra("start_link", true);
		startActivity(i);
	}

	void startDisaster() {
		String url = SpAppURL.BOUSAI;
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("INTENT_ACTION_EXTRA_URL", url);
		i.putExtra("start_link", true);
		startActivity(i);
	}
	void startDoctor() {
		String url = SpAppURL.DOCTOR;
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("INTENT_ACTION_EXTRA_URL", url);
		i.putExtra("start_link", true);
		startActivity(i);
	}

	// 「地元のご飯」
	void startShop() {
		String url = SpAppURL.LOCAL_FOOD;
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("INTENT_ACTION_EXTRA_URL", url);
		i.putExtra("start_link", true);
		startActivity(i);
	}

	// トピックス
	void startEvent() {
		String topicUrl = SpAppURL.EVENT;
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("INTENT_ACTION_EXTRA_URL", topicUrl);
		i.putExtra("start_link", true);
		startActivity(i);
	}

	void startTraffic() {
		Intent i = new Intent(this, WebTrafficActivity.class);
		i.putExtra("start_link", true);
		startActivity(i);
	}

	void startMinnoshi() {
		String url = SpAppURL.MINNOSHI;
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("INTENT_ACTION_EXTRA_URL", url);
		i.putExtra("start_link", true);
		startActivity(i);
	}

	// 「天気」
	void startWeather() {
		SharedPreferences pref = SpAppPref.getPref(this);
		String cityCode = pref.getString("PUSH_CITY_CODE", "3310000"); // 未設定時の地域 = 岡山県

		String url = SpAppURL.WEATHER_DETAIL + cityCode;
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("INTENT_ACTION_EXTRA_URL", url);
		i.putExtra("start_link", true);
		startActivity(i);
	}

	// 「クーポン」
	void startCoupon() {
		SharedPreferences pref = SpAppPref.getPref(this);
		// An unset user id leaves COUPON_TOP alone as the URL.
		String user_id = pref.getString("USER_ID", "");

		String url = SpAppURL.COUPON_TOP + user_id;
		Intent i = new Intent(this, WebCouponActivity.class);
		i.putExtra("INTENT_ACTION_EXTRA_URL", url);
		i.putExtra("start_link", true);
		startActivity(i);
	}

	// 「当選」
	void startContact() {
		String url = SpAppURL.PRIZE_LOTTERY_LIST;
		SharedPreferences pref = SpAppPref.getPref(this);
		String userId = pref.getString("USER_ID", "");
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("INTENT_ACTION_EXTRA_URL", url + userId);
		i.putExtra("start_link", true);
		startActivity(i);
	}

	// 「星座占い」
	void startHoroscope() {
		SharedPreferences pref = SpAppPref.getPref(this);
		// An unset constellation code leaves the bare HOROSCOPE URL.
		String url = SpAppURL.HOROSCOPE + pref.getString("CONSTELLATION_CODE", "");
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("INTENT_ACTION_EXTRA_URL", url);
		i.putExtra("start_link", true);
		startActivity(i);
	}

	// ポイント
	void startPoint() {
		Intent i = new Intent(this, WebPointActivity.class);

		SharedPreferences pref = SpAppPref.getPref(this);
		String userId = pref.getString("USER_ID", "");
		String userName = pref.getString("POINT_USER_NAME", "");

		// Example: user id "u1" and name "A B" give URL_POINT_USER_PAGE +
		// "?uuid=u1&user_name=A%20B"; an empty name drops the user_name parameter.
		StringBuilder sb = new StringBuilder();
		sb.append(SpAppURL.URL_POINT_USER_PAGE + "?uuid=");
		sb.append(userId);
		if (!"".equals(userName)) {
			sb.append("&user_name=");
			sb.append(Uri.encode(userName));
		}

		i.putExtra("INTENT_ACTION_EXTRA_URL", sb.toString());
		i.putExtra("start_link", true);
		startActivity(i);
	}

	// スタンプラリー
	void startStamprally() {
		Intent i = new Intent(this, WebStamprallyActivity.class);
		// This screen takes its URL under the "url" key rather than INTENT_ACTION_EXTRA_URL, as do
		// the gacha and step screens.
		i.putExtra("url",SpAppURL.URL_STAMPRALLY_TOP);
		startActivity(i);
	}

	// YouTube
	void startYouTube() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("target", "in-app://home_youtube/");
		startActivity(intent);
	}

	// お知らせ一覧
	void startInformation() {
		// Reloads this page on the info tab instead of opening another screen, and records the tap
		// time as onCreate does for non-push opens.
		Date now = new Date();
		SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
		editor.putLong("TapOshiraseDate", now.getTime());
		editor.apply();
		SharedPreferences pref = SpAppPref.getPref(this);
		String tokenYahoo = pref.getString("PUSH_TOKEN", "");

		webView.loadUrl(SpAppURL.NOTIFICATION_HISTORY + tokenYahoo + "&tab=info");
	}

	// ガチャポン TOP画面
	void startGachaTop() {
		Intent i = new Intent(this, WebGachaActivity.class);

		SharedPreferences pref = SpAppPref.getPref(this);
		String userId = pref.getString("USER_ID", "");
		String userName = pref.getString("POINT_USER_NAME", "");

		StringBuilder sb = new StringBuilder();
		// Unlike startPoint, user_name is appended even when the name is empty, and the user id
		// follows the base URL directly.
		sb.append(SpAppURL.URL_GACHA_TOP);
		sb.append(userId);
		sb.append("&user_name=");
		sb.append(Uri.encode(userName));
		i.putExtra("url", sb.toString());
		startActivity(i);
	}

	// ガチャポン 読取画面
	void startQrGacha() {
		Intent i = new Intent(this, QrGachaActivity.class);
		startActivity(i);
	}

	// ガチャポン 入力画面
	void startKeywordGacha() {
		Intent i = new Intent(this, WebGachaActivity.class);

		SharedPreferences pref = SpAppPref.getPref(this);
		String userId = pref.getString("USER_ID", "");
		String userName = pref.getString("POINT_USER_NAME", "");

		StringBuilder sb = new StringBuilder();
		sb.append(SpAppURL.URL_GACHA_INPUT_CODE);
		sb.append(userId);
		sb.append("&user_name=");
		sb.append(Uri.encode(userName));
		i.putExtra("url", sb.toString());
		startActivity(i);
	}

	// ガチャポン ログインガチャ
	void startLoginGacha() {
		Intent i = new Intent(this, WebGachaActivity.class);

		SharedPreferences pref = SpAppPref.getPref(this);
		String userId = pref.getString("USER_ID", "");
		String userName = pref.getString("POINT_USER_NAME", "");

		StringBuilder sb = new StringBuilder();
		sb.append(SpAppURL.URL_LOGIN_GACHA);
		sb.append(userId);
		sb.append("&user_name=");
		sb.append(Uri.encode(userName));
		i.putExtra("url", sb.toString());
		startActivity(i);
	}

	// ゲーム
	void startGame() {
		Intent i = new Intent(this, WebActivity.class);

		SharedPreferences pref = SpAppPref.getPref(this);
		String uuid = pref.getString("USER_ID", "");
		String userName = pref.getString("POINT_USER_NAME", "");

		StringBuilder sb = new StringBuilder();
		sb.append(SpAppURL.URL_KSB_GAME + "?uuid=");
		sb.append(uuid);
		if(!"".equals(userName)){
			sb.append("&user_name=");
			sb.append(Uri.encode(userName));
		}

		i.putExtra("INTENT_ACTION_EXTRA_URL", sb.toString());
		startActivity(i);
	}


	// 参加型アンケート
	void startChoice(){
		Intent i = new Intent(this, WebChoiceActivity.class);
		String uuid = SpAppPref.getPref(this).getString("USER_ID", "");

		String url = SpAppURL.CHOICE_LIST + uuid;

		i.putExtra("INTENT_ACTION_EXTRA_URL", url);
		startActivity(i);
	}

	// 参加型アンケート
	void startChoice(@NonNull final String pid){
		Intent i = new Intent(this, WebChoiceActivity.class);
		String uuid = SpAppPref.getPref(this).getString("USER_ID", "");

		// CHOICE_PARENT is a format string that takes the questionnaire id first and the user id
		// second.
		String url = String.format(SpAppURL.CHOICE_PARENT, pid, uuid);

		i.putExtra("INTENT_ACTION_EXTRA_URL", url);
		startActivity(i);
	}

	// 参加型アンケート
	void startChoiceContact(){
		Intent i = new Intent(this, WebChoiceActivity.class);
		String uuid = SpAppPref.getPref(this).getString("USER_ID", "");

		StringBuilder url = new StringBuilder();
		url.append(SpAppURL.CHOICE_CONTACT);
		url.append(uuid);

		i.putExtra("INTENT_ACTION_EXTRA_URL", url.toString());
		startActivity(i);
	}

	void startStep(){
		Intent i = new Intent(this, WebHosuuActivity.class);
		SharedPreferences pref = SpAppPref.getPref(this);
		String uuid = pref.getString("USER_ID", "");
		String userName = pref.getString("POINT_USER_NAME", "");

		StringBuilder url = new StringBuilder();
		url.append(SpAppURL.URL_STEP_PAGE + "?uuid=");
		url.append(uuid);

		if(!"".equals(userName)){
			url.append("&user_name=");
			url.append(Uri.encode(userName));
		}

		i.putExtra("url", url.toString());
		startActivity(i);
	}

	void startViewing(){
	}

	/**
	 * Fetches the contribution program list off the main thread and reports on the main thread:
	 * onDone with the parsed list, or onServerError for an I/O failure, a null body or bad JSON.
	 */
	private static class ContributionProgramCheck extends AsyncTask<Void, Void, String> {

		interface Listener {

			void onServerError();

			void onDone(@NonNull List<ProgramData> list);
		}

		@NonNull
		private final Listener mListener;

		ContributionProgramCheck(@NonNull final Listener listener) {
			mListener = listener;
		}

		@Override
		protected String doInBackground(final Void... voids) {
			HttpManager httpManager = new HttpManager();
			try {
				return httpManager.doGet(SpAppURL.CONTRIBUTION_GET_PROGRAM_LIST);
			} catch (IOException e) {
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and
				// onCancelled reports the server error.
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(@Nullable final String s) {
			if (s == null) {
				mListener.onServerError();
				return;
			}
			try {
				JSONArray array = new JSONArray(s);
				List<ProgramData> list = new ArrayList<ProgramData>(0);
				// Each element needs name, sys_program_id and movie_layout_id; one missing field
				// makes getString throw, and the whole list is reported as a server error. The
				// other ProgramData fields are left null or 0.
				for (int i = 0, max = array.length(); i < max; i++) {
					JSONObject obj = array.getJSONObject(i);
					String name = obj.getString("name");
					String id = obj.getString("sys_program_id");
					String layoutId = obj.getString("movie_layout_id");
					list.add(new ProgramData(id, name, null, 0, null, layoutId));
				}
				mListener.onDone(list);
			} catch (JSONException e) {
				mListener.onServerError();
			}
		}

		@Override
		protected void onCancelled() {
			mListener.onServerError();
			super.onCancelled();
		}
	}

	private void movePrizePage(@NonNull final String id) {

		// The user id is read on the main thread before the task starts.
		String uuid = SpAppPref.getPref(this).getString("USER_ID", "");

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				HttpManager manager = new HttpManager();
				try {
					// Example: id "42" and uuid "u1" request PRIZE_CHECK + "?id=42&uuid=u1".
					StringBuilder sb = new StringBuilder();
					sb.append(SpAppURL.PRIZE_CHECK);
					sb.append("?id=");
					sb.append(id);
					sb.append("&uuid=");
					sb.append(uuid);
					return manager.doGet(sb.toString());
				} catch (IOException e) {
					Log.e("NotificationHistoryAct", e.getMessage(), e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(@Nullable String response) {

				// A null reply, from an I/O error or an empty result, shows the network error
				// dialog and opens nothing.
				if (response == null) {
					createServerErrorDialog2().show();
					return;
				}

				try {
					JSONObject obj = new JSONObject(response);

					// has_sent is checked before status, so an already-sent prize shows that
					// message even when status is 0; a missing status counts as "0" and shows the
					// failure message.
					if ("1".equals(obj.optString("has_sent", "0"))) {
						showMessageDialog("既に応募済みです");
						return;
					}else if("0".equals(obj.optString("status","0"))){
						showMessageDialog("応募情報の取得に失敗しました");
						return;
					}

					// A non-empty hook_url opens that page; otherwise the prize form opens with
					// the id.
					String hookUrl = obj.optString("hook_url", "");
					if (!hookUrl.equals("")) {
						Intent intent = new Intent(NotificationHistoryActivity.this, WebActivity.class);
						intent.putExtra("INTENT_ACTION_EXTRA_URL", hookUrl);
						startActivity(intent);
					} else {
						Intent intent = new Intent(NotificationHistoryActivity.this, PrizeFormActivity.class);
						intent.putExtra("INTENT_ACTION_EXTRA_ID", id);
						startActivity(intent);
					}

				} catch (JSONException e) {
					// Malformed JSON is logged and reported with the server error dialog.
					Log.e("NotificationHistoryAct", e.getMessage(), e);
					createServerErrorDialog2().show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shows a plain message whose OK button only dismisses it.
	 */
	private void showMessageDialog(@NonNull final String msg) {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

		mBuilder.setMessage(msg);
		mBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		mBuilder.create().show();
	}

	/**
	 * Returns the dialog without showing it, so callers call show(); OK only dismisses.
	 */
	private AlertDialog createServerErrorDialog2() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

		mBuilder.setMessage(R.string.msg_network_ng_2);
		mBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});

		return mBuilder.create();
	}
}
