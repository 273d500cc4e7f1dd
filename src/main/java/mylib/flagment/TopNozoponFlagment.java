/*
 * Shows a web page in a WebView whose address and link policy come from SharedPreferences, falling
 * back to a fixed URL when none is stored. The page loads inside the WebView itself, but once it
 * has started, taps on links leave it. Web links open in WebActivity or an external app, depending
 * on a stored flag, and other schemes go to whatever app handles them. selectedFragment reloads
 * the page unless the stored load marker still equals the home tab's stored date.
 */
package mylib.flagment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import jp.co.taltaza.parkksbapp.R;
import jp.co.taltaza.parkksbapp.SpAppPref;
import jp.co.taltaza.parkksbapp.WebActivity;

import mylib.WebViewUtils;

public class TopNozoponFlagment extends Fragment {
    private WebView mWebView;
    /**
     * True once selectedFragment has issued a load; until then the date comparison is skipped.
     */
    private Boolean hasLoaded = false;
    /**
     * Lets every navigation before the first onPageStarted stay in the WebView. It is never set
     * back to true, so after that every link goes through commonShouldOverrideUrlLoading.
     */
    private Boolean isFirst = true;
    /**
     * Overwritten from the preference before each load in selectedFragment, so the default only
     * matters if a link is followed before that.
     */
    private Boolean isInApp = true;

    private final String TAG = "TopNozopon";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        View tabView = layoutInflater.inflate(R.layout.fragment_top_web, null);

        mWebView = tabView.findViewById(R.id.home_webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            // Android calls the String overload on older API levels and the WebResourceRequest one
            // on newer levels, so both route to the same handler.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isFirst) {
                    return false;
                }

                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (isFirst) {
                    return false;
                }

                Uri url = request.getUrl();
                return commonShouldOverrideUrlLoading(url.toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isFirst = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        return tabView;
    }

    /**
     * Returns true for every URL, so once isFirst is false the WebView never navigates itself.
     * Only the choice of app that receives the URL differs.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            if (isInApp) {
                // A link that WebViewUtils reports as handled ends here without opening
                // WebActivity.
                if (WebViewUtils.handlePdfLink(url, getActivity())) {
                    return true;
                }
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                intent.putExtra("AllAllow", true);
                startActivity(intent);
            } else {
                // With the in-app flag off, web links go to an external app via ACTION_VIEW.
                startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return true;
        } else {
            // Otherwise allow the OS to handle it
            Uri uri = Uri.parse(url);
            // Schemes such as tel: or mailto: go to the app that handles them, and if none exists
            // the failure is logged instead of crashing.
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setMinimumDisp() {

    }

    public void selectedFragment() {
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        final SharedPreferences sp = SpAppPref.getPref(fragmentActivity);
        final Long getHomeDate = sp.getLong("GetHomeTabDate", 0);
        if (hasLoaded) {
            // Skips the reload when the stored marker equals the home tab's date. With
            // GetHomeTabDate at 500 and a configured URL, the marker is saved as 500 and the next
            // call returns here until the home tab date changes.
            if (Long.valueOf(sp.getLong("GetNozoponDate", 0)).equals(getHomeDate)) {
                return;
            }
        }
        String nozoponUrl = sp.getString("NozoponUrl", "");
        // Only a stored value of 1 keeps web links in the app; 0, the default, or any other value
        // sends them externally.
        isInApp = 1 == sp.getInt("NozoponInApp", 0);
        if (!"".equals(nozoponUrl)) {
            mWebView.loadUrl(nozoponUrl);
            hasLoaded = true;
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("GetNozoponDate", getHomeDate);
            editor.apply();
        } else {
            mWebView.loadUrl("https://local-tv.marketplace.rakuten.co.jp/station/");
            hasLoaded = true;
            final Date getDate = new Date();
            SharedPreferences.Editor editor = sp.edit();
            // The fallback branch stores the current time, not the home tab date, so the equality
            // check above does not skip the next call unless the two happen to match.
            editor.putLong("GetNozoponDate", getDate.getTime());
            editor.apply();
        }
    }
    /**
     * Catches ActivityNotFoundException, which startActivity throws when no app can handle the
     * intent, and logs it.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
            return false;
        }
        return false;
    }
}
