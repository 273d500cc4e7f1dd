/*
 * Runs the app's launch sequence: it checks the server's minimum required app version, registers
 * or updates this device's user record, then starts five parallel loads (push token, prefecture
 * list, city list, weather city list, top menu). Each load's callback sets its own completion flag
 * and calls startMainActivityIfPrepared, which moves on only when all five are set and the
 * activity is not paused, keeping the splash up about one second from onCreate. The next screen is
 * MainActivity directly when first setup is done and a target extra was passed, otherwise whatever
 * the emergency event check chooses. A failed version, registration or data request shows a
 * blocking error dialog whose button opens MainActivity anyway. It also awards a daily point when
 * launched from a push tap and may start the step-count service.
 */
package jp.co.taltaza.parkksbapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.taltaza.parkksbapp.service.StepSensorService;

import mylib.AppVersion;
import mylib.EmergencyEventSwitch;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.setting.ServiceMng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle methods, AsyncTask onPostExecute callbacks and the delayed runnable all run on the
 * main thread, so the completion flags below are read and written there without locking.
 */
public class SplashActivity extends Activity {

    static final String TAG = "SplashActivity";
    static final boolean DEBUG = false;

    /**
     * Intent extra keys read in onCreate; of the three values, only the target is passed on to
     * MainActivity, under the same key.
     */
    static final String INTENT_EXTRA_KEY_TARGET = "target";
    static final String INTENT_EXTRA_KEY_COUPON_NO = "coupon_no";
    static final String INTENT_EXTRA_KEY_URL = "push_url";

    // バージョンアップ表示
    private boolean mShowVersionUp = false;
    // 一時停止状態を保持
    private boolean mIsPausing = false;
    // 都道府県のデータ取得完了
    private boolean mHasCompleted_pref = false;
    /**
     * Each of these five flags is set once its load finishes, or for the token once it gives up;
     * startMainActivityIfPrepared needs all five true, and nothing here resets them.
     */
    private boolean mHasCompleted_city = false;
    private boolean mHasCompleted_weatherCity;
    private boolean mHasCompleted_token = false;
    private boolean mHasCompleted_tabmenu = false;
    // 起動を開始した時間
    private long mStartTime;

    /**
     * Handler and runnable of the pending delayed start, kept so onDestroy can cancel it; each
     * call that schedules a delay replaces both references.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    // 次画面を起動済みか
    private Boolean mIsStarted = false;
    /**
     * Target from the launching intent; when non-null it sends a user who finished first setup
     * straight to MainActivity, bypassing the emergency event check.
     */
    private String mTarget = null;
    // クーポン番号
    private String mCouponNo = null;
    // プッシュURL
    private String mPushUrl = null;

