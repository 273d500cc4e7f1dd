/*
 * Shows and saves the notification settings: whether pushes are received, a prefecture and city
 * for them, and a scheduled notification with seven day switches and a time. The form needs
 * per-prefecture city lists cached in the app model. When the list for code "33" is missing or
 * empty, all lists are downloaded first and the form is built afterwards. Pressing OK reads the
 * widgets into one map, which is both sent to the server as JSON and written to shared
 * preferences, and ServiceMng adds its own entries to the map, the JSON and the preferences.
 * Without a stored push token the map is only saved locally; with one, it is saved only after the
 * POST returns a response.
 */
package jp.co.taltaza.parkksbapp;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.SaveSettingDialog;
import mylib.StringUtils;
import mylib.ViewUtils;
import mylib.setting.ServiceMng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知受取設定画面
 */
public class SettingNotificationActivity extends BaseAppCompatActivity {
    static final String TAG = "SettingNotification";
    static final boolean DEBUG = false;

    private CheckBox mCheckBox_push_status;
    private Spinner mSpinner_push_pref;
    private Spinner mSpinner_push_city;
    /**
     * Builder for a confirm dialog whose OK closes the screen; it is set up by
     * createHomeAlertDialog while the form is built.
     */
    AlertDialog.Builder mDispHomeDialog;

    PairAdapter mPushCityAdapter;
    /**
     * True until the prefecture spinner's first selection callback. That callback is swallowed so
     * the city list and city restored during setup are not replaced.
     */
    Boolean isFirstCitySet = true;

    private CheckBox mCheckBox_teiji_push;
    private CheckBox mCheckBox_teiji_sun;
    private CheckBox mCheckBox_teiji_mon;
    private CheckBox mCheckBox_teiji_tue;
    private CheckBox mCheckBox_teiji_wed;
    private CheckBox mCheckBox_teiji_thu;
    private CheckBox mCheckBox_teiji_fri;
    private CheckBox mCheckBox_teiji_sat;
    private Spinner mSpinner_teiji_time;
    /**
     * Assigned as the last step of both form-building paths, so a non-null value means every
     * widget field is already set; createTempData and update_setting both rely on it.
     */
    private ServiceMng mServiceMng;

