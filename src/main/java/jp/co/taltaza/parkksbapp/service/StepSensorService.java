/*
 * Runs a foreground service that listens to the device step counter and stores step increments in
 * the app database. start and onCreate both check the user setting, whether the sensor exists and,
 * from API 29, the activity-recognition permission; onCreate then either goes foreground or stops.
 * onStartCommand registers the sensors. Each counter event becomes a delta against the last
 * reading kept in the database's utility table. onDestroy unregisters and starts the service again
 * if the checks still pass, and START_STICKY asks the system to recreate it after a kill.
 */
package jp.co.taltaza.parkksbapp.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.app.ActivityCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.taltaza.parkksbapp.CustomApplication;
import jp.co.taltaza.parkksbapp.SpAppPref;

import mylib.EnpDb;
import mylib.NotificationHelper;

//********************************************************************
// クラス名	:	StepSensorService
// 機能概要	:	常駐サービス
//			:
//********************************************************************
public class StepSensorService extends Service implements SensorEventListener {

	/**
	 * A plain Binder that delegates onTransact, so bound clients get an IBinder with no calls of
	 * its own.
	 */
	protected final IBinder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	/**
	 * Sensor availability defaults to true, so the service can start before initSensorService has
	 * written the real value. The Health Connect setting is checked only here. From API 26
	 * startForegroundService is used, and onCreate must then call startForeground.
	 */
	public static void start(Context context) {
		// 開始条件を満たす場合のみ、サービスを常駐起動する
		SharedPreferences pref = SpAppPref.getPref(context);
		boolean isUserAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
		boolean isSensorAvailable = pref.getBoolean("sp.stepsensor.available", true);
		boolean isUseHealthConnect = pref.getBoolean("sp.step.use.healthconnect", false);
		//ACTIVITY_RECOGNITIONのパーミッションが許可されているか確認する
		//(※API29以上の場合）
		boolean isEnabledPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			isEnabledPermission = checkSensorPermissions(context);
		}
		if (isUserAvailable && isSensorAvailable && isEnabledPermission && !isUseHealthConnect) {
			Intent intent = new Intent(context, StepSensorService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences pref = SpAppPref.getPref(getApplicationContext());

		// 停止条件を満たす場合、サービスを停止する
		boolean isUserAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
		boolean isSensorAvailable = pref.getBoolean("sp.stepsensor.available", true);
		//ACTIVITY_RECOGNITIONのパーミッションが許可されているか確認する
		//(※API29以上の場合）
		//ACTIVITY_RECOGNITIONが無効の場合はサービスを停止させる
		boolean isEnabledPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			isEnabledPermission = checkSensorPermissions(this);
		}
		// When the checks fail, the service stops instead of going foreground.
		if (isUserAvailable && isSensorAvailable && isEnabledPermission) {
			NotificationHelper helper = new NotificationHelper(this);
			Notification.Builder notificationBuilder = helper.getNotificationStepCount("歩数を記録", "歩数計機能を有効にしました");

			// SDK31以降はForegroundServiceStartNotAllowedExceptionを無視する
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				try {
					if (Build.VERSION.SDK_INT >= 34) {
						// Notification id 1; from API 34 the health foreground type is declared.
						// If the system refuses, the exception is dropped and the service is not
						// stopped.
						startForeground(1, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
					} else {
						startForeground(1, notificationBuilder.build());
					}
				} catch (ForegroundServiceStartNotAllowedException e) {
					// do nothing.
				}
			} else {
				startForeground(1, notificationBuilder.build());
			}

		}else {
			// 歩数計機能が無効の場合は停止する
			stopResident();
		}
	}

	public void stopResident() {
		stopSelf();
	}
	
	private SensorManager mSensorManager;
	private Sensor mStepDetectorSensor;
	private Sensor mStepCounterSensor;
	private Context _context;