    /**
     * Order matters: extras and the push-tap point are handled first, then the launched flag,
     * security provider and step service are set up synchronously, and only then does the version
     * check start. Registration, the data loads and the move to the next screen are all chained
     * from that check's callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 起動時間記録
        mStartTime = System.currentTimeMillis();

        // 引数でターゲットを取得
        Intent intent = getIntent();
        // A null intent leaves target, coupon number and push URL null, which later routes a user
        // who finished first setup through the emergency event check.
        if (intent != null) {
            mTarget = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
            mCouponNo = intent.getStringExtra(INTENT_EXTRA_KEY_COUPON_NO);
            mPushUrl = intent.getStringExtra(INTENT_EXTRA_KEY_URL);

            // おすだけポイント
            Boolean pushTap = intent.getBooleanExtra("pushTap", false);
            // The extra defaults to false, so a normal launch awards nothing; addPushPoint
            // rechecks the same extra itself.
            if (pushTap) {
                addPushPoint();
            }
        }

        // アプリ起動フラグをtrue
        ((CustomApplication) getApplicationContext()).setLaunchedApp(true);

        // Updates the platform security provider through Google Play services when needed; both
        // failure kinds are ignored and startup carries on either way.
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            // Nothing
        }

        // 歩数計
        startStepService();

        // 新しいバージョンのアップデート情報を取得
        new AsyncTask<Void, Void, String>() {
            //非同期処理
            @Override
            protected String doInBackground(Void... params) {
                // Runs on a worker thread; an IOException yields null, which onPostExecute treats
                // the same as a server error.
                HttpManager httpManager = new HttpManager();
                try {
                    //JSONファイルのURL
                    return httpManager.doGet(SpAppURL.VERSION_INFO);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }
            //コールバック関数
            @Override
            protected void onPostExecute(String result) {
                // Back on the main thread. A null reply, a missing or negative required_version,
                // and unparsable JSON all end in the error dialog, so registration is never
                // reached without a readable version answer.
                if (result == null) {
                    // サーバーのエラー
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    int requiredVersion = json.optInt("required_version", -1);
                    if (requiredVersion < 0) {
                        //サーバーのエラー
                        showServerErrorDialog();
                        return;
                    }
                    // Example: installed version code 41 and required_version 42 gives 41 < 42, so
                    // the update dialog is shown and the method returns without registering; with
                    // 42 or higher the flow falls through to registerUser.
                    if (AppVersion.getVersionCode(getApplication()) < requiredVersion) {
                        // バージョン更新
                        String updateUrl = JSONUtils.optString(json, "update_url", "");
                        String title = JSONUtils.optString(json, "title", null);
                        String message = JSONUtils.optString(json, "message", null);
                        String btnText = JSONUtils.optString(json, "btn_text", null);
                        showUpdateAnnounce(updateUrl, title, message, btnText);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showServerErrorDialog();
                    return;
                }

                // バージョン更新ないので、次に進む
                registerUser();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // おすだけポイント付与
    private void addPushPoint() {
        // Awards a push-tap point at most once per calendar day, tracking the last award day as a
        // yyyyMMdd string plus a tapped flag in preferences.
        Intent intent = getIntent();

        SharedPreferences pref = SpAppPref.getPref(this);
        if (intent.getBooleanExtra("pushTap", false)) {
            // プッシュタップを確認
            // SharedPreferencesに、日付、タップ済み状態を記録
            String pushTapDate = pref.getString("pushTapDate", "");
            boolean pushTapped = pref.getBoolean("pushTapped", false);
            Date now = new Date();
            // 日付のフォーマット
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Boolean tapped = pushTapped;

            // Passes when no date is stored and no tap is recorded, or whenever a date is stored;
            // with no date but the tapped flag already true, nothing is awarded.
            if ((pushTapDate.equals("") && tapped == false) || (!pushTapDate.equals(""))) {

                // 今の日付と比較
                if (pushTapDate.equals("")) {
                    // 一度もプッシュタップしていない場合
                    callPointAddApiWithType("10", "");
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("pushTapDate", format.format(now));
                    editor.putBoolean("pushTapped", true);
                    editor.commit();
                } else {
                    try {
                        // Formatting and reparsing now truncates it to midnight, so both dates are
                        // day-precise: a stored earlier day is before today and awards a point,
                        // while a stored today compares equal and awards nothing.
                        Date nowDate = format.parse(format.format(now));
                        Date pushDate = format.parse(pushTapDate);
                        if (pushDate.before(nowDate)) {
                            // SharedPreferencesのDateの方が過ぎているのでポイント追加
                            callPointAddApiWithType("10", "");
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("pushTapDate", format.format(now));
                            editor.putBoolean("pushTapped", true);
                            editor.commit();
                        }
                    } catch (ParseException e) {
                        // An unparsable stored date is only logged; no point is given and the
                        // stored value is left unchanged here, so later taps reach the same parse
                        // step again.
                        Log.i(TAG, e.getMessage());
                    }
                }
            }
            // フラグを削除
            intent.removeExtra("pushTap");
        }
    }

    // ポイントを増やすAPIの呼び出し
    private void callPointAddApiWithType(String type, String kId) {
        // Fire-and-forget: the POST runs on the thread pool and its reply is only logged, so a
        // failure never affects the launch sequence.
        Log.i(TAG, "callPointAddApiWithType");

        SharedPreferences preferences = SpAppPref.getPref(this);
        // USER_ID is sent as the uuid parameter and is empty when this device has not yet been
        // registered.
        final String userId = preferences.getString("USER_ID", "");
        final String userName = preferences.getString("POINT_USER_NAME", "");

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("uuid", userId);
        postParams.put("type", type);
        if (!"".equals(userName)) {
            postParams.put("user_name", userName);
        }
        // Optional parameters are sent only when non-empty; addPushPoint passes an empty k_id, so
        // it is left out of that request.
        if (!"".equals(kId)) {
            postParams.put("k_id", kId);
        }

        new AsyncTask<Void, Void, String>() {
            //非同期通信
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                try {
                    return httpManager.doPost(
                            SpAppURL.URL_POINT_ADD, postParams, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }
            //コールバック
            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // サーバーのエラー
                    return;
                }
                Log.i(TAG, result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 最新バージョンのアップデートダイアログを表示
    private void showUpdateAnnounce(final String updateUrl, String titleText,  String messageText, String btnText) {
        // Skipped once the activity is finishing, so a late callback does not attach a dialog to a
        // closing window.
        if (isFinishing()) {
            return;
        }
        if(titleText == null) {
            titleText = "アップデートのお知らせ";
        }
        if(messageText == null) {
            messageText = "最新バージョンのアプリが公開されています。アプリをアップデートしてください。";
        }
        if(btnText == null) {
            btnText = "OK";
        }

        // アラートダイアログを生成
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // ダイアログの設定
        alertDialogBuilder.setTitle(titleText);
        alertDialogBuilder.setMessage(messageText);
        // Not cancelable, so the back key cannot dismiss it; the only way out is the button, which
        // finishes the splash without registering or loading any data.
        alertDialogBuilder.setCancelable(false);
        // OKボタンに表示する文字列、ボタンをタップした時の動作
        alertDialogBuilder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // An empty URL skips opening the update page; either way the activity finishes,
                // ending this launch.
                if (!updateUrl.equals("")) {
                    Uri uri = Uri.parse(updateUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                }
                finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /* package */ boolean startActivitySafely(Intent intent) {
        // Swallows ActivityNotFoundException when no app handles the intent; returns false in
        // every case, whether or not an activity started.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 対応するアプリがない
        }
        return false;
    }

    // ネットワークエラー時のダイアログ
    private void showServerErrorDialog() {
        // The guard suppresses dialogs once the activity is finishing, for example after an
        // earlier error dialog's button was pressed; failures that arrive while an earlier dialog
        // is still open each show a dialog of their own.
        if (isFinishing()) {
            return;
        }

        // The frame at index 3 is logged as the method that called this one, for diagnostics only.
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stackTraces[3];
        Log.d(TAG, "caller class:" + caller.getClassName() + " metho:" + caller.getMethodName() + " line:" + caller.getLineNumber());

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.title_error);
        dialog.setMessage(R.string.msg_network_ng);
        // The button opens MainActivity in a new task and finishes the splash, so a failed request
        // leads into the app without retrying that request.
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        dialog.create().show();
    }

    /**
     * 新しくユーザーを登録する（アプリバージョンが上がった場合、OSのバージョンが上がった場合は更新）
     */
    private void registerUser() {
        //登録済み判断
        SharedPreferences pref = SpAppPref.getPref(this);
        // Three paths, each ending in the same five loads: no stored USER_ID registers a new one;
        // a stored ID whose saved app or OS version is missing or differs updates the server
        // record first; otherwise the loads start at once.
        final String userId = pref.getString("USER_ID", "");
        if (userId.equals("")) {
            //初回起動 新しいID生成
            Log.d(TAG, "New User");
            // The new ID is held only in memory until the server accepts it; since it is written
            // only after success, a failed registration leaves USER_ID empty and the next launch
            // generates a fresh ID.
            final String newUserId = UUID.randomUUID().toString();

            final int appVersion = AppVersion.getVersionCode(getApplication());
            final String osVersion = Build.VERSION.RELEASE;

            new AsyncTask<Void, Void, String>() {
                //非同期通信
                @Override
                protected String doInBackground(Void... params) {
                    HttpManager httpManager = new HttpManager();

                    HashMap<String, String> postParam = new HashMap<>();
                    postParam.put("id", newUserId);    //ユーザーID
                    postParam.put("type", "2");    //Type（2:Android）
                    postParam.put("app_version", String.valueOf(appVersion));   //アプリバージョン
                    postParam.put("os_version", osVersion);    //OS バージョン

                    try {
                        return httpManager.doPost(SpAppURL.REG_USER, postParam, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return null;
                }
                //コールバック
                @Override
                protected void onPostExecute(String result) {
                    // Registration counts as successful only with a non-negative result and a
                    // non-empty key; anything else shows the error dialog and none of the five
                    // loads start, so the splash cannot advance on its own.
                    if (result == null) {
                        // サーバーのエラー
                        showServerErrorDialog();
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(result);

                        int resultCode = json.optInt("result", -1);
                        if (resultCode < 0) {
                            //サーバーのエラー
                            showServerErrorDialog();
                            return;
                        }

                        //キー保持 キーは端末ごとの識別コード
                        String userKey = JSONUtils.optString(json, "key", "");
                        Log.d(TAG, "User key received");
                        if (userKey.equals("")) {
                            //サーバーのエラー
                            showServerErrorDialog();
                            return;
                        }

                        //登録情報保持
                        SharedPreferences serverPref = SpAppPref.getPref(SplashActivity.this);
                        // ID, key and both versions are committed in one edit, so the next launch
                        // finds them together and, while the versions still match, goes straight
                        // to the loads.
                        SharedPreferences.Editor editor = serverPref.edit();
                        editor.putString("USER_ID", newUserId);
                        editor.putString("USER_KEY", userKey);
                        editor.putInt("APP_VERSION", appVersion);
                        editor.putString("OS_VERSION", osVersion);
                        //保存
                        editor.commit();
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        //サーバーのエラー
                        showServerErrorDialog();
                        return;
                    }
                    //FCMトークンを要求
                    requestFCMToken();

                    // 都道府県情報取得
                    loadPrefData();

                    // 全国自治体取得
                    loadCityData();

                    // 天気の全国自治体取得
                    loadWeatherCityData();

                    // トップメニュー取得
                    loadTabMenuData();

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            //現在のアプリ保持バージョンを取得 APP_VERSIONがなければ上がる、OS_VERSIONがなかれば上がる
            int prefAppVersion = pref.getInt("APP_VERSION",-1);
            int verAppCurrent = AppVersion.getVersionCode(getApplication());

            String prefOsVersion = pref.getString("OS_VERSION","-1.-1.-1");
            String verOsCurrent = Build.VERSION.RELEASE;

            // The update runs if the saved app version is missing (-1) or lower than the installed
            // one, or the saved OS release is missing or differs in any way. Example: saved 40 and
            // installed 41 triggers it; a downgrade to 39 alone does not, but any change of the OS
            // release string does.
            if(prefAppVersion==-1 || verAppCurrent>prefAppVersion || "-1.-1.-1".equals(prefOsVersion) || !prefOsVersion.equals(verOsCurrent)) {
                //アプリバージョンが上がったかOSバージョンが上がった
                final String userKey = pref.getString("USER_KEY","");
                new AsyncTask<Void, Void, String>() {
                    //非同期通信
                    @Override
                    protected String doInBackground(Void... params) {
                        HttpManager httpManager = new HttpManager();

                        HashMap<String, String> postParam = new HashMap<>();
                        postParam.put("id", userId);    //ユーザーID
                        postParam.put("key", userKey);    //ユーザーKEY
                        postParam.put("app_version", String.valueOf(verAppCurrent));   //アプリバージョン
                        postParam.put("os_version", verOsCurrent);    //OS バージョン
                        try {
                            return httpManager.doPost(SpAppURL.UPD_USER, postParam, "UTF-8");
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        return null;
                    }
                    //コールバック
                    @Override
                    protected void onPostExecute(String result) {
                        if (result == null) {
                            //サーバーのエラー
                            showServerErrorDialog();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            int resultCode = json.optInt("result", -1);
                            // Only the result code is checked here; on success the saved versions
                            // are replaced by the current ones, so this update is not repeated on
                            // the next launch.
                            if (resultCode < 0) {
                                //サーバーのエラー
                                showServerErrorDialog();
                                return;
                            }

                            //保持バージョンを更新 アプリバージョン、OSバージョン
                            SharedPreferences localpref = SpAppPref.getPref(SplashActivity.this);
                            SharedPreferences.Editor editor = localpref.edit();
                            editor.putInt("APP_VERSION", verAppCurrent);
                            editor.putString("OS_VERSION", verOsCurrent);
                            editor.commit();

                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                            //サーバーのエラー
                            showServerErrorDialog();
                            return;
                        }
                        //FCMトークンを要求
                        requestFCMToken();

                        // 都道府県情報取得
                        loadPrefData();

                        // 全国自治体取得
                        loadCityData();

                        // 天気の全国自治体取得
                        loadWeatherCityData();

                        // トップメニュー取得
                        loadTabMenuData();

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                //FCMトークンを要求
                requestFCMToken();

                // 都道府県情報取得
                loadPrefData();

                // 全国自治体取得
                loadCityData();

                // 天気の全国自治体取得
                loadWeatherCityData();

                // トップメニュー取得
                loadTabMenuData();
            }
        }
    }

    /**
     * Any stored token counts as done without contacting Firebase, so a token that was sent
     * successfully is not sent again. A failed token fetch also marks the step done, so push setup
     * never holds up the launch.
     */
    private void requestFCMToken() {
        final SharedPreferences sp = SpAppPref.getPref(this);
        String oldToken = sp.getString("PUSH_TOKEN", "");
        if (!"".equals(oldToken)) {
            // 取得済みなので完了扱い
            mHasCompleted_token = true;
            startMainActivityIfPrepared();
            return;
        } else {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                mHasCompleted_token = true;
                                startMainActivityIfPrepared();
                                return;
                            }
                            String token = task.getResult().getToken();
                            // The token is stored only after the send succeeds, so a failed send
                            // is tried again on a later launch.
                            // サーバーに送信
                            sendTokenData(token);
                        }
                    });
        }
    }

    // FCMのトークンを送信
    private void sendTokenData(String token) {
        // Builds the push settings object from preferences, using defaults for anything never set,
        // and posts it with the stored user ID and key.
        SharedPreferences sp = SpAppPref.getPref(getApplicationContext());
        // The default city code is used when no push city has been saved.
        String pushCityCode = sp.getString("PUSH_CITY_CODE", "3310000");

        // 設定保存
        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
            // Status defaults to "1", and the fixed-time push flag and each weekday flag default
            // to true; the receive window is always sent as the whole day.
            json.put("status", sp.getString("PUSH_STATUS", "1"));
            // 通知受け取り時間
            json.put("rcvstart", "00:00");
            json.put("rcvend", "24:00");
            json.put("citycode", pushCityCode);
            // 定時
            json.put("asaichi_push", sp.getBoolean("PUSH_TEIJI", true));
            json.put("asaichi_sun", sp.getBoolean("TEIJI_SUN", true));
            json.put("asaichi_mon", sp.getBoolean("TEIJI_MON", true));
            json.put("asaichi_tue", sp.getBoolean("TEIJI_TUE", true));
            json.put("asaichi_wed", sp.getBoolean("TEIJI_WED", true));
            json.put("asaichi_thu", sp.getBoolean("TEIJI_THU", true));
            json.put("asaichi_fri", sp.getBoolean("TEIJI_FRI", true));
            json.put("asaichi_sat", sp.getBoolean("TEIJI_SAT", true));
            json.put("asaichi_time", sp.getInt("TEIJI_TIME", 0));

            // サービス
            ServiceMng.putJson(json, sp);
        } catch (JSONException e) {
            // A JSON failure still marks the token step done, so startup continues without sending
            // the token.
            e.printStackTrace();
            mHasCompleted_token = true;
            startMainActivityIfPrepared();
            return;
        }

        String user_id = sp.getString("USER_ID", "");
        String user_key = sp.getString("USER_KEY", "");

        // 送信
        AsyncTask<String, Void, String> tokenTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> postParam = new HashMap<>();
                postParam.put("user_id", user_id);
                postParam.put("user_key", user_key);
                postParam.put("data", params[0]);
                HttpManager httpManager = new HttpManager();
                try {
                    return httpManager.doPost(SpAppURL.REG_PUSH_TOKEN, postParam, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // Any non-null reply counts as success without its content being parsed; the step
                // is marked done whether or not the send worked.
                if (s != null) {
                    // ローカルに保存
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("PUSH_TOKEN", token);
                    editor.commit();
                }
                // 次へ
                mHasCompleted_token = true;
                startMainActivityIfPrepared();
            }
        };
        // The JSON string is passed as the task's single parameter and read back as params[0];
        // user ID and key were captured from preferences before the task started.
        tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{json.toString()});
    }

    /**
     * 都道府県の取得・保存
     */
    private void loadPrefData() {
        // Expects a JSON array of objects; entries without prefcode are skipped, a missing
        // prefname becomes empty, and the [code, name] pairs go to the model in server order.
        new AsyncTask<Void, Void, String>() {
            //非同期通信
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();

                try {
                    return httpManager.doGet(SpAppURL.GET_PREF_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }
            //コールバック
            @Override
            protected void onPostExecute(String result) {
                // A null reply or malformed JSON shows the error dialog and leaves the flag false,
                // so the splash advances only through that dialog's button.
                if (result == null) {
                    //サーバーのエラー
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonResults = new JSONArray(result);
                    ArrayList<String[]> prefList = new ArrayList<>();

                    int resultCnt = jsonResults.length();
                    for (int i=0; i<resultCnt; i++) {
                        JSONObject jsonData = (JSONObject)jsonResults.get(i);
                        String prefCode = JSONUtils.optString(jsonData, "prefcode", "");
                        if (prefCode.equals("")) {
                            continue;
                        }
                        String prefName = JSONUtils.optString(jsonData, "prefname", "");
                        prefList.add(new String[]{prefCode, prefName});
                    }
                    ((CustomApplication)getApplicationContext()).getModel().setPrefList(prefList);
                } catch (JSONException e) {
                    //サーバーのエラー
                    showServerErrorDialog();
                    return;
                }
                //次に進む
                mHasCompleted_pref = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 市区町村取得
    private void loadCityData() {
        // Groups the flat city array by prefecture: for each prefecture code key the whole array
        // is rescanned and cities whose citycode starts with that two-character code are kept, so
        // the work is prefectures times cities. Example: a citycode beginning with 13 lands only
        // in the list for key 13.
        new AsyncTask<Void, Void, String>() {
            //非同期通信
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();

                try {
                    return httpManager.doGet(SpAppURL.GET_CITY_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }
            //コールバック
            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    //サーバーのエラー
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonResults = new JSONArray(result);

                    int cntResult = jsonResults.length();
                    for (String prefCode : SpAppPref.PREF_CODE_INFO.keySet()){
                        // A fresh list per key means every key gets a setCityList call, even when
                        // no city matched and the list is empty.
                        ArrayList<String[]> cityList = new ArrayList<>();

                        for (int i=0; i<cntResult; i++) {
                            JSONObject jsonData = (JSONObject)jsonResults.get(i);
                            String cityCode = JSONUtils.optString(jsonData, "citycode", "");
                            if (cityCode.equals("")) {
                            continue;
                        }
                            String cityName = JSONUtils.optString(jsonData, "cityname", "");
                            // Only the first two characters are compared, so a city is placed by
                            // the prefecture code at the start of its citycode.
                            if (!prefCode.equals(cityCode.substring(0,2))) {
                                continue;
                            }
                            cityList.add(new String[]{cityCode, cityName});
                        }

                        ((CustomApplication)getApplicationContext()).getModel().setCityList(prefCode, cityList);
                    }

                } catch (JSONException e) {
                    //サーバーのエラー
                    showServerErrorDialog();
                    return;
                }
                //次に進む
                mHasCompleted_city = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same grouping as loadCityData, but over the weather endpoint's city list and only for the
     * keys of AppModel.MAIN_PREF_CODE_INFO; each key's list goes to the model's weather city
     * lists.
     */
    private void loadWeatherCityData() {
        new AsyncTask<Void, Void, String>() {
            //非同期通信
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();

                try {
                    return httpManager.doGet(SpAppURL.GET_WEATHER_CITY_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }
            //コールバック
            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    //サーバーのエラー
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonResults = new JSONArray(result);

                    int cntResult = jsonResults.length();
                    for (String prefCode : AppModel.MAIN_PREF_CODE_INFO.keySet()){
                        ArrayList<String[]> cityList = new ArrayList<>();

                        for (int i=0; i<cntResult; i++) {
                            JSONObject jsonData = (JSONObject)jsonResults.get(i);
                            String cityCode = JSONUtils.optString(jsonData, "citycode", "");
                            if (cityCode.equals("")) {
                                continue;
                            }
                            String cityName = JSONUtils.optString(jsonData, "cityname", "");
                            if (!prefCode.equals(cityCode.substring(0,2))) {
                                continue;
                            }
                            cityList.add(new String[]{cityCode, cityName});
                        }

                        AppModel model = ((CustomApplication)getApplicationContext()).getModel();
                        model.setWeatherCityList(prefCode, cityList);
                    }

                } catch (JSONException e) {
                    //サーバーのエラー
                    showServerErrorDialog();
                    return;
                }
                //次に進む
                mHasCompleted_weatherCity = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //　トップメニュー取得
    private void loadTabMenuData() {
        // The three removals are only staged in this editor: they take effect with the new values
        // at the commit after a successful reply, so a failed request leaves the stored menu entry
        // untouched.
        SharedPreferences.Editor editor = SpAppPref.getPref(CustomApplication.getInstance()).edit();
        editor.remove("NozoponTitle");
        editor.remove("NozoponUrl");
        editor.remove("NozoponInApp");

        new AsyncTask<Void, Void, String>() {
            //非同期通信
            @Override
            protected String doInBackground(Void... params) {
                String response = null;

                HttpManager httpManager = new HttpManager();
                try {
                    // An IOException is dropped without logging and yields null, which
                    // onPostExecute turns into the error dialog.
                    response = httpManager.doGet(SpAppURL.TAB_MENU);
                } catch (IOException e) {
                }

                return response;
            }

            //コールバック
            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    //サーバーのエラー
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONObject jsonData = new JSONObject(result);

                    // getString and getInt throw when a field is missing, or for in_app when it is
                    // not a number, so such a reply shows the error dialog and commits nothing.
                    editor.putString("NozoponTitle", jsonData.getString("title"));
                    editor.putString("NozoponUrl", jsonData.getString("url"));
                    editor.putInt("NozoponInApp", jsonData.getInt("in_app"));

                    // 取得日時を更新
                    Date date = new Date();
                    // The fetch time is stored in epoch milliseconds in the same commit as the
                    // menu values.
                    editor.putLong("GetHomeTabDate", date.getTime());
                    editor.commit();

                } catch (JSONException e) {
                    //サーバーのエラー
                    showServerErrorDialog();
                    return;
                }

                // 次に進む
                mHasCompleted_tabmenu = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 5つの項目のデータ取得を行い、全て取得し終わったらメイン画面を表示
     */
    private void startMainActivityIfPrepared() {
        // Called after each completion and from onResume; while paused it does nothing, and the
        // next onResume re-runs the check, so a load that finishes in the background is not lost.
        if (mIsPausing) {
            return;
        }

        if (mHasCompleted_pref && mHasCompleted_city && mHasCompleted_weatherCity && mHasCompleted_token && mHasCompleted_tabmenu) {
            long nowTime = System.currentTimeMillis();
            // Keeps the splash up about one second after onCreate. Example: all data ready 350 ms
            // in gives nextTime 650, so the start is posted 650 ms later; ready at 950 ms gives
            // 50, at or below the 100 ms cutoff, so it starts at once; ready after 1000 ms gives a
            // negative value and also starts at once.
            long nextTime = 1000 - (nowTime-mStartTime);
            if (nextTime<=100) {
                //残り100ミリ秒以下なら即遷移
                startMainActivity();
            } else {
                //後に次に進む
                mHandler = new Handler();
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked because the activity may have been paused during the delay; a
                        // skipped run is retried by the check in onResume.
                        if (mIsPausing) {
                            return;
                        }
                        startMainActivity();
                    }
                };
                mHandler.postDelayed(mRunnable,nextTime);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //一時停止状態設定
        mIsPausing = false;
        startMainActivityIfPrepared();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //一時停止状態設定
        mIsPausing = true;
    }

    /**
     * スリープハンドラの破棄
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending delayed start so it does not run after the activity is destroyed;
        // only the most recently stored runnable is removed.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mRunnable = null;
        }
    }

    /**
     * 緊急イベントページを表示するかの判定
     */
    private void startMainActivity() {
        // If this instance already started a screen it only finishes. With first setup done
        // (HAS_FIRST_SETTING "1") a non-null target goes straight to MainActivity carrying that
        // target; a null target, or setup not done, hands off to the emergency event check with
        // MainActivity or SettingFirstActivity as the fallback screen.
        String firstSetting = SpAppPref.getPref(this).getString("HAS_FIRST_SETTING", "");
        if (mIsStarted) {
            finish();
            return;
        }
        if (firstSetting.equals("1")) {
            //ターゲットを引数でMainActivityに渡す
            Intent intent = new Intent(this, MainActivity.class);
            // 新しいtaskでアニメーションなしで開始する
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);

            // 引数でターゲットを上書き
            if (mTarget != null) {
                intent.putExtra(INTENT_EXTRA_KEY_TARGET, mTarget);
                startActivity(intent);
                mIsStarted = true;
            } else {
            // Returns without finishing: the emergency check's callbacks start the next screen and
            // finish the activity themselves.
            switchEmergencyEvent(MainActivity.class);
                return;
            }
        } else {
            //チュートリアル画面に飛ぶ
            switchEmergencyEvent(SettingFirstActivity.class);
            return;
        }
        // Reached only on the direct start path, after mIsStarted is set.
        finish();
    }

    /**
     * 緊急状態の判定
     */
    /* package */ void switchEmergencyEvent(final Class<?> nextActivity) {
        // Runs the emergency event check on a new thread, with the Handler created on the calling
        // thread; each of the two callbacks starts one screen, sets mIsStarted and finishes the
        // splash.
        Thread thread = new Thread(new EmergencyEventSwitch(new Handler()) {
            @Override
            protected SharedPreferences sharedPreferences() {
                return SpAppPref.getPref(SplashActivity.this);
            }

            @Override
            protected void onOpen(String url) {
                // onOpen shows the given URL in WebSpecialActivity and never opens the fallback
                // screen.
                Intent intent = new Intent(SplashActivity.this, WebSpecialActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SplashActivity.this.startActivity(intent);
                mIsStarted = true;
                SplashActivity.this.finish();
            }

            @Override
            protected void onThrough(Integer open, String url) {
                // An open value of 0 also shows the URL page; null or any other value opens the
                // fallback screen passed in, without animation.
                if (open != null && open == 0) {
                    Intent intent = new Intent(SplashActivity.this, WebSpecialActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SplashActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(SplashActivity.this, nextActivity);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    SplashActivity.this.startActivity(intent);
                }
                mIsStarted = true;
                SplashActivity.this.finish();
            }
        });
        thread.start();
    }

    /**
     * Returns early when a running service with the step service's class name is listed, so the
     * service is not started twice.
     */
    private void startStepService() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(Integer.MAX_VALUE);
        String name = StepSensorService.class.getName();
        for (ActivityManager.RunningServiceInfo rsi : runningServiceInfos) {
            if (rsi.service.getClassName().equals(name)) {
                // すでに起動していたら何もしない
                return;
            }
        }

        // センサーが使えるかどうかの確認
        // 初回は (available is true && user.available is false) となる
        boolean available = SpAppPref.getPref(this).getBoolean("sp.stepsensor.available", true);
        // The user opt-in defaults to off, so on a fresh install the sensor check below runs but
        // the service does not start.
        boolean userAvailable = SpAppPref.getPref(this).getBoolean("sp.stepsensor.user.available", false);
        if (available) {
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor countSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            Sensor detectSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            // A device lacking either the step counter or the step detector is marked unavailable
            // with an asynchronous apply; later launches then skip the sensor lookup and never
            // start the service.
            if (countSensor == null || detectSensor == null) {
                SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
                editor.putBoolean("sp.stepsensor.available", false);
                editor.apply();
                return;
            }
        }

        // Both the device flag and the user opt-in must be true; the model's database is
        // initialized before the service starts.
        if (available && userAvailable) {
            AppModel model = ((CustomApplication)getApplicationContext()).getModel();
            model.initDB();
            StepSensorService.start(this);
        }
    }
}
