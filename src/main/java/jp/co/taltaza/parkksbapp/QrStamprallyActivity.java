/*
 * Scans a stamp-rally QR code as soon as the activity opens and checks the spot it names against
 * the spot ID stored in shared preferences. One second after a recognised scan, it opens
 * WebStamprallyActivity with the stamp-get URL when the two IDs match, or with the rally error URL
 * otherwise, then closes itself. Unrecognised content rescans, and a cancelled scan finishes the
 * activity.
 */
package jp.co.taltaza.parkksbapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QrStamprallyActivity extends Activity {

	private static final String TAG = QrStamprallyActivity.class.getSimpleName();

	public QrStamprallyActivity() {
	}

	// 保存されているスポットID
	private String requestSpotId;

	// メンバ変数
	private String mUserId;
	private String qrSpotId;
	private String mPointUser;

	// IntentIntegrator
	private IntentIntegrator integrator;

	// runnable
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr);

		SharedPreferences pref = SpAppPref.getPref(this);

		mUserId = pref.getString("USER_ID", "");
		mPointUser = pref.getString("POINT_USER_NAME","");
		// With no stored spot the value is an empty string, so any non-empty scanned ID then leads
		// to the error page.
		requestSpotId = pref.getString("SR_SPOT_ID", "");

		// QRを入手して表示のみ
		integrator = new IntentIntegrator(this);
		integrator.setCaptureActivity(CustomCaptureActivity.class);
		integrator.setBeepEnabled(false);
		integrator.setOrientationLocked(true);
		integrator.setPrompt("");
		integrator.initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,resultCode, data);
		// A null result goes to the superclass, and null contents closes the screen. "KsbGetStamp"
		// has 11 characters, so substring(12) removes it and the character after it.
		if (null != scanResult) {
			// QRが不正な場合のパターン認識
			if (null == scanResult.getContents()) {
				finish();
			} else {

				// スキャンした内容
				String resultCont = scanResult.getContents();
				if(resultCont.startsWith("KsbGetStamp")) {
					// スタンプラリーのQRとして認識できたらスポットIDを入れる
					qrSpotId = resultCont.substring(12);
					// 送る
					handler.postDelayed(showCheckPage,1000L);
				} else {
					// ピントあわせ
					integrator.setBeepEnabled(false);
					// Unrecognised content rescans with the same integrator settings.
					integrator.setOrientationLocked(true);
					integrator.initiateScan();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private final Runnable showCheckPage = new Runnable() {
		@Override
		public void run() {
			// qrSpotId is set just before this runnable is posted, so the equals call never runs
			// on null. Example: stored "S3" and scanned "S3" give the stamp-get URL ending
			// "&spot_id=S3", while a scanned "S4" gives the error URL.
			String url;
			// スキャンされたQRの番号と保存されているQRの番号が一緒ならURLを作成
			if(qrSpotId.equals(requestSpotId)) {
				// URLを作成
				url = SpAppURL.URL_STAMPRALLEY_STAMP_GET + "?uuid="+mUserId;
				url += "&user_name=" + Uri.encode(mPointUser);
				// 今読み取ったqrのspot_id
				url += "&spot_id="+qrSpotId;
			} else {
				// エラー画面を出す
				url = SpAppURL.URL_STAMPRALLY_ERROR;
			}

			Log.v("move", url);
			Intent intent = new Intent(QrStamprallyActivity.this,WebStamprallyActivity.class);
			intent.putExtra("url",url);
			startActivity(intent);
			// Finishing after the start keeps back on the stamp page from returning to the
			// scanner.
			finish();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

	}

}
