/*
 * Shows a weather card for one city: today's conditions, five hourly slots, six following days and
 * a row of alert labels. onCreateView binds the views and makes every tappable area open
 * WebActivity on the detail URL for the saved PUSH_CITY_CODE. It also builds prefecture and city
 * spinners from the application model's city lists, downloading those lists first if the model has
 * none. Picking a city saves both codes and calls selectedFragment, which fetches forecast JSON
 * off the main thread and fills the views in onPostExecute. Three Boolean flags make the spinner
 * listeners skip selections the code makes itself, and hasLoaded with the saved GetWeatherDate
 * time stops a loaded card from refetching within 60 minutes.
 */
package mylib.flagment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.taltaza.parkksbapp.AppModel;
import jp.co.taltaza.parkksbapp.CustomApplication;
import jp.co.taltaza.parkksbapp.KeyValuePair;
import jp.co.taltaza.parkksbapp.PairAdapter;
import jp.co.taltaza.parkksbapp.R;
import jp.co.taltaza.parkksbapp.SpAppPref;
import jp.co.taltaza.parkksbapp.SpAppURL;
import jp.co.taltaza.parkksbapp.WebActivity;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.RoundedBackgroundSpan;
import mylib.view.MyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads getActivity() in most methods, so its UI work assumes the fragment is attached; the two
 * download callbacks check for a detached fragment before touching anything.
 */
public class TopWeatherFlagment extends Fragment {

    /**
     * Set in onAttach and read by the four click listeners, which log the ksb_top_weather event
     * before opening the detail page.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private final String TAG = "TopWeather";
    public MyScrollView fragmentScrollView;
    /**
     * Card container whose background drawable is replaced after each fetch to match the highest
     * alert level present.
     */
    FrameLayout  homeWeather;
    LinearLayout todayWeatherParent;
    /**
     * Alert-label row: selectedFragment empties it before every fetch, and onPostExecute adds one
     * freshly inflated TextView carrying all labels as spans.
     */
    LinearLayout warningLabelParent;
    TextView     todayDateText;
    TextView     todayWeatherText;
    TextView     todayWeatherMaxTempText;
    TextView     todayWeatherMaxC;
    TextView     todayWeatherMaxDiffText;
    TextView     todayWeatherMinTempText;
    TextView     todayWeatherMinC;
    TextView     todayWeatherMinDiffText;
    TextView     todayWeatherRain;
    TextView     todayText;
    TextView     todayRain;
    ImageView    todayWeatherIcon;
    /**
     * Alarm overlays: after a fetch at most one of alarmBg and spAlarmBg is visible, chosen by
     * whether alarm or special_alarm text is present.
     */
    ImageView    alarmBg;
    ImageView    spAlarmBg;
    /**
     * True once a forecast response has arrived; while true, selectedFragment first applies the
     * 60-minute check and resyncs the spinners before refetching. A city chosen in the spinner
     * resets it to false.
     */
    private Boolean hasLoaded      = false;
    Spinner        selectWeatherPrefSpinner;
    Spinner        selectWeatherCitySpinner;
    /**
     * Used only by resetAreaSpinner, to clear isAutoSetting 1000 ms after it moves the spinners.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Created with the no-argument constructor at field initialization, so it posts to the Looper
     * of the thread that constructs the fragment; it delays showing the alert label by 50 ms.
     */
    private Handler mTextHandler = new Handler();
    private Runnable updateText;
    /**
     * Maps each prefecture code to a ready city adapter, filled for every prefecture key by
     * createCitySpinner, so switching prefecture only swaps adapters.
     */
    Map<String, PairAdapter> weatherCityAdapterMap = new HashMap<String, PairAdapter>();
    /**
     * Hour labels for the five hourly slots, each shown as the JSON timeN value followed by 時.
     */
    TextView tv_w_time_1;
    TextView tv_w_time_2;
    TextView tv_w_time_3;
    TextView tv_w_time_4;
    TextView tv_w_time_5;
    /**
     * Icons for the same five slots, paired by number with tv_w_time_1 to tv_w_time_5.
     */
    ImageView iv_w_weather_1;
    ImageView iv_w_weather_2;
    ImageView iv_w_weather_3;
    ImageView iv_w_weather_4;
    ImageView iv_w_weather_5;

    /**
     * Each stays true until its spinner's first onItemSelected, which is then swallowed so the
     * initial selection made in createCitySpinner does not count as a user choice.
     */
    Boolean isFirstPrefSet = true;
    Boolean isFirstCitySet = true;
    /**
     * True while resetAreaSpinner moves the spinners in code; both listeners return early during
     * that window.
     */
    Boolean isAutoSetting  = false;

