/*
 * Shows the terms-of-service page in a WebView built in code. A Health Connect button jumps to
 * that page's #healthconnect anchor. commonShouldOverrideUrlLoading keeps only pages under the
 * station domain or the URL_FOR_APP prefix inside the WebView and sends PDFs, other hosts and
 * other schemes to external apps. Back, by header button or hardware key, always closes the screen
 * without going back through WebView history.
 */
package jp.co.taltaza.parkksbapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mylib.WebViewUtils;

public class WebPrivacyActivity extends BaseAppCompatActivity {
	// WebView
    WebView webView;
    static final String TAG = "WebPrivacyActivity";
    static final boolean DEBUG = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_web_privacy);
		// WebView処理
		FrameLayout frame = (FrameLayout)findViewById(R.id.contents_frame);

		try {
			webView = new WebView(this);
		} catch (Resources.NotFoundException e) {
			// Retried with the application context if the activity context throws
			// Resources.NotFoundException while building the WebView.
			webView = new WebView(getApplicationContext());			
		}
		frame.addView(webView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		webView.getSettings().setJavaScriptEnabled(true);

		// ズームの許可
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// DOM Storageの許可
		webView.getSettings().setDomStorageEnabled(true);
		webView.clearCache(true);
		findViewById(R.id.privacyButtonHealthConnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding only the fragment loads the same terms URL, so the page opens at the
				// element with id healthconnect.
				webView.loadUrl(SpAppURL.TERMS_OF_SERVICS + "#healthconnect");
			}
		});
		// The client is set after this loadUrl call, so the routing rules below govern only the
		// navigations that follow.
		webView.loadUrl(SpAppURL.TERMS_OF_SERVICS);
		webView.setWebChromeClient(new WebChromeClient() {});
		webView.setWebViewClient(new WebViewClient() {
        	@SuppressWarnings("deprecation")
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
        	}
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
        	}
		});
		webView.setVisibility(View.VISIBLE);

		// 戻るボタン
		ImageView btnHeaderBack = (ImageView)findViewById(R.id.btnHeaderBack);
		btnHeaderBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The close icon is hidden, which leaves the header back button as the on-screen way out.
		findViewById(R.id.ic_close).setVisibility(View.GONE);
		
	}

	private boolean commonShouldOverrideUrlLoading(String url) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
        	// getFileExtensionFromUrl returns the URL's extension, for example "pdf" for
        	// .../terms.pdf, and contains() also matches any extension that includes "pdf".
        	String contentType = MimeTypeMap.getFileExtensionFromUrl(url);
        	if (contentType != null && contentType.contains("pdf")) {
            	Uri uri = Uri.parse(url);
            	startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            	return true;
        	}
        	String host = Uri.parse(url).getHost();
        	// A page stays in the WebView only when it has a host and that host is the station
        	// domain, or the whole URL starts with URL_FOR_APP. Everything else opens in an
        	// external app.
        	if( host == null || !(isStationHost(host) || url.startsWith(SpAppURL.URL_FOR_APP))){
            	Uri uri = Uri.parse(url);
            	startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            	return true;
        	} else{
        		return false;
        	}

        } else {
        	Uri uri = Uri.parse(url);
        	startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
        	return true;
        }
	}
	private static boolean isStationHost(String host) {
		return WebViewUtils.isHostOf(host, SpAppURL.DOMAIN);
	}
    /**
     * Catches the failure when no app can handle the intent and logs it; callers ignore the
     * returned value.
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
			// 戻るキー
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Finishing on key-down and returning true consumes the event, so WebView history
				// is never used for going back.
				finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
    public void onResume() {
		super.onResume();
		if (webView != null) webView.onResume();
	}

	@Override
    protected void onPause() {
		super.onPause();
		if (webView != null) webView.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.removeAllViews();
			webView.clearHistory();
			webView.clearCache(true);
			webView.destroy();
			// Set to null after destroy so the null checks in onResume and onPause skip the
			// released WebView.
			webView = null;
		}
	}


}
