/*
 * Uploads the user's daily step totals to the server in the background, then acts on the server's
 * result code on the UI thread. doInBackground chooses the data source from preferences:
 * HealthConnectManager when sp.step.use.healthconnect is set, otherwise seven days of totals
 * summed from the local database, and only yesterday's total when a send already succeeded today.
 * Local failures are returned as the same JSON result strings the server uses, so onPostExecute
 * handles both alike. Result 1 saves today as the last send date and may trim the local log and
 * start a detail upload, while the login and health-data codes show dialogs on the parent
 * activity. mUseHealthConnect and mDb are set in doInBackground and read later by onPostExecute
 * and sendDetail.
 */
package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.taltaza.parkksbapp.CustomApplication;
import jp.co.taltaza.parkksbapp.SpAppPref;
import jp.co.taltaza.parkksbapp.SpAppURL;
import jp.co.taltaza.parkksbapp.WebPointActivity;
import jp.co.taltaza.parkksbapp.bean.DailyStepInfo;
import jp.co.taltaza.parkksbapp.bean.StepInfo;
import jp.co.taltaza.parkksbapp.service.StepSensorService;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTaskSendDailyStep extends AsyncTask<String, Void, String> {

    /**
     * Codes matched against the JSON "result" field, where "1" means success; onPostExecute also
     * sets "-1" itself when a response can't be parsed, and that code matches no branch.
     */
    private static final String NOT_LOGGED_IN = "-2";
    private static final String OTHER_DEVICE_LOGGED_IN = "-3";
    private static final String USER_DELETED = "-4";

    /**
     * Produced by doInBackground when steps can't be read through HealthConnectManager;
     * onPostExecute answers both codes with the same store dialog.
     */
    private static final String HEALTHCONNECT_FAIL = "-5";
    private static final String HEALTHCONNECT_NEED_UPDATE = "-6";

    private Context mContext;
    /**
     * Held weakly so a finished activity can be collected while the task runs; the dialog code
     * re-reads it and stops when it is gone.
     */
    private WeakReference<Activity> parentActivityRef;
    private String text;
    /**
     * Assigned only in the local-database branch of doInBackground; onPostExecute and sendDetail
     * reach it only when mUseHealthConnect is false, which is exactly the case where it was set.
     */
    private EnpDb mDb;

    private HealthConnectManager healthConnectManager;
    /**
     * Read from preferences in doInBackground; stays false when the task returns early for a
     * missing login.
     */
    private Boolean mUseHealthConnect = false;

    /**
     * context must be the CustomApplication instance whenever the local-database branch runs,
     * because doInBackground casts it to reach the model.
     */
    public HttpTaskSendDailyStep(Context context, Activity parentActivity) {
        mContext = context;
        parentActivityRef = new WeakReference<>(parentActivity);
    }

    /**
     * Returns a JSON result string, or null when there is nothing to send or the POST throws
     * IOException; onPostExecute ignores null.
     */
    protected String doInBackground(String... params) {

        List<DailyStepInfo> dailyStepInfoList = new ArrayList<>();
        String postResult = null;

        SharedPreferences pref = SpAppPref.getPref(mContext);
        String userId = pref.getString("USER_ID", "");
        String userName = pref.getString("POINT_USER_NAME", "");
        // Without both a stored user id and a point user name nothing is read or sent, and the
        // local "-2" makes onPostExecute treat the user as logged out.
        if ("".equals(userId) || "".equals(userName)) {
            postResult = "{\"result\":\"-2\"}";
            return postResult;
        }

        // Uses the same yyyy-MM-dd form that onPostExecute saves under sp.sports.step.send after a
        // success, so equal strings mean today's send already succeeded.
        String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        String lastSendDate = pref.getString("sp.sports.step.send", "");
        mUseHealthConnect = pref.getBoolean("sp.step.use.healthconnect", false);

        // 今日送信済の場合、昨日の歩数だけ送信する
        if (dateString.equals(lastSendDate)) {
            //ヘルスコネクトから昨日歩数を取得する
            if (mUseHealthConnect) {
                // HealthConnectManager is used only from API 28 (P) upward; older devices get
                // HEALTHCONNECT_FAIL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    //ヘルスコネクトからデータ取得する
                    healthConnectManager = new HealthConnectManager(parentActivityRef.get());
                    if (healthConnectManager.isHealthConnectAvailable()) {
                        dailyStepInfoList = healthConnectManager.readYesterdayStepData();// 昨日歩数
                        // With no record for yesterday the task returns null, leaving the last
                        // send date unchanged.
                        if (dailyStepInfoList.isEmpty()) {
                            return null;//昨日の歩数データなし
                        }
                        String jsonStr = createJsonFromDailyStep(userId, userName, dailyStepInfoList);
                        HttpManager http = new HttpManager();
                        try {
                            // Yesterday-only uploads go to a different endpoint from the multi-day
                            // upload below, but the same onPostExecute handles their result.
                            postResult = http.doPostJson(SpAppURL.URL_SEND_YESTERDAY_STEP_COUNT, jsonStr, "UTF-8");
                        } catch (IOException e) {
                            // ignore and return null
                        }
                        return postResult;
                    } else {
                        //ヘルスコネクトアプリが無い場合、最新版ではない場合
                        return "{\"result\":\"" + HEALTHCONNECT_NEED_UPDATE + "\"}";
                    }
                } else {
                    return "{\"result\":\"" + HEALTHCONNECT_FAIL + "\"}";
                }
            } else {
                // With the local database, a send that already succeeded today needs nothing more,
                // because that send's seven days began with yesterday.
                return null;
            }
        } else {
            //ヘルスコネクトから一括歩数を取得する
            if (mUseHealthConnect) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    //ヘルスコネクトからデータ取得する
                    healthConnectManager = new HealthConnectManager(parentActivityRef.get());
                    if (healthConnectManager.isHealthConnectAvailable()) {
                        // Reads records based on the last send date, which is empty before the
                        // first successful send.
                        dailyStepInfoList = healthConnectManager.readStepsData(lastSendDate);
                        if (dailyStepInfoList.isEmpty()) {
                            // This locally made success still takes onPostExecute's result-1 path,
                            // so today is saved as the send date even though nothing was posted.
                            return "{\"result\":\"1\", \"isNeedDetail\":\"0\"}";//送信するデータなし
                        }
                    } else {
                        //ヘルスコネクトアプリが無い場合、最新版ではない場合
                        return "{\"result\":\"" + HEALTHCONNECT_NEED_UPDATE + "\"}";
                    }
                } else {
                    return "{\"result\":\"" + HEALTHCONNECT_FAIL + "\"}";
                }
            } else {
                Calendar calStart = Calendar.getInstance();
                ((CustomApplication) mContext).getModel().initDB();
                // The cast requires mContext to be the CustomApplication, and initDB runs before
                // mDb is taken from the model.
                mDb = ((CustomApplication) mContext).getModel().mDb;
                //昨日
                calStart.add(Calendar.DATE, -1);
                //7日分のstepを保存
                for (int i = 0; i < 7; i++) {
                    // Each pass reads the current day and then steps back one, so the seven
                    // entries run from yesterday back to seven days ago; if today is the 10th,
                    // they cover the 9th down to the 3rd.
                    int year = calStart.get(Calendar.YEAR);
                    int month = calStart.get(Calendar.MONTH) + 1;
                    int day = calStart.get(Calendar.DATE);
                    calStart.add(Calendar.DATE, -1);

                    // Sums the whole calendar day, from 00:00:00 to 23:59:59.
                    long nstep = mDb.sumTotalStepSpan(year,month,day,0,0,0,year,month,day,23,59,59);
                    // Keys are zero-padded yyyyMMdd, so month 3 and day 9 become 03 and 09; the
                    // month needed the +1 because Calendar months start at 0.
                    String date = String.format(Locale.US, "%04d%02d%02d", year, month, day);
                    dailyStepInfoList.add(new DailyStepInfo(date, nstep));
                }
            }
        }

        /* create parameter */
        String jsonStr = createJsonFromDailyStep(userId, userName, dailyStepInfoList);

        /* post to add_daily_step.php */
        HttpManager http = new HttpManager();
        try {
            // Both HealthConnectManager data and local totals go to the multi-day endpoint; an
            // IOException leaves postResult null.
            postResult = http.doPostJson(SpAppURL.URL_SEND_STEP_COUNT, jsonStr, "UTF-8");
        } catch (IOException e) {
            // ignore and return null
        }

        return postResult;
    }

    /**
     * Runs on the UI thread with doInBackground's string; a null result, or a code not handled
     * below, changes nothing.
     */
    protected void onPostExecute(String result) {

        if (result != null) {
            String responseResult;
            String isNeedDetail = "";
            int detailLogDays = 0;
            try {
                // getString and getInt throw JSONException when a key is missing, so a result 1
                // without isNeedDetail, or isNeedDetail 1 without detailLogDays, becomes -1 and is
                // ignored; {"result":"1","isNeedDetail":"1","detailLogDays":3} gives detailLogDays
                // 3.
                JSONObject json = new JSONObject(result);
                responseResult = json.getString("result");
                if ("1".equals(responseResult)) {
                    isNeedDetail = json.getString("isNeedDetail");
                    if ("1".equals(isNeedDetail)) {
                        detailLogDays = json.getInt("detailLogDays");
                    }
                }
            } catch (JSONException e) {
                responseResult = "-1";
                e.printStackTrace();
            }

            if ("1".equals(responseResult)) {
                // Saving today's date sends later runs on the same day into the yesterday-only
                // branch of doInBackground.
                SharedPreferences.Editor preferences = SpAppPref.getPref(CustomApplication.getInstance()).edit();
                String strDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                preferences.putString("sp.sports.step.send", strDate);
                preferences.apply();
                if (!mUseHealthConnect) {
                    Calendar calStart;
                    calStart = Calendar.getInstance();
                    // Passes the date seven days before today to deleteSmartStepLog; if today is
                    // the 10th that is the 3rd, the oldest day just uploaded.
                    calStart.add(Calendar.DATE, -7);
                    mDb.deleteSmartStepLog(calStart.get(Calendar.YEAR),calStart.get(Calendar.MONTH) + 1,calStart.get(Calendar.DATE));
                    // The detail upload runs only for local-database data and uses detailLogDays
                    // from the response.
                    if ("1".equals(isNeedDetail)) {
                        sendDetail(detailLogDays);
                    }
                }

            } else if (OTHER_DEVICE_LOGGED_IN.equals(responseResult)
                    || NOT_LOGGED_IN.equals(responseResult)
                    || USER_DELETED.equals(responseResult)) {
                // Removing the point user name makes the next doInBackground return -2 at once, so
                // no more posts happen until the user logs in again.
                SharedPreferences.Editor edit = SpAppPref.getPref(mContext).edit();
                edit.remove("POINT_USER_NAME");
                edit.apply();
                Activity parentActivity = parentActivityRef.get();
                if (parentActivity == null) {
                    return;// ダイアログ表示可能なActivityが無いので処理終了
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                String message;
                // -3 gets the other-device message, while -2 and -4 share the plain login prompt.
                if (OTHER_DEVICE_LOGGED_IN.equals(responseResult)) {
                    message = "他の端末でログインしたため、歩数計が無効になっています。\n歩数計機能を使用する場合は、この端末でログインし直してください。";
                } else {
                    message = "歩数計機能を使用する場合は、ポイントユーザーでログインしてください。";
                }
                builder.setMessage(message);
                // Opens the point user page with the stored user id as the uuid query parameter.
                builder.setPositiveButton("ログインはこちら", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity parentActivity = parentActivityRef.get();
                        if (parentActivity == null) {
                            return;
                        }
                        Intent intent = new Intent(mContext, WebPointActivity.class);
                        SharedPreferences sp = SpAppPref.getPref(mContext);
                        String userId = sp.getString("USER_ID", "");
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.URL_POINT_USER_PAGE + "?uuid=" + userId);
                        parentActivity.startActivity(intent);
                    }
                });
                // Declining login turns the step counter preference off and stops
                // StepSensorService.
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ログインキャンセルの場合は歩数計をOFFにする
                        SharedPreferences.Editor edit = SpAppPref.getPref(CustomApplication.getInstance()).edit();
                        edit.putBoolean("sp.stepsensor.user.available", false);
                        edit.apply();

                        // 歩数計サービス停止
                        Intent intent = new Intent(CustomApplication.getInstance(), StepSensorService.class);
                        CustomApplication.getInstance().stopService(intent);
                    }
                });
                AlertDialog dialog = builder.create();
                // An outside touch won't dismiss the dialog, but the back key still can, since
                // setCancelable is left unchanged.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            }else if (HEALTHCONNECT_FAIL.equals(responseResult)
                    || HEALTHCONNECT_NEED_UPDATE.equals(responseResult)) {

                Activity parentActivity = parentActivityRef.get();
                if (parentActivity == null) {
                    return;// ダイアログ表示可能なActivityが無いので処理終了
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                String message = "ヘルスコネクトから歩数の取得に失敗しました。\n共有設定やヘルスコネクトアプリのバージョンをお確かめください。";

                builder.setMessage(message);
                // Opens the health data app's store listing through an ACTION_VIEW intent on the
                // activity read above.
                builder.setPositiveButton("ストアを開く", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ストアアプリ起動
                        String url = "https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata&hl=ja";
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        parentActivity.startActivity(intent);
                    }
                });
                // Only clears sp.stepsensor.user.available; unlike the login dialog, it does not
                // stop StepSensorService.
                builder.setNegativeButton("歩数計を停止する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = SpAppPref.getPref(CustomApplication.getInstance()).edit();
                        edit.putBoolean("sp.stepsensor.user.available", false);
                        edit.apply();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            }
        }
    }

    /**
     * Builds {"uuid":…,"user_name":…,"daily_steps":{date:count,…}}; a repeated date overwrites the
     * earlier entry, and a JSONException returns an empty string.
     */
    public static String createJsonFromDailyStep(String userId, String userName, List<DailyStepInfo> dailyStepInfoList) {
        JSONObject json = new JSONObject();

        String jsonStr = "";
        JSONObject dailySteps = new JSONObject();
        try {
            for (DailyStepInfo info : dailyStepInfoList) {
                dailySteps.put(info.date, info.count);
            }
            json.put("uuid", userId);
            json.put("user_name", userName);
            json.put("daily_steps", dailySteps);
            jsonStr = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * Same shape as createJsonFromDailyStep, but keyed by each StepInfo timestamp turned into a
     * string, so samples with equal timestamps collapse to the last one.
     */
    public static String createDetailJsonFromDailyStep(String userId, String userName, ArrayList<StepInfo> dailyStepInfoList) {
        JSONObject json = new JSONObject();

        String jsonStr = "";
        JSONObject dailySteps = new JSONObject();
        try {
            for (StepInfo info : dailyStepInfoList) {
                dailySteps.put(String.valueOf(info.timestamp), info.stepcount);
            }
            json.put("uuid", userId);
            json.put("user_name", userName);
            json.put("daily_steps", dailySteps);
            jsonStr = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStr;

    }

    /**
     * Runs a second task on THREAD_POOL_EXECUTOR, so it isn't queued behind other AsyncTasks on
     * the default serial executor; it depends on mDb having been set by doInBackground.
     */
    private void sendDetail(final int detailLogDays) {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {

                Calendar calStart;
                ArrayList<StepInfo> stepInfoList;
                calStart = Calendar.getInstance();
                // Steps back detailLogDays from now and reads from 00:00:00 of that day through
                // getTodayStep; with detailLogDays 3 on the 10th, the start is the 7th.
                calStart.add(Calendar.DATE, -detailLogDays);
                //指定日数分のデータを取り出す
                stepInfoList = mDb.getTodayStep(calStart.get(Calendar.YEAR),calStart.get(Calendar.MONTH) + 1,calStart.get(Calendar.DATE),0000,00,00);
                SharedPreferences pref = SpAppPref.getPref(mContext);
                String userId = pref.getString("USER_ID", "");
                String userName = pref.getString("POINT_USER_NAME", "");
                // User id and name are read from preferences again when this task runs, not passed
                // in.
                String jsonStr = createDetailJsonFromDailyStep(userId, userName, stepInfoList);
                HttpManager http = new HttpManager();
                String postResult = null;
                try {
                    postResult = http.doPostJson(SpAppURL.URL_SEND_DETAIL_STEP_COUNT, jsonStr, "UTF-8");
                } catch (IOException e) {
                    // ignore and return null
                }

                return postResult;
            }

            // The detail upload's response, or null after an IOException, is discarded.
            protected void onPostExecute(String result) {

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
