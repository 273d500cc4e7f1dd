/*
 * Runs the first-time setup form. It fills the prefecture, city, push-area and other pickers,
 * saves the user's choices to SharedPreferences, then goes to MainActivity. The prefecture list,
 * weather-city lists and city lists come from the application model. When the prefecture list is
 * empty, three GET requests run one after another, each starting the next from its onPostExecute,
 * and the last one builds the form. Until the form is built, mServiceMng and mDispHomeDialog stay
 * null, so the OK button does nothing and the back key keeps its default behavior. Saving goes
 * through createTempData and update_setting; when a push token is stored, the settings are posted
 * to the server first.
 */
package jp.co.taltaza.parkksbapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mylib.AppVersion;
import mylib.GenderType;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.StringUtils;
import mylib.ViewUtils;
import mylib.setting.ServiceMng;
import mylib.view.MyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFirstActivity extends BaseAppCompatActivity {
    static final boolean DEBUG = false;
    static final String TAG = "SettingFirst";
    /**
     * Twelve display names. initSpinner_constellation gives entry i the key i+1, so the keys run
     * "1" to "12" after the placeholder at position 0.
     */
    static final String[] CONSTELLATION = new String[]{"牡羊座", "牡牛座", "双子座", "蟹座", "獅子座", "乙女座", "天秤座", "蠍座", "射手座", "山羊座", "水瓶座", "魚座",};
    /**
     * Push-city adapters keyed by prefecture code string, one per entry of
     * AppModel.MAIN_PREF_NAME_INFO and filled from the model's weather-city lists; the push-pref
     * spinner swaps between them.
     */
    Map<String, PairAdapter> weatherCityAdapterMap = new HashMap<String, PairAdapter>();
    private DatePicker mPicker_birthday;
    private Spinner mSpinner_pref;
    private Spinner mSpinner_city;
    private EditText mCityText;
    private Spinner mSpinner_gender;
    private Spinner mSpinner_constellation;
    private Spinner mSpinner_newsLink;
    private EditText mZipcodeText;
    private EditText mTownText;
    private EditText mRoomText;
    private EditText mUserNameText;
    private EditText mContributionNameText;
    private EditText mMailText;
    private EditText mTelText;
    private CheckBox mCheckBox_teiji_push;
    private CheckBox mCheckBox_teiji_sun;
    private CheckBox mCheckBox_teiji_mon;
    private CheckBox mCheckBox_teiji_tue;
    private CheckBox mCheckBox_teiji_wed;
    private CheckBox mCheckBox_teiji_thu;
    private CheckBox mCheckBox_teiji_fri;
    private CheckBox mCheckBox_teiji_sat;
    private Spinner mSpinner_teiji_time;
    private Spinner mSpinner_push_pref;
    private Spinner mSpinner_push_city;
    /**
     * Created only once the pref list is ready. createTempData and update_setting call into it,
     * and the OK listener treats its null state as "still loading".
     */
    private ServiceMng mServiceMng;
    AlertDialog.Builder mDispHomeDialog;
    AlertDialog.Builder mInputErrDialog;
    /**
     * Must be set before createInputErrAlertDialog runs, because the builder takes the message
     * when it is created.
     */
    String mInputErrMsg;
    AlertDialog.Builder mSaveDialog;
    /**
     * Rows of {prefcode, prefname} read from the application model, so an earlier load in the same
     * process lets onCreate skip the network.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<String[]>();
    /**
     * City adapters keyed by the Integer values of SpAppPref.PREF_CODE_INFO, which the pref
     * spinner listener uses as spinner positions. Each adapter opens with a "市町村" placeholder
     * whose key is "".
     */
    private Map<Integer, PairAdapter> mCityAdapterMap = new HashMap<Integer, PairAdapter>();

    /**
     * Wires the buttons first, then builds the form either at once from the cached pref list or
     * later at the end of the load chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_first);

        getIntent();

		// Asked at creation, before any data loads, so the system prompt can appear while the
		// lists are still downloading.
		checkNotificationPermission();

        // 次のボタンリスナー
        findViewById(R.id.setting_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves from the first page of the form to the second and scrolls to the top, so
                // the second page does not open at the offset left from the first.
                findViewById(R.id.setting_first_input_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_next_input_layout).setVisibility(View.VISIBLE);
                MyScrollView scrollView = (MyScrollView) findViewById(R.id.setting_first_scroll_view);
                scrollView.scrollTo(0, 0);
            }
        });
        findViewById(R.id.setting_ok_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Nothing can be saved until the form has been built.
                if (mServiceMng == null) {
                    // mServiceMng is assigned in the same sequence that builds every field, so
                    // null here also means the spinners and text fields read by createTempData do
                    // not exist yet.
                    return;
                }
                ViewUtils.protect(view);

                // One-element array used as an out parameter; the error text is read from slot 0
                // after isValidMailAddress returns false.
                String[] sErrMessage = new String[1];
                // A blank or whitespace-only address skips validation and is saved as typed; only
                // non-blank input must pass the check.
                if (!StringUtils.isEmptyTrm(mMailText.getText().toString()) && !AppModel.isValidMailAddress(mMailText.getText().toString(), sErrMessage)) {
                    mInputErrMsg = sErrMessage[0];
                    createInputErrAlertDialog();
                    mInputErrDialog.show();
                    return;
                }

                // Reached only with a blank mail field or one that passed the check.
                sendSettings();
            }
        });
        // The list lives in the application model and so outlives this activity;
        // showServerErrorDialog replaces it with an empty list so the next launch loads again.
        mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
        if (mPrefList == null || mPrefList.size() == 0) {
            // Starts the chain loadPrefData, loadWeatherCityData, loadCityData; in this case the
            // form is built at the end of loadCityData, not here.
            loadPrefData();
        } else {
            // Same build order as the end of loadCityData. createHomeAlertDialog comes last, so
            // the back-key confirmation exists only once every field does.
            initSpinnerPushPref();
            initCheckBoxMorningPushStatus();
            initCheckBoxMorningPushYoubi();
            initSpinnerMorningPushTime();
            mServiceMng = new ServiceMng(this);
            initPicker_birthday();
            initEditText();
            initSpinner_area();
            initSpinner_gender();
            initSpinner_constellation();
            initSpinner_newsLink();
            createHomeAlertDialog();
        }
        // ヘッダの消す
        findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);
    }
    /**
     * Called for a failed step of the load chain or an empty prefecture list. It empties the
     * cached pref list so a later onCreate does not take a partial download as complete, then
     * shows an error whose OK finishes the activity.
     */
    private void showServerErrorDialog() {
        ((CustomApplication)getApplicationContext()).getModel().setPrefList(new ArrayList<String[]>());
        // The cache reset above still runs when the activity is gone; only the dialog is skipped,
        // because a dialog needs a live window.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.title_error);
        alert.setMessage(R.string.msg_network_ng);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Finishes without opening MainActivity, unlike the dialogs used after a save.
                finish();
            }
        });
        alert.create().show();
    }

    /**
     * First link of the load chain. It fetches the prefecture list on a pool thread, then, on the
     * main thread, stores it in the model and calls loadWeatherCityData.
     */
    private void loadPrefData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpMng = new HttpManager();

                String result = null;
                // An IOException leaves result null, which onPostExecute turns into the error
                // dialog; no retry is made.
                try {
                    // use GET
                    result = httpMng.doGet(SpAppURL.GET_PREF_LIST);
                } catch (IOException e1) {
                    Log.e(TAG, e1.getMessage(), e1);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                // Null means the request threw or returned nothing.
                if (result == null) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray array = new JSONArray(result);
                        ArrayList<String[]> prefList = new ArrayList<String[]>();
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject obj = (JSONObject) array.get(i);
                            String code = JSONUtils.optString(obj, "prefcode", "");
                            // Rows without a prefcode are dropped, and a missing prefname becomes
                            // "". For example, {"prefcode":"01"} becomes {"01", ""}.
                            if (code.equals("")) {
                                continue;
                            }
                            String name = JSONUtils.optString(obj, "prefname", "");
                            prefList.add(new String[]{code, name});
                        }
                        ((CustomApplication)getApplicationContext()).getModel().setPrefList(prefList);
                        // Next link, reached only after the list is stored in the model, where
                        // loadCityData reads it back.
                        loadWeatherCityData();
                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Second link. It fetches all weather cities, groups them under each prefecture code of
     * AppModel.MAIN_PREF_CODE_INFO in the model, then calls loadCityData.
     */
    private void loadWeatherCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpMng = new HttpManager();

                String result = null;
                try {
                    // use GET
                    result = httpMng.doGet(SpAppURL.GET_WEATHER_CITY_LIST);
                } catch (IOException e1) {
                    Log.e(TAG, e1.getMessage(), e1);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                if (result == null) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray array = new JSONArray(result);
                        int length = array.length();
                        // The whole array is rescanned for each prefecture code, so the work is
                        // codes times cities. Every code gets a list, which is empty if nothing
                        // matched.
                        for (String prefCode : AppModel.MAIN_PREF_CODE_INFO.keySet()) {
                            ArrayList<String[]> cityList = new ArrayList<String[]>();
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = (JSONObject) array.get(i);
                                String cityCode = JSONUtils.optString(obj, "citycode", "");
                                if (cityCode.equals("")) {
                                    continue;
                                }
                                String cityName = JSONUtils.optString(obj, "cityname", "");
                                // A city belongs to a prefecture when its first two characters
                                // equal the code: citycode "12345" lands under "12" and under no
                                // other code.
                                if (prefCode.equals(cityCode.substring(0, 2))) {
                                    cityList.add(new String[]{cityCode, cityName});
                                }
                            }
                            ((CustomApplication)getApplicationContext()).getModel().setWeatherCityList(prefCode, cityList);
                        }
                        // Third link, started only after every weather list has been stored.
                        loadCityData();
                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Last link. It works like loadWeatherCityData but for address cities grouped over
     * SpAppPref.PREF_CODE_INFO, and then builds the form.
     */
    private void loadCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpMng = new HttpManager();

                String result = null;
                try {
                    // use GET
                    result = httpMng.doGet(SpAppURL.GET_CITY_LIST);
                } catch (IOException e1) {
                    Log.e(TAG, e1.getMessage(), e1);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                if (result == null) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray array = new JSONArray(result);
                        int length = array.length();
                        // SpAppPref.PREF_CODE_INFO also drives the adapters in initSpinner_area,
                        // while the weather lists follow AppModel.MAIN_PREF_CODE_INFO for the push
                        // spinners.
                        for (String prefCode : SpAppPref.PREF_CODE_INFO.keySet()) {
                            ArrayList<String[]> cityList = new ArrayList<String[]>();
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = (JSONObject) array.get(i);
                                String cityCode = JSONUtils.optString(obj, "citycode", "");
                                if (cityCode.equals("")) {
                                    continue;
                                }
                                String cityName = JSONUtils.optString(obj, "cityname", "");
                                if (prefCode.equals(cityCode.substring(0, 2))) {
                                    cityList.add(new String[]{cityCode, cityName});
                                }
                            }
                            ((CustomApplication)getApplicationContext()).getModel().setCityList(prefCode, cityList);
                        }
                        // Read back from what loadPrefData stored. An empty list here means the
                        // server sent no row with a prefcode, and that is handled as a server
                        // error.
                        mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
                        if (mPrefList == null || mPrefList.size() == 0) {
                            showServerErrorDialog();
                        } else {
                            // Mirrors the sequence in onCreate: the push spinners and check boxes
                            // come before mServiceMng, and createHomeAlertDialog comes last.
                            initSpinnerPushPref();
                            initCheckBoxMorningPushStatus();
                            initCheckBoxMorningPushYoubi();
                            initSpinnerMorningPushTime();
                            mServiceMng = new ServiceMng(SettingFirstActivity.this);
                            initPicker_birthday();
                            initEditText();
                            initSpinner_area();
                            initSpinner_gender();
                            initSpinner_constellation();
                            initSpinner_newsLink();
                            createHomeAlertDialog();
                        }
                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the push-area prefecture spinner from AppModel.MAIN_PREF_NAME_INFO and one
     * weather-city adapter per entry. Choosing a prefecture swaps the city spinner's adapter and
     * resets it to its first city.
     */
    private void initSpinnerPushPref() {
        //ADAPTER
        PairAdapter adapter = new PairAdapter(this,
                android.R.layout.simple_spinner_item);

        for (Map.Entry<String, String> entry : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            adapter.add(new KeyValuePair(entry.getKey(), entry.getValue()));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //VIEW
        mSpinner_push_pref = (Spinner) findViewById(R.id.setting_push_pref_sp);
        mSpinner_push_pref.setAdapter(adapter);
        mSpinner_push_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The key of the chosen pair is the prefecture code that indexes
                // weatherCityAdapterMap; a code without an adapter leaves the city spinner as it
                // was.
                String prefCode = ((KeyValuePair) mSpinner_push_pref.getSelectedItem()).getKey();
                if (weatherCityAdapterMap.containsKey(prefCode)) {
                    setSpinner(mSpinner_push_city, weatherCityAdapterMap.get(prefCode));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // These adapters have no placeholder row, so after setSpinner the first real city is
        // selected. A prefecture with no cached list gets an empty adapter.
        for (Map.Entry<String, String> entry : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            PairAdapter cityAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
            ArrayList<String[]> cityList = ((CustomApplication)getApplicationContext()).getModel().getWeatherCityList(entry.getKey());
            if (cityList != null) {
                for (int i = 0; i < cityList.size(); i++) {
                    String[] city = cityList.get(i);
                    cityAdapter.add(new KeyValuePair(city[0], city[1]));
                }
            }
            cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
            weatherCityAdapterMap.put(entry.getKey(), cityAdapter);
        }
        mSpinner_push_city = (Spinner) findViewById(R.id.setting_push_city_sp);
        // Starts on the adapter stored under key "33". When the push-pref listener fires, it
        // replaces this with the adapter of the selected prefecture.
        setSpinner(mSpinner_push_city, weatherCityAdapterMap.get("33"));
        mSpinner_push_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Push starts on; no stored value is read, so every visit to this screen starts with the box
     * checked.
     */
    private void initCheckBoxMorningPushStatus() {
        mCheckBox_teiji_push = (CheckBox)findViewById(R.id.setting_push_teiji_cb);
        mCheckBox_teiji_push.setChecked(true);
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
     * skip the request.
     */
    private void checkNotificationPermission() {
        int androidVer = Build.VERSION.SDK_INT;
        if(Build.VERSION_CODES.TIRAMISU <= androidVer){
            if (ContextCompat.checkSelfPermission(SettingFirstActivity.this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SettingFirstActivity.this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    /**
     * The grant result is passed to super only; the form behaves the same whether notifications
     * were allowed or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Every weekday starts checked; as with the push box, no stored value is restored.
	 */
	private void initCheckBoxMorningPushYoubi() {
        mCheckBox_teiji_sun = (CheckBox)findViewById(R.id.setting_teiji_sun_cb);
        mCheckBox_teiji_mon = (CheckBox)findViewById(R.id.setting_teiji_mon_cb);
        mCheckBox_teiji_tue = (CheckBox)findViewById(R.id.setting_teiji_tue_cb);
        mCheckBox_teiji_wed = (CheckBox)findViewById(R.id.setting_teiji_wed_cb);
        mCheckBox_teiji_thu = (CheckBox)findViewById(R.id.setting_teiji_thu_cb);
        mCheckBox_teiji_fri = (CheckBox)findViewById(R.id.setting_teiji_fri_cb);
        mCheckBox_teiji_sat = (CheckBox)findViewById(R.id.setting_teiji_sat_cb);
        mCheckBox_teiji_sun.setChecked(true);
        mCheckBox_teiji_mon.setChecked(true);
        mCheckBox_teiji_tue.setChecked(true);
        mCheckBox_teiji_wed.setChecked(true);
        mCheckBox_teiji_thu.setChecked(true);
        mCheckBox_teiji_fri.setChecked(true);
        mCheckBox_teiji_sat.setChecked(true);
    }

    /**
     * The time spinner's keys are the indices of AppModel.TEIJI_TIME, so a key equals its
     * position. Entry 2 has key "2", update_setting saves it as int 2, and it is restored with
     * setSelection(2).
     */
    private void initSpinnerMorningPushTime() {
        //ADAPTER
        PairAdapter adapter = new PairAdapter(this,
                android.R.layout.simple_spinner_item);

        for (int i = 0; i < AppModel.TEIJI_TIME.length; i++) {
            adapter.add(new KeyValuePair(String.valueOf(i), AppModel.TEIJI_TIME[i]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //VIEW
        mSpinner_teiji_time = (Spinner) findViewById(R.id.setting_teiji_time_sp);
        mSpinner_teiji_time.setAdapter(adapter);
        mSpinner_teiji_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Falls back to position 0 when TEIJI_TIME has never been saved.
        SharedPreferences pref = SpAppPref.getPref(this);
        int timeIndex = pref.getInt("TEIJI_TIME", 0);
        mSpinner_teiji_time.setSelection(timeIndex);
    }

    private void initPicker_birthday() {
        mPicker_birthday = (DatePicker) findViewById(R.id.birthDatePicker);
    }

    /**
     * Looks up the address and contact fields only. createTempData reads their text as it stands,
     * so empty fields are saved as empty strings.
     */
    private void initEditText() {
        mZipcodeText = (EditText) findViewById(R.id.setting_zipcode_edit);
        mCityText = (EditText) findViewById(R.id.setting_city_edit);
        mTownText = (EditText) findViewById(R.id.setting_town_edit);
        mRoomText = (EditText) findViewById(R.id.setting_room_edit);
        mUserNameText = (EditText) findViewById(R.id.setting_user_name_edit);
        mContributionNameText = (EditText) findViewById(R.id.setting_contribution_name_edit);
        mMailText = (EditText) findViewById(R.id.setting_mail_edit);
        mTelText = (EditText) findViewById(R.id.setting_tel_edit);
    }

    /**
     * Builds the address prefecture spinner from mPrefList and a city adapter for each
     * SpAppPref.PREF_CODE_INFO entry. A prefecture whose position has an adapter shows the city
     * spinner; any other shows the free-text city field.
     */
    private void initSpinner_area() {
        mSpinner_pref = (Spinner) findViewById(R.id.setting_pref_sp);

        //ADAPTER Pref
        PairAdapter pref_adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        for (int i = 0; i < mPrefList.size(); i++) {
            String[] pref = mPrefList.get(i);
            pref_adapter.add(new KeyValuePair(pref[0], pref[1]));
        }

        pref_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //VIEW Pref
        mSpinner_pref.setAdapter(pref_adapter);
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Looks up by position, not by prefecture code, so the PREF_CODE_INFO values have
                // to equal the positions of their prefectures in mPrefList.
                if (mCityAdapterMap.containsKey(position)) {
                    setSpinner(mSpinner_city, mCityAdapterMap.get(position));
                    mSpinner_city.setVisibility(View.VISIBLE);
                    mCityText.setVisibility(View.GONE);
                } else {
                    mSpinner_city.setVisibility(View.GONE);
                    mCityText.setVisibility(View.VISIBLE);
                    // Resetting the hidden spinner to its placeholder makes createTempData store
                    // CITY_CODE "" and keep CITY_NAME from the text field.
                    mSpinner_city.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Every adapter starts with the placeholder, so a prefecture with no cached cities still
        // gets a one-row spinner.
        for (Map.Entry<String, Integer> entry : SpAppPref.PREF_CODE_INFO.entrySet()) {
            PairAdapter cityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
            cityAdapter.add(new KeyValuePair("", "市町村"));
            ArrayList<String[]> cityList = ((CustomApplication)getApplicationContext()).getModel().getCityList(entry.getKey());
            if (cityList != null) {
                for (int i = 0; i < cityList.size(); i++) {
                    String[] city = cityList.get(i);
                    cityAdapter.add(new KeyValuePair(city[0], city[1]));
                }
            }
            cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
            mCityAdapterMap.put(entry.getValue(), cityAdapter);
        }
        mSpinner_city = (Spinner) findViewById(R.id.setting_city_sp);
        // Opens on the adapter for SpAppPref.PREF_POS, which matches the pref selection made at
        // the end of this method.
        setSpinner(mSpinner_city, mCityAdapterMap.get(SpAppPref.PREF_POS));
        mSpinner_city.setSelection(0);
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Done last, after mSpinner_city exists, because the pref listener uses mSpinner_city and
        // mCityText when it fires.
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);
    }

    /**
     * Every adapter swap goes through here, so the first row is selected right after: the
     * placeholder for address cities, or the first city for push cities.
     */
    private void setSpinner(Spinner spinner, PairAdapter adapter) {
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    private void initSpinner_gender() {
        //ADAPTER
        PairAdapter adapter = new PairAdapter(this,
                android.R.layout.simple_spinner_item);
        // Entries come from GenderType.getList(); an item with a blank key is saved as an empty
        // GENDER_KEY.
        adapter.addAll(GenderType.getList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //VIEW
        mSpinner_gender = (Spinner) findViewById(R.id.setting_gender_sp);
        mSpinner_gender.setAdapter(adapter);
        mSpinner_gender.setSelection(0);
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Lists AppModel.NEWS_LINK_INFO in the map's iteration order, and the same order turns a
     * stored key back into a position below.
     */
    private void initSpinner_newsLink() {
        //ADAPTER
        PairAdapter adapter = new PairAdapter(this,
                android.R.layout.simple_spinner_item);

        for (Map.Entry<String, String> entry : AppModel.NEWS_LINK_INFO.entrySet()) {
            adapter.add(new KeyValuePair(entry.getKey(), entry.getValue()));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //VIEW
        mSpinner_newsLink = (Spinner) findViewById(R.id.setting_news_link_sp);
        mSpinner_newsLink.setAdapter(adapter);
        mSpinner_newsLink.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // An unknown or missing key leaves the spinner on its first entry.
        SharedPreferences pref = SpAppPref.getPref(this);
        String selectedKey = pref.getString("NEWS_LINK", "");
        // The stored value is an area code (a key of NEWS_LINK_INFO); its position follows the map's order.
        if (AppModel.NEWS_LINK_INFO.containsKey(selectedKey))
            mSpinner_newsLink.setSelection(new ArrayList<String>(AppModel.NEWS_LINK_INFO.keySet()).indexOf(selectedKey));
    }

    /**
     * 設定入力確定ボタン
     */
    private void sendSettings() {
        // Snapshot of the form taken before any request starts; the background task reads this
        // map, not the views.
        final Map<String, Object> tempData = createTempData();

        SharedPreferences pref = SpAppPref.getPref(this);
        // An empty token sends nothing to the server and saves right away.
        final String token = pref.getString("PUSH_TOKEN", "");
        // With a push token, the settings are saved locally only after the server replies with
        // parseable JSON. A null or non-JSON reply shows the error dialog and moves on to
        // MainActivity without saving.
        if (!token.equals("")) {
            // createTempData always puts Boolean true under PUSH_STATUS, so status is the string
            // "true".
            final String status = tempData.get("PUSH_STATUS").toString();
            final String cityCode = tempData.get("PUSH_CITY_CODE").toString();

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // USER_ID and USER_KEY go as separate form fields beside the JSON and default
                    // to "" when not yet stored.
                    SharedPreferences pref = SpAppPref.getPref(SettingFirstActivity.this);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("user_id", pref.getString("USER_ID", ""));
                    map.put("user_key", pref.getString("USER_KEY", ""));
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("token", token);
                        obj.put("status", tempData.get("PUSH_STATUS"));
                        // The receive window is fixed to the whole day, and the same values are
                        // written to PUSH_START_TIME and PUSH_END_TIME on success.
                        obj.put("rcvstart", "00:00");
                        obj.put("rcvend", "24:00");
                        obj.put("citycode", cityCode);
                        obj.put("asaichi_push", tempData.get("PUSH_TEIJI"));
                        obj.put("asaichi_sun", tempData.get("TEIJI_SUN"));
                        obj.put("asaichi_mon", tempData.get("TEIJI_MON"));
                        obj.put("asaichi_tue", tempData.get("TEIJI_TUE"));
                        obj.put("asaichi_wed", tempData.get("TEIJI_WED"));
                        obj.put("asaichi_thu", tempData.get("TEIJI_THU"));
                        obj.put("asaichi_fri", tempData.get("TEIJI_FRI"));
                        obj.put("asaichi_sat", tempData.get("TEIJI_SAT"));
                        obj.put("asaichi_time", tempData.get("TEIJI_TIME"));
                        // Adds the ServiceMng-managed fields from the same tempData that
                        // update_setting later passes to mServiceMng.putEditor.
                        ServiceMng.putJson(obj, tempData);
                    } catch (JSONException e) {
                        // A failure here only logs; the fields put before it are still posted.
                        e.printStackTrace();
                    }
                    // The whole settings object travels as one string field named "data".
                    map.put("data", obj.toString());

                    HttpManager httpMng = new HttpManager();

                    String result = null;
                    // doPost sends the map encoded as UTF-8; an IOException leaves result null,
                    // which leads to the server error dialog.
                    try {
                        // use JSON Data
                        result = httpMng.doPost(SpAppURL.REG_PUSH_TOKEN, map, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        // Dialogs need a live window, so a reply that arrives after the activity
                        // closed is dropped.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        createServerErrorDialog().show();
                    } else {
                        try {
                            JSONObject obj = new JSONObject(result);
                            // The reply's content is not read, and only a JSON object passes: a
                            // reply such as "[]" throws here and shows the error dialog instead of
                            // saving.
                            SharedPreferences.Editor editor = SpAppPref.getPref(SettingFirstActivity.this).edit();
                            editor.putString("PUSH_STATUS", status);
                            editor.putString("PUSH_START_TIME", "00:00");
                            editor.putString("PUSH_END_TIME", "24:00");
                            // update_setting writes PUSH_STATUS again from tempData, which is the
                            // same "true" as status.
                            update_setting(editor, tempData);
                            // commit writes synchronously before the dialog appears, so
                            // MainActivity, started from that dialog, sees HAS_FIRST_SETTING.
                            editor.commit();

                            // The settings are already committed at this point; only the
                            // confirmation is skipped when the activity is closing.
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            createSaveDialog();
                            mSaveDialog.show();
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            createServerErrorDialog().show();
                        }

                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without a token nothing reaches the server; the save and the confirmation happen at
            // once on the main thread.
            SharedPreferences.Editor editor = pref.edit();

            update_setting(editor, tempData);

            editor.commit();
            createSaveDialog();
            mSaveDialog.show();
        }
    }
    /**
     * Used when the settings post fails. OK moves on to MainActivity with nothing saved, and since
     * the dialog cannot be cancelled, OK is the only way out.
     */
    private AlertDialog createServerErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage(R.string.msg_network_ng_3);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(SettingFirstActivity.this, MainActivity.class);
                startActivity(myIntent);
                finish();
            }
        });
        return alert.create();
    }

    /**
     * ホーム画面に戻る確認ダイアログ作成
     */
    private void createHomeAlertDialog() {
        // Built last during form setup. onKeyDown shows it for the back key, and its OK leaves the
        // screen without saving.
        mDispHomeDialog = new AlertDialog.Builder(this);
        mDispHomeDialog.setTitle(R.string.title_warning);
        mDispHomeDialog.setMessage(R.string.backhome_alert_msg_settings);
        mDispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        mDispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mDispHomeDialog.create();
    }

    private void createInputErrAlertDialog() {
        // Takes its message from mInputErrMsg at build time. OK only closes the dialog, leaving
        // the typed address in place for editing.
        mInputErrDialog = new AlertDialog.Builder(this);
        mInputErrDialog.setMessage(mInputErrMsg);
        mInputErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mInputErrDialog.create();
    }

    /**
     * 保存完了ダイアログ作成
     */
    private void createSaveDialog() {
        // OK starts MainActivity and finishes this activity, so going back from MainActivity does
        // not return to setup.
        mSaveDialog = new AlertDialog.Builder(this);
        mSaveDialog.setMessage(R.string.msg_save_comp);
        mSaveDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(SettingFirstActivity.this, MainActivity.class);
                startActivity(myIntent);
                finish();
            }
        });
        mSaveDialog.create();
    }

    /**
     * A placeholder "星座" with key "" sits at position 0, so name i of CONSTELLATION is at position
     * i+1 with key i+1.
     */
    private void initSpinner_constellation() {
        //ADAPTER
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", "星座"));

        for (int i = 0; i < CONSTELLATION.length; i++) {
            adapter.add(new KeyValuePair(String.valueOf(i + 1), CONSTELLATION[i]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //VIEW
        mSpinner_constellation = (Spinner) findViewById(R.id.setting_constellation_sp);
        mSpinner_constellation.setAdapter(adapter);
        mSpinner_constellation.setSelection(0);
        mSpinner_constellation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SharedPreferences pref = SpAppPref.getPref(this);
        String selectedKey = pref.getString("CONSTELLATION_CODE", "");
        // Stored codes are zero-padded, which parseInt accepts: "05" parses to 5, the position of
        // the fifth name. A blank value keeps the placeholder.
        if (!StringUtils.isEmptyTrm(selectedKey))
            mSpinner_constellation.setSelection(Integer.parseInt(selectedKey));
    }

    /**
     * editorに設定情報の変更内容を格納する
     *
     * @param editor    SharedPreferencesのEditor
     * @param tempData  変更情報データ
     */
    private void update_setting(SharedPreferences.Editor editor, Map<String, Object> tempData) {

        // createTempData puts each key read below except CITY_CODE, and toString turns each value
        // into the stored form.
        editor.putString("PUSH_STATUS", tempData.get("PUSH_STATUS").toString());
        editor.putString("PUSH_PREF_CODE", tempData.get("PUSH_PREF_CODE").toString());
        editor.putString("PUSH_CITY_CODE", tempData.get("PUSH_CITY_CODE").toString());
        // CITY_CODE is absent only when mSpinner_city was never built; in that case any earlier
        // stored CITY_CODE is left as it was.
        if (tempData.containsKey("CITY_CODE"))
            editor.putString("CITY_CODE", tempData.get("CITY_CODE").toString());
        // The Boolean values round-trip through toString: true becomes "true" and parses back to
        // true.
        editor.putBoolean("PUSH_TEIJI", new Boolean(tempData.get("PUSH_TEIJI").toString()));
        editor.putBoolean("TEIJI_SUN", new Boolean(tempData.get("TEIJI_SUN").toString()));
        editor.putBoolean("TEIJI_MON", new Boolean(tempData.get("TEIJI_MON").toString()));
        editor.putBoolean("TEIJI_TUE", new Boolean(tempData.get("TEIJI_TUE").toString()));
        editor.putBoolean("TEIJI_WED", new Boolean(tempData.get("TEIJI_WED").toString()));
        editor.putBoolean("TEIJI_THU", new Boolean(tempData.get("TEIJI_THU").toString()));
        editor.putBoolean("TEIJI_FRI", new Boolean(tempData.get("TEIJI_FRI").toString()));
        editor.putBoolean("TEIJI_SAT", new Boolean(tempData.get("TEIJI_SAT").toString()));
        // Holds the time spinner's key, an index string such as "3", stored as int 3.
        editor.putInt("TEIJI_TIME", new Integer(tempData.get("TEIJI_TIME").toString()));
        mServiceMng.putEditor(editor, tempData);

        editor.putString("ZIP_CODE", tempData.get("ZIP_CODE").toString());
        editor.putString("PREF_CODE", tempData.get("PREF_CODE").toString());
        editor.putString("PREF_NAME", tempData.get("PREF_NAME").toString());
		editor.putString("CITY", tempData.get("CITY").toString());
		editor.putString("CITY_NAME", tempData.get("CITY_NAME").toString());
		editor.putString("TOWN", tempData.get("TOWN").toString());
		editor.putString("ROOM", tempData.get("ROOM").toString());
        editor.putString("USER_NAME", tempData.get("USER_NAME").toString());
        editor.putString("CONTRIBUTION_NAME", tempData.get("CONTRIBUTION_NAME").toString());
        editor.putString("MAIL", tempData.get("MAIL").toString());
        editor.putString("TEL", tempData.get("TEL").toString());
        editor.putString("CONSTELLATION_CODE", tempData.get("CONSTELLATION_CODE").toString());
        editor.putString("CONSTELLATION", tempData.get("CONSTELLATION").toString());
        editor.putString("GENDER_KEY", tempData.get("GENDER_KEY").toString());
        editor.putString("YEAR_OF_BIRTH", tempData.get("YEAR_OF_BIRTH").toString());
        editor.putString("NEWS_LINK", tempData.get("NEWS_LINK").toString());

        // 設定初期入力の完了
        editor.putString("HAS_FIRST_SETTING", "1");
        editor.putInt("OPENED_APP_VERSION", AppVersion.getVersionCode(getApplication()));

    }

    /**
     * 設定画面の項目の入力情報を格納する
     */
    private Map<String, Object> createTempData() {
        // Reads every field into a map keyed by preference name. The birth date is the year
        // followed by the zero-padded month and day; DatePicker months start at 0, so 5 March 1990
        // gives month 2 + 1 and "19900305".
        Map<String, Object> tempData = new HashMap<String, Object>();

        // Push status is always on; no control on this screen turns it off.
        tempData.put("PUSH_STATUS", true);

        KeyValuePair pref = (KeyValuePair) mSpinner_push_pref.getSelectedItem();
        // A blank key becomes ""; any other key passes through unchanged.
        if (StringUtils.isEmptyTrm(pref.getKey())) {
            tempData.put("PUSH_PREF_CODE", "");
        } else {
            tempData.put("PUSH_PREF_CODE", pref.getKey());
        }

        // Push city code of weather
        KeyValuePair city = (KeyValuePair) mSpinner_push_city.getSelectedItem();
        if (StringUtils.isEmptyTrm(city.getKey())) {
            tempData.put("PUSH_CITY_CODE", "");
        } else {
            tempData.put("PUSH_CITY_CODE", city.getKey());
        }

        tempData.put("PUSH_TEIJI", mCheckBox_teiji_push.isChecked());

        tempData.put("TEIJI_SUN", mCheckBox_teiji_sun.isChecked());
        tempData.put("TEIJI_MON", mCheckBox_teiji_mon.isChecked());
        tempData.put("TEIJI_TUE", mCheckBox_teiji_tue.isChecked());
        tempData.put("TEIJI_WED", mCheckBox_teiji_wed.isChecked());
        tempData.put("TEIJI_THU", mCheckBox_teiji_thu.isChecked());
        tempData.put("TEIJI_FRI", mCheckBox_teiji_fri.isChecked());
        tempData.put("TEIJI_SAT", mCheckBox_teiji_sat.isChecked());
        KeyValuePair time = (KeyValuePair) mSpinner_teiji_time.getSelectedItem();
        // The keys here are index strings built by initSpinnerMorningPushTime, so valueOf always
        // gets a number from this adapter.
        tempData.put("TEIJI_TIME", Integer.valueOf(time.getKey()));

        // ServiceMng adds its own fields at this point, before the address fields.
        mServiceMng.putData(tempData);

        tempData.put("ZIP_CODE", mZipcodeText.getText().toString());

        // Pref code
        if (mSpinner_pref != null) {
            KeyValuePair prefObj = (KeyValuePair) mSpinner_pref.getSelectedItem();
            int selPref = Integer.parseInt(prefObj.getKey());
            tempData.put("PREF_CODE", String.format("%1$02d", selPref));
            tempData.put("PREF_NAME", prefObj.getValue());
        } else {
            // Fallback used only when the pref spinner was never built.
            tempData.put("PREF_CODE", String.valueOf(32));
            tempData.put("PREF_NAME", "");
        }

        // CITY_NAME starts as the typed city text; the city spinner block below replaces it only
        // when a real city row is selected.
        tempData.put("CITY", mCityText.getText().toString());
        tempData.put("CITY_NAME", mCityText.getText().toString());

        // Pref code and name
        if (mSpinner_pref != null) {
            // This later pass sets the final PREF_CODE and PREF_NAME: the selected row's key and
            // name as given, whenever the key is non-blank.
            KeyValuePair prefObj = (KeyValuePair) mSpinner_pref.getSelectedItem();
            if (StringUtils.isEmptyTrm(prefObj.getKey())) {
                tempData.put("PREF_CODE", "");
            } else {
                tempData.put("PREF_CODE", prefObj.getKey());
                tempData.put("PREF_NAME", prefObj.getValue());
            }
        }
        if (mSpinner_city != null) {
            // city code
            KeyValuePair cityObj = (KeyValuePair) mSpinner_city.getSelectedItem();
            // The "市町村" placeholder has key "", so choosing it stores CITY_CODE "" and keeps the
            // typed text as CITY_NAME.
            if (StringUtils.isEmptyTrm(cityObj.getKey())) {
                tempData.put("CITY_CODE", "");
            } else {
                tempData.put("CITY_CODE", cityObj.getKey());
                tempData.put("CITY_NAME", cityObj.getValue());
            }
        }

        tempData.put("TOWN", mTownText.getText().toString());

        tempData.put("ROOM", mRoomText.getText().toString());

        tempData.put("USER_NAME", mUserNameText.getText().toString());

        tempData.put("CONTRIBUTION_NAME", mContributionNameText.getText().toString());

        tempData.put("MAIL", mMailText.getText().toString());

        tempData.put("TEL", mTelText.getText().toString());

        // 星座
        KeyValuePair constellationObj = (KeyValuePair) mSpinner_constellation.getSelectedItem();
        if (StringUtils.isEmptyTrm(constellationObj.getKey())) {
            tempData.put("CONSTELLATION_CODE", "");
            tempData.put("CONSTELLATION", "");
        } else {
            // Keys "1" to "12" become "01" to "12", which initSpinner_constellation parses back
            // into positions.
            tempData.put("CONSTELLATION_CODE", String.format("%1$02d", Integer.parseInt(constellationObj.getKey())));
            tempData.put("CONSTELLATION", constellationObj.getValue());
        }

        // 性別
        KeyValuePair spGenderItem = (KeyValuePair) mSpinner_gender.getSelectedItem();
        // Only the key is stored, not the gender's display name.
        if (StringUtils.isEmptyTrm(spGenderItem.getKey())) {
            tempData.put("GENDER_KEY", "");
        } else {
            // key=性別，val=性別名
            tempData.put("GENDER_KEY", spGenderItem.getKey());
        }

        // 年、月、日
        tempData.put("YEAR_OF_BIRTH", String.valueOf(mPicker_birthday.getYear())
                + String.format("%1$02d", mPicker_birthday.getMonth() + 1)
                + String.format("%1$02d", mPicker_birthday.getDayOfMonth()));

        // NEWS_LINK
        KeyValuePair newsLinkItem = (KeyValuePair) mSpinner_newsLink.getSelectedItem();
        // The key is stored unchanged, and initSpinner_newsLink finds its position by that key on
        // the next visit.
        tempData.put("NEWS_LINK", newsLinkItem.getKey());

        return tempData;
    }

    /**
     * 戻るキーを押したときの処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before the form is built the back key acts as usual; afterwards it asks for confirmation
        // and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDispHomeDialog == null) {
                return super.onKeyDown(keyCode, event);
            } else {
                mDispHomeDialog.show();
                return true;
            }
        }

        // Keys other than back return false without reaching super.onKeyDown, so the activity does
        // no default handling for them.
        return false;
    }

}
