/*
 * Opens the scanner at once with the custom capture screen. For content that starts with the gacha
 * prefix, it builds a gacha check URL from the scanned ID, the stored user ID and the point user
 * name, opens WebGachaActivity one second later, and closes itself. Other content rescans, and a
 * cancelled scan finishes the activity.
 */
package jp.co.taltaza.parkksbapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * ガチャ用のQRコードを読み取るActivity
 */
public class QrGachaActivity extends Activity {

	private static final String TAG = QrGachaActivity.class.getSimpleName();

	public QrGachaActivity() {
	}

	// ガチャID
	private String mGachaId;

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

		// Both preference values default to an empty string, so the URL below never carries "null"
		// for them.
		SharedPreferences pref = SpAppPref.getPref(this);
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
		// A null result means the request code was not the scanner's, so it goes to the
		// superclass, and null contents means the scan was abandoned. "KsbGetGachaQr" has 13
		// characters, so substring(14) removes the prefix and the one character after it; content
		// made of the prefix, one more character and "G7" gives the ID "G7".
		if (null != scanResult) {
			// QRが不正な場合のパターン認識
			if (null == scanResult.getContents()) {
				finish();
			} else {

				// スキャンした内容
				String resultCont = scanResult.getContents();

				// qrチェック
				if(resultCont.startsWith("KsbGetGachaQr")) {
					// ガチャのQRとして認識できたらガチャIDを入れる
					mGachaId = resultCont.substring(14);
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

			// The URL is built in a fixed order, and user_name is always appended, encoded, even
			// when empty. For example, uuid "u1", no name and ID "G7" give
			// "?uuid=u1&user_name=&k_id=G7&type=qr".
			String url;
			// 端末からuuidを飛ばす
			url = SpAppURL.URL_GACHA_CHECK + "?uuid="+mUserId;
			// ユーザー名を飛ばす
			// 　ログイン中なら入ってるチェックするのはサーバー
			url += "&user_name=" + Uri.encode(pointUserName);
			// 先ほど読み取ったガチャIDを飛ばす
			url += "&k_id=" + mGachaId;
			// typeを飛ばす
			url += "&type=qr";

			Log.v("move",url);
			Intent intent = new Intent(QrGachaActivity.this,WebGachaActivity.class);
			// The URL travels under the "url" extra. Finishing afterwards keeps back on the gacha
			// page from returning to the scanner.
			intent.putExtra("url",url);
			startActivity(intent);
			finish();
		}
	};
	@Override
	protected void onStart() {
		super.onStart();

	}

}