	/**
	 * センサーのセットアップ処理
	 */
	protected void initSensorService(Context context) {

		// Both sensors must exist for the feature to count as available; the result is written to
		// preferences that start, onCreate and onDestroy read. stopResident calls stopSelf and
		// returns, so the registration at the end of this method still runs.
		_context = context;

		this.mSensorManager = (SensorManager) _context.getSystemService(SENSOR_SERVICE);
		this.mStepDetectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
		this.mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

		boolean isSensorExists = false;
		// Whether has SensorType.STEP_COUNTER or not ?
		if(mStepCounterSensor != null && mStepDetectorSensor != null) {
			isSensorExists = true;
		}

		SharedPreferences pref = SpAppPref.getPref(_context.getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		// 歩数計センサーの有無をPREFSに記録
		editor.putBoolean("sp.stepsensor.available", isSensorExists);
		editor.apply();

		// センサーが存在しない場合は停止する
		if(!isSensorExists) {
			stopResident();
		}
		// ユーザーの歩数計設定をPREFSから取得
		SharedPreferences pref2 = SpAppPref.getPref(this);
		// userがスイッチで歩数計の利用をDisableにしている場合は停止する
		isSensorExists = pref2.getBoolean("sp.stepsensor.user.available", false);
		if(!isSensorExists) {
			stopResident();
		}

		// Both sensors are registered at the fastest rate, but onSensorChanged acts only on
		// counter events.
		mSensorManager.registerListener(this, mStepCounterSensor,  SensorManager.SENSOR_DELAY_FASTEST);

		mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	/**
	 * センサーイベントの通知を受け取るメソッド
	 * @param event センサーイベント
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// 歩数計センサーの場合
		if(event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
			// SystemTime
			final long systemTime = System.currentTimeMillis();

			// Initialize DB
			CustomApplication customApp = CustomApplication.getInstance();
			// initDB runs before mDb is read on each event.
			customApp.getModel().initDB();
			EnpDb db = ((CustomApplication) getApplicationContext()).getModel().mDb;

			// The counter reports a cumulative total as a float, cast here to int.
			int steps = (int) event.values[0];

			long prevStep = db.readUtilityTable("LATEST_STEP");
			long prevTime = db.readUtilityTable("LATEST_TIME");
			// 前回の値が未記録の場合（最初のイベントを受け取った場合）は値を飛ばす

			if(prevStep != -1 && prevTime != -1) {
				// Example: stored 1000 steps, now 1020 two seconds later, gives a delta of 20
				// steps over 2000 ms. The baseline is overwritten after every counter event,
				// recorded or not, so a negative delta (counter below the stored value) only
				// resets it.
				final int stepCount = steps - (int)prevStep;
				final long timestamp = systemTime - prevTime;
				if (stepCount > 0) {
					// 15歩以上の増加は、1秒あたり15歩未満の場合のみ記録する
					if (stepCount < 15 || (timestamp >= 1000 && (double) stepCount / (timestamp / 1000.0) < 15)) {
						db.insertAllStep(systemTime, stepCount);
					}
				}
			}
			// 取得した歩数をDBに保存する
			db.writeUtilityTable("LATEST_STEP", steps);
			// 取得した時間をDBに保存する
			db.writeUtilityTable("LATEST_TIME", systemTime);
		}

	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Today's date as yyyy-MM-dd in the default time zone, the same shape as DailyStepInfo.date.
	 */
	public static String getNowDate(){
		@SuppressLint("SimpleDateFormat")
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		final Date date = new Date();
		return df.format(date);
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // mSensorManager stays null if onStartCommand never ran, so there is nothing to
        // unregister.
        if(this.mSensorManager != null){
        	mSensorManager.unregisterListener(this, mStepCounterSensor);
			mSensorManager.unregisterListener(this, mStepDetectorSensor);
        }
		//ACTIVITY_RECOGNITIONのパーミッションが許可されているか確認する
		//(※API29以上の場合）
		boolean isEnabledPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			isEnabledPermission = checkSensorPermissions(this);
		}

		// SharedPreferencesからユーザーの歩数計設定(ON/OFF)と歩数計センサーの有無を取得
		SharedPreferences pref = SpAppPref.getPref(getApplicationContext());
		boolean isUserAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
		boolean isSensorAvailable = pref.getBoolean("sp.stepsensor.available", true);

		// 歩数計機能が有効の場合、サービスを再起動する
		if (isUserAvailable && isSensorAvailable && isEnabledPermission) {
			// SDK31以降はForegroundServiceStartNotAllowedExceptionを無視する
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				try {
					// start checks the preferences and permission again, including the Health
					// Connect setting that onCreate does not read.
					start(this);
				} catch (ForegroundServiceStartNotAllowedException e) {
					// do nothing.
				}
			} else {
				start(this);
			}
		}
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, so each start registers the listeners again.
		initSensorService(getApplicationContext());
		return START_STICKY;
	}

	private static boolean checkSensorPermissions(Context context) {
		// ACTIVITY_RECOGNITION is a runtime permission from API 29, which is why every caller
		// checks it only from Q.
		boolean isEnabledPermission = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
				== PackageManager.PERMISSION_GRANTED);
		return isEnabledPermission;
	}
}
