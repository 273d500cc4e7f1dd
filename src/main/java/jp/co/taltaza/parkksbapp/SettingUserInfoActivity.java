/*
 * Shows and saves the user's profile settings: postal address, gender, constellation, birth date,
 * names, mail and phone. Saved values are read from SpAppPref when the form is built and written
 * back to it on OK. The form needs the prefecture list and per-prefecture city lists from the
 * application model. If these are not cached, onCreate fetches prefectures, then cities, then
 * builds the spinners in onPostExecute. On OK, a stored push token first sends the push settings
 * to the server, and the local save happens only when that request returns a response.
 */
package jp.co.taltaza.parkksbapp;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mylib.GenderType;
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
 * The form's spinners stay null until the list data is available, so any handler that touches them
 * must check mSpinner_pref first, as the OK button does.
 */
public class SettingUserInfoActivity extends BaseAppCompatActivity {

    static final boolean DEBUG = false;
    /**
     * Tag for the Log.e calls on failed HTTP requests.
     */
    static final String TAG = "SettingUserInfoActivity";

    /** 星座 */
    static final String[] CONSTELLATION = {
            "牡羊座",
            "牡牛座",
            "双子座",
            "蟹座",
            "獅子座",
            "乙女座",
            "天秤座",
            "蠍座",
            "射手座",
            "山羊座",
            "水瓶座",
            "魚座"
    };

    // 郵便番号
    private EditText mZipcodeText;
    // 都道府県
    private Spinner mSpinner_pref;
    // 市区町村
    private Spinner mSpinner_city;
    // 市区町村テキスト
    private EditText mCityText;
    // 市区町村以降
    private EditText mTownText;
    // 建物名・部屋番号
    private EditText mRoomText;
    // 性別
    private Spinner mSpinner_gender;
    // ユーザー名
    private EditText mUserNameText;
    // 貢献度ユーザー名
    private EditText mContributionNameText;
    // メール
    private EditText mMailText;
    // 電話
    private EditText mTelText;
    // 星座
    private Spinner mSpinner_constellation;
    // 生年月日
    private DatePicker mPicker_birthday;


    // 都道府県リスト
    private ArrayList<String[]> mPrefList = new ArrayList<>();
    // 市区町村リスト
    private Map<Integer, PairAdapter> mCityAdapterMap = new HashMap<>();

