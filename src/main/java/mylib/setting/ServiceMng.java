/*
 * Keeps five push-notification on/off flags in step between a settings screen's check boxes,
 * SharedPreferences, a Map and a JSON request body. The constructor loads each box from
 * preferences under the PUSH_* keys and defaults to on. putEditor and putData copy the box states
 * out. The static helpers move the same five flags from preferences or a map into an editor or
 * into JSON under *_push names. No method here commits an editor, so callers must commit or apply
 * it for the values to persist.
 */
package mylib.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import java.util.Map;

import jp.co.taltaza.parkksbapp.R;
import jp.co.taltaza.parkksbapp.SpAppPref;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMng {

	private CheckBox mCheckBox_news_push; // ニュースプッシュ通知チェック用
	private CheckBox mCheckBox_program_push; // 明日の番組予定通知プッシュ通知チェック用
	private CheckBox mCheckBox_horoscope_push; // 占いプッシュ通知チェック用
	private CheckBox mCheckBox_notice_push; // お知らせプッシュ通知チェック用
	private CheckBox mCheckBox_weather_push; // 天気予報プッシュ通知チェック用
	// Map側のキー名（putEditorでも使う）
	static final String KEYS[] = {
		"PUSH_NEWS", "PUSH_PROGRAM", "PUSH_HOROSCOPE", "PUSH_NOTICE", "PUSH_WEATHER",
	};
	
	/**
	 * 
	 * CPプッシュ通知画面のConstructor
	 *
	 */
	public ServiceMng(Activity act) {
		// Read once here only to seed the boxes; later changes are written through an editor
		// passed to putEditor.
		SharedPreferences mSharedPreferences = SpAppPref.getPref(act);
		
		// The cast and the setChecked calls assume the activity's current layout holds all five
		// views; a missing id gives null and the next line throws.
		mCheckBox_news_push = (CheckBox)act.findViewById(R.id.setting_news_push); // ニュース
		// Default true means a flag that was never saved shows as checked.
		mCheckBox_news_push.setChecked(mSharedPreferences.getBoolean("PUSH_NEWS", true));

		mCheckBox_program_push = (CheckBox)act.findViewById(R.id.setting_program_push); // 明日の番組予定通知
		mCheckBox_program_push.setChecked(mSharedPreferences.getBoolean("PUSH_PROGRAM", true));

		mCheckBox_horoscope_push = (CheckBox)act.findViewById(R.id.setting_horoscope_push); // 占い
		mCheckBox_horoscope_push.setChecked(mSharedPreferences.getBoolean("PUSH_HOROSCOPE", true));

		mCheckBox_notice_push = (CheckBox)act.findViewById(R.id.setting_push_notice_push); // お知らせ
		mCheckBox_notice_push.setChecked(mSharedPreferences.getBoolean("PUSH_NOTICE", true));

		mCheckBox_weather_push = (CheckBox)act.findViewById(R.id.setting_push_weather_push); // 天気予報
		mCheckBox_weather_push.setChecked(mSharedPreferences.getBoolean("PUSH_WEATHER", true));
	}
	
	/**
	 * Writes the current box states into the editor. Returns true once all five puts finish and
	 * false if any of them threw a RuntimeException; puts made before the failure stay in the
	 * editor.
	 */
	public boolean putEditor(SharedPreferences.Editor editor) {
		
		boolean err = false;
		try {
			editor.putBoolean("PUSH_NEWS", mCheckBox_news_push.isChecked());
			editor.putBoolean("PUSH_PROGRAM", mCheckBox_program_push.isChecked());
			editor.putBoolean("PUSH_HOROSCOPE", mCheckBox_horoscope_push.isChecked());
			editor.putBoolean("PUSH_NOTICE", mCheckBox_notice_push.isChecked());
			editor.putBoolean("PUSH_WEATHER", mCheckBox_weather_push.isChecked());
			
			err = true;
		} catch (RuntimeException e) {
		}
		return err;
	}
	
	/***
	 * Account情報からSharedpreferenceに登録
	 * 
	 */
	public void putEditor(SharedPreferences.Editor editor, Map<String, Object> mapParam) {
		
		String key, value;
		
		// Every key in KEYS is written, so a map holding only some flags still yields all five
		// preferences.
		for (int i=0; i<KEYS.length; i++) {
			key = KEYS[i];
			if (mapParam.containsKey(key)) {
				// The value is read as text, so both Boolean objects, such as those putData
				// stores, and strings like "false" work.
				value = mapParam.get(key).toString();	
			} else {
				// A missing flag is stored as on, matching the defaults used elsewhere in the
				// class.
				value = "true";
			}
			// Boolean parsing ignores case and turns any text other than "true" into false. For
			// example, "TRUE" gives true and "1" gives false.
			editor.putBoolean(key, new Boolean(value).booleanValue());
		}
	}

	/**
	 * 初回のみのSharedpreferenceへの登録。
	 * 未設定の項目はON状態にしておく。
	 *
	 * @param pref
	 * @param editor
	 * @return
	 */
	public static boolean putEditorFirst(SharedPreferences pref, SharedPreferences.Editor editor) {
		
		// Writing back each stored value, or true when it is unset, makes every key exist
		// afterwards. Stored flags keep their values and missing ones become on. The method
		// returns true in every case.
		editor.putBoolean("PUSH_NEWS", pref.getBoolean("PUSH_NEWS", true));
		editor.putBoolean("PUSH_PROGRAM", pref.getBoolean("PUSH_PROGRAM", true));
		editor.putBoolean("PUSH_HOROSCOPE", pref.getBoolean("PUSH_HOROSCOPE", true));
		editor.putBoolean("PUSH_NOTICE", pref.getBoolean("PUSH_NOTICE", true));
		editor.putBoolean("PUSH_WEATHER", pref.getBoolean("PUSH_WEATHER", true));
		
		return true;
	}
	
	/***
	 * Sharedpreferenceの設定をJSONに変換
	 * 
	 */
	public static boolean putJson(JSONObject param, SharedPreferences pref) throws JSONException {
		boolean err = true;
		
		// The preference keys PUSH_* are renamed to lower-case *_push names in the JSON, and an
		// unset flag is sent as true. The method returns true in every case.
		param.put("news_push", pref.getBoolean("PUSH_NEWS", true)); // ニュース
		param.put("program_push", pref.getBoolean("PUSH_PROGRAM", true)); // 明日の番組予定通知
		param.put("horoscope_push", pref.getBoolean("PUSH_HOROSCOPE", true)); // 占い
		param.put("notice_push", pref.getBoolean("PUSH_NOTICE", true)); // お知らせ
		param.put("weather_push", pref.getBoolean("PUSH_WEATHER", true)); // 天気予報
		
		return err;
	}

	/***
	 * Mapの設定をJSONに変換
	 * 
	 */
	public static boolean putJson(JSONObject param, Map<String, Object> mapParam) throws JSONException {
		boolean err = true;

		// A flag missing from the map yields null, and org.json's put with a null value removes
		// the name instead of writing it, so that field is absent from the JSON.
		param.put("news_push", mapParam.get("PUSH_NEWS")); // ニュース
		param.put("program_push", mapParam.get("PUSH_PROGRAM")); // 明日の番組予定通知
		param.put("horoscope_push", mapParam.get("PUSH_HOROSCOPE")); // 占い
		param.put("notice_push", mapParam.get("PUSH_NOTICE")); // お知らせ
		param.put("weather_push", mapParam.get("PUSH_WEATHER")); // 天気予報

		return err;
	}
	
	public void putData(Map<String, Object> mapParam) {
		
		// Stores Boolean objects, which putEditor(editor, map) and putJson(param, map) read back
		// under the same keys.
		mapParam.put("PUSH_NEWS", mCheckBox_news_push.isChecked());
		mapParam.put("PUSH_PROGRAM", mCheckBox_program_push.isChecked());
		mapParam.put("PUSH_HOROSCOPE", mCheckBox_horoscope_push.isChecked());
		mapParam.put("PUSH_NOTICE", mCheckBox_notice_push.isChecked());
		mapParam.put("PUSH_WEATHER", mCheckBox_weather_push.isChecked());
	}
}
