/*
 * Same daily login-point request and typed point request as RnbBaseActivity, for subclasses of
 * this base activity, without the logged-in check or the brightness helper. onCreate picks
 * POINT_DATE or POINT_DATE_LOGGEDIN depending on whether POINT_USER_NAME is saved, compares it
 * with today's yyyy/MM/dd, and posts a login-type request only when they differ. Both requests
 * build their parameters on the main thread and post to SpAppURL.URL_POINT_ADD in an AsyncTask on
 * the thread pool. Each then shows the reply's message through one reused dialog builder.
 */
package jp.co.taltaza.parkksbapp;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import mylib.HttpManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RnbBaseFragmentActivity extends AppCompatActivity {
    static final String TAG = "RnbBaseFragmentActivity";

    /**
     * Set in onCreate and read by both request methods, so callPointAddApiWithType relies on
     * onCreate having run first.
     */
    SharedPreferences mSp;
    AlertDialog.Builder pointAlertDialog;

    //ポイント種別の定数
    static final String ACTION_LOGIN = "1";
    /**
     * Like ACTION_LOGIN above, these are sent as the "type" value; only ACTION_LOGIN is used
     * inside this class.
     */
    static final String ACTION_PUSH = "10";
    static final String ACTION_MOVIE = "3";
    static final String ACTION_MESSAGE = "4";
    static final String ACTION_PRIZE = "5";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // True by default so that an empty stored date triggers the request.
        boolean loginFlag = true;
        String user_name = "";
        String point_date;
        mSp = SpAppPref.getPref(this);
        user_name = mSp.getString("POINT_USER_NAME", "");
        // Separate date keys for logged-out and logged-in users let a login on the same day earn
        // its own award.
        if ("".equals(user_name)) {
            point_date = mSp.getString("POINT_DATE", "");
        } else {
            point_date = mSp.getString("POINT_DATE_LOGGEDIN", "");
        }

        pointAlertDialog = new AlertDialog.Builder(this);

        // Plain string comparison, so the writer in onPostExecute must use the same yyyy/MM/dd
        // pattern and Locale.US.
        if (!("".equals(point_date))) {
            //日付を取得
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            String today = simpleDateFormat.format(date);

            if (point_date.equals(today)) {
                loginFlag = false;
            }
        }

        if (loginFlag) {
            callLoginPointAddApi();
        }
    }

    /**
     * Sends a login-type point request and, on any reply that parses as JSON, stores today under
     * the date key that matches the user_name captured here.
     */
    private void callLoginPointAddApi() {
        //SharedPreferencesからUserIDを取得
        String uuid = mSp.getString("USER_ID", "");
        String user_name = mSp.getString("POINT_USER_NAME", "");

        // Final because the anonymous AsyncTask reads it after this method returns.
        final HashMap postParams = new HashMap();
        postParams.put("uuid", uuid);
        postParams.put("type", ACTION_LOGIN);

        if (!("".equals(user_name))) {
            postParams.put("user_name", user_name);
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                String apiUrl = SpAppURL.URL_POINT_ADD;
                String response = null;
                try {
                    // On IOException null is returned and no date is saved, so the next onCreate
                    // sends the request again.
                    response = httpManager.doPost(apiUrl, postParams, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String msg = jsonObject.optString("message", "");

                    // An empty message shows nothing, and the finishing and destroyed checks keep
                    // the dialog off a window that is closing.
                    if (!(msg.equals("")) && !isFinishing() && !isDestroyed()) {

                        pointAlertDialog.setTitle("ポイント");
                        pointAlertDialog.setMessage(msg);
                        pointAlertDialog.setPositiveButton("OK", null);
                        pointAlertDialog.show();
                    }


                    // Written whether or not a message came back; only a failed or unparseable
                    // reply leaves the date unset.
                    Date date = new Date();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                    String today = simpleDateFormat.format(date);
                    SharedPreferences.Editor editor = mSp.edit();

                    // An empty user_name writes POINT_DATE, otherwise POINT_DATE_LOGGEDIN,
                    // mirroring the choice made in onCreate.
                    if ("".equals(user_name)) {
                        editor.putString("POINT_DATE", today);
                    } else {
                        editor.putString("POINT_DATE_LOGGEDIN", today);
                    }
                    editor.apply();

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 種別を指定してポイント加算APIを呼び出す
    protected void callPointAddApiWithType(String type, String k_id) {
        // k_id is added only when non-empty, and no date is stored afterwards, so every call
        // reaches the server.
        Log.i(TAG, "callPointAddApiWithType");
        //SharedPreferencesからUserIDを取得
        String uuid = mSp.getString("USER_ID", "");
        String user_name = mSp.getString("POINT_USER_NAME", "");

        final HashMap postParams = new HashMap();
        postParams.put("uuid", uuid);
        postParams.put("type", type);
        Log.i(TAG, "ポイントタイプ：" + type);

        if (!("".equals(user_name))) {
            postParams.put("user_name", user_name);
        }

        if (!("".equals(k_id))) {
            postParams.put("k_id", k_id);
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                String apiUrl = SpAppURL.URL_POINT_ADD;
                String response = null;
                try {
                    response = httpManager.doPost(apiUrl, postParams, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    return;
                }
                Log.i(TAG, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String msg = jsonObject.optString("message", "");

                    if (!(msg.equals("")) && !isFinishing() && !isDestroyed()) {

                        pointAlertDialog.setTitle("ポイント");
                        pointAlertDialog.setMessage(msg);
                        pointAlertDialog.setPositiveButton("OK", null);
                        pointAlertDialog.show();

                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
