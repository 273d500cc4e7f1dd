/*
 * Scans a point QR code as soon as the activity opens and keeps the point number from content that
 * starts with the point prefix. One second later, it sends that number with the stored user ID,
 * plus the point user name when one is stored, to the point check URL opened in WebPointActivity,
 * then closes itself. Other content rescans, and a cancelled scan finishes the activity.
 */
package jp.co.taltaza.parkksbapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * ポイント用のQRコードを読み取るActivity
 */
public class QrPointActivity extends Activity {

	private static final String TAG = QrPointActivity.class.getSimpleName();

	public QrPointActivity() {
	}

	// ポイント番号
	private String mPointNo;

	// メンバ変数
	private String mUserId;

	private String pointUserName;

	// IntentIntegrator
	private IntentIntegrator integrator;

	/*
	 * Firebase
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	// 1秒遅らせる runnable
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// analytics
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.activity_qr);

		SharedPreferences pref = SpAppPref.getPref(this);
		// Both values fall back to an empty string when nothing is stored.
		mUserId = pref.getString("USER_ID", "");
		// ポイント用 クーポンどちらでも同じユーザー名を使用
		pointUserName = pref.getString("POINT_USER_NAME","");

		// QRを入手して表示のみ
		integrator = new IntentIntegrator(this);
		// カスタムActivityのセット
		integrator.setCaptureActivity(CustomCaptureActivity.class);
		integrator.setBeepEnabled(false);
		integrator.setOrientationLocked(true);
		integrator.setPrompt("");
		integrator.initiateScan();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,resultCode, data);
		// A null result goes to the superclass, and null contents closes the screen.
		// "KsbGetPointNo" has 13 characters, so substring(14) removes it and the character that
		// follows it.
		if (null != scanResult) {
			// QRが不正な場合のパターン認識
			if (null == scanResult.getContents()) {
				finish();
			} else {

				// スキャンした内容
				String resultCont = scanResult.getContents();

				// qrチェック
				if(resultCont.startsWith("KsbGetPointNo")) {
					// ポイントのQRとして認識できたらポイント番号を入れる
					mPointNo = resultCont.substring(14);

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
			// ここはなるかわからない
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 1秒遅らせて飛ばす runnable
	private final Runnable showCheckPage = new Runnable() {
		@Override
		public void run() {

			// user_name is added only for a non-empty name. For example, uuid "u1", point "P5" and
			// no name give URL_POINT_CHECK + "?uuid=u1&k_id=P5".
			String url = SpAppURL.URL_POINT_CHECK + "?uuid="+mUserId;
			// 読み取ったポイント番号を飛ばす
			url += "&k_id=" + mPointNo;
			// ポイントカード使用時のみ
			if(pointUserName != null && !"".equals(pointUserName)) {
				url += ("&user_name=" + Uri.encode(pointUserName));
			}

			Intent intent = new Intent(QrPointActivity.this,WebPointActivity.class);
			// The URL goes under the INTENT_ACTION_EXTRA_URL key, and finishing removes the
			// scanner from the back stack.
			intent.putExtra("INTENT_ACTION_EXTRA_URL",url);
			startActivity(intent);
			finish();
		}
	};
	@Override
	protected void onStart() {
		super.onStart();

	}

}