    /**
     * Built again by createInputErrAlertDialog every time the mail check fails, then shown from
     * the OK handler.
     */
    AlertDialog.Builder mInputErrDialog;
    /**
     * Filled from the mail validator's out-parameter before the dialog is built, so each dialog
     * shows the latest error text.
     */
    String mInputErrMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_info);

        // 郵便番号
        mZipcodeText = (EditText)findViewById(R.id.setting_zipcode_edit);
        // 市区町村
        mCityText = (EditText)findViewById(R.id.setting_city_edit);
        // 市区町村以降
        mTownText = (EditText)findViewById(R.id.setting_town_edit);
        // 建物名・部屋番号
        mRoomText = (EditText)findViewById(R.id.setting_room_edit);
        // ユーザー名
        mUserNameText = (EditText)findViewById(R.id.setting_user_name_edit);
        // 貢献度ユーザー名
        mContributionNameText = (EditText)findViewById(R.id.setting_contribution_name_edit);
        // メール
        mMailText = (EditText)findViewById(R.id.setting_mail_edit);
        // 電話
        mTelText = (EditText)findViewById(R.id.setting_tel_edit);
        // 生年月日
        mPicker_birthday = (DatePicker)findViewById(R.id.birthDatePicker);
        {
            // YEAR_OF_BIRTH is stored as yyyyMMdd. It is applied here as well as in
            // initPicker_birthday, so the picker shows the saved date while the lists are still
            // loading over the network.
            String value = SpAppPref.getPref(this).getString("YEAR_OF_BIRTH", "");

            if (!StringUtils.isEmptyTrm(value) && value.length() > 4) {
                // Example: "19850712" gives y=1985, m=7 and d=12. The month then drops to 6 for
                // the picker.
                int y = Integer.parseInt(value.substring(0, 4));
                int m = Integer.parseInt(value.substring(4, 6));
                // DatePicker months are zero-based, so the stored calendar month is reduced by
                // one. createTempData adds it back.
                m = m - 1;
                int d = Integer.parseInt(value.substring(6, 8));

                mPicker_birthday.updateDate(y, m, d);
            }
        }

        //----------------------
        // OK
        //----------------------
        findViewById(R.id.setting_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be saved until the form has been built.
                if (mSpinner_pref == null) {
                    // mSpinner_pref is assigned only in initSpinner_area. A click before the lists
                    // load would otherwise make createTempData read spinners that do not exist
                    // yet.
                    return;
                }
                ViewUtils.protect(v);

                // メールアドレスチェック
                String[] errorMailMsg = new String[1];
                // An empty mail field is accepted without validation. Otherwise isValidMailAddress
                // decides and writes its message into errorMailMsg[0].
                if (StringUtils.isEmptyTrm(mMailText.getText().toString())
                        || AppModel.isValidMailAddress(mMailText.getText().toString(), errorMailMsg)) {
                    // 保存
                    sendSettings();
                } else {
                    // The one-element array is the validator's out-parameter for the error text.
                    mInputErrMsg = errorMailMsg[0];
                    createInputErrAlertDialog();
                    mInputErrDialog.show();
                }
            }
        });

        //--------------------
        // 戻るボタンリスナー
        //--------------------
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingUserInfoActivity.this.finish();
            }
        });

        //-----------------------------------
        // 都道府県リスト取得
        //-----------------------------------
        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
        // A cached prefecture list lets the form be built at once. Without it, both lists are
        // downloaded first and the same build steps run in loadCityData.
        if (mPrefList == null || mPrefList.size() == 0) {
            loadPrefData(); // 通信
        } else {
            // The spinners are built before set_setting fills the text fields and before the birth
            // date is applied again. All of this must run after mPrefList holds data.
            initSpinner_area();
            initSpinner_gender();
            initSpinner_constellation();
            set_setting();
            initPicker_birthday();
        }
    }

    /**
     * エラーダイアログ表示
     */
    private void showServerErrorDialog() {
        // Network callbacks can arrive after the user has left the screen, and showing a dialog on
        // a finishing or destroyed activity is skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the only way out is OK, which closes the screen. The
        // form cannot be used without the list data.
        b.setCancelable(false);
        b.setMessage(R.string.msg_network_ng_3);

        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingUserInfoActivity.this.finish();
            }
        });

        AlertDialog dialog = b.create();
        dialog.show();
    }
    /**
     * 都道府県リストの読み込み
     */
    private void loadPrefData() {
        // Runs on the thread pool. A null result marks an IOException for onPostExecute, which
        // then shows the error dialog.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String jsonRes = null;
                try {
                    String url = SpAppURL.GET_PREF_LIST;
                    jsonRes = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return jsonRes;
            }

            @Override
            protected void onPostExecute(String jsonRes) {
                // エラーの場合
                if (jsonRes == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    // Entries with an empty or missing prefcode are dropped. Each kept entry
                    // becomes a {code, name} pair in server order.
                    JSONArray jsonArray = new JSONArray(jsonRes);
                    ArrayList<String[]> resultArrayList = new ArrayList<>();
                    JSONObject data;
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        data = (JSONObject) jsonArray.get(i);
                        String prefCode = JSONUtils.optString(data, "prefcode", "");
                        if (!prefCode.equals("")) {
                            resultArrayList.add(new String[]{prefCode, JSONUtils.optString(data, "prefname", "")});
                        }
                    }
                    // リストをセットします
                    ((CustomApplication) getApplicationContext()).getModel().setPrefList(resultArrayList);

                    // 市区町村のデータ取得
                    loadCityData();
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 市区町村リストの読み込み
     */
    private void loadCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String jsonRes = null;
                try {
                    String url = SpAppURL.GET_CITY_LIST;
                    jsonRes = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return jsonRes;
            }

            @Override
            protected void onPostExecute(String jsonRes) {
                // エラーの場合
                if (jsonRes == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(jsonRes);
                    int len = jsonArray.length();
                    // Each prefecture code in PREF_CODE_INFO rescans the whole city array and
                    // keeps the matching entries. Every prefecture gets a list, even an empty one.
                    Iterator<String> itr = SpAppPref.PREF_CODE_INFO.keySet().iterator();
                    while(itr.hasNext()) {
                        String prefCode = itr.next();
                        ArrayList<String[]> resultList1 = new ArrayList<>();
                        for (int i=0; i < len; i++) {
                            JSONObject data = (JSONObject) jsonArray.get(i);
                            String cityCode = JSONUtils.optString(data, "citycode", "");
                            if (!cityCode.equals("")) {
                                // The prefecture is taken from the first two characters of the
                                // city code. For example, citycode "13101" goes into the list for
                                // prefecture "13".
                                String cityname = JSONUtils.optString(data, "cityname", "");
                                // 市区町村コードの先頭2桁が都道府県コード
                                if (prefCode.equals(cityCode.substring(0, 2))) {
                                    // 市区町村リスト
                                    resultList1.add(new String[]{cityCode, cityname});
                                }
                            }
                        }
                        // 市区町村リストをセットします
                        ((CustomApplication) getApplicationContext()).getModel().setCityList(prefCode, resultList1);
                    }

                    // 都道府県リスト取得
                    mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                    // Read back from the model that loadPrefData just filled. An empty list means
                    // the server returned no usable prefectures.
                    if (mPrefList == null || mPrefList.size() == 0) {
                        showServerErrorDialog(); // 通信エラー
                    } else {
                        initSpinner_area();
                        initSpinner_gender();
                        initSpinner_constellation();
                        set_setting();
                        initPicker_birthday();
                    }
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 生年月日ピッカーに設定値を適用します。
     */
    private void initPicker_birthday() {
        // Uses the same yyyyMMdd parsing as onCreate and runs last in the build sequence.
        String value = SpAppPref.getPref(this).getString("YEAR_OF_BIRTH", "");

        if (!StringUtils.isEmptyTrm(value) && value.length() > 4) {
            int y = Integer.parseInt(value.substring(0, 4));
            int m = Integer.parseInt(value.substring(4, 6));
            m = m - 1;
            int d = Integer.parseInt(value.substring(6, 8));

            mPicker_birthday.updateDate(y, m, d);
        }
    }

    /**
     * 都道府県と市区町村のスピナーを初期化します。
     */
    private void initSpinner_area() {
        {   // 都道府県
            // Items follow mPrefList order, so a spinner position maps to the prefecture at that
            // list index.
            PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
            for (int i = 0; i < mPrefList.size(); i++) {
                String[] pref = mPrefList.get(i);
                adapter.add(new KeyValuePair(pref[0], pref[1]));
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner_pref = (Spinner) findViewById(R.id.setting_pref_sp);
            mSpinner_pref.setAdapter(adapter);
            mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    Log.v("SETTING USER INFO", ""+arg2);
                    // arg2 is the prefecture spinner position, which is also the key type of
                    // mCityAdapterMap. A position with an adapter shows the city spinner; any
                    // other position shows the free-text city field.
                    if (mCityAdapterMap.containsKey(arg2)) {
                        mCityText.setVisibility(View.GONE);
                        mCityText.setText("");
                        // The adapter is swapped only when it differs, because setSpinner resets
                        // the selection to 0. This keeps the city restored in the steps below.
                        if (!mSpinner_city.getAdapter().equals(mCityAdapterMap.get(arg2))) {
                            SettingUserInfoActivity.this.setSpinner(mSpinner_city, mCityAdapterMap.get(arg2));
                        }
                        mSpinner_city.setVisibility(View.VISIBLE);
                    } else {
                        // Resetting to the placeholder at index 0 makes createTempData store an
                        // empty CITY_CODE and take CITY_NAME from the text field.
                        mSpinner_city.setVisibility(View.GONE);
                        mSpinner_city.setSelection(0);
                        mCityText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // 保存済みの市区町村
            KeyValuePair savedCityPair = null;
            // The saved city code is compared against the cities of every prefecture while the
            // adapters are built.
            final String cityCode = SpAppPref.getPref(this).getString("CITY_CODE", "");

            // 市区町村アダプターを作成します
            {
                Iterator<Map.Entry<String, Integer>> itr = SpAppPref.PREF_CODE_INFO.entrySet().iterator();
                while(itr.hasNext()) {
                    Map.Entry<String, Integer> entry = itr.next();
                    // Each PREF_CODE_INFO entry gets its own adapter, with the placeholder at
                    // index 0 whose key is empty.
                    PairAdapter cityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
                    cityAdapter.add(new KeyValuePair("", "市町村"));
                    @SuppressWarnings("unchecked")
                    ArrayList<String[]> cityList = (ArrayList<String[]>) ((CustomApplication)getApplicationContext()).getModel().getCityList(entry.getKey());
                    // A prefecture with no cached city list keeps only the placeholder.
                    if (cityList != null) {
                        for (int i=0; i < cityList.size(); i++) {
                            String[] city = cityList.get(i);
                            KeyValuePair city1 = new KeyValuePair(city[0], city[1]);
                            cityAdapter.add(city1);
                            // If the same code appears in more than one list, the last match is
                            // kept.
                            if (city1.getKey().equals(cityCode)) {
                                // 現在保存されている市区町村
                                savedCityPair = city1;
                            }
                        }
                    }
                    cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
                    // Keyed by the Integer value of the entry, which the prefecture listener
                    // treats as a spinner position.
                    mCityAdapterMap.put(entry.getValue(), cityAdapter);
                }
            }

            mSpinner_city = (Spinner) findViewById(R.id.setting_city_sp);
            // Starts with the city adapter for the default prefecture position,
            // SpAppPref.PREF_POS.
            setSpinner(mSpinner_city, mCityAdapterMap.get(SpAppPref.PREF_POS));
            mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // 既存設定値適用
            final String prefCode = SpAppPref.getPref(this).getString("PREF_CODE", "");
            if (!StringUtils.isEmptyTrm(prefCode)) {
                // The stored code minus one is used as the spinner position; for example, "13"
                // selects position 12. This assumes the list order matches the codes.
                int n = Integer.parseInt(prefCode);
                if (mCityAdapterMap.containsKey(n-1)) {
                    PairAdapter prefCityAdapter = mCityAdapterMap.get(n-1);
                    // The city adapter and city selection are restored before the prefecture is
                    // selected. When the prefecture listener runs, it then finds the same adapter
                    // and leaves the selection alone.
                    setSpinner(mSpinner_city, prefCityAdapter);
                    int i = prefCityAdapter.getPosition(savedCityPair);
                    mSpinner_city.setSelection(i);
                }
                mSpinner_pref.setSelection(n-1);
            } else {
                // With no saved prefecture, the default position is selected and its city adapter
                // was already attached.
                mSpinner_pref.setSelection(SpAppPref.PREF_POS);
            }
        }

    }

    /**
     * スピナーにアダプタをセットします。
     */
    private void setSpinner(final Spinner sp, final PairAdapter pa) {
        // Every adapter change also returns the selection to item 0, which for city adapters is
        // the placeholder.
        sp.setAdapter(pa);
        sp.setSelection(0);
    }

    /**
     * 性別スピナーの初期化
     */
    private void initSpinner_gender() {
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // The items come from GenderType, and position 0 is selected until a saved key is found.
        adapter.addAll(GenderType.getList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_gender = (Spinner)findViewById(R.id.setting_weather_gender_sp);
        mSpinner_gender.setAdapter(adapter);
        mSpinner_gender.setSelection(0);
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        String genderKey = SpAppPref.getPref(this).getString("GENDER_KEY", "");
        if (!StringUtils.isEmptyTrm(genderKey)) {
            // The saved key is turned back into a pair and looked up in the adapter to find its
            // position. An unknown key leaves position 0.
            KeyValuePair pair = GenderType.getKeyValuePair(genderKey);
            if (pair != null) {
                int i = adapter.getPosition(pair);
                mSpinner_gender.setSelection(i);
            }
        }
    }

    /**
     * 各種設定値を適用します。
     */
    private void set_setting() {
        // 郵便番号
        String wethercode = SpAppPref.getPref(this).getString("ZIP_CODE", "");
        // Empty stored values leave the fields as the layout defines them.
        if(!wethercode.equals("")) {
            mZipcodeText.setText(wethercode);
        }
        // 市区町村
        String city = SpAppPref.getPref(this).getString("CITY", "");
        if(!city.equals("")) {
            mCityText.setText(city);
        }
        // 市区町村以降
        String town = SpAppPref.getPref(this).getString("TOWN", "");
        if(!town.equals("")) {
            mTownText.setText(town);
        }
        // 部屋番号
        String room = SpAppPref.getPref(this).getString("ROOM", "");
        if(!room.equals("")) {
            mRoomText.setText(room);
        }
        // ユーザー名
        String user_name = SpAppPref.getPref(this).getString("USER_NAME", "");
        if(!user_name.equals("")) {
            mUserNameText.setText(user_name);
        }
        // 貢献度ユーザー名
        String contribution_name = SpAppPref.getPref(this).getString("CONTRIBUTION_NAME", "");
        if(!contribution_name.equals("")) {
            mContributionNameText.setText(contribution_name);
        }
        // メール
        String mail = SpAppPref.getPref(this).getString("MAIL", "");
        if(!mail.equals("")) {
            mMailText.setText(mail);
        }
        // 電話
        String tel = SpAppPref.getPref(this).getString("TEL", "");
        if(!tel.equals("")) {
            mTelText.setText(tel);
        }
    }

    /**
     * 設定値を保存します。Push登録済みの場合は先にPushサーバにも通知します。
     */
    private void sendSettings() {
        // 更新データを返却します。
        final Map<String, Object> tempData = createTempData();

        // Push登録確認
        SharedPreferences push_info = SpAppPref.getPref(this);
        push_info.edit();
        // The stored push token decides whether the push server must be updated before saving.
        final String token = push_info.getString("PUSH_TOKEN", "");

        if (!token.equals("")) {

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    SharedPreferences push_info = SpAppPref.getPref(SettingUserInfoActivity.this);

                    HashMap<String, String> postData = new HashMap<>();
                    // The stored user id and key identify the user to the push service.
                    postData.put("user_id", push_info.getString("USER_ID", ""));
                    postData.put("user_key", push_info.getString("USER_KEY", ""));

                    JSONObject json = new JSONObject();
                    try {
                        json.put("token", token);
                        // The payload is built from stored preferences, not from the form. Missing
                        // keys fall back to defaults: status "0", every day true, time 1, and a
                        // reception window from 00:00 to 24:00.
                        json.put("status", push_info.getString("PUSH_STATUS", "0"));
                        json.put("rcvstart", "00:00");
                        json.put("rcvend", "24:00");
                        json.put("citycode", push_info.getString("PUSH_CITY_CODE", ""));
                        json.put("asaichi_push", push_info.getBoolean("PUSH_TEIJI", true));
                        json.put("asaichi_sun", push_info.getBoolean("TEIJI_SUN", true));
                        json.put("asaichi_mon", push_info.getBoolean("TEIJI_MON", true));
                        json.put("asaichi_tue", push_info.getBoolean("TEIJI_TUE", true));
                        json.put("asaichi_wed", push_info.getBoolean("TEIJI_WED", true));
                        json.put("asaichi_thu", push_info.getBoolean("TEIJI_THU", true));
                        json.put("asaichi_fri", push_info.getBoolean("TEIJI_FRI", true));
                        json.put("asaichi_sat", push_info.getBoolean("TEIJI_SAT", true));
                        json.put("asaichi_time", push_info.getInt("TEIJI_TIME", 1));
                        ServiceMng.putJson(json, push_info);
                    } catch (JSONException e) {
                        // A JSON error is only printed. The request still goes out with the fields
                        // added before the failure.
                        e.printStackTrace();
                    }
                    postData.put("data", json.toString());

                    String jsonRes = null;

                    HttpManager httpManager = new HttpManager();
                    try {
                        // Pushサービスへ送信
                        String url = SpAppURL.REG_PUSH_TOKEN;
                        // Posted as form data in UTF-8, with the JSON payload in the "data" field.
                        jsonRes = httpManager.doPost(url, postData, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return jsonRes;
                }

                @Override
                protected void onPostExecute(String jsonRes) {
                    // エラーの場合
                    if (jsonRes == null) {
                        // On failure nothing is saved. The error dialog closes the screen, so the
                        // form input is discarded.
                        showServerErrorDialog();

                    // データ受信ok
                    } else {

                        // The save runs before the finishing check, so the values are committed
                        // even if the activity is closing. Only the confirmation dialog is
                        // skipped.
                        update_setting(tempData);
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        new SaveSettingDialog(SettingUserInfoActivity.this).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            // Without a push token, there is nothing to send, so the values are saved and
            // confirmed at once.
            update_setting(tempData);
            new SaveSettingDialog(this).show();
        }
    }

    /**
     * 更新データを元に設定値を更新します。
     */
    private void update_setting(final Map<String, Object> tempData) {
        SharedPreferences push_info = SpAppPref.getPref(this);
        // One editor collects every key, so all values are written together in a single commit.
        SharedPreferences.Editor push_editor = push_info.edit();
        // 郵便番号
        push_editor.putString("ZIP_CODE", tempData.get("ZIP_CODE").toString());
        // 都道府県コード
        push_editor.putString("PREF_CODE", tempData.get("PREF_CODE").toString());
        // 都道府県名
        push_editor.putString("PREF_NAME", tempData.get("PREF_NAME").toString());
        // 市区町村
        push_editor.putString("CITY", tempData.get("CITY").toString());
        // 市区町村名
        push_editor.putString("CITY_NAME", tempData.get("CITY_NAME").toString());
        // 市区町村コード
        if (tempData.containsKey("CITY_CODE")) {
            // CITY_CODE is written only when the map holds it. Otherwise the previously stored
            // code remains.
            push_editor.putString("CITY_CODE", tempData.get("CITY_CODE").toString());
        }
        // 星座コード
        push_editor.putString("CONSTELLATION_CODE", tempData.get("CONSTELLATION_CODE").toString());
        // 星座名
        push_editor.putString("CONSTELLATION", tempData.get("CONSTELLATION").toString());
        // 性別
        push_editor.putString("GENDER_KEY", tempData.get("GENDER_KEY").toString());
        // 生年月日
        push_editor.putString("YEAR_OF_BIRTH", tempData.get("YEAR_OF_BIRTH").toString());
        // 市区町村以降
        push_editor.putString("TOWN", tempData.get("TOWN").toString());
        // 部屋番号
        push_editor.putString("ROOM",tempData.get("ROOM").toString());
        // ユーザー名
        push_editor.putString("USER_NAME", tempData.get("USER_NAME").toString());
        // 貢献度ユーザー名
        push_editor.putString("CONTRIBUTION_NAME", tempData.get("CONTRIBUTION_NAME").toString());
        // メール
        push_editor.putString("MAIL", tempData.get("MAIL").toString());
        // 電話
        push_editor.putString("TEL", tempData.get("TEL").toString());
        // commit writes synchronously, so the values are stored before the save dialog appears.
        push_editor.commit(); //値を保存
    }

    /**
     * データの整合性チェックに引っかかった場合に通知するダイアログを作成します。
     */
    private void createInputErrAlertDialog() {
        // The positive button only closes the dialog, leaving the form as entered so the mail
        // address can be corrected.
        mInputErrDialog = new AlertDialog.Builder(this);
        mInputErrDialog.setMessage(mInputErrMsg);
        mInputErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 何もしない
            }
        });
        mInputErrDialog.create();
    }

    /**
     * 星座スピナーの初期化
     */
    private void initSpinner_constellation() {
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // index = 0
        {
            // Index 0 is the placeholder with an empty key, which createTempData stores as an
            // empty constellation code and name.
            adapter.add(new KeyValuePair("", "星座"));
        }
        // index = 1～12
        for (int i = 0; i < CONSTELLATION.length; i++) {
            String constellation = CONSTELLATION[i];
            // Key i+1 makes a spinner position equal to its code. For example, CONSTELLATION[2] at
            // position 3 gets key "3".
            adapter.add(new KeyValuePair(String.valueOf(i+1), constellation));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_constellation = (Spinner)findViewById(R.id.setting_constellation_sp);
        mSpinner_constellation.setAdapter(adapter);
        mSpinner_constellation.setSelection(0);
        mSpinner_constellation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // A stored code such as "03" parses to 3 and selects position 3, which is 双子座 because
        // position 0 is the placeholder.
        String constellationName = SpAppPref.getPref(this).getString("CONSTELLATION_CODE", "");
        if (!StringUtils.isEmptyTrm(constellationName)) {
            int n = Integer.parseInt(constellationName);
            mSpinner_constellation.setSelection(n);
        }
    }

    /**
     * 入力された設定値（仮保存）を返します。
     */
    private Map<String, Object> createTempData() {
        // Every value is a String, so update_setting can call toString on each entry.
        Map<String, Object> map = new HashMap<>();
        // 郵便番号
        map.put("ZIP_CODE", mZipcodeText.getText().toString());
        // 都道府県コード・都道府県名
        KeyValuePair currentPref = (KeyValuePair) mSpinner_pref.getSelectedItem();
        // The key is zero-padded to two digits, so "1" is stored as "01", matching the
        // two-character codes used for the city lists.
        map.put("PREF_CODE", String.format("%1$02d", Integer.parseInt(currentPref.getKey())));
        map.put("PREF_NAME", currentPref.getValue());
        // 市区町村・市区町村名
        map.put("CITY", mCityText.getText().toString());
        map.put("CITY_NAME", mCityText.getText().toString());
        // 市区町村コード・市区町村名
        KeyValuePair currentCity = (KeyValuePair) mSpinner_city.getSelectedItem();
        // The placeholder has an empty key, which means no city was picked from the list.
        if (StringUtils.isEmptyTrm(currentCity.getKey())) {
            map.put("CITY_CODE", "");
        } else {
            map.put("CITY_CODE", currentCity.getKey());
            map.put("CITY_NAME", currentCity.getValue());
        }
        // 星座コード・星座名
        KeyValuePair currentConstellation = (KeyValuePair) mSpinner_constellation.getSelectedItem();
        if (StringUtils.isEmptyTrm(currentConstellation.getKey())) {
            map.put("CONSTELLATION_CODE", "");
            map.put("CONSTELLATION", "");
        } else {
            // Stored zero-padded, so position 3 becomes "03". initSpinner_constellation parses
            // this back to 3.
            map.put("CONSTELLATION_CODE", String.format("%1$02d", Integer.parseInt(currentConstellation.getKey())));
            map.put("CONSTELLATION", currentConstellation.getValue());
        }
        // 性別
        KeyValuePair currentGender = (KeyValuePair) mSpinner_gender.getSelectedItem();
        // An empty gender key is stored as an empty string.
        if (StringUtils.isEmptyTrm(currentGender.getKey())) {
            map.put("GENDER_KEY", "");
        } else {
            map.put("GENDER_KEY", currentGender.getKey());
        }
        // 生年月日
        map.put("YEAR_OF_BIRTH", String.valueOf(mPicker_birthday.getYear()) + String.format("%1$02d", mPicker_birthday.getMonth() + 1) + String.format("%1$02d", mPicker_birthday.getDayOfMonth()));
        // 市区町村以降
        map.put("TOWN", mTownText.getText().toString());
        // 部屋番号
        map.put("ROOM", mRoomText.getText().toString());
        // ユーザー名
        map.put("USER_NAME", mUserNameText.getText().toString());
        // 貢献度ユーザー名
        map.put("CONTRIBUTION_NAME", mContributionNameText.getText().toString());
        // メール
        map.put("MAIL", mMailText.getText().toString());
        // 電話
        map.put("TEL", mTelText.getText().toString());
        // YEAR_OF_BIRTH in the map is yyyyMMdd, with the zero-based month incremented. For
        // example, 1985, month 6 and day 12 become "19850712".
        return map;
    }
}
