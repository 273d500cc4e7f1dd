/*
 * Starts a ZXing scan as soon as the activity opens and acts on the scanned text according to a
 * mode passed in the launching intent. In coupon mode, a recognised prefix picks either a check
 * page or a get page. That page's URL is built from the scanned number and from user data loaded
 * from shared preferences, and it opens in WebCouponActivity one second later. In prize mode, the
 * scanned entry code is returned to the caller as the activity result. Unrecognised content starts
 * a new scan, and a cancelled scan closes the activity.
 */
package jp.co.taltaza.parkksbapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QrActivity extends BaseAppCompatActivity {
	private static final String TAG = QrActivity.class.getSimpleName();

	public QrActivity() {
	}

	// Intentのキー
	public static final String QR_MODE_KEY = "qrModeKey";
	// クーポン取得モード
	public static final int MODE_COUPON = 1;
	// プレゼント用モード
	static final int MODE_PRIZE = 2;
	/**
	 * Defaults to MODE_COUPON when the intent carries no mode. Any other value still scans, but
	 * every result then leads to a rescan.
	 */
	private int mMode;

	// IntentIntegrator
	private IntentIntegrator integrator;

	// メンバ変数
	private String mCouponNo;
	private String mUserId;
	private String prefcode;
	private String citycode;
	private String sex;
	private String birthday;
	private String pointUserName;
	private String couponCheckNo;

	//　報告に来たユーザーのポイント用
	// プレゼントのID
	private String mPrizeId;

	// runnable
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr);
		// QRを入手して表示のみ
		Intent intent = getIntent();
		mMode = intent.getIntExtra(QR_MODE_KEY, MODE_COUPON);
		if (mMode == MODE_COUPON) {
			couponCheckNo = intent.getStringExtra("checkNo");

			SharedPreferences pref = SpAppPref.getPref(this);
			// Each preference falls back to an empty string, so these fields are never null. Only
			// couponCheckNo, which comes from the intent, can be null.
			mUserId = pref.getString("USER_ID", "");
			prefcode = pref.getString("PREF_CODE", "");
			citycode = pref.getString("CITY_CODE", "");
			sex = pref.getString("GENDER_KEY", "");
			birthday = pref.getString("YEAR_OF_BIRTH", "");
			pointUserName = pref.getString("POINT_USER_NAME", "");
		}else if(mMode == MODE_PRIZE){
			// 報告に来たユーザーのポイント用
			mPrizeId = intent.getStringExtra("prizeId");
		}

		// The capture screen, muted beep and locked orientation stay set on this integrator and
		// are reused by every rescan below.
		integrator = new IntentIntegrator(this);
		integrator.setBeepEnabled(false);
		integrator.setOrientationLocked(true);
		integrator.setCaptureActivity(CustomCaptureActivity.class);
		integrator.initiateScan();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,resultCode, data);
		// parseActivityResult returns null when the request code is not the scanner's, and that
		// case goes to the superclass. Null contents means the scan was cancelled or returned
		// nothing.
		if (null != scanResult) {
			// QRが不正な場合のパターン認識
			if (null == scanResult.getContents()) {
				finish();
			} else {
				// Both coupon prefixes are 15 characters including the colon, so substring(15)
				// keeps exactly what follows. For example, "KsbAppCouponNo:AB12" yields "AB12" and
				// schedules the check page.
				if (mMode == MODE_COUPON) {

					// スキャンした内容
					String resultCont = scanResult.getContents();

					// 店舗用のすでに利用済みチェック 店舗用の番号(KsbAppCouponNoで始まるか確認)
					if (resultCont.startsWith("KsbAppCouponNo:")) {
						// 15文字目以降の文字までのqrcodekeyを取得KsbAppCouponNo:を取り除く
						mCouponNo = resultCont.substring(15);
						// 送る
						handler.postDelayed(showCheckPage, 1000L);

					} else if (resultCont.startsWith("KsbGetCouponNo:")) {
						// 15文字目以降の文字までのqrcodekeyを取得KsbGetCouponNoを取り除く
						mCouponNo = resultCont.substring(15);
						// 送る
						handler.postDelayed(showGetPage, 1000L);
					} else {
						// ピントあわせ
						integrator.setBeepEnabled(false);
						// Content that matches neither prefix rescans with the same settings
						// instead of closing.
						integrator.setOrientationLocked(true);
						integrator.initiateScan();
					}
				} else if(mMode == MODE_PRIZE){
					// 報告に来たユーザーのポイント用
					// スキャンした内容
					String resultCont = scanResult.getContents();

					// "KsbAppPrize:" is 12 characters long, so substring(12) leaves only the entry
					// code.
					if (resultCont.startsWith("KsbAppPrize:")){
						// 12文字目以降の文字までのqrcodekeyを取得KsbAppPrizeを取り除く
						String entryCode = resultCont.substring(12);
						Intent entryIntent = new Intent();
						entryIntent.putExtra("entryCode", entryCode);
						entryIntent.putExtra("prizeId", mPrizeId);
						// The caller receives entryCode and prizeId with RESULT_OK in its own
						// onActivityResult.
						setResult(RESULT_OK, entryIntent);
						finish();
					}else{
						// ピントあわせ
						integrator.setBeepEnabled(false);
						integrator.setOrientationLocked(true);
						integrator.initiateScan();
					}
				}else {
					// ピントあわせ
					integrator.setBeepEnabled(false);
					integrator.setOrientationLocked(true);
					integrator.initiateScan();
				}
			}
		} else {
			// ここはなるかわからない
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 1秒遅らせる
	private final Runnable showCheckPage = new Runnable() {
		// Runs on the main thread one second after a KsbAppCouponNo scan, reading mCouponNo and
		// the preference fields already set.
		@Override
		public void run() {

			// クーポン予約
			String url = SpAppURL.COUPON_CHECK + "?coupon_no="+mCouponNo+"&user_id="+mUserId;
			if(couponCheckNo != null){
				// クーポン予約チェックコード
				url += ("&check_no=" + couponCheckNo);
			}
			// citycode is sent only when prefcode is "33"; in that case an empty stored value
			// still appends "&citycode=" with nothing after it. Every other prefcode sends the
			// fixed value 9999999.
			if("33".equals(prefcode)) {
				if(citycode != null) {
					url += ("&citycode=" + citycode);
				}
			} else {
				url += ("&citycode=" + "9999999");
			}
			// sex and birthdate are skipped when empty. Example: user "u1", coupon "AB12", no
			// check number, prefcode "13", and empty sex and birthday give COUPON_CHECK +
			// "?coupon_no=AB12&user_id=u1&citycode=9999999".
			if(sex != null && !"".equals(sex)){
				url += ("&sex=" + sex);
			}
			if(birthday != null && !"".equals(birthday)) {
				url += ("&birthdate=" + birthday);
			}

			Log.v("move", url);
			Intent intent = new Intent(QrActivity.this,WebCouponActivity.class);
			intent.putExtra("INTENT_ACTION_EXTRA_URL",url);
			startActivity(intent);
			// Finishing after startActivity removes the scanner from the back stack, so back from
			// the coupon page does not reopen it.
			finish();
		}
	};

	// 1秒遅らせる
	private final Runnable showGetPage = new Runnable() {
		@Override
		public void run() {

			// クーポン取得
			String url;
			// The get URL uses only the coupon number, the user ID and an optional point user
			// name, which is percent-encoded; for example, "Taro Y" becomes "Taro%20Y".
			url = SpAppURL.COUPON_GET + "?get_no="+mCouponNo+"&user_id="+mUserId;
			// ポイントカード使用時
			if(pointUserName != null && !"".equals(pointUserName)) {
				url += ("&user_name=" + Uri.encode(pointUserName));
			}

			Intent intent = new Intent(QrActivity.this,WebCouponActivity.class);
			intent.putExtra("INTENT_ACTION_EXTRA_URL",url);
			startActivity(intent);
			finish();
		}
	};
}
