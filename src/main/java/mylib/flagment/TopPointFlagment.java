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
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import jp.co.taltaza.parkksbapp.CustomApplication;
import jp.co.taltaza.parkksbapp.MessageProgramActivity;
import jp.co.taltaza.parkksbapp.QrPointActivity;
import jp.co.taltaza.parkksbapp.R;
import jp.co.taltaza.parkksbapp.SpAppPref;
import jp.co.taltaza.parkksbapp.SpAppURL;
import jp.co.taltaza.parkksbapp.WebActivity;
import jp.co.taltaza.parkksbapp.WebGachaActivity;
import jp.co.taltaza.parkksbapp.WebHosuuActivity;
import jp.co.taltaza.parkksbapp.WebPointActivity;
import jp.co.taltaza.parkksbapp.service.StepSensorService;

import mylib.WebViewUtils;

public class TopPointFlagment extends Fragment {

    /*
     * 定数
     */
    private final String TAG = "TopPoint";

    /*
     * レイアウト系
     */
    private WebView mWebView;

    /*
     * メンバ変数
     */
    private Boolean hasLoaded = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Point preferences, read in onCreateView; they supply the saved POINT_USER_NAME for every URL
     * this fragment builds, so selectedFragment and the link handlers need onCreateView to have
     * run first.
     */
    SharedPreferences mSp;
    /**
     * USER_ID from preferences, or an empty string if none was saved; it goes unencoded into every
     * query string built here.
     */
    String uuid;

    /**
     * True from selectedFragment's loadUrl until the first onPageStarted; while true, both
     * overrides return false, so the WebView follows the home page's own redirects instead of
     * opening them as new screens.
     */
    private Boolean isFirst = true;
    /**
     * コンストラクタ
     */
    public TopPointFlagment() {
    }

    @Override
    public void onAttach(Context context) {
        // onAttach runs before onCreateView, so the analytics instance exists before any link tap
        // can log an event.
        super.onAttach(context);
        //Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_web, null);
        mSp = SpAppPref.getPref(getActivity());
        uuid = mSp.getString("USER_ID", "");
        mWebView = view.findViewById(R.id.home_webview);
        WebSettings webSettings = mWebView.getSettings();

        initWebSettings(webSettings);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads share one path: older platforms call this String version and
                // newer ones the WebResourceRequest version.
                boolean result = false;
                if(!isFirst) {
                    result = commonShouldOverrideUrlLoading(url);
                }
                return  result;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean result = false;
                if(!isFirst) {
                    Uri uri = request.getUrl();
                    result = commonShouldOverrideUrlLoading(uri.toString());
                }
                return  result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cleared on the first page start after a load, so only the initial load and the
                // redirects before it bypass the override.
                isFirst = false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String reqUrl = request.getUrl().toString();

                //.phpを含まないURLはそのまま処理する
                if(!reqUrl.contains(".php")) {
                    return super.shouldInterceptRequest(view, request);
                }
                //リダイレクトをさせないようにする。
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(reqUrl);
                    // This probe is a separate request made on the WebView's background request
                    // thread; it does not supply page content, because the WebView still fetches
                    // the URL itself.
                    connection = (HttpURLConnection) url.openConnection();
                    // With redirects off, a 301 or 302 is reported as is and its Location header
                    // stays readable.
                    connection.setInstanceFollowRedirects(false);
                    int statusCode = connection.getResponseCode();

                    //ユーザー名が保存されている場合のみ確認する
                    if (!"".equals(mSp.getString("POINT_USER_NAME", ""))) {
                        //リダイレクト処理
                        if (statusCode == 302 || statusCode == 301) {
                            Uri locUri = Uri.parse(connection.getHeaderField("Location"));
                            String userName = locUri.getQueryParameter("user_name");
                            if (userName == null || "".equals(userName)){
                                // Logout handling removes the saved name, marks the step sensor
                                // user unavailable and stops StepSensorService; apply writes the
                                // preference changes asynchronously after the stop call.
                                SharedPreferences.Editor editor = SpAppPref.getPref(getActivity()).edit();
                                editor.remove("POINT_USER_NAME");
                                editor.putBoolean("sp.stepsensor.user.available", false);
                                Intent intent = new Intent(CustomApplication.getInstance(), StepSensorService.class);
                                CustomApplication.getInstance().stopService(intent);
                                editor.apply();
                            }
                        }
                    }
                }
                catch (IOException e) {
                    // A network failure only prints the trace; the saved name is kept and the page
                    // load continues.
                    e.printStackTrace();
                }
                finally {
                    if (connection != null) {
                        // Disconnecting in finally releases the probe connection whether or not
                        // the status was read.
                        connection.disconnect();
                    }
                }

