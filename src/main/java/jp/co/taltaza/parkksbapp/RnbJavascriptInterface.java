/*
 * Bridge for page scripts in a WebView. Getter-style methods read profile and point-user values
 * from SpAppPref preferences and return them as JSON strings, and setter-style methods store
 * values the page sends back. Missing preferences become empty strings, except for two
 * questionnaire defaults, so the page receives every key. savePointUser and removePointUser
 * maintain POINT_USER_NAME, which the base activities read to choose their date key and to add
 * user_name to point requests. A JSONException while building is printed, and whatever was added
 * so far is still returned.
 */
package jp.co.taltaza.parkksbapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.taltaza.parkksbapp.service.StepSensorService;

import mylib.EnpDb;

import org.json.JSONException;
import org.json.JSONObject;

public class RnbJavascriptInterface {

	private final Context mContext;

	public RnbJavascriptInterface(Context context) {
		mContext = context;
	}

	// ユーザー情報をWebに渡す
	@JavascriptInterface
	public String setUserDataJson() {
		//SharedPreferencesからユーザー情報を取得
		SharedPreferences mSp = SpAppPref.getPref(mContext);

		JSONObject jsl2 = new JSONObject();
		try {
			jsl2.put("zip", mSp.getString("ZIP_CODE", ""));
			jsl2.put("prefname", mSp.getString("PREF_NAME", ""));
			jsl2.put("cityname", mSp.getString("CITY_NAME", ""));
			jsl2.put("townname", mSp.getString("TOWN", ""));
			jsl2.put("flatname", mSp.getString("ROOM", ""));
			jsl2.put("name", mSp.getString("USER_NAME", ""));
			jsl2.put("mailaddress", mSp.getString("MAIL", ""));
			jsl2.put("nickname", mSp.getString("CONTRIBUTION_NAME", ""));
			jsl2.put("tel", mSp.getString("TEL", ""));
			jsl2.put("sex", mSp.getString("GENDER_KEY", ""));

			// 生年月日を8桁で取得
			String birthday = mSp.getString("YEAR_OF_BIRTH", "");
			// YEAR_OF_BIRTH is expected as eight digits yyyyMMdd; month and day pass through
			// parseInt, so leading zeros are dropped, for example "07" becomes "7".
			if (!"".equals(birthday)) {
				jsl2.put("birthdate_y",birthday.substring(0,4));
				jsl2.put("birthdate_m",String.valueOf(Integer.parseInt(birthday.substring(4,6))));
				jsl2.put("birthdate_d",String.valueOf(Integer.parseInt(birthday.substring(6))));

				//年齢を算出
				Date date = new Date();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
				String today = simpleDateFormat.format(date);
				// Subtracting the two yyyyMMdd numbers and dividing by 10000 gives completed
				// years: a difference of 339999 yields 33, and only once month and day are reached
				// (340000) does it yield 34.
				int age = (Integer.parseInt(today)-Integer.parseInt(birthday))/10000;
				jsl2.put("age",String.valueOf(age));
			} else {
				// With no birthday, all four fields are sent as empty strings instead of being
				// left out.
				jsl2.put("birthdate_y", "");
				jsl2.put("birthdate_m", "");
				jsl2.put("birthdate_d", "");
				jsl2.put("age","");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsl2.toString();
	}

	// フォーム用のユーザー情報
	@JavascriptInterface
	public String setFormDataJson(){
		//SharedPreferencesからユーザー情報を取得
		SharedPreferences mSp = SpAppPref.getPref(mContext);

		JSONObject jsl2 = new JSONObject();
		try {
			jsl2.put("citycode", mSp.getString("CITY_CODE", ""));
			jsl2.put("sex", mSp.getString("GENDER_KEY", ""));
			jsl2.put("birthday", mSp.getString("YEAR_OF_BIRTH", ""));
			jsl2.put("user_name", mSp.getString("POINT_USER_NAME", ""));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsl2.toString();
	}

	// クーポン抽選フォーム用のユーザー情報
	@JavascriptInterface
	public String setCouponFormDataJson() {
		//SharedPreferencesからユーザー情報を取得
		SharedPreferences mSp = SpAppPref.getPref(mContext);

		JSONObject jsl2 = new JSONObject();
		try {
			// Same four keys, read from the same preferences, as setFormDataJson.
			jsl2.put("citycode", mSp.getString("CITY_CODE", ""));
			jsl2.put("sex", mSp.getString("GENDER_KEY", ""));
			jsl2.put("birthday", mSp.getString("YEAR_OF_BIRTH", ""));
			jsl2.put("user_name", mSp.getString("POINT_USER_NAME", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsl2.toString();
	}

	// 保存済みのクーポン店舗情報を返す
	@JavascriptInterface
	public String setTapDataJson() {
        String data = "";
        // When nothing is saved, this literal object is returned so the caller still gets JSON; a
        // saved value is returned exactly as stored, without parsing.
        String defValue = "{\"\":\"\"}";
        final SharedPreferences mSp = SpAppPref.getPref(mContext);

		data = mSp.getString("COUPON_SHOP_DIC",defValue);

		return data;
	}

	// JSがクーポンID渡す
	@JavascriptInterface
	public void getCouponId(String couponId){
		// Logs a "ksb_coupon_get" analytics event carrying the page-supplied id as coupon_id;
		// nothing is stored locally.
		FirebaseAnalytics mFirebaseAnalytics;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
		Bundle bundle = new Bundle();
		bundle.putString("coupon_id", couponId);
		mFirebaseAnalytics.logEvent("ksb_coupon_get", bundle);
	}

	// ポイントユーザー名を保存する
	@JavascriptInterface
	public void savePointUser(String user_name){
		SharedPreferences mSp;
		mSp = SpAppPref.getPref(mContext);

		SharedPreferences.Editor editor = mSp.edit();
		String pre_user_name = mSp.getString("POINT_USER_NAME", "");
		// Any change, including the first save from an empty value, deletes yesterday's step log
		// before the new name is stored; saving the same name only rewrites it.
		if(!pre_user_name.equals(user_name)){
			//ユーザーが変更された場合は、前日の歩数ログを削除する
			EnpDb db;
			CustomApplication application = CustomApplication.getInstance();
			application.getModel().initDB();
			db = application.getModel().mDb;

			Calendar cal = Calendar.getInstance();
			// Adding -1 to DATE also rolls back month and year, so on the first of a month the
			// last day of the previous month is deleted.
			cal.add(Calendar.DATE, -1);
			db.deleteSmartStepLog(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE));
		}
		// Written in both branches, so after the call the saved name always equals the argument.
		editor.putString("POINT_USER_NAME",user_name);
		editor.apply();
	}

	// ポイントユーザーを解除し、歩数計測を停止する
	@JavascriptInterface
	public void removePointUser(){
		SharedPreferences.Editor editor = SpAppPref.getPref(mContext).edit();
		// Clearing this flag makes getIsPedometerEnabled report 0; the service is then stopped
		// through the application instance rather than mContext.
		editor.remove("POINT_USER_NAME");
		editor.putBoolean("sp.stepsensor.user.available",false);
		editor.apply();
		Intent intent = new Intent(CustomApplication.getInstance(), StepSensorService.class);
		CustomApplication.getInstance().stopService(intent);
	}


	//UUIDとポイントユーザー名のJsonを作成するメソッド
	@JavascriptInterface
	public String setUserIdJson(){
		SharedPreferences store = SpAppPref.getPref(mContext);
		JSONObject object = new JSONObject();
		try {
			// The same uuid and user_name values the point requests in the base activities send.
			object.put("uuid",store.getString("USER_ID",""));
			object.put("user_name",store.getString("POINT_USER_NAME",""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	// スポットIDの保存
	@JavascriptInterface
	public void getSpotId(String spot_id_url){
		SharedPreferences store = SpAppPref.getPref(mContext);
		SharedPreferences.Editor editor = store.edit();
		// The page's value is saved as given under SR_SPOT_ID, replacing any earlier one.
		editor.putString("SR_SPOT_ID", spot_id_url);
		editor.apply();
	}

	// アンケートフォーム用のユーザー情報
	@JavascriptInterface
	public String setQuestionFormDataJson() {
		//SharedPreferencesからユーザー情報を取得
		SharedPreferences mSp = SpAppPref.getPref(mContext);

		JSONObject jsl2 = new JSONObject();
		try {
			jsl2.put("zipcode", mSp.getString("ZIP_CODE", ""));				//郵便番号
			// Unlike the other forms, prefcode and prefname fall back to fixed defaults when
			// unset, and kana is always empty.
			jsl2.put("prefcode", mSp.getString("PREF_CODE", "33"));			//都道府県コード
			jsl2.put("citycode", mSp.getString("CITY_CODE", ""));			//市町村コード
			jsl2.put("prefname", mSp.getString("PREF_NAME", "岡山県"));		//都道府県
			jsl2.put("cityname", mSp.getString("CITY_NAME", ""));			//市区町村
			jsl2.put("townname", mSp.getString("TOWN", ""));				//町域
			jsl2.put("flatname", mSp.getString("ROOM", ""));				//丁目など
			jsl2.put("name", mSp.getString("USER_NAME", ""));				//氏名
			jsl2.put("kana", "");	//フリガナ
			jsl2.put("nickname", mSp.getString("CONTRIBUTION_NAME", ""));	//ニックネーム
			jsl2.put("mailaddress", mSp.getString("MAIL", ""));				//メールアドレス
			jsl2.put("tel", mSp.getString("TEL", ""));						//電話番号

			// Same eight-digit split as setUserDataJson, but no age is added.
			String birthday = mSp.getString("YEAR_OF_BIRTH", "");
			if (!"".equals(birthday)) {
				jsl2.put("birthdate_y",birthday.substring(0,4));
				jsl2.put("birthdate_m",String.valueOf(Integer.parseInt(birthday.substring(4,6))));
				jsl2.put("birthdate_d",String.valueOf(Integer.parseInt(birthday.substring(6))));
			} else {
				jsl2.put("birthdate_y", "");
				jsl2.put("birthdate_m", "");
				jsl2.put("birthdate_d", "");
			}

			jsl2.put("sex", mSp.getString("GENDER_KEY", ""));	//性別
			jsl2.put("user_name", mSp.getString("POINT_USER_NAME", ""));	//ポイントユーザー名

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsl2.toString();
	}

	// 賞品応募フォーム用のユーザー情報
	@JavascriptInterface
	public String setQuestionPrizeFormDataJson() {
		//SharedPreferencesからユーザー情報を取得
		SharedPreferences mSp = SpAppPref.getPref(mContext);

		JSONObject jsl2 = new JSONObject();
		try {
			// Address, name and phone only, using the key "zip" as setUserDataJson does rather
			// than "zipcode".
			jsl2.put("zip", mSp.getString("ZIP_CODE", ""));			//郵便番号
			jsl2.put("prefname", mSp.getString("PREF_NAME", "岡山県"));	//都道府県
			jsl2.put("cityname", mSp.getString("CITY_NAME", ""));	//市区町村
			jsl2.put("townname", mSp.getString("TOWN", ""));		//町域
			jsl2.put("flatname", mSp.getString("ROOM", ""));		//丁目、枝番など
			jsl2.put("name", mSp.getString("USER_NAME", ""));		//氏名
			jsl2.put("tel", mSp.getString("TEL", ""));	//電話番号

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsl2.toString();
	}
}
