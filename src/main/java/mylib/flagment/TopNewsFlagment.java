/*
 * Shows a news panel of five fixed slots in a Fragment, each with a thumbnail, title and date,
 * plus two buttons that open a news list page. onCreateView binds the slot views into fields and
 * sets click listeners that read the per-slot link fields when tapped. selectedFragment, called by
 * the host, fetches a JSON array on a background thread and fills those fields and views in
 * onPostExecute. A saved fetch time in shared preferences, together with the hasLoaded flag, skips
 * refetching within ten minutes. The stored NEWS_LINK setting is mapped through
 * AppModel.NEWS_LINK_CODE_LIST to an area code that picks both the request URL suffix and the
 * bottom button image.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import jp.co.taltaza.parkksbapp.AppModel;
import jp.co.taltaza.parkksbapp.R;
import jp.co.taltaza.parkksbapp.SpAppPref;
import jp.co.taltaza.parkksbapp.SpAppURL;
import jp.co.taltaza.parkksbapp.WebNewsActivity;

import mylib.HttpManager;
import mylib.ImageManager;
import mylib.view.MyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * selectedFragment expects onCreateView to have run first, because the fetch result is written
 * straight into the view fields assigned there.
 */
public class TopNewsFlagment extends Fragment {

    /**
     * Assigned in onCreateView and null before it.
     */
    public MyScrollView fragmentScrollView;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so it is set by the
     * time the click listeners exist.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // 解析用
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root element's layout params are not resolved against
        // the container.
        View root = inflater.inflate(R.layout.fragment_top_news, null);

        // スクロールビュー
        fragmentScrollView = (MyScrollView)root.findViewById(R.id.fragmentScrollView);

        // The five slot layouts pair with newsLink1 to newsLink5 and with the thumbnail and text
        // fields bound below; slot N is filled from element N-1 of the fetched array.
        LinearLayout homeNews1layout = root.findViewById(R.id.homeNews1);
        LinearLayout homeNews2layout = root.findViewById(R.id.homeNews2);
        LinearLayout homeNews3layout = root.findViewById(R.id.homeNews3);
        LinearLayout homeNews4layout = root.findViewById(R.id.homeNews4);
        LinearLayout homeNews5layout = root.findViewById(R.id.homeNews5);

