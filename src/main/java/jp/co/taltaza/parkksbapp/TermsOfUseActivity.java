/*
 * Shows the terms-of-service page in a WebView built in code, and for each link the page follows
 * it decides whether the link stays in that WebView or leaves through an intent. onCreate creates
 * mWv, installs MyWebViewClient and the settings through initWebView, and then loads
 * SpAppURL.TERMS_OF_SERVICS. The lifecycle callbacks resume, pause, and finally detach and destroy
 * that same mWv, then set it to null. MyWebViewClient tries willOpenAsIntent first and then
 * openInApp, which routes a link by its scheme, the APP_WEB_PAGE prefix, a pdf extension, and
 * whether its host falls under DOMAIN or DOMAIN2.
 */
package jp.co.taltaza.parkksbapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.net.URISyntaxException;

import mylib.ServerErrorDialog;
import mylib.SslAlertDialog;
import mylib.ViewUtils;
import mylib.WebViewUtils;

public class TermsOfUseActivity extends BaseAppCompatActivity
{
	static final boolean DEBUG = false;
	static final String TAG = "TermsOfUseActivity";

	private WebView mWv;
	LinearLayout mMainContents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_of_use);


		mMainContents = (LinearLayout) findViewById(R.id.contents_frame);
		try {
			// If building the WebView with the activity context throws
			// Resources.NotFoundException, it is rebuilt with the application context.
			mWv = new WebView(this);
		}
		catch( Resources.NotFoundException nf ) {
			mWv = new WebView(this.getApplicationContext());
		}
		// Inserted at index 0 of contents_frame, so it comes before any children the layout
		// already has, and it fills both dimensions.
		mMainContents.addView( mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT) );

		// Must run before loadUrl so that the client and JavaScript settings apply to the very
		// first page load.
		initWebView();

		String url = SpAppURL.TERMS_OF_SERVICS;
		mWv.loadUrl( url );

		// 戻るボタンをクリック
		findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// 右上の閉じるボタンをクリック
		findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				ViewUtils.protect(view);
				Intent intent = new Intent(TermsOfUseActivity.this, MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in
				// the task instead of stacking a new copy, and finish() then closes this screen
				// too.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});


	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// The menu key is consumed and does nothing here.
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Back steps through the WebView history first and closes the screen only when
				// there is no earlier page; the null check covers a WebView already destroyed in
				// onDestroy.
				if( mWv != null && mWv.canGoBack() ) {
					mWv.goBack();
				}
				else {
					finish();
				}
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if( mWv != null ) mWv.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
		if( mWv != null ) {
			// Any load in progress is stopped before the WebView is paused, so the page stops
			// fetching while the screen is hidden.
			mWv.stopLoading();
			mWv.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if( mWv != null ) {
			// The WebView is removed from its parent before destroy(), and mWv is set to null so
			// that onResume, onPause and back handling skip it afterwards.
			mMainContents.removeView( mWv );
			mWv.removeAllViews();
			mWv.destroy();
			mWv = null;
		}
	}

	private void initWebView()
	{
		setWebViewClient(mWv);
		initWebSettings(mWv.getSettings());
		mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	void setWebViewClient(WebView wv)
	{
		wv.setWebViewClient( new MyWebViewClient() );
	}

	void initWebSettings(WebSettings ws)
	{
		ws.setJavaScriptEnabled(true); //WebViewでJavaScriptを許可する
		ws.setUseWideViewPort(true);  //WebViewで提供するviewportを有効にする（レイアウトの幅をビューア幅に応じて決定する）
		ws.setBuiltInZoomControls(true); //ズーム機能有効/無効の設定
		ws.setLoadWithOverviewMode(true); //広いviewportを使って読み込むように設定
		ws.setDomStorageEnabled(true); //DOM Storage APIを有効にする
		ws.setDisplayZoomControls(false);
	}

	/**
	 * Absorbs ActivityNotFoundException when no app can take the intent, so such a link does not
	 * crash the screen; the callers in openInApp ignore the result.
	 */
	boolean startActivitySafely(Intent intent)
	{
		try {
			startActivity(intent);
		}
		catch ( ActivityNotFoundException ane ) {
			return false;
		}
		return false;
	}

	class MyWebViewClient extends WebViewClient
	{
		/**
		 * Returns true when the link has been handled outside this WebView, and false when the
		 * WebView should load it itself.
		 */
		boolean openInApp(WebView view, String url)
		{
			// http/https以外のスキームは外部アプリで開く
			if( !url.startsWith("http:") && !url.startsWith("https:") ) {
				// For example, a 'tel:' or 'mailto:' link goes to ACTION_VIEW, and true is
				// returned even if no app accepted it.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivitySafely(intent);
				return true;
			}

			// App pages are checked before the general pdf test, so a pdf under APP_WEB_PAGE goes
			// only to handlePdfLink, and if that declines, the WebView loads it.
			if( url.startsWith(SpAppURL.APP_WEB_PAGE) ) {
				if( WebViewUtils.handlePdfLink( url, TermsOfUseActivity.this) ) {
					return true;
				}
				else {
					return false;
				}
			}

			// The extension comes from the last path segment with the query and fragment ignored,
			// so '.../rule.pdf?v=1' yields 'pdf'.
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);

			if(ext != null && ext.contains("pdf") ) {
		    	Uri uri = Uri.parse(url);
		    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    	startActivitySafely(intent);
		    	return true;
			}

			// 自社ドメイン内の画面に進むリンク（外部ブラウザで開かない）
			String host =  Uri.parse(url).getHost();
			// A link whose host cannot be parsed, so that host is null, takes the external branch.
			if( (host != null) && (WebViewUtils.isHostOf(host, SpAppURL.DOMAIN) || WebViewUtils.isHostOf(host, SpAppURL.DOMAIN2)) ) {
				return false;
			}
			else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivitySafely(intent);
				return true;
			}

		}

		/**
		 * Handles intent: links. Component, selector and URI grant flags are stripped and
		 * BROWSABLE is added, so a page can reach only browsable activities and passes no URI
		 * permissions. Fallbacks run in order: a matching app, browser_fallback_url (routed by
		 * openInApp, and loaded in this WebView only when it stays in the app), then the store page for the intent's package. If none applies or parsing fails,
		 * it returns false and openInApp sends the raw link out as a non-http scheme.
		 */
		private boolean willOpenAsIntent(WebView view, String url) {
			if (url.startsWith("intent:")) {
				try {
					// URI_INTENT_SCHEME parses the 'intent:' form together with its extras, which
					// is how browser_fallback_url becomes readable through getStringExtra below.
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
							| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
						return true;
					}

					// チェックするアプリがなくブラウザは設定されている
					String fallbackUrl = intent.getStringExtra("browser_fallback_url");
					if (fallbackUrl != null) {
						if (!openInApp(view, fallbackUrl)) {
							view.loadUrl(fallbackUrl);
						}
						return true;
					}

					// ブラウザも設定されていない→マーケットを開く
					Intent marketIntent = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://details?id=" + intent.getPackage()));
					if (marketIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(marketIntent);
						return true;
					}
				}
				catch (URISyntaxException e) {}
			}
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Order matters: intent: links are tried first, then openInApp routes everything else,
			// and the base class decides only when both return false.
			return willOpenAsIntent(view, url) || openInApp(view, url) || super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Newer WebView versions call this overload; it turns the request into a string and
			// reuses the same routing.
			String url = request.getUrl().toString();
			return shouldOverrideUrlLoading(view, url);
		}

		// SSL通信エラー処理
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// SslAlertDialog receives the handler, so whether the load proceeds or is cancelled is
			// decided there.
			new SslAlertDialog(handler, TermsOfUseActivity.this).show();
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Only negative codes, the WebViewClient ERROR_* connection failures, blank the page
			// with empty loadData, which hides the default error page, and then show the server
			// error dialog.
			if( errorCode < 0 ) {
				view.loadData( "", "text/html", "utf-8" );
				ServerErrorDialog.createServerErrorDialog(TermsOfUseActivity.this).show();
			}
		}



	}

}
