/*
 * Shows one of four web listings, chosen by the webType argument (event, gourmet, tv or radio), in
 * a WebView. newInstance stores the type in the fragment arguments and onCreate reads it back.
 * onCreateView then sets up the WebView and, for radio, shows a link to the message screen.
 * selectedFragment loads the type's URL with an extra login header, unless this view already
 * loaded it within the last ten minutes by a per-type timestamp kept in shared preferences.
 * isFirst lets the initial load follow its redirects; after that, commonShouldOverrideUrlLoading
 * sends every link to another activity or app.
 */
package mylib.flagment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.taltaza.parkksbapp.MessageProgramActivity;
import jp.co.taltaza.parkksbapp.R;
import jp.co.taltaza.parkksbapp.SpAppPref;
import jp.co.taltaza.parkksbapp.SpAppURL;
import jp.co.taltaza.parkksbapp.WebActivity;

import mylib.StringUtils;
import mylib.WebViewUtils;

public class TopWebFlagment extends Fragment {

    /*
     * 定数
     */
    private final String TAG = "TopWeb";

    /*
     * レイアウト系
     */
    private WebView mWebView;

    /*
     * メンバ変数
     */
    private static final String WEB_TYPE_KEY = "WebType";
    /**
     * Null when no arguments were set, and then selectedFragment returns without loading.
     */
    private String webType;
    /**
     * Records whether this view has loaded once; onDestroyView resets it, so a recreated view
     * always loads on its next selection.
     */
    private Boolean hasLoaded = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    private Boolean isFirst = true;
    /**
     * コンストラクタ
     */
    public TopWebFlagment() {
    }


    /**
     * Passing the type through setArguments keeps it across fragment recreation, which a
     * constructor argument would not survive.
     */
    public static TopWebFlagment newInstance(String webType) {
        TopWebFlagment fragment = new TopWebFlagment();

        Bundle args = new Bundle();
        args.putString(WEB_TYPE_KEY, webType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            webType = getArguments().getString(WEB_TYPE_KEY);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_web, null);
        mWebView = view.findViewById(R.id.home_webview);

        //Web設定
        WebSettings ws = mWebView.getSettings();
        //webviewのjavascriptを有効に
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Unlike in the point tab, the marker here is separated by spaces.
        String userAgent = ws.getUserAgentString() + " KSBApp " + "ksbapp_30001";
        ws.setUserAgentString(userAgent);

        //RadioMessageLink（ラジオ番組表下のリンク）
        if ("radio".equals(webType)) {
            // The link is made visible only for radio, but the click listener below is set for
            // every type.
            view.findViewById(R.id.homeWebMessageLink).setVisibility(View.VISIBLE);
        }
        //RadioMessageLinkクリック時の処理
        view.findViewById(R.id.homeWebMessageLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MessageProgramActivity.class);
                startActivity(intent);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns false while isFirst, so the WebView follows the redirects of the initial
                // load itself.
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
                // Cleared on the first page start, so later link taps go through
                // commonShouldOverrideUrlLoading.
                isFirst = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
        return view;
    }

    /**
     * shouldOverrideUrlLoadingの共通処理
     * @param url
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        // Every branch ends by returning true, so after the first page start the WebView never
        // navigates on its own.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            //PDFリンク対応
            if (WebViewUtils.handlePdfLink(url, getActivity()))
            {
                return true;
            }

            String host = Uri.parse(url).getHost();
            // Own-domain and radio-station hosts open in WebActivity; an empty host or any other
            // host goes to the external browser.
            if(!StringUtils.isEmptyTrm(host) && (WebViewUtils.isHostOf(host, SpAppURL.DOMAIN) || WebViewUtils.isHostOf(host, "radio-station.example"))) {
                Intent i = new Intent(getActivity(), WebActivity.class);
                i.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(i);
            } else {
                //外部ブラウザで開く
                Uri uri = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));

            }
        } else {
            // Other schemes go to whatever app handles them; ActivityNotFoundException is caught
            // and ignored, so a scheme with no handler does nothing.
            Uri uri = Uri.parse(url);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // 対応するアプリがない場合は何もしない
            }
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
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
        if(mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
            // Cleared along with the WebView so the ten-minute check cannot skip the first load of
            // a new view.
            hasLoaded = false;
        }
        super.onDestroyView();
    }

    /**
     * 選択解除された時、最小化された時の状態
     */
    public void setMinimumDisp() {
    }

    public void selectedFragment() {
        FragmentActivity activity = getActivity();
        // Returns early when detached, because the preferences need an activity.
        if (activity == null) {
            return;
        }
        String prefKey;
        SharedPreferences prefs = SpAppPref.getPref(activity);
        // Each type has its own timestamp key; an unknown type returns before anything loads.
        if ("event".equals(webType)) {
            prefKey = "GetEventDate";
        } else if ("gourmet".equals(webType)) {
            prefKey = "GetGourmetDate";
        } else if ("tv".equals(webType)) {
            prefKey = "GetTvDate";
        } else if ("radio".equals(webType)) {
            prefKey = "GetRadioDate";
        } else {
            return;
        }
        if (hasLoaded)
        {
            // A reload is skipped when this view has loaded and the stored time is under ten
            // minutes old. Example: stored at 12:00 and now 12:05 gives a cutoff of 11:55, the
            // stored time is after it, so nothing reloads; at 12:11 the cutoff is 12:01 and the
            // page reloads.
            Long getDataTime = prefs.getLong(prefKey, 0);
            // Zero is the default for a missing key, meaning no load was recorded, so the page
            // loads.
            if(getDataTime != 0) {
                //10分前という期限を設定
                Date dt = new Date(getDataTime);
                Date nowTime = new Date();
                Calendar oneMinuteCal = Calendar.getInstance();
                oneMinuteCal.setTime(nowTime);
                oneMinuteCal.add(Calendar.MINUTE, -10);
                if(dt.after(oneMinuteCal.getTime())) {
                    return;
                }
            }
        }

        String url = "";
        if ("event".equals(webType)) {
            url = SpAppURL.EVENT_TAB;
        } else if ("gourmet".equals(webType)) {
            url = SpAppURL.GOURMET;
        } else if ("tv".equals(webType)) {
            url = SpAppURL.TV_PROGRAM_LIST;
        } else if ("radio".equals(webType)) {
            url = "https://www.radio-station.example/app";
        }
        Map<String, String> extraHeaders = new HashMap<>();
        // loadUrl sends these extra headers only with this request, not with later navigations.
        extraHeaders.put("x-ksb-login", "YOUR_LOGIN_HEADER_VALUE");

        // Reset before the load so that this load's redirects stay inside the WebView.
        isFirst = true;
        mWebView.loadUrl(url, extraHeaders);
        hasLoaded = true;

        // The stored time marks when the load was requested, not when it finished; apply writes it
        // asynchronously.
        Date thisGetTime = new Date();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(prefKey, thisGetTime.getTime());
        editor.apply();
    }

}