    /**
     * One city adapter per prefecture code, filled in initSpinnerPushPref. Switching prefecture
     * swaps the matching adapter into the city spinner instead of rebuilding it.
     */
    Map<String, PairAdapter> weatherCityAdapterMap = new HashMap<>();
    private ArrayList<String[]> mPushCityList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_notification);

        View btnSendSettings = findViewById(R.id.setting_ok_btn);
        btnSendSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be saved until the form has been built.
                if (mServiceMng == null) {
                    return;
                }
                ViewUtils.protect(v);
                sendSettings();
            }
        });

        //都市名リストが存在するかを確認
        AppModel model = ((CustomApplication)getApplicationContext()).getModel();
        // Code "33" stands for the whole cache: loadWeatherCityData stores a list for every
        // prefecture in one pass, so a present "33" list is taken to mean the rest are cached too.
        // An empty "33" list also triggers a download.
        ArrayList<String[]> mWeatherCityList = model.getWeatherCityList("33");
        if (mWeatherCityList == null || mWeatherCityList.size() == 0) {
            //地域ごとの天気都市リスト格納用AsyncTask呼び出し
            loadWeatherCityData();
        } else {
            // Same build order as at the end of loadWeatherCityData. initCheckBox_push_teiji can
            // run before the day boxes exist because its listener touches them only on a click.
            initCheckBox_status();
            initSpinnerPushPref();
            //Home Alert Dialog
            createHomeAlertDialog();
            initCheckBox_push_teiji();
            initCheckBox_teiji_sun();
            initCheckBox_teiji_mon();
            initCheckBox_teiji_tue();
            initCheckBox_teiji_wed();
            initCheckBox_teiji_thu();
            initCheckBox_teiji_fri();
            initCheckBox_teiji_sat();
            initSpinner_teiji_time();
            mServiceMng = new ServiceMng(this);
        }

		/* Set Header Back Btn Listener */
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initCheckBox_status() {
        //通知受取チェックボックス
        mCheckBox_push_status = (CheckBox)findViewById(R.id.setting_push_status_cb);
        String pushStatus = SpAppPref.getPref(this).getString("PUSH_STATUS", "");
        // "true"/"false" is written by this screen and SettingFirst, "1" by SpAppMessagingService;
        // the default "" and any other stored text leave the box unchecked.
        Boolean b = new Boolean(pushStatus) || "1".equals(pushStatus);
        mCheckBox_push_status.setChecked(b);
    }

    /**
     * Builds the prefecture spinner and one city adapter per prefecture, then restores the stored
     * prefecture and city.
     */
    private void initSpinnerPushPref() {
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        SharedPreferences pref = SpAppPref.getPref(this);
        // Defaults to prefecture "33" and no city. When a stored code is not found, select1 or
        // select2 stays 0, the first item.
        String push_pref_code = pref.getString("PUSH_PREF_CODE", "33");
        String push_city_code = pref.getString("PUSH_CITY_CODE", "");
        int index = 0;
        int select1 = 0;
        // Spinner positions follow the map's iteration order, so select1 is the count of entries
        // met before the stored code; for example, a match on the third entry gives 2.
        for (Map.Entry<String, String> entry : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            KeyValuePair kv = new KeyValuePair(entry.getKey(), entry.getValue());
            adapter.add(kv);
            if (push_pref_code.equals(entry.getKey())) {
                select1 = index;
            }
            index++;
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_push_pref = (Spinner)findViewById(R.id.setting_push_pref_sp);
        mSpinner_push_pref.setAdapter(adapter); // set adapter to spinner
        mSpinner_push_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each later selection swaps in the chosen prefecture's city adapter, which also
                // drops the current city choice. A prefecture without an adapter leaves the
                // previous city list showing.
                if (isFirstCitySet) {
                    isFirstCitySet = false;
                } else {
                    KeyValuePair kv = (KeyValuePair)mSpinner_push_pref.getSelectedItem();
                    String key = kv.getKey();
                    if (weatherCityAdapterMap.containsKey(key)) {
                        setSpinner(mSpinner_push_city, weatherCityAdapterMap.get(key));
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        int select2 = 0;
        // An adapter is built for each prefecture and is empty when the model holds no list for
        // it. select2 is shared by all of them, so it ends as the position of the stored city code
        // within whichever list holds it, with the last match winning.
        for (Map.Entry<String, String> entry : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            PairAdapter adapterCity = new PairAdapter(this, android.R.layout.simple_spinner_item);
            AppModel model = ((CustomApplication)getApplicationContext()).getModel();
            ArrayList<String[]> mCityList = model.getWeatherCityList(entry.getKey());
            if (mCityList != null) {
                for (int i = 0; i < mCityList.size(); i++) {
                    String[] strArray = mCityList.get(i);
                    // Each cached entry is {city code, city name}, the layout loadWeatherCityData
                    // stores.
                    KeyValuePair kvCity = new KeyValuePair(strArray[0], strArray[1]);
                    adapterCity.add(kvCity);
                    if (kvCity.getKey().equals(push_city_code)) {
                        select2 = i;
                    }
                }
            }
            adapterCity.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

            weatherCityAdapterMap.put(entry.getKey(), adapterCity);
        }
        mSpinner_push_city = (Spinner)findViewById(R.id.setting_push_city_sp);
        setSpinner(mSpinner_push_city, weatherCityAdapterMap.get("33")); // set adapter to spinner
        mSpinner_push_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        //都市のアダプター
        mSpinner_push_city.setAdapter(weatherCityAdapterMap.get("33"));
        // The adapter left showing is the stored prefecture's. select2 is applied to it below,
        // which is only meaningful because the stored city was searched by its code.
        PairAdapter adapterCity = weatherCityAdapterMap.get(push_pref_code);
        setSpinner(mSpinner_push_city, adapterCity); // set adapter to spinner
        // The prefecture spinner's first selection callback arrives after this setup;
        // isFirstCitySet turns it into a no-op, so the city selection set on the next line is
        // kept.
        mSpinner_push_pref.setSelection(select1);
        mSpinner_push_city.setSelection(select2);
    }

    private void initCheckBox_push_teiji() {
        //自動通知チェックボックス
        mCheckBox_teiji_push = (CheckBox)findViewById(R.id.setting_push_teiji_cb);
        // Defaults to off, while each day box defaults to on.
        Boolean status = SpAppPref.getPref(SettingNotificationActivity.this).getBoolean("PUSH_TEIJI", false);
        mCheckBox_teiji_push.setChecked(status);
        mCheckBox_teiji_push.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A click on this box forces all seven day boxes to its new state. Each day can
                // still be changed on its own afterwards, and this box is never updated from the
                // days.
                if (mCheckBox_teiji_push.isChecked()) {
                    //自動通知ONの場合、全曜日をONにする
                    mCheckBox_teiji_sun.setChecked(true);
                    mCheckBox_teiji_mon.setChecked(true);
                    mCheckBox_teiji_tue.setChecked(true);
                    mCheckBox_teiji_wed.setChecked(true);
                    mCheckBox_teiji_thu.setChecked(true);
                    mCheckBox_teiji_fri.setChecked(true);
                    mCheckBox_teiji_sat.setChecked(true);
                } else {
                    //自動通知OFFの場合、全曜日をOFFにする
                    mCheckBox_teiji_sun.setChecked(false);
                    mCheckBox_teiji_mon.setChecked(false);
                    mCheckBox_teiji_tue.setChecked(false);
                    mCheckBox_teiji_wed.setChecked(false);
                    mCheckBox_teiji_thu.setChecked(false);
                    mCheckBox_teiji_fri.setChecked(false);
                    mCheckBox_teiji_sat.setChecked(false);

                }

            }
        });
    }

    /**
     * Like the six methods below, shows the stored day flag and is checked when nothing has been
     * saved yet.
     */
    private void initCheckBox_teiji_sun() {
        //日曜チェックボックス
        mCheckBox_teiji_sun = (CheckBox)findViewById(R.id.setting_teiji_sun_cb);
        Boolean status = SpAppPref.getPref(SettingNotificationActivity.this).getBoolean("TEIJI_SUN", true);
        mCheckBox_teiji_sun.setChecked(status);
    }

    private void initCheckBox_teiji_mon() {
        //月曜チェックボックス
        mCheckBox_teiji_mon = (CheckBox)findViewById(R.id.setting_teiji_mon_cb);
        Boolean status = SpAppPref.getPref(SettingNotificationActivity.this).getBoolean("TEIJI_MON", true);
        mCheckBox_teiji_mon.setChecked(status);
    }

    private void initCheckBox_teiji_tue() {
        //火曜チェックボックス
        mCheckBox_teiji_tue = (CheckBox)findViewById(R.id.setting_teiji_tue_cb);
        Boolean status = SpAppPref.getPref(SettingNotificationActivity.this).getBoolean("TEIJI_TUE", true);
        mCheckBox_teiji_tue.setChecked(status);
    }

    private void initCheckBox_teiji_wed() {
        //水曜チェックボックス
        mCheckBox_teiji_wed = (CheckBox)findViewById(R.id.setting_teiji_wed_cb);
        Boolean status = SpAppPref.getPref(SettingNotificationActivity.this).getBoolean("TEIJI_WED", true);
        mCheckBox_teiji_wed.setChecked(status);
    }

    private void initCheckBox_teiji_thu() {
        //木曜チェックボックス
        mCheckBox_teiji_thu = (CheckBox)findViewById(R.id.setting_teiji_thu_cb);
        Boolean status = SpAppPref.getPref(SettingNotificationActivity.this).getBoolean("TEIJI_THU", true);
        mCheckBox_teiji_thu.setChecked(status);
    }

    private void initCheckBox_teiji_fri() {
        //金曜チェックボックス
        mCheckBox_teiji_fri = (CheckBox)findViewById(R.id.setting_teiji_fri_cb);
        Boolean status = SpAppPref.getPref(SettingNotificationActivity.this).getBoolean("TEIJI_FRI", true);
        mCheckBox_teiji_fri.setChecked(status);
    }

    private void initCheckBox_teiji_sat() {
        //土曜チェックボックス
        mCheckBox_teiji_sat = (CheckBox)findViewById(R.id.setting_teiji_sat_cb);
        Boolean status = SpAppPref.getPref(SettingNotificationActivity.this).getBoolean("TEIJI_SAT", true);
        mCheckBox_teiji_sat.setChecked(status);
    }

    private void initSpinner_teiji_time() {

        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // Keys are the positions "0", "1", … as text and labels come from TEIJI_TIME, so the
        // stored TEIJI_TIME preference is a position, not a time; for example, picking the fourth
        // entry saves 3.
        for(int i = 0; i < AppModel.TEIJI_TIME.length; i++){
            KeyValuePair kv = new KeyValuePair(String.valueOf(i), AppModel.TEIJI_TIME[i]);
            adapter.add(kv);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_teiji_time = (Spinner)findViewById(R.id.setting_teiji_time_sp);
        mSpinner_teiji_time.setAdapter(adapter); // set adapter to spinner
        mSpinner_teiji_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Defaults to position 1, the second entry, when nothing has been saved.
        int index = SpAppPref.getPref(SettingNotificationActivity.this).getInt("TEIJI_TIME", 1);

        mSpinner_teiji_time.setSelection(index);
    }

    private void setSpinner(Spinner spinner, PairAdapter adapter) {
        spinner.setAdapter(adapter); // set adapter to spinner
    }

    /**
     * Writes the map from createTempData to preferences in one commit. PUSH_STATUS holds a
     * Boolean, so it is stored as the text "true" or "false", the form initCheckBox_status reads.
     * The day flags and PUSH_TEIJI are parsed back from text and stored as real booleans. The
     * receive window is always written as the whole day, matching the rcvstart and rcvend sent to
     * the server.
     */
    private void update_setting( Map <String, Object> tmpSettingData) {

        SharedPreferences.Editor editor = SpAppPref.getPref(SettingNotificationActivity.this).edit();
        editor.putString("PUSH_STATUS", tmpSettingData.get("PUSH_STATUS").toString());
        //通知時間帯（start）
        editor.putString("PUSH_START_TIME", "00:00");
        //通知時間帯（end）
        editor.putString("PUSH_END_TIME", "24:00");

        // 都道府県
        editor.putString("PUSH_PREF_CODE", tmpSettingData.get("PUSH_PREF_CODE").toString());
        // 都市
        editor.putString("PUSH_CITY_CODE", tmpSettingData.get("PUSH_CITY_CODE").toString());
        //自動受信
        editor.putBoolean("PUSH_TEIJI", new Boolean(tmpSettingData.get("PUSH_TEIJI").toString()));
        //日曜
        editor.putBoolean("TEIJI_SUN", new Boolean(tmpSettingData.get("TEIJI_SUN").toString()));
        //月曜
        editor.putBoolean("TEIJI_MON", new Boolean(tmpSettingData.get("TEIJI_MON").toString()));
        //火曜
        editor.putBoolean("TEIJI_TUE", new Boolean(tmpSettingData.get("TEIJI_TUE").toString()));
        //水曜
        editor.putBoolean("TEIJI_WED", new Boolean(tmpSettingData.get("TEIJI_WED").toString()));
        //木曜
        editor.putBoolean("TEIJI_THU", new Boolean(tmpSettingData.get("TEIJI_THU").toString()));
        //金曜
        editor.putBoolean("TEIJI_FRI", new Boolean(tmpSettingData.get("TEIJI_FRI").toString()));
        //土曜
        editor.putBoolean("TEIJI_SAT", new Boolean(tmpSettingData.get("TEIJI_SAT").toString()));
        //天気予報通知時間
        editor.putInt("TEIJI_TIME", new Integer(tmpSettingData.get("TEIJI_TIME").toString()));

        // ServiceMng writes preferences for its own entries in the map on the same editor, so they
        // are committed together with the rest.
        mServiceMng.putEditor(editor, tmpSettingData);

        //天気取得日時をクリア
        editor.remove("GetWeatherDate");

        // commit writes synchronously, so the values are in place before the save dialog appears;
        // its boolean result is not checked.
        editor.commit();
    }

    /*==============================================*
     * 通知受取設定情報送信メソッド
     *==============================================*/
    private void sendSettings() {

        // The widgets are read here on the UI thread, before the background task starts.
        // update_setting later writes this same map, so the server and the preferences receive
        // identical values.
        final Map <String, Object> tmpSettingData = createTempData();

        final String token = SpAppPref.getPref(this).getString("PUSH_TOKEN", "");

        // Without a push token nothing is sent, and the settings are saved locally at once.
        if (!token.equals("")) {

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Preferences read here still hold the last committed values, not the new form
                    // values.
                    SharedPreferences pref = SpAppPref.getPref(SettingNotificationActivity.this);

                    // Create parameter.
                    String strUrl = SpAppURL.REG_PUSH_TOKEN;
                    HashMap<String,String> data = new HashMap<String,String>();
                    data.put("user_id", pref.getString("USER_ID", ""));
                    data.put("user_key", pref.getString("USER_KEY", ""));
                    JSONObject json = new JSONObject();
                    // status is first taken from the old preference and then overwritten in
                    // putJson with the form's checkbox value. A JSONException is only printed, so
                    // the request still goes out with the fields added before it.
                    try {
                        // Token
                        json.put("token", token);
                        // Push通知ON/OFF
                        json.put("status", pref.getString("PUSH_STATUS", "0"));
                        // 通知時間帯（start）
                        json.put("rcvstart", "00:00");
                        // 通知時間帯（end）
                        json.put("rcvend", "24:00");
                        // 性別
                        json.put("sex", pref.getString("GENDER_KEY", ""));
                        // 生年
                        json.put("yearofbirth", pref.getString("YEAR_OF_BIRTH", ""));

                        //天気予報通知設定などした情報をputJson
                        putJson(json, tmpSettingData);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // The whole JSON travels as one form field named data, next to the user id and
                    // key from preferences.
                    data.put("data", json.toString());

                    // Send.
                    HttpManager httpMng = new HttpManager();
                    try {
                        // An IOException from doPost becomes a null result, which onPostExecute
                        // treats as failure.
                        return httpMng.doPost(strUrl, data, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    // Any non-null response counts as success; its content is not checked. On
                    // failure nothing is saved, and the error dialog's OK closes the screen. A screen
                    // already closed shows no dialog.
                    if (result == null) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        AlertDialog ad = createServerErrorDialog();
                        ad.show();
                    } else {
                        // Settings are saved even when the screen is closing; only the dialog is
                        // skipped then.
                        update_setting(tmpSettingData);
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        new SaveSettingDialog(SettingNotificationActivity.this).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // This branch runs synchronously inside the OK click, so the screen is still open and
            // no finishing check is made.
            update_setting(tmpSettingData);
            new SaveSettingDialog(SettingNotificationActivity.this).show();
        }
    }

    //Home Alert Dialog
    private void createHomeAlertDialog() {

        mDispHomeDialog = new AlertDialog.Builder(SettingNotificationActivity.this);
        mDispHomeDialog.setTitle(R.string.title_warning);
        mDispHomeDialog.setMessage(R.string.backhome_alert_msg_settings);
        // OK finishes the screen; Cancel has an empty handler, so it only dismisses the dialog.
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

    //通信エラーダイアログ
    private AlertDialog createServerErrorDialog() {
        // AlertDialogの準備
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingNotificationActivity.this);
        // dialog はキャンセル不可
        builder.setCancelable(false);
        // The dialog cannot be cancelled, so its OK, which finishes the activity, is the only way
        // out. It is used both when the city-list download fails and when the save fails.
        builder.setMessage(R.string.msg_network_ng_3);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        return alert;
    }

    private Map<String, Object> createTempData() {

        // Called only after the form is built. Values keep their widget types, Boolean for the
        // boxes and Integer for the time position, and putJson passes those objects into the JSON
        // as they are.
        Map<String, Object> tmpSettingData = new HashMap<String, Object>();

        //通知受取の有無を確認
        tmpSettingData.put("PUSH_STATUS", mCheckBox_push_status.isChecked());
        //都道府県のスピナー
        KeyValuePair kv = (KeyValuePair)mSpinner_push_pref.getSelectedItem();
        //都市のスピナー
        KeyValuePair kv2 = (KeyValuePair)mSpinner_push_city.getSelectedItem();
        // 都道府県
        if (StringUtils.isEmptyTrm(kv.getKey())) {
            // A prefecture key that StringUtils.isEmptyTrm accepts is stored as an empty string;
            // the city key below is treated the same way.
            tmpSettingData.put( "PUSH_PREF_CODE", "");
        } else {
            tmpSettingData.put( "PUSH_PREF_CODE", kv.getKey());
        }
        // 都市
        if (StringUtils.isEmptyTrm(kv2.getKey())) {
            tmpSettingData.put( "PUSH_CITY_CODE", "");
        } else {
            tmpSettingData.put( "PUSH_CITY_CODE", kv2.getKey());
        }

        //天気通知受取の有無を確認
        tmpSettingData.put("PUSH_TEIJI", mCheckBox_teiji_push.isChecked());
        //日曜
        tmpSettingData.put("TEIJI_SUN", mCheckBox_teiji_sun.isChecked());
        //月曜
        tmpSettingData.put( "TEIJI_MON", mCheckBox_teiji_mon.isChecked());
        //火曜
        tmpSettingData.put("TEIJI_TUE", mCheckBox_teiji_tue.isChecked());
        //水曜
        tmpSettingData.put("TEIJI_WED", mCheckBox_teiji_wed.isChecked());
        //木曜
        tmpSettingData.put("TEIJI_THU", mCheckBox_teiji_thu.isChecked());
        //金曜
        tmpSettingData.put("TEIJI_FRI", mCheckBox_teiji_fri.isChecked());
        //土曜
        tmpSettingData.put("TEIJI_SAT", mCheckBox_teiji_sat.isChecked());

        //天気予報通知時間
        kv = (KeyValuePair)mSpinner_teiji_time.getSelectedItem();
        // The key is the list position as text; for example, "1" becomes 1.
        tmpSettingData.put( "TEIJI_TIME", Integer.valueOf(kv.getKey()));

        // ServiceMng adds its own entries to the same map. They later become preferences through
        // putEditor and JSON fields through ServiceMng.putJson.
        mServiceMng.putData(tmpSettingData);
        return tmpSettingData;
    }

    /**
     * Copies the map's values under the server's field names. Only the city code is sent, not the
     * prefecture code, and status here replaces the preference value put earlier.
     */
    private void putJson(JSONObject json, Map <String, Object> tmpSettingData) throws JSONException {

        //通知受取の有無を確認
        json.put("status", tmpSettingData.get("PUSH_STATUS"));
        //都市のスピナー
        json.put("citycode", tmpSettingData.get("PUSH_CITY_CODE"));
        //自動通知受取の有無を確認
        json.put("asaichi_push", tmpSettingData.get("PUSH_TEIJI"));
        //日曜
        json.put("asaichi_sun", tmpSettingData.get("TEIJI_SUN"));
        //月曜
        json.put("asaichi_mon", tmpSettingData.get("TEIJI_MON"));
        //火曜
        json.put("asaichi_tue", tmpSettingData.get("TEIJI_TUE"));
        //水曜
        json.put("asaichi_wed", tmpSettingData.get("TEIJI_WED"));
        //木曜
        json.put("asaichi_thu", tmpSettingData.get("TEIJI_THU"));
        //金曜
        json.put("asaichi_fri", tmpSettingData.get("TEIJI_FRI"));
        //土曜
        json.put("asaichi_sat", tmpSettingData.get("TEIJI_SAT"));
        //天気予報通知時間
        json.put("asaichi_time",  tmpSettingData.get("TEIJI_TIME"));

        // ServiceMng adds the JSON fields for the entries that putData placed in the map.
        ServiceMng.putJson(json, tmpSettingData);

    }

    //全地域における天気都市リスト取得処理
    private void loadWeatherCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Fetches one JSON array holding the cities of every prefecture; it is split by
                // prefecture below.
                String gUrl = SpAppURL.GET_WEATHER_CITY_LIST;
                HttpManager httpMng = new HttpManager();
                try {
                    return httpMng.doGet(gUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }
            @Override
            protected void onPostExecute(String result) {
                // A closed screen gets neither the cache update nor the form.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (result == null) {
                    createServerErrorDialog().show();
                } else {
                    try {
                        JSONArray json = new JSONArray(result);

                        int jsonSize = json.length();
                        // Every prefecture code gets a list, possibly empty, and all rows are
                        // scanned once per code. A row belongs to a prefecture when the first two
                        // characters of its citycode equal the code; for example, a citycode
                        // starting "33" lands in the "33" list. Rows without a citycode are
                        // skipped, and a missing cityname becomes "".
                        for (String key : AppModel.MAIN_PREF_CODE_INFO.keySet()) {
                            //都市名リスト生成
                            ArrayList<String[]> cityList = new ArrayList<String[]>();
                            for (int i=0 ; i < jsonSize; i++) {
                                JSONObject obj = (JSONObject) json.get(i);
                                String cityCode = JSONUtils.optString(obj, "citycode", "");
                                if (cityCode.equals("")) continue;
                                String cityName = JSONUtils.optString(obj, "cityname", "");
                                String cityPrefCode = cityCode.substring(0, 2);
                                //取得した都道府県コードが現在処理している都道府県コードに一致する場合、都市名リストに追加
                                if (key.equals(cityPrefCode)) {
                                    cityList.add(new String[]{
                                            cityCode,
                                            cityName
                                    });
                                }
                            }

                            // Storing the lists in the app model lets later visits to this screen
                            // build the form without downloading again.
                            AppModel model = ((CustomApplication)getApplicationContext()).getModel();
                            model.setWeatherCityList(key, cityList);
                        }

                        //各種チェックボックスのセット
                        initCheckBox_status();
                        // The form is built only now that the cache exists, in the same order as
                        // in onCreate; assigning mServiceMng last enables the OK button.
                        initSpinnerPushPref();
                        createHomeAlertDialog();
                        initCheckBox_push_teiji();
                        initCheckBox_teiji_sun();
                        initCheckBox_teiji_mon();
                        initCheckBox_teiji_tue();
                        initCheckBox_teiji_wed();
                        initCheckBox_teiji_thu();
                        initCheckBox_teiji_fri();
                        initCheckBox_teiji_sat();
                        initSpinner_teiji_time();
                        mServiceMng = new ServiceMng(SettingNotificationActivity.this);

                    } catch (JSONException e) {
                        // A malformed reply gets the same dialog as a network failure. The form
                        // stays unbuilt until OK closes the screen.
                        createServerErrorDialog().show();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