        homeNews1layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // newsLink1 is read when tapped, not when the listener is made, so a link filled
                // in later by onPostExecute is used; while it is still empty the tap starts
                // nothing and logs no event.
                if (! "".equals(newsLink1)) {
                    Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                    // The article URL goes to WebNewsActivity as a string extra under this key;
                    // the list buttons below use the same key with a constant URL.
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", newsLink1);
                    // Firebase解析
                    mFirebaseAnalytics.logEvent("ksb_top_news", new Bundle());
                    startActivity(intent);
                }
            }
        });
        // Same empty-link guard as slot 1, reading newsLink2.
        homeNews2layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (! "".equals(newsLink2)) {
                    Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", newsLink2);
                    // Firebase解析
                    mFirebaseAnalytics.logEvent("ksb_top_news", new Bundle());
                    startActivity(intent);
                }
            }
        });
        homeNews3layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (! "".equals(newsLink3)) {
                    Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", newsLink3);
                    // Firebase解析
                    mFirebaseAnalytics.logEvent("ksb_top_news", new Bundle());
                    startActivity(intent);
                }
            }
        });
        homeNews4layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (! "".equals(newsLink4)) {
                    Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", newsLink4);
                    // Firebase解析
                    mFirebaseAnalytics.logEvent("ksb_top_news", new Bundle());
                    startActivity(intent);
                }
            }
        });
        homeNews5layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (! "".equals(newsLink5)) {
                    Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", newsLink5);
                    // Firebase解析
                    mFirebaseAnalytics.logEvent("ksb_top_news", new Bundle());
                    startActivity(intent);
                }
            }
        });

        // Kept in fields rather than locals because the background task's onPostExecute writes
        // into them after onCreateView has returned.
        homeNewsThumbnail1 = (ImageView)root.findViewById(R.id.homeNewsThumbnail1);
        homeNewsThumbnail2 = (ImageView)root.findViewById(R.id.homeNewsThumbnail2);
        homeNewsThumbnail3 = (ImageView)root.findViewById(R.id.homeNewsThumbnail3);
        homeNewsThumbnail4 = (ImageView)root.findViewById(R.id.homeNewsThumbnail4);
        homeNewsThumbnail5 = (ImageView)root.findViewById(R.id.homeNewsThumbnail5);

        homeNewsText1 = (TextView)root.findViewById(R.id.homeNewsText1);
        homeNewsDateText1 = (TextView)root.findViewById(R.id.homeNewsDateText1);
        homeNewsText2 = (TextView)root.findViewById(R.id.homeNewsText2);
        homeNewsDateText2 = (TextView)root.findViewById(R.id.homeNewsDateText2);
        homeNewsText3 = (TextView)root.findViewById(R.id.homeNewsText3);
        homeNewsDateText3 = (TextView)root.findViewById(R.id.homeNewsDateText3);
        homeNewsText4 = (TextView)root.findViewById(R.id.homeNewsText4);
        homeNewsDateText4 = (TextView)root.findViewById(R.id.homeNewsDateText4);
        homeNewsText5 = (TextView)root.findViewById(R.id.homeNewsText5);
        homeNewsDateText5 = (TextView)root.findViewById(R.id.homeNewsDateText5);

        // お知らせ一覧ボタン(一番上)
        root.findViewById(R.id.homeNewsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No guard is needed here: the URL is a constant, so the list opens even before
                // any fetch has succeeded.
                Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.NEWS_LOCAL);
                // Firebase解析
                mFirebaseAnalytics.logEvent("ksb_top_news_list", new Bundle());
                startActivity(intent);
            }
        });

        // お知らせ一覧ボタン(一番下)
        root.findViewById(R.id.homeNewsBottomLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebNewsActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.NEWS_LOCAL);
                // Firebase解析
                mFirebaseAnalytics.logEvent("ksb_top_news_list", new Bundle());
                startActivity(intent);
            }
        });

        // ボタン画像セット
        updateButtonImage(root);

        return root;
    }

    /**
     * お知らせボタンの画像セット
     */
    private void updateButtonImage(View root) {

        final FragmentActivity activity = getActivity();
        // Returns early when detached or when given a null view, which happens when
        // selectedFragment passes getView() before onCreateView or after the view is destroyed.
        if(activity == null || root == null){
            return;
        }

        ImageButton aButton = root.findViewById(R.id.homeNewsBottomLink);

        SharedPreferences sp = SpAppPref.getPref(activity);

        // "0" is used when the preference was never saved.
        String newsLink = sp.getString("NEWS_LINK", "0");

        // 一致するリンクがなければ設定値のまま判定する
        String areaCode = newsLink;
        // Reverse lookup for the key whose value equals the stored setting. If several values
        // match, the last one visited wins; if none match, areaCode keeps the raw setting, so a
        // setting already equal to "0", "1" or "2" still selects an image.
        Map<String, String> linkList = AppModel.NEWS_LINK_CODE_LIST;
        for (Map.Entry<String, String> entry : linkList.entrySet()) {
            if( entry.getValue().equals(areaCode) ){
                areaCode = entry.getKey();
            }
        }

        // Any other code sets no image, leaving whatever the button already shows.
        if( "0".equals(areaCode) ){
            // 両県
            aButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.news_both, null));

        } else if ( "1".equals(areaCode) ){
            // 岡山
            aButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.news_okayama, null));

        } else if ( "2".equals(areaCode) ){
            // 香川
            aButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.news_kagawa, null));

        }
    }

    private final String TAG = "TopNews";

    // 最新ニュースのURL格納
    String newsLink1 = "";
    /**
     * Each starts empty and is overwritten on every successful parse of its element; a missing
     * link_url turns it back into "", which disables that slot's tap.
     */
    String newsLink2 = "";
    String newsLink3 = "";
    String newsLink4 = "";
    String newsLink5 = "";

    // お知らせ情報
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

    // 既に読み込み済みか
    private Boolean hasLoaded = false;

    public void setMinimumDisp(){
        // 何も処理しない
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Nothing is fetched on resume; loading waits for the host to call selectedFragment.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * フラグメントがアクティビティから選択されたときに呼び出す
     */
    public void selectedFragment(){
        // 最新ニュースを取得

        final FragmentActivity activity = getActivity();
        // Skipped when detached, since the preferences need a Context.
        if(activity == null){
            return ;
        }
        // Captured so onPostExecute can check, after the network call, whether this fragment is
        // still attached.
        final TopNewsFlagment frag = this;

        SharedPreferences sp = SpAppPref.getPref(activity);

        // 取得済みで、前回取得から10分以内なら何もしない
        if( hasLoaded){
            // GetNewsDate is written in onPostExecute; the 0 default means no time was saved,
            // which falls through to a fetch. The check applies only once hasLoaded is true, so a
            // fresh instance fetches on its first call even if a saved time is recent.
            Long intenrvalAminute = sp.getLong("GetNewsDate", 0);

            if( intenrvalAminute != null && intenrvalAminute != 0){
                Date getDate = new Date((long)intenrvalAminute);
                Date nowDate = new Date();

                Calendar gregorianCalendar = Calendar.getInstance();
                gregorianCalendar.setTime(nowDate);
                gregorianCalendar.add(Calendar.MINUTE, -10 );// 10分前

                // Example: saved time T and now T+7 min give a cutoff of T-3 min; T is after it,
                // so this returns. At T+11 min the cutoff is T+1 min; T is not after it, so a new
                // fetch starts.
                if( getDate.after( gregorianCalendar.getTime() )){
                    return;
                }
            }
        }

        // ニュースリンク設定値(エリアコードに変換して使う)
        final String newsLinkCode = sp.getString("NEWS_LINK", "0");

        // ボタン画像セット
        updateButtonImage(getView());

        // The setting is read on the UI thread and captured as final, so doInBackground uses it
        // without touching preferences.
        AsyncTask<Void, Void, String> getTopNewsTask;
        // hasLoaded stays false until onPostExecute, so two selectedFragment calls made before the
        // first request finishes both start a request.
        getTopNewsTask = new AsyncTask<Void, Void, String>() {

            /**
             * バックグラウンドで実行する処理
             */
            @Override
            protected String doInBackground(Void... params) {

                HttpManager manager = new HttpManager();

                String result = null;
                try {
                    // Unlike updateButtonImage, a setting with no matching value falls back to "0"
                    // here rather than to the raw setting.
                    String areaCode = "0";
                    Map<String, String> linkList = AppModel.NEWS_LINK_CODE_LIST;
                    for (Map.Entry<String, String> entry : linkList.entrySet()) {
                        if( entry.getValue().equals(newsLinkCode) ){
                            areaCode = entry.getKey();
                        }
                    }
                    // The area code is appended directly to the base URL; parsing below reads the
                    // body as a JSON array and uses its first five objects.
                    result = manager.doGet(SpAppURL.TOP_NEWS_DATA + areaCode);
                }
                catch (IOException e) {
                    // result stays null, and onPostExecute then returns before setting hasLoaded
                    // or saving a time, so the next selection retries.
                    Log.e(TAG, e.getMessage(), e);
                }

                return result;
            }

            /**
             * バックグランド処理後に実行する処理
             */
            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }

                // The fragment may have detached during the request; returning here leaves no time
                // saved and hasLoaded unchanged.
                FragmentActivity activity = frag.getActivity();
                if(activity == null){
                    return ;
                }

                // 読込済みフラグを立てる
                hasLoaded = true;

                // 取得した日付を保存
                final Date getDate = new Date();
                // The time is saved before parsing, so a response that fails to parse still counts
                // as a fetch and suppresses another for ten minutes. apply() writes the value
                // asynchronously.
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("GetNewsDate", getDate.getTime() );
                editor.apply();

                // Slots are filled in order inside one try. If the array has three elements,
                // getJSONObject(3) throws: slots 1 to 3 show new data, and slots 4 and 5 keep
                // their previous text, image and link.
                try {
                    // JSON文字列からJSONArrayを生成
                    JSONArray jsonArray = new JSONArray(result);

                    // JSONArrayから各要素を取得
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // optString with "" defaults blanks the text for a missing key instead of
                    // throwing.
                    String title = jsonObject.optString("title", "");
                    String datetime = jsonObject.optString("datetime", "");
                    newsLink1 = jsonObject.optString("link_url", "");
                    String thumbnailUrl = jsonObject.optString("img_url", "");

                    homeNewsText1.setText(title);
                    homeNewsDateText1.setText(datetime);
                    // An empty img_url leaves the previous thumbnail in place; otherwise a new
                    // ImageManager is created for this view and started with the URL.
                    if( ! "".equals(thumbnailUrl)){
                        ImageManager im = new ImageManager((ImageView) homeNewsThumbnail1);
                        im.execute(thumbnailUrl);
                    }

                    // The same steps repeat for indexes 1 to 4, each writing its own newsLink
                    // field and views.
                    jsonObject = jsonArray.getJSONObject(1);
                    title = jsonObject.optString("title", "");
                    datetime = jsonObject.optString("datetime", "");
                    newsLink2 = jsonObject.optString("link_url", "");
                    thumbnailUrl = jsonObject.optString("img_url", "");

                    homeNewsText2.setText(title);
                    homeNewsDateText2.setText(datetime);
                    if( ! "".equals(thumbnailUrl)) {
                        ImageManager im = new ImageManager((ImageView) homeNewsThumbnail2);
                        im.execute(thumbnailUrl);
                    }

                    jsonObject = jsonArray.getJSONObject(2);
                    title = jsonObject.optString("title", "");
                    datetime = jsonObject.optString("datetime", "");
                    newsLink3 = jsonObject.optString("link_url", "");
                    thumbnailUrl = jsonObject.optString("img_url", "");

                    homeNewsText3.setText(title);
                    homeNewsDateText3.setText(datetime);
                    if( ! "".equals(thumbnailUrl)) {
                        ImageManager im = new ImageManager((ImageView) homeNewsThumbnail3);
                        im.execute(thumbnailUrl);
                    }

                    jsonObject = jsonArray.getJSONObject(3);
                    title = jsonObject.optString("title", "");
                    datetime = jsonObject.optString("datetime", "");
                    newsLink4 = jsonObject.optString("link_url", "");
                    thumbnailUrl = jsonObject.optString("img_url", "");

                    homeNewsText4.setText(title);
                    homeNewsDateText4.setText(datetime);
                    if( ! "".equals(thumbnailUrl)) {
                        ImageManager im = new ImageManager((ImageView) homeNewsThumbnail4);
                        im.execute(thumbnailUrl);
                    }

                    jsonObject = jsonArray.getJSONObject(4);
                    title = jsonObject.optString("title", "");
                    datetime = jsonObject.optString("datetime", "");
                    newsLink5 = jsonObject.optString("link_url", "");
                    thumbnailUrl = jsonObject.optString("img_url", "");

                    homeNewsText5.setText(title);
                    homeNewsDateText5.setText(datetime);
                    if( ! "".equals(thumbnailUrl)) {
                        ImageManager im = new ImageManager((ImageView) homeNewsThumbnail5);
                        im.execute(thumbnailUrl);
                    }
                }
                catch (JSONException e){
                    // Only logged; slots filled before the failing element keep their new values.
                    Log.e(TAG, e.getMessage(), e);
                }

            }
        };
        // Runs on the shared thread pool instead of AsyncTask's default serial executor, so this
        // request does not queue behind tasks started with plain execute().
        getTopNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
