/*
 * Shows the first five items of a remote JSON news list in fixed rows, each with a title, a date,
 * a thumbnail and a link. onCreateView inflates the rows, caches their views and wires their click
 * handlers. selectedFragment later fills those cached views and the newsLink fields from a
 * background HTTP fetch. The click handlers read the same fields, so a row opens WebNewsActivity
 * only after a fetch has stored its link. selectedFragment must run after onCreateView, and it is
 * throttled by a fetch time kept in SharedPreferences.
 */
package mylib.flagment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.co.taltaza.parkksbapp.R;
import jp.co.taltaza.parkksbapp.SpAppPref;
import jp.co.taltaza.parkksbapp.SpAppURL;
import jp.co.taltaza.parkksbapp.WebNewsActivity;

import mylib.HttpManager;
import mylib.ImageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopNewsZenkokuFlagment extends Fragment {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Set only after a non-null response arrives while attached. While it is false the ten-minute
     * check is skipped, so a new instance always fetches once even if SharedPreferences holds a
     * recent time.
     */
    private Boolean hasLoaded = false;
    /**
     * Empty until a fetch fills them. The click handlers ignore an empty link, so tapping a row
     * before loading, or one whose item had no link_url, does nothing.
     */
    String newsLink1 = "";
    String newsLink2 = "";
    String newsLink3 = "";
    String newsLink4 = "";
    String newsLink5 = "";
    /**
     * Assigned in onCreateView and written from onPostExecute, which does not null-check them, so
     * selectedFragment must not be called before the view exists.
     */
    ImageView homeNewsThumbnail1;
    ImageView homeNewsThumbnail2;
    ImageView homeNewsThumbnail3;
    ImageView homeNewsThumbnail4;
    ImageView homeNewsThumbnail5;
    TextView homeNewsText1;
    TextView homeNewsDateText1;
    TextView homeNewsText2;
    TextView homeNewsDateText2;
    TextView homeNewsText3;
    TextView homeNewsDateText3;
    TextView homeNewsText4;
    TextView homeNewsDateText4;
    TextView homeNewsText5;
    TextView homeNewsDateText5;

    private final String TAG = "TopNews";

    public TopNewsZenkokuFlagment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Taken here so the click listeners set up in onCreateView already have an instance to log
        // to.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        View tabView = layoutInflater.inflate(R.layout.fragment_top_news, null);
        LinearLayout l1 = (LinearLayout) tabView.findViewById(R.id.homeNews1);
        LinearLayout l2 = (LinearLayout) tabView.findViewById(R.id.homeNews2);
        LinearLayout l3 = (LinearLayout) tabView.findViewById(R.id.homeNews3);
        LinearLayout l4 = (LinearLayout) tabView.findViewById(R.id.homeNews4);
        LinearLayout l5 = (LinearLayout) tabView.findViewById(R.id.homeNews5);

        // Rows 2 to 5 repeat this handler, each bound to its own newsLink field. Any change of
        // extra key or event name has to be made in all five.
        l1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"".equals(newsLink1)){
                    Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", newsLink1);
                    mFirebaseAnalytics.logEvent("ksb_top_zenkoku_news", new Bundle());
                    startActivity(intent);
                }
            }
        });

        l2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"".equals(newsLink2)){
                    Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", newsLink2);
                    mFirebaseAnalytics.logEvent("ksb_top_zenkoku_news", new Bundle());
                    startActivity(intent);
                }
            }
        });

        l3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"".equals(newsLink3)){
                    Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", newsLink3);
                    mFirebaseAnalytics.logEvent("ksb_top_zenkoku_news", new Bundle());
                    startActivity(intent);
                }
            }
        });

        l4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"".equals(newsLink4)){
                    Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", newsLink4);
                    mFirebaseAnalytics.logEvent("ksb_top_zenkoku_news", new Bundle());
                    startActivity(intent);
                }
            }
        });

        l5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"".equals(newsLink5)){
                    Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", newsLink5);
                    mFirebaseAnalytics.logEvent("ksb_top_zenkoku_news", new Bundle());
                    startActivity(intent);
                }
            }
        });
        // These ids must exist in fragment_top_news; the five rows are filled by position from the
        // JSON array, index 0 to row 1 and so on.
        homeNewsThumbnail1 = tabView.findViewById(R.id.homeNewsThumbnail1);
        homeNewsThumbnail2 = tabView.findViewById(R.id.homeNewsThumbnail2);
        homeNewsThumbnail3 = tabView.findViewById(R.id.homeNewsThumbnail3);
        homeNewsThumbnail4 = tabView.findViewById(R.id.homeNewsThumbnail4);
        homeNewsThumbnail5 = tabView.findViewById(R.id.homeNewsThumbnail5);
        homeNewsText1 = tabView.findViewById(R.id.homeNewsText1);
        homeNewsDateText1 = tabView.findViewById(R.id.homeNewsDateText1);
        homeNewsText2 = tabView.findViewById(R.id.homeNewsText2);
        homeNewsDateText2 = tabView.findViewById(R.id.homeNewsDateText2);
        homeNewsText3 = tabView.findViewById(R.id.homeNewsText3);
        homeNewsDateText3 = tabView.findViewById(R.id.homeNewsDateText3);
        homeNewsText4 = tabView.findViewById(R.id.homeNewsText4);
        homeNewsDateText4 = tabView.findViewById(R.id.homeNewsDateText4);
        homeNewsText5 = tabView.findViewById(R.id.homeNewsText5);
        homeNewsDateText5 = tabView.findViewById(R.id.homeNewsDateText5);

        // The header button and the bottom link both open the full list URL rather than a single
        // item, and log a different event from the rows.
        tabView.findViewById(R.id.homeNewsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.NEWS_ZENKOKU);

                mFirebaseAnalytics.logEvent("ksb_top_zenkoku_news_list", new Bundle());
                startActivity(intent);
            }
        });
        tabView.findViewById(R.id.homeNewsBottomLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.NEWS_ZENKOKU);

                mFirebaseAnalytics.logEvent("ksb_top_zenkoku_news_list", new Bundle());
                startActivity(intent);
            }
        });



        return tabView;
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
        // Returns quietly when the fragment is not attached, so nothing is fetched and no
        // timestamp is read.
        final FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity == null){
            return;
        }
        final  SharedPreferences sp = SpAppPref.getPref(fragmentActivity);
        // Skip reloading if the news was fetched within the last 10 minutes
        if(hasLoaded){
            // Milliseconds of the last successful fetch. A stored 0, or no entry, means a fetch
            // has never been recorded, so the code falls through and fetches.
            Long offset = sp.getLong("GetZenkokuNewsDate", 0);
            if(!offset.equals(0L)){
                Date dt = new Date(offset);
                Date d2 = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d2);
                // If the last fetch was saved 7 minutes ago, the cutoff is 10 minutes ago, the
                // saved time is after it, and the method returns. If it was saved 12 minutes ago,
                // the saved time is before the cutoff and a new fetch starts.
                calendar.add(Calendar.MINUTE, -10);
                if(dt.after(calendar.getTime())){
                    return;
                }
            }
        }

        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                HttpManager httpManager = new HttpManager();
                String postResult = null;
                try {
                    postResult = httpManager.doGet(SpAppURL.TOP_ZENKOKU_NEWS_JSON);
                } catch (IOException e) {
                    // On an I/O failure the task yields null. onPostExecute then returns before
                    // touching any state, so hasLoaded and the saved time are unchanged and the
                    // next call tries again.
                    Log.e(TAG, e.getMessage(), e);
                }
                return  postResult;
            }

            @Override
            protected void onPostExecute(final String result) {
                if(result == null){
                    return;
                }

                // The fragment may have been detached while the request ran; in that case the
                // result is dropped and nothing is saved.
                if (getActivity() == null){
                    return;
                }
                // The flag and the time are recorded before parsing, so a response that is not
                // valid JSON still counts as fresh and blocks refetching for ten minutes.
                hasLoaded = true;
                final java.util.Date getDate = new java.util.Date();

                // SharefPreference保存
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("GetZenkokuNewsDate", getDate.getTime());
                editor.apply();

                try {
                    // getJSONObject throws when an index is missing. With a three-item array, rows
                    // 1 to 3 are filled, index 3 throws, the exception is logged, and rows 4 and 5
                    // keep their earlier text and links.
                    JSONArray jo = new JSONArray(result);
                    JSONObject a = jo.getJSONObject(0);
                    homeNewsText1.setText(a.optString("title", ""));
                    homeNewsDateText1.setText(a.optString("datetime", ""));
                    newsLink1 = a.optString("link_url", "");
                    // optString turns a missing key into "". A row whose item has no img_url
                    // starts no image load and keeps whatever thumbnail it showed before.
                    String imageUrl  = a.optString("img_url", "");
                    if(!"".equals(imageUrl)) {
                        // ImageManager is constructed with this row's thumbnail view and given the
                        // URL. A new one is started per row on each successful fetch.
                        new ImageManager(homeNewsThumbnail1).execute(imageUrl);
                    }

                    a = jo.getJSONObject(1);
                    homeNewsText2.setText(a.optString("title", ""));
                    homeNewsDateText2.setText(a.optString("datetime", ""));
                    newsLink2 = a.optString("link_url", "");
                    imageUrl  = a.optString("img_url", "");
                    if(!"".equals(imageUrl)) {
                        new ImageManager(homeNewsThumbnail2).execute(imageUrl);
                    }

                    a = jo.getJSONObject(2);
                    homeNewsText3.setText(a.optString("title", ""));
                    homeNewsDateText3.setText(a.optString("datetime", ""));
                    newsLink3 = a.optString("link_url", "");
                    imageUrl  = a.optString("img_url", "");
                    if(!"".equals(imageUrl)) {
                        new ImageManager(homeNewsThumbnail3).execute(imageUrl);
                    }

                    a = jo.getJSONObject(3);
                    homeNewsText4.setText(a.optString("title", ""));
                    homeNewsDateText4.setText(a.optString("datetime", ""));
                    newsLink4 = a.optString("link_url", "");
                    imageUrl  = a.optString("img_url", "");
                    if(!"".equals(imageUrl)) {
                        new ImageManager(homeNewsThumbnail4).execute(imageUrl);
                    }

                    a = jo.getJSONObject(4);
                    homeNewsText5.setText(a.optString("title", ""));
                    homeNewsDateText5.setText(a.optString("datetime", ""));
                    newsLink5 = a.optString("link_url", "");
                    imageUrl  = a.optString("img_url", "");
                    if(!"".equals(imageUrl)) {
                        new ImageManager(homeNewsThumbnail5).execute(imageUrl);
                    }

               } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
