/*
 * Builds the settings screen by inflating view_settings into this LinearLayout and attaching one
 * click listener per settings row. All three constructors funnel into init, which stores the
 * context, gets the FirebaseAnalytics instance the listeners share, and shows the app version
 * name. Every listener follows the same order: call ViewUtils.protect on the tapped view, log a
 * named analytics event with an empty Bundle, then start an activity. The point and pedometer rows
 * also read the saved user ID and point user name through SpAppPref to build a query string for a
 * web page.
 */
package jp.co.taltaza.parkksbapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import mylib.AppVersion;
import mylib.ViewUtils;

public class SettingsView extends LinearLayout {
    static final boolean DEBUG = false;

    /**
     * Kept for closeMenu and addQueryOnCustomUrl; the listeners use init's context parameter
     * directly, which is the same object.
     */
    private Context mContext;
    /**
     * Set in init before any listener is attached, so the click handlers use it without a null
     * check.
     */
    private FirebaseAnalytics mAnalytics;

    public SettingsView(Context context) {
        super(context);
        init(context);
    }

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Requires the hosting context to be a MainActivity, because it is cast directly; the menu is
     * closed with false, and nothing happens while that activity is finishing.
     */
    private void closeMenu() {
        if (mContext == null) {
            return;
        }
        MainActivity act = (MainActivity)mContext;
        if (act.isFinishing() == false) {
            act.closeDispedMenu(false);
        }
    }

    private void init(Context context) {
        mContext = context;

        // Attaching the inflated rows as children of this view lets the findViewById calls below
        // find them, so those calls must come after this line.
        LayoutInflater.from(context).inflate(R.layout.view_settings, this, true);

        mAnalytics = FirebaseAnalytics.getInstance(context);

        findViewById(R.id.item_setting_notification).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle params = new Bundle();
                mAnalytics.logEvent("ksb_setting_push", params);

                Intent intent = new Intent(context, SettingNotificationActivity.class);
                context.startActivity(intent);
            }
        });
        findViewById(R.id.item_setting_user_info).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle params = new Bundle();
                mAnalytics.logEvent("ksb_setting_user", params);

                Intent intent = new Intent(context, SettingUserInfoActivity.class);
                context.startActivity(intent);
            }
        });
        findViewById(R.id.item_setting_news).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle params = new Bundle();
                mAnalytics.logEvent("ksb_setting_news", params);

                Intent intent = new Intent(context, SettingNewsActivity.class);
                context.startActivity(intent);
            }
        });
        findViewById(R.id.item_setting_point).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle params = new Bundle();
                mAnalytics.logEvent("ksb_setting_point", params);

                Intent intent = new Intent(context, WebPointActivity.class);
                // Builds the same query as addQueryOnCustomUrl, but inline: for user ID u1 and
                // name A B the URL becomes URL_POINT_USER_PAGE?uuid=u1&user_name=A%20B, and an
                // empty or missing name drops the user_name part.
                SharedPreferences sp = SpAppPref.getPref(context);

                String uuid = sp.getString(SpAppPref.SP_KEY_USER_ID,"");
                String userName = sp.getString(SpAppPref.SP_KEY_POINT_USER_NAME,"");

                String url = SpAppURL.URL_POINT_USER_PAGE + "?uuid="+uuid;

                if(!"".equals(userName)){
                    url += "&user_name="+Uri.encode(userName);
                }

                // This extra key differs from the pedometer row's url key; each must match the key
                // its target activity reads.
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                context.startActivity(intent);
            }
        });
        findViewById(R.id.item_pedometer_setting).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle params = new Bundle();
                mAnalytics.logEvent("ksb_setting_pedometer", params);

                Intent intent = new Intent(context, WebHosuuActivity.class);

                String url = addQueryOnCustomUrl(SpAppURL.URL_PEDOMETER_SETTING_PAGE);
                intent.putExtra("url", url);
                context.startActivity(intent);

            }
        });
        findViewById(R.id.item_notification_history).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle params = new Bundle();
                mAnalytics.logEvent("ksb_setting_history", params);

                Intent intent = new Intent(context, NotificationHistoryActivity.class);
                // Opens the history screen with its tab extra set to push.
                intent.putExtra("tab", "push");
                context.startActivity(intent);
            }
        });
        findViewById(R.id.item_setting_terms_of_use).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle params = new Bundle();
                mAnalytics.logEvent("ksb_setting_terms", params);

                Intent intent = new Intent(context, TermsOfUseActivity.class);
                context.startActivity(intent);
            }
        });

        // Looks up the version name through the application instance rather than this view's
        // context.
        String ver = AppVersion.getVersionName(CustomApplication.getInstance());
        TextView tv = (TextView) findViewById(R.id.version_no);
        tv.setText(ver);

    }

    //パラーメータをUuidと、ユーザー名を含める
    private String addQueryOnCustomUrl(String url){

        // Reads preferences through mContext, so init must have run first. The uuid is appended
        // exactly as stored, while only the user name goes through Uri.encode.
        SharedPreferences sp = SpAppPref.getPref(mContext);

        String uuid = sp.getString(SpAppPref.SP_KEY_USER_ID,"");
        String userName = sp.getString(SpAppPref.SP_KEY_POINT_USER_NAME,"");

        String returnUrl = url + "?uuid=" + uuid;

        if(!"".equals(userName)){
            returnUrl += "&user_name=" + Uri.encode(userName);
        }

        return returnUrl;
    }
}