                // Returning the default result leaves loading to the WebView for every URL, probed
                // or not.
                return super.shouldInterceptRequest(view, request);
            }
        });
        return view;
    }


    /**
     * shouldOverrideUrlLoadingの共通処理
     * @param url
     */
    private boolean commonShouldOverrideUrlLoading(String url) {

        //URLがなかったら何もせず抜ける
        if(url == null) {
            // Returning true for a null URL cancels the navigation without opening anything.
            return true;
        }

        if(url.startsWith("in-app://point-qr/")) {
            mFirebaseAnalytics.logEvent("ksb_top_point_qr", new Bundle());
            Intent intent = new Intent(getActivity(), QrPointActivity.class);
            startActivity(intent);
            return true;
        } else if(url.startsWith("in-app://gacha_top/")) {
            Intent intent = new Intent(getActivity(), WebGachaActivity.class);

            String userName = mSp.getString("POINT_USER_NAME", "");
            // The uuid is appended directly to URL_LOGIN_GACHA, and user_name is added even when
            // empty; Uri.encode turns a name 'a b' into 'a%20b'.
            String url_ = SpAppURL.URL_LOGIN_GACHA + uuid + "&user_name=" + Uri.encode(userName);

            // WebGachaActivity and WebHosuuActivity get the URL under the key "url", while
            // WebActivity and WebPointActivity get it under "INTENT_ACTION_EXTRA_URL"; keep each
            // key matched to its target.
            intent.putExtra("url", url_);
            mFirebaseAnalytics.logEvent("ksb_top_point_gacha", new Bundle());
            startActivity(intent);
            return true;
        } else if(url.startsWith("in-app://game/")) {
            mFirebaseAnalytics.logEvent("ksb_top_point_game", new Bundle());
            Intent i = new Intent(getActivity(), WebActivity.class);
            String userName = mSp.getString("POINT_USER_NAME", "");
            String url_ = SpAppURL.URL_KSB_GAME + "?uuid=" + uuid;
            // Here user_name is added only when a name is saved, unlike in the gacha link.
            if(!"".equals(userName)) {
                url_ += "&user_name=" + Uri.encode(userName);
            }
            i.putExtra("INTENT_ACTION_EXTRA_URL", url_);
            startActivity(i);
            return true;

        } else if(url.startsWith("in-app://message/")) {
            //メッセージ
            mFirebaseAnalytics.logEvent("ksb_top_point_message", new Bundle());
            Intent intent = new Intent(getActivity(), MessageProgramActivity.class);
            startActivity(intent);
            return true;
        } else if(url.startsWith("in-app://pedometer/")) {
            //歩数計
            mFirebaseAnalytics.logEvent("ksb_top_point_pedometer", new Bundle());
            Intent i = new Intent(getActivity(), WebHosuuActivity.class);
            String userName = mSp.getString("POINT_USER_NAME", "");
            String url_ = SpAppURL.URL_STEP_PAGE + "?uuid=" + uuid;
            if(!"".equals(userName)) {
                url_ += "&user_name=" + Uri.encode(userName);
            }
            i.putExtra("url", url_);
            startActivity(i);
            return true;
        }else if (url.startsWith("http:") || url.startsWith("https:")) {

            //PDFリンク対応
            if (WebViewUtils.handlePdfLink(url, getActivity()))
            {
                // handlePdfLink reports whether it took the URL; when it did, nothing else is
                // opened.
                return true;
            }
            // Uri.getHost is null for a URL without an authority, which skips the in-app branch
            // and falls through to the view intent.
            String host = Uri.parse(url).getHost();
            //自社関連ドメイン以外は外部に任せる
            if (host != null && (WebViewUtils.isHostOf(host, SpAppURL.DOMAIN) || WebViewUtils.isHostOf(host, "system-vendor.example") )) {
                // Own-domain URLs whose text contains /gacha/ go to the gacha screen; all others
                // go to the point web screen.
                if(url.contains("/gacha/")) {
                    Intent i = new Intent(getActivity(), WebGachaActivity.class);
                    i.putExtra("url", url);
                    startActivity(i);
                }else {
                    Intent i = new Intent(getActivity(), WebPointActivity.class);
                    i.putExtra("INTENT_ACTION_EXTRA_URL", url);
                    startActivity(i);
                }
                return true;
            }
        }

        // Reached for http(s) links on other hosts and for any scheme not matched above, such as
        // tel: or mailto:; the system picks the app that handles it.
        Uri uri = Uri.parse(url);
        startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
        return true;

    }

    /**
     * Wraps startActivity so that an intent with no handling app only logs an error instead of
     * throwing; it returns false in every case.
     */
    boolean startActivitySafely(Intent i) {
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. " + "intent=" + i, e);
        }
        return false;
    }


    void initWebSettings(WebSettings ws) {
        //webviewのjavascriptを有効に
        ws.setJavaScriptEnabled(true);
        //画面サイズに合わせる
        ws.setUseWideViewPort(true);
        // ピンチイン・アウトによる拡大・縮小を許可する
        ws.setBuiltInZoomControls(true);

        // Wide viewport plus overview mode makes a page start zoomed out to fit the screen width.
        ws.setLoadWithOverviewMode(true);
        ws.setDomStorageEnabled(true);
        // Pinch zoom stays on, but the on-screen zoom buttons are hidden.
        ws.setDisplayZoomControls(false);

        //混在コンテンツを許可しない
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // The marker is appended with no space, so the server must match it as a substring of the
        // last user agent token.
        String userAgent = ws.getUserAgentString() + "ksbapp_30001";
        ws.setUserAgentString(userAgent);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mWebView is null after onDestroyView, so the guards skip the WebView between view
        // destruction and recreation.
        if(mWebView != null) {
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
        // Stop, clear and detach before destroy, then null the field so the lifecycle guards skip
        // it.
        if(mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }



    /**
     * 選択された時、最大化された時の状態
     */
    public void setMaximumDsp() {
    }

    /**
     * 選択解除された時、最小化された時の状態
     */
    public void setMinimumDisp() {
    }

    /**
     * Rebuilds and reloads the home URL on every call, with no time check; it dereferences mSp and
     * mWebView, so the view must exist.
     */
    public void selectedFragment() {

        String userName = mSp.getString("POINT_USER_NAME", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", uuid);


        // Example: uuid 'u1' and name 'a b' give URL_POINT_HOME_TOP + '?uuid=u1&user_name=a%20b';
        // with no saved name the user_name part is left off.
        String url = SpAppURL.URL_POINT_HOME_TOP + "?" + "uuid=" + uuid;
        if(!"".equals(userName)) {
            url += "&user_name=" + Uri.encode(userName);
        }

        // Reset before the load so that this load's redirects stay inside the WebView.
        isFirst = true;
        mWebView.loadUrl(url);

      }

}
