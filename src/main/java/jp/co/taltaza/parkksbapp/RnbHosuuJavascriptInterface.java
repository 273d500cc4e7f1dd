/*
 * Gives page scripts in a WebView the step-count settings, today's step total, the
 * activity-recognition permission state and the SDK level, through methods annotated for the
 * JavaScript bridge. Booleans are returned as 1 or 0. The "sp.step.use.healthconnect" flag
 * reported by getIsPedometerEnabledForHealthConnect also decides whether today's steps come from
 * HealthConnectManager or from the local EnpDb log.
 */
package jp.co.taltaza.parkksbapp;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import java.util.Calendar;

import mylib.EnpDb;
import mylib.HealthConnectManager;

public class RnbHosuuJavascriptInterface {
    /** The context. */
    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context A context.
     */
    public RnbHosuuJavascriptInterface(Context context) {
        mContext = context;
    }

    // 歩数センサーの利用可否
    @JavascriptInterface
    public int getIsPedometerSensorAvailable() {
        SharedPreferences sp = SpAppPref.getPref(mContext);
        // Reports available (1) when nothing has been stored, while the two user choices below
        // report off (0) by default.
        boolean stepSensor = sp.getBoolean("sp.stepsensor.available", true);
        return stepSensor?1:0;
    }

    // ユーザーが歩数センサーを使うか否か
    @JavascriptInterface
    public int getIsPedometerEnabled() {
        SharedPreferences sp = SpAppPref.getPref(mContext);
        boolean stepSensorUser = sp.getBoolean("sp.stepsensor.user.available", false);
        return stepSensorUser?1:0;
    }

    // ユーザーがヘルスコネクトを使うか否か
    @JavascriptInterface
    public int getIsPedometerEnabledForHealthConnect() {
        SharedPreferences sp = SpAppPref.getPref(mContext);
        boolean stepSensorUser = sp.getBoolean("sp.step.use.healthconnect", false);
        return stepSensorUser?1:0;
    }

    // 今日の歩数
    @JavascriptInterface
    public int getTodayStep() {
        long totalStep = 0;
        SharedPreferences sp = SpAppPref.getPref(mContext);

        //Health Connectを使う場合
        if (sp.getBoolean("sp.step.use.healthconnect", false)) {
            // Health Connectから歩数を取得
            totalStep = new HealthConnectManager(mContext).getTodayStepCount();
        } else {
            // DBから歩数を取得
            CustomApplication application = CustomApplication.getInstance();
            // The model's database is initialised before mDb is read on every call.
            application.getModel().initDB();
            EnpDb db = application.getModel().mDb;

            // 日付を取得
            Calendar cal = Calendar.getInstance();
            int startYear = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so adding 1 gives the 1 to 12 value the query takes.
            int startMonth = cal.get(Calendar.MONTH)+1;
            int startDate = cal.get(Calendar.DATE);
            // 現在の日付を入れる
            int endYear = startYear;
            int endMonth = startMonth;
            int endDate = startDate;

            // Sums from 00:00:00 to 23:59:59, with both ends on today's date.
            totalStep = db.sumTotalStepSpan(startYear, startMonth, startDate, 0, 0, 0, endYear, endMonth, endDate, 23, 59, 59);
        }
        // The long total is narrowed to int for the JavaScript return value.
        return (int)totalStep;
    }

    /**
     * センサー利用許可の取得状況を返す
     *  @return 許可済み(またはAPI 29未満)なら1、それ以外は0
     */
    @JavascriptInterface
    public int checkSensorPermission(){
        int result = 0;
        // Activity recognition became a runtime permission at API 29, so older devices need no
        // grant and report 1.
        if(Build.VERSION.SDK_INT < 29) {
            result = 1;
        }else{
            // パーミッションの取得状況をチェックします。
            int checkPermission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACTIVITY_RECOGNITION);
            if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                result = 1;
            }
        }
        return result;
    }

    // デバイスのOSバージョンを取得
    @JavascriptInterface
    public int getDeviceOsVersion(){
        return Build.VERSION.SDK_INT;
    }

}