    @Override
    public void onAttach(Context context) {
        // Getting the analytics instance here means it exists before onCreateView wires the
        // listeners that log events.
        super.onAttach(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the root's layout_ attributes are not turned into layout params; the
        // fragment framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_top_weather, null);

        fragmentScrollView = v.findViewById(R.id.fragmentScrollView);
        todayWeatherParent = v.findViewById(R.id.todayWeatherParent);
        // Tapping today's block logs the event and opens WebActivity with the detail URL plus the
        // saved city code, or 3310000 when none is saved.
        todayWeatherParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("ksb_top_weather", new Bundle());
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.WEATHER_DETAIL + SpAppPref.getPref(getActivity()).getString("PUSH_CITY_CODE", "3310000"));
                startActivity(intent);
            }
        });

        warningLabelParent = v.findViewById(R.id.warningLabelParent);
        todayDateText = v.findViewById(R.id.todayDateText);
        todayWeatherText = v.findViewById(R.id.todayWeatherText);
        todayWeatherMaxTempText = v.findViewById(R.id.todayWeatherMaxTempText);
        todayWeatherMaxC = v.findViewById(R.id.todayWeatherMaxC);
        todayWeatherMaxDiffText = v.findViewById(R.id.todayWeatherMaxDiffText);
        todayWeatherMinTempText = v.findViewById(R.id.todayWeatherMinTempText);
        todayWeatherMinC = v.findViewById(R.id.todayWeatherMinC);
        todayWeatherMinDiffText = v.findViewById(R.id.todayWeatherMinDiffText);
        todayWeatherRain = v.findViewById(R.id.todayWeatherRain);
        todayText = v.findViewById(R.id.todayText);
        todayRain = v.findViewById(R.id.todayRain);
        todayWeatherIcon = v.findViewById(R.id.todayWeatherIcon);
        alarmBg = v.findViewById(R.id.alarmBgImage);
        spAlarmBg = v.findViewById(R.id.spAlarmBgImage);
        homeWeather = v.findViewById(R.id.homeWeather);
        selectWeatherPrefSpinner = v.findViewById(R.id.homeWeatherPrefSpinner);
        selectWeatherCitySpinner = v.findViewById(R.id.homeWeatherCitySpinner);

        // The hourly forecast block opens the same page in the same way.
        v.findViewById(R.id.ll_forecast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("ksb_top_weather", new Bundle());
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.WEATHER_DETAIL + SpAppPref.getPref(getActivity()).getString("PUSH_CITY_CODE", "3310000"));
                startActivity(intent);
            }
        });

        // 時間ごとの天気
        tv_w_time_1 = v.findViewById(R.id.tv_w_time_1);
        tv_w_time_2 = v.findViewById(R.id.tv_w_time_2);
        tv_w_time_3 = v.findViewById(R.id.tv_w_time_3);
        tv_w_time_4 = v.findViewById(R.id.tv_w_time_4);
        tv_w_time_5 = v.findViewById(R.id.tv_w_time_5);
        iv_w_weather_1 = v.findViewById(R.id.iv_w_weather_1);
        iv_w_weather_2 = v.findViewById(R.id.iv_w_weather_2);
        iv_w_weather_3 = v.findViewById(R.id.iv_w_weather_3);
        iv_w_weather_4 = v.findViewById(R.id.iv_w_weather_4);
        iv_w_weather_5 = v.findViewById(R.id.iv_w_weather_5);


        // 週間天気
        v.findViewById(R.id.weeklyWeatherParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("ksb_top_weather", new Bundle());

                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.WEATHER_DETAIL +
                        SpAppPref.getPref(getActivity()).getString("PUSH_CITY_CODE", "3310000"));
                startActivity(intent);
            }
        });
        ImageView homeWeatherBanner = v.findViewById(R.id.homeWeatherBanner);
        // The banner image is the fourth entry point to the same detail page.
        homeWeatherBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("ksb_top_weather", new Bundle());
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.WEATHER_DETAIL + SpAppPref.getPref(getActivity()).getString("PUSH_CITY_CODE", "3310000"));
                startActivity(intent);
            }
        });
        // Spinner setup happens now if the model already holds city lists, or only after the
        // city-list download completes.
        checkCityList();
        return v;
    }

    /**
     * Asks the model held by the CustomApplication whether city lists exist; if not, they are
     * downloaded first, otherwise the spinners are built straight away.
     */
    private void checkCityList() {
        if (!((CustomApplication) getActivity().getApplicationContext()).getModel().existsWeatherCityList())
            loadWeatherCityData();
        else
            createCitySpinner();
    }

    /**
     * Downloads the full city list, splits it by prefecture into the model, then builds the
     * spinners.
     */
    private void loadWeatherCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager http = new HttpManager();
                String jsonSrc = null;
                try {
                    // An IOException is logged and null returned; onPostExecute then returns at
                    // once and this call builds no spinner.
                    jsonSrc = http.doGet(SpAppURL.GET_WEATHER_CITY_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return jsonSrc;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s == null)
                    return;
                // If the fragment was detached during the download, getActivity() is null and the
                // model cannot be reached, so the result is dropped.
                if (getActivity() == null)
                    return;
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    String prefCode;
                    int jsonLength = jsonArray.length();
                    // For every prefecture key, scans the whole array and keeps entries whose
                    // citycode starts with that key; a citycode of 3310000 lands in the list for
                    // key 33. The cost is the number of keys times the array length.
                    for (Map.Entry<String, Integer> pref : AppModel.MAIN_PREF_CODE_INFO.entrySet()) {
                        prefCode = pref.getKey();
                        ArrayList<String[]> cityArray = new ArrayList<String[]>();
                        for (int i = 0; i < jsonLength; i++) {
                            JSONObject jo = (JSONObject) jsonArray.get(i);
                            String city = JSONUtils.optString(jo, "citycode", "");
                            // Empty codes are skipped, which also keeps substring(0, 2) from
                            // running on an empty string.
                            if (!city.equals("")) {
                                // ccCode holds the cityname field; each stored pair is {citycode,
                                // cityname}, the order createCitySpinner and resetAreaSpinner read
                                // back.
                                String ccCode = JSONUtils.optString(jo, "cityname", "");
                                if (prefCode.equals(city.substring(0, 2))) {
                                    cityArray.add(new String[]{city, ccCode});
                                }
                            }
                        }
                        ((CustomApplication) getActivity().getApplicationContext()).getModel().setWeatherCityList(prefCode, cityArray);
                    }
                    // A JSONException skips this call; the catch builds the spinners from the lists
                    // stored so far.
                    createCitySpinner();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    createCitySpinner();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the prefecture adapter and one city adapter per prefecture, attaches both listeners,
     * then selects the saved prefecture and city.
     */
    private void createCitySpinner() {
        // Saved prefecture code, 33 when none is saved; it picks the initial prefecture row and
        // the city adapter installed first.
        String selectPrefCode = SpAppPref.getPref(getActivity()).getString("PUSH_PREF_CODE", "33");
        int i = 0;
        int defaultPrefIdx = 0;
        // 都道府県
        PairAdapter prefSpinnerAdapter = new PairAdapter(getActivity(), R.layout.rnb_default_spinner);
        // Adapter rows follow the map's iteration order and i counts the same entries, so
        // defaultPrefIdx is the saved code's row; if the code is not a key it stays 0.
        for (Map.Entry<String, String> pref : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            prefSpinnerAdapter.add(new KeyValuePair(pref.getKey(), pref.getValue()));
            if (selectPrefCode.equals(pref.getKey()))
                defaultPrefIdx = i;
            i++;
        }
        // DropDown Layout Style
        prefSpinnerAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);
        // attaching data adapter to spinner
        selectWeatherPrefSpinner.setAdapter(prefSpinnerAdapter);
        selectWeatherPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips the first callback, the one caused by this method's own setSelection, so
                // setup does not replace the city adapter.
                if (isFirstPrefSet) {
                    isFirstPrefSet = false;
                    return;
                }
                if (isAutoSetting) {
                    return;
                }
                // The key comes from the spinner's selected item rather than position i; a
                // prefecture with no adapter in the map leaves the city spinner unchanged.
                String prefCode = ((KeyValuePair) selectWeatherPrefSpinner.getSelectedItem()).getKey();
                // setSpinner installs that prefecture's adapter and selects its first city.
                if (weatherCityAdapterMap.containsKey(prefCode))
                    setSpinner(selectWeatherCitySpinner, weatherCityAdapterMap.get(prefCode));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // 選択されている市区町村を選択
        String cityCode = SpAppPref.getPref(getActivity()).getString("PUSH_CITY_CODE", "3310000");

        // 市区町村
        int defaultCityIdx = 0;
        // Builds an adapter for every prefecture key, empty when the model has no list for it, so
        // the map holds an adapter for each key.
        for (Map.Entry<String, String> pref : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            PairAdapter cityAdapter = new PairAdapter(getActivity(), R.layout.rnb_default_spinner);
            ArrayList<String[]> cityList = ((CustomApplication) getActivity().getApplicationContext()).getModel().getWeatherCityList(pref.getKey());
            if (cityList != null) {
                // Reuses i from the prefecture loop; here it indexes the city list, which matches
                // the adapter row because items are added in list order.
                for (i = 0; i < cityList.size(); i++) {
                    String[] city = cityList.get(i);
                    KeyValuePair item = new KeyValuePair(city[0], city[1]);
                    cityAdapter.add(item);
                    if (item.getKey().equals(cityCode)) {
                        defaultCityIdx = i;
                    }
                }
            }
            cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);
            weatherCityAdapterMap.put(pref.getKey(), cityAdapter);
        }

        selectWeatherCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Swallows the first callback caused by setup, so opening the card neither
                // rewrites the preferences nor starts a fetch.
                if (isFirstCitySet) {
                    isFirstCitySet = false;
                    return;
                }
                if (isAutoSetting) {
                    return;
                }
                // Takes the code from the currently installed adapter at position i, so it
                // reflects whichever prefecture's list is showing.
                String cityCode = ((PairAdapter) selectWeatherCitySpinner.getAdapter()).getItem(i).getKey();

                String prefCode = ((KeyValuePair) selectWeatherPrefSpinner.getSelectedItem()).getKey();

                // commit() writes synchronously, so the new codes are stored before the fetch
                // starts and before any detail-page tap reads PUSH_CITY_CODE.
                SharedPreferences.Editor save = SpAppPref.getPref(getActivity()).edit();
                save.putString("PUSH_PREF_CODE", prefCode);
                save.putString("PUSH_CITY_CODE", cityCode);
                save.commit();

                // Clearing hasLoaded makes selectedFragment skip the 60-minute check and fetch for
                // the new city right away.
                hasLoaded = false;
                selectedFragment(cityCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The saved prefecture's adapter is installed before the selections below; if
        // selectPrefCode is not a map key this is null and the city spinner gets no adapter.
        PairAdapter defaultPrefAdaptor = weatherCityAdapterMap.get(selectPrefCode);
        setSpinner(selectWeatherCitySpinner, defaultPrefAdaptor);

        // Both selections come after the adapters are in place; defaultCityIdx is a row in the
        // saved prefecture's list, which matches when the saved city belongs to that prefecture.
        selectWeatherPrefSpinner.setSelection(defaultPrefIdx);
        selectWeatherCitySpinner.setSelection(defaultCityIdx);
    }

    /**
     * Installs an adapter and always selects its first row.
     */
    private void setSpinner(Spinner tar, PairAdapter citySpinAdptr) {
        tar.setAdapter(citySpinAdptr);
        tar.setSelection(0);
    }

    /**
     * Builds month/day plus weekday: MONTH 2 and DAY_OF_MONTH 5 give 3/5, then a space and
     * AppModel.getWeekDay's text for DAY_OF_WEEK. MONTH is zero-based, hence the +1; Locale.US
     * keeps the digits ASCII.
     */
    private String getDateString(Calendar cal) {
        String str = "";
        str = str + String.format(Locale.US, "%d", cal.get(Calendar.MONTH) + 1);
        str = str + "/";
        str = str + String.format(Locale.US, "%d", cal.get(Calendar.DAY_OF_MONTH));
        str = str + " ";
        str = str + AppModel.getWeekDay(cal.get(Calendar.DAY_OF_WEEK));
        return str;
    }

    public void setMinimumDisp() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * White text for every one of today's fields, used when special_alarm or alarm text is present
     * and an alarm background drawable is set.
     */
    private void setTextColorWhite() {
        int color = ContextCompat.getColor(getActivity(), R.color.white);
        todayDateText.setTextColor(color);
        todayWeatherText.setTextColor(color);
        todayWeatherMaxTempText.setTextColor(color);
        todayWeatherMaxC.setTextColor(color);
        todayWeatherMaxDiffText.setTextColor(color);
        todayWeatherMinTempText.setTextColor(color);
        todayWeatherMinC.setTextColor(color);
        todayWeatherMinDiffText.setTextColor(color);
        todayWeatherRain.setTextColor(color);
        todayText.setTextColor(color);
        todayRain.setTextColor(color);
    }

    /**
     * Per-field colours for the warning and no-alert states: the general text colour, with the
     * maximum and minimum temperature rows in their own colours.
     */
    private void setTextColorNormal() {
        int colorBlue = ContextCompat.getColor(getActivity(), R.color.rnb_text_blue);
        int colorText = ContextCompat.getColor(getActivity(), R.color.rnb_text_color);
        int colorMaxTemp = ContextCompat.getColor(getActivity(), R.color.weather_text_maxtemp);
        int colorMinTemp = ContextCompat.getColor(getActivity(), R.color.weather_text_mintemp);
        todayDateText.setTextColor(colorText);
        todayWeatherText.setTextColor(colorText);
        todayWeatherMaxTempText.setTextColor(colorMaxTemp);
        todayWeatherMaxC.setTextColor(colorMaxTemp);
        todayWeatherMaxDiffText.setTextColor(colorMaxTemp);
        todayWeatherMinTempText.setTextColor(colorMinTemp);
        todayWeatherMinC.setTextColor(colorMinTemp);
        todayWeatherMinDiffText.setTextColor(colorMinTemp);
        todayWeatherRain.setTextColor(colorText);
        todayText.setTextColor(colorText);
        todayRain.setTextColor(colorText);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasLoaded) {
        }
    }

    /**
     * Realigns both spinners to the saved prefecture and the given city without the listeners
     * acting: isAutoSetting stays true until a Runnable posted 1000 ms later clears it, so
     * selection callbacks in that window are ignored.
     */
    private void resetAreaSpinner(String cityCode) {
        isAutoSetting = true;
        String pref = SpAppPref.getPref(getActivity()).getString("PUSH_PREF_CODE", "33");
        int i = 0;
        // Same index search as createCitySpinner; if the saved code is not a key, the prefecture
        // spinner keeps its current row.
        for (Map.Entry<String, String> prefs : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            if (pref.equals(prefs.getKey())) {
                selectWeatherPrefSpinner.setSelection(i);
                break;
            }
            i++;
        }
        // Reads the key back from the spinner, so the city adapter matches whatever row is
        // actually selected.
        String prefCode = ((KeyValuePair) selectWeatherPrefSpinner.getSelectedItem()).getKey();
        PairAdapter cityAdapt = weatherCityAdapterMap.get(prefCode);
        // setAdapter is used directly, leaving the row choice to the loop below instead of forcing
        // row 0 as setSpinner does.
        selectWeatherCitySpinner.setAdapter(cityAdapt);

        // 選択されている市区町村を選択
        ArrayList<String[]> cities = ((CustomApplication) getActivity().getApplicationContext()).getModel().getWeatherCityList(pref);
        if (cities != null) {
            for (int j = 0; j < cities.size(); j++) {
                String[] ary = cities.get(j);
                if (ary[0].equals(cityCode)) {
                    selectWeatherCitySpinner.setSelection(j);
                    break;
                }
            }
        }
        // Handler() binds to the calling thread's Looper; after 1000 ms the Runnable clears
        // isAutoSetting and the listeners act on selections again.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                isAutoSetting = false;
            }
        };
        mHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * Entry point that fetches for the saved PUSH_CITY_CODE, or 3310000 when none is saved.
     */
    public void selectedFragment() {
        SharedPreferences save = SpAppPref.getPref(getActivity());
        String cityCode = save.getString("PUSH_CITY_CODE", "3310000");
        selectedFragment(cityCode);
    }

    /**
     * Fetches and renders the forecast for cityCode unless a loaded card is still fresh.
     */
    public void selectedFragment(String cityCode) {
        final Context context = getActivity();
        // Without an attached Activity there are no preferences or resources to use, so nothing
        // happens.
        if (context == null) {
            return;
        }
        // Copied into finals so the AsyncTask's anonymous class can read them.
        final String city = cityCode;
        final SharedPreferences save = SpAppPref.getPref(getActivity());
        // After a load, a fetch newer than 60 minutes short-circuits. Fetched at minute 0 and
        // called at minute 40, beforeDate is minute -20, saveDate is after it, and the method
        // returns. Called at minute 65, beforeDate is minute 5, so the spinners are resynced and
        // the fetch goes ahead.
        if (hasLoaded) {
            // 0 means no fetch time has been saved yet, so the freshness check is skipped.
            Long timer = save.getLong("GetWeatherDate", 0);
            if (timer != 0) {
                Date saveDate = new Date(timer);
                Date nowDate = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(nowDate);
                cal.add(Calendar.MINUTE, -60);
                Date beforeDate = cal.getTime();

                if (saveDate.after(beforeDate))
                    return;
            }
            // Reached only for a stale load; brings the spinners back to the saved selection
            // before refetching.
            resetAreaSpinner(city);
        }

        // Today's date label is set before the request, so it shows even if the request fails.
        Calendar cal = Calendar.getInstance();
        String dateStr = getDateString(cal);
        todayDateText.setText(dateStr);
        cal.add(Calendar.DATE, 1);
        // Alert labels and the row background are cleared now; a failed request leaves them empty
        // while the other fields keep their previous values.
        warningLabelParent.removeAllViews();
        warningLabelParent.setBackground(null);

        //====================================================
        // 天気予報を取得する
        //====================================================
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager http = new HttpManager();
                String jsonSrc = null;
                try {
                    // The city code is appended as the citycode query parameter exactly as given.
                    jsonSrc = http.doGet(SpAppURL.TOP_PAGE_WEATHER_JSON_DATA + "?citycode=" + city);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return jsonSrc;
            }

            @Override
            protected void onPostExecute(String s) {
                // Null means the request failed; nothing changes and hasLoaded stays as it was.
                if (s == null)
                    return;
                if (getActivity() == null)
                    return;
                // hasLoaded and GetWeatherDate are set before parsing, so a body that fails to
                // parse still counts as a load for the 60-minute check.
                hasLoaded = true;
                Date now = new Date();

                SharedPreferences.Editor editor = save.edit();
                editor.putLong("GetWeatherDate", now.getTime());
                // apply() writes to disk in the background, but the in-memory value the next
                // freshness check reads is updated at once.
                editor.apply();

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Missing fields for today show --; the diff values are wrapped in full-width
                    // parentheses and the rain chance gets a % suffix.
                    todayWeatherText.setText(jsonObject.optString("today", "--"));
                    todayWeatherMaxTempText.setText(jsonObject.optString("today_max_t", "--"));
                    todayWeatherMaxDiffText.setText("（" + jsonObject.optString("maxdiff", "--") + "）");
                    todayWeatherMinTempText.setText(jsonObject.optString("today_min_t", "--"));
                    todayWeatherMinDiffText.setText("（" + jsonObject.optString("mindiff", "--") + "）");
                    todayWeatherRain.setText(jsonObject.optString("today_pp", "--") + "%");

                    // A null icon name clears the image; otherwise the drawable is looked up by
                    // name, and getIdentifier returns 0 for a name with no drawable.
                    String weatherStr = jsonObject.optString("today_icon", null);
                    if (weatherStr != null) {
                        int resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                        todayWeatherIcon.setImageResource(resId);
                    } else {
                        todayWeatherIcon.setImageDrawable(null);
                    }

                    // Content description for screen readers, built from the texts just set; its
                    // date part is the one set before the request.
                    String art = String.format("本日%sの天気は%s、最高気温は%s度、最低気温は%s度、降水確率は%sです。",
                            todayDateText.getText().toString(),
                            todayWeatherText.getText().toString(),
                            todayWeatherMaxTempText.getText().toString(),
                            todayWeatherMinTempText.getText().toString(),
                            todayWeatherRain.getText().toString()
                    );
                    todayWeatherParent.setContentDescription(art);

                    // Each hour label is the JSON value plus 時, or -時 when the key is missing; the
                    // icon code below tests for that exact string.
                    String w_time1 = jsonObject.optString("time1", "-") + "時";
                    String w_time2 = jsonObject.optString("time2", "-") + "時";
                    String w_time3 = jsonObject.optString("time3", "-") + "時";
                    String w_time4 = jsonObject.optString("time4", "-") + "時";
                    String w_time5 = jsonObject.optString("time5", "-") + "時";
                    tv_w_time_1.setText(w_time1);
                    tv_w_time_2.setText(w_time2);
                    tv_w_time_3.setText(w_time3);
                    tv_w_time_4.setText(w_time4);
                    tv_w_time_5.setText(w_time5);

                    // Slot 1 icon: a w100 name at an hour before 6 or after 19 is swapped for
                    // w100_n. For 22時 the trailing character is cut, 22 parses and exceeds 19, so
                    // w100_n is used; for 6時 the original stays.
                    weatherStr = jsonObject.optString("weather1", null);
                    if (weatherStr != null) {
                        int resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                        if ("w100".equals(weatherStr)) {
                            if (!"-時".equals(w_time1)) {
                                String timeStr = w_time1.substring(0, w_time1.length() - 1);
                                int timeNum = Integer.parseInt(timeStr);
                                if (timeNum < 6 || 19 < timeNum) {
                                    resId = getResources().getIdentifier("w100_n", "drawable", getActivity().getPackageName());
                                }
                            }
                        }
                        iv_w_weather_1.setImageResource(resId);
                    }
                    // Slot 2, same night rule with w_time2; as in every slot, a missing weather
                    // key leaves the previous icon in place.
                    weatherStr = jsonObject.optString("weather2", null);
                    if (weatherStr != null) {
                        int resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                        if ("w100".equals(weatherStr)) {
                            if (!"-時".equals(w_time2)) {
                                String timeStr = w_time2.substring(0, w_time2.length() - 1);
                                int timeNum = Integer.parseInt(timeStr);
                                if (timeNum < 6 || 19 < timeNum) {
                                    resId = getResources().getIdentifier("w100_n", "drawable", getActivity().getPackageName());
                                }
                            }
                        }
                        iv_w_weather_2.setImageResource(resId);
                    }
                    // Slot 3, same night rule with w_time3.
                    weatherStr = jsonObject.optString("weather3", null);
                    if (weatherStr != null) {
                        int resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                        if ("w100".equals(weatherStr)) {
                            if (!"-時".equals(w_time3)) {
                                String timeStr = w_time3.substring(0, w_time3.length() - 1);
                                int timeNum = Integer.parseInt(timeStr);
                                if (timeNum < 6 || 19 < timeNum) {
                                    resId = getResources().getIdentifier("w100_n", "drawable", getActivity().getPackageName());
                                }
                            }
                        }
                        iv_w_weather_3.setImageResource(resId);
                    }
                    // Slot 4, same night rule with w_time4.
                    weatherStr = jsonObject.optString("weather4", null);
                    if (weatherStr != null) {
                        int resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                        if ("w100".equals(weatherStr)) {
                            if (!"-時".equals(w_time4)) {
                                String timeStr = w_time4.substring(0, w_time4.length() - 1);
                                int timeNum = Integer.parseInt(timeStr);
                                if (timeNum < 6 || 19 < timeNum) {
                                    resId = getResources().getIdentifier("w100_n", "drawable", getActivity().getPackageName());
                                }
                            }
                        }
                        iv_w_weather_4.setImageResource(resId);
                    }
                    // Slot 5, same night rule with w_time5.
                    weatherStr = jsonObject.optString("weather5", null);
                    if (weatherStr != null) {
                        int resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                        if ("w100".equals(weatherStr)) {
                            if (!"-時".equals(w_time5)) {
                                String timeStr = w_time5.substring(0, w_time5.length() - 1);
                                int timeNum = Integer.parseInt(timeStr);
                                if (timeNum < 6 || 19 < timeNum) {
                                    resId = getResources().getIdentifier("w100_n", "drawable", getActivity().getPackageName());
                                }
                            }
                        }
                        iv_w_weather_5.setImageResource(resId);
                    }

                    // Each field is a space-separated list of labels; an empty or missing field
                    // means no label of that level.
                    String specialAlarm = jsonObject.optString("special_alarm", "");
                    String alarm = jsonObject.optString("alarm", "");
                    String warning = jsonObject.optString("warning", "");

                    final LayoutInflater inflater = LayoutInflater.from(getActivity());

                    // Empty strings become null so the loops below skip them, because splitting an
                    // empty string would yield one empty label.
                    String[] specialAlarmAry = "".equals(specialAlarm) ? null : specialAlarm.split(" ");
                    String[] alarmAry = "".equals(alarm) ? null : alarm.split(" ");
                    String[] warningAry = "".equals(warning) ? null : warning.split(" ");

                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    // 13sp converted to pixels through scaledDensity, passed to each
                    // RoundedBackgroundSpan.
                    float text_size = getResources().getDisplayMetrics().scaledDensity * 13f;
                    // Inflated against warningLabelParent without attaching, so it gets that
                    // parent's layout params and is added explicitly once its text is set.
                    final TextView weatherRoundTv = (TextView) inflater.inflate(R.layout.weather_round_background_span_text, warningLabelParent, false);
                    // Offset of the next label in builder. Each label takes its length plus one
                    // space, and the span covers only the label: labels AB then CDE give spans 0-2
                    // and 3-6 and leave the index at 7. Order is special alarm, alarm, warning.
                    int startedTextIndex = 0;
                    if (specialAlarmAry != null) {
                        for (String spStr : specialAlarmAry) {
                            builder.append(spStr);
                            builder.append(" ");
                            // The three loops differ only in the colour resource passed to the
                            // span; 0xFFFFFFFF and the text size are the same for every label.
                            builder.setSpan(
                                    new RoundedBackgroundSpan(0xFFFFFFFF, ContextCompat.getColor(context, R.color.weather_special_alarm_string_bg), text_size),
                                    startedTextIndex, spStr.length() + startedTextIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            startedTextIndex += spStr.length() + 1;
                        }
                    }
                    if (alarmAry != null) {
                        for (String aStr : alarmAry) {
                            builder.append(aStr);
                            builder.append(" ");
                            builder.setSpan(
                                    new RoundedBackgroundSpan(0xFFFFFFFF, ContextCompat.getColor(context, R.color.weather_alarm_string_bg), text_size),
                                    startedTextIndex, aStr.length() + startedTextIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            startedTextIndex += aStr.length() + 1;
                        }
                    }
                    if (warningAry != null) {
                        for (String wStr : warningAry) {
                            builder.append(wStr);
                            builder.append(" ");
                            builder.setSpan(
                                    new RoundedBackgroundSpan(0xFFFFFFFF, ContextCompat.getColor(context, R.color.weather_warning_string_bg), text_size),
                                    startedTextIndex, wStr.length() + startedTextIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            startedTextIndex += wStr.length() + 1;
                        }
                    }

                    // Kept invisible until the layout pass below has checked the line count and
                    // shortened the text if needed.
                    weatherRoundTv.setVisibility(View.INVISIBLE);
                    weatherRoundTv.setText(builder, TextView.BufferType.SPANNABLE);
                    warningLabelParent.addView(weatherRoundTv);

                    // Runs once after layout: the listener removes itself first, so the text
                    // change inside it does not repeat the work.
                    weatherRoundTv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            weatherRoundTv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int lineCount = weatherRoundTv.getLineCount();
                            // 1行に収まらない場合は末尾を省略する
                            if (lineCount > 1) {
                                // Cuts the labels back to the first line. With builder length 20
                                // and the first line ending at offset 12, delete(9, 19) keeps
                                // offsets 0-8 and the final space, length 10, and appending …
                                // makes it 11.
                                int endIndex = weatherRoundTv.getLayout().getLineEnd(0);
                                builder.delete(endIndex - 3, builder.length() - 1);
                                builder.append("…");
                                weatherRoundTv.setText(builder, TextView.BufferType.SPANNABLE);
                            }
                            // The label is shown 50 ms later through mTextHandler, after the
                            // possibly shortened text has been set.
                            updateText = new Runnable() {
                                @Override
                                public void run() {
                                    weatherRoundTv.setVisibility(View.VISIBLE);
                                }
                            };
                            mTextHandler.postDelayed(updateText, 50);
                        }
                    });

                    // 警報・注意報の状態にあわせてカラーを変更する
                    if (!"".equals(specialAlarm)) {
                        // The highest level wins: special_alarm, then alarm, then warning. The
                        // first two use white text and one alarm overlay; warning uses normal
                        // colours with black label text; with no alerts the label row is empty and
                        // keeps its layout text colour.
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_weather_spalarm));
                        alarmBg.setVisibility(View.GONE);
                        spAlarmBg.setVisibility(View.VISIBLE);
                        setTextColorWhite();
                        weatherRoundTv.setTextColor(0xFFFFFFFF);
                    } else if (!"".equals(alarm)) {
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_weather_alarm));
                        alarmBg.setVisibility(View.VISIBLE);
                        spAlarmBg.setVisibility(View.GONE);
                        setTextColorWhite();
                        weatherRoundTv.setTextColor(0xFFFFFFFF);
                    } else if (!"".equals(warning)) {
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_weather_warning));
                        alarmBg.setVisibility(View.GONE);
                        spAlarmBg.setVisibility(View.GONE);
                        setTextColorNormal();
                        weatherRoundTv.setTextColor(0xFF000000);
                    } else {
                        // No alerts: default background and both overlays hidden.
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.home_slide_bg));
                        alarmBg.setVisibility(View.GONE);
                        spAlarmBg.setVisibility(View.GONE);
                        setTextColorNormal();
                    }

                    // 週間天気
                    View rootView = getView();
                    try {
                        // A missing updatedate ends the whole weekly section through the outer
                        // JSONException catch, unlike a bad date format.
                        String updateDate = jsonObject.getString("updatedate");
                        // If parsing fails, the date labels keep their earlier values, and the
                        // weekly icons, rain chances and temperatures are still filled below.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        Date date = format.parse(updateDate);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        // date1 shows the day after updatedate, and each later label adds one more
                        // day, so date6 shows the sixth day after it.
                        calendar.add(Calendar.DATE, 1);
                        setDateText(calendar, (TextView) getView().findViewById(R.id.date1));

                        calendar.add(Calendar.DATE, 1);
                        setDateText(calendar, (TextView) getView().findViewById(R.id.date2));

                        calendar.add(Calendar.DATE, 1);
                        setDateText(calendar, (TextView) getView().findViewById(R.id.date3));

                        calendar.add(Calendar.DATE, 1);
                        setDateText(calendar, (TextView) getView().findViewById(R.id.date4));

                        calendar.add(Calendar.DATE, 1);
                        setDateText(calendar, (TextView) getView().findViewById(R.id.date5));

                        calendar.add(Calendar.DATE, 1);
                        setDateText(calendar, (TextView) getView().findViewById(R.id.date6));

                    } catch (ParseException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    // Weekly icons: tomorrow_icon, then icon3 to icon7, fill icon1 to icon6;
                    // unlike the hourly slots, no night swap is applied.
                    weatherStr = jsonObject.getString("tomorrow_icon");
                    int resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                    ImageView icon1 = (ImageView) rootView.findViewById(R.id.icon1);
                    icon1.setImageResource(resId);

                    weatherStr = jsonObject.getString("icon3");
                    resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                    ImageView icon2 = (ImageView) rootView.findViewById(R.id.icon2);
                    icon2.setImageResource(resId);

                    weatherStr = jsonObject.getString("icon4");
                    resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                    ImageView icon3 = (ImageView) rootView.findViewById(R.id.icon3);
                    icon3.setImageResource(resId);

                    weatherStr = jsonObject.getString("icon5");
                    resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                    ImageView icon4 = (ImageView) rootView.findViewById(R.id.icon4);
                    icon4.setImageResource(resId);

                    weatherStr = jsonObject.getString("icon6");
                    resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                    ImageView icon5 = (ImageView) rootView.findViewById(R.id.icon5);
                    icon5.setImageResource(resId);

                    weatherStr = jsonObject.getString("icon7");
                    resId = getResources().getIdentifier(weatherStr, "drawable", getActivity().getPackageName());
                    ImageView icon6 = (ImageView) rootView.findViewById(R.id.icon6);
                    icon6.setImageResource(resId);


                    // Rain chances: tomorrow_pp, then pp3 to pp7, go into pp1 to pp6 with a %
                    // suffix.
                    TextView tomorrowPP = (TextView) rootView.findViewById(R.id.pp1);
                    tomorrowPP.setText(jsonObject.getString("tomorrow_pp") + "%");
                    TextView pp2 = (TextView) rootView.findViewById(R.id.pp2);
                    pp2.setText(jsonObject.getString("pp3") + "%");
                    TextView pp3 = (TextView) rootView.findViewById(R.id.pp3);
                    pp3.setText(jsonObject.getString("pp4") + "%");
                    TextView pp4 = (TextView) rootView.findViewById(R.id.pp4);
                    pp4.setText(jsonObject.getString("pp5") + "%");
                    TextView pp5 = (TextView) rootView.findViewById(R.id.pp5);
                    pp5.setText(jsonObject.getString("pp6") + "%");
                    TextView pp6 = (TextView) rootView.findViewById(R.id.pp6);
                    pp6.setText(jsonObject.getString("pp7") + "%");

                    // Highs: tomorrow_max_t, then max_t3 to max_t7, go into max_t1 to max_t6 with
                    // ℃.
                    TextView tomorrowMaxT = (TextView) rootView.findViewById(R.id.max_t1);
                    tomorrowMaxT.setText(jsonObject.getString("tomorrow_max_t") + "℃");
                    TextView maxT2 = (TextView) rootView.findViewById(R.id.max_t2);
                    maxT2.setText(jsonObject.getString("max_t3") + "℃");
                    TextView maxT3 = (TextView) rootView.findViewById(R.id.max_t3);
                    maxT3.setText(jsonObject.getString("max_t4") + "℃");
                    TextView maxT4 = (TextView) rootView.findViewById(R.id.max_t4);
                    maxT4.setText(jsonObject.getString("max_t5") + "℃");
                    TextView maxT5 = (TextView) rootView.findViewById(R.id.max_t5);
                    maxT5.setText(jsonObject.getString("max_t6") + "℃");
                    TextView maxT6 = (TextView) rootView.findViewById(R.id.max_t6);
                    maxT6.setText(jsonObject.getString("max_t7") + "℃");

                    // Lows: tomorrow_min_t, then min_t3 to min_t7, go into min_t1 to min_t6; as
                    // the last fields, they stay unchanged if any earlier key is missing.
                    TextView tomorrowMinT = (TextView) rootView.findViewById(R.id.min_t1);
                    tomorrowMinT.setText(jsonObject.getString("tomorrow_min_t") + "℃");
                    TextView minT2 = (TextView) rootView.findViewById(R.id.min_t2);
                    minT2.setText(jsonObject.getString("min_t3") + "℃");
                    TextView minT3 = (TextView) rootView.findViewById(R.id.min_t3);
                    minT3.setText(jsonObject.getString("min_t4") + "℃");
                    TextView minT4 = (TextView) rootView.findViewById(R.id.min_t4);
                    minT4.setText(jsonObject.getString("min_t5") + "℃");
                    TextView minT5 = (TextView) rootView.findViewById(R.id.min_t5);
                    minT5.setText(jsonObject.getString("min_t6") + "℃");
                    TextView minT6 = (TextView) rootView.findViewById(R.id.min_t6);
                    minT6.setText(jsonObject.getString("min_t7") + "℃");

                } catch (JSONException e) {
                    // json変換失敗
                    Log.e(TAG, e.getMessage(), e);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Formats a two-line label such as 3/5 then (日): in Japanese the short weekday is one
     * character, and the label is coloured by it, 日 for Sunday, 土 for Saturday, black otherwise.
     */
    private void setDateText(Calendar calendar, TextView textView) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/d \n(E)", Locale.JAPANESE);
        String dateStr = dateFormat.format(calendar.getTime());
        // Only the month can carry a leading zero in MM/d: 03/5 becomes 3/5, while 10/5 is
        // untouched.
        if (dateStr.startsWith("0")) {
            dateStr = dateStr.substring(1);
        }
        // The digits, slash, space and parentheses cannot contain 日 or 土, so these tests see only
        // the weekday.
        if (dateStr.contains("日")) {
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.weather_date_sun));
        } else if (dateStr.contains("土")) {
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.weather_date_sat));
        } else {
            textView.setTextColor(Color.BLACK);
        }
        textView.setText(dateStr);
    }
}
