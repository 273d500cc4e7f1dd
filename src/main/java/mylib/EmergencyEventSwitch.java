/*
 * Fetches an event JSON from a fixed URL, then decides whether to open the event or pass it by.
 * The decision compares the event id and the next-allowed time saved in the subclass's
 * SharedPreferences. run() does the fetch and the decision on whatever thread runs it, then posts
 * one Runnable to the Handler. That Runnable calls onOpen(link) when the event should be shown and
 * onThrough(interval, link) otherwise. Subclasses supply the preferences and the two callbacks,
 * and may override setEmergeButton.
 */
package mylib;

import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.co.taltaza.parkksbapp.SpAppURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * システム通達イベントクラス
 */
public abstract class EmergencyEventSwitch implements Runnable {
	
	/**
	 * The result Runnable is posted here, so onOpen and onThrough run on this Handler's thread,
	 * not on the thread calling run().
	 */
	private final Handler mHandler;
	/**
	 * When false, saved state is neither read nor written, and every parsed response ends in
	 * onThrough with its interval and link.
	 */
	private boolean canMove;
	
	protected EmergencyEventSwitch(final Handler handler) {
		mHandler = handler;
		canMove = true;
	}
	
	protected EmergencyEventSwitch(final Handler handler, final boolean move) {
		mHandler = handler;
		canMove = move;
	}

	// 実行部分
	public final void run() {
		
		final String ROOT_URL = SpAppURL.EMERGE_EVENT;
		
		// JSON
		HttpManager manager = new HttpManager();
		String json = null;

		try {
			// An IOException leaves json null, and getRunnable handles that the same way as a
			// missing response.
			json = manager.doGet(ROOT_URL);
		} catch (IOException e) {
		}

		mHandler.post(getRunnable(json));
	}
	
	// JSONを解析してロード確認
	private Runnable getRunnable(String jsonString) {
		
		if (jsonString == null) {
			// A missing response or unparsable JSON clears the button and calls onThrough with a
			// null interval and a null link.
			setEmergeButton("", "");
			return createRunnable(null, null);
		}

		JSONObject json = null;

		try {
			json = new JSONObject(jsonString);
		} catch (JSONException e) {
			setEmergeButton("", "");
			return createRunnable(null, null);
		}

		// JSONを解析
		int gotId = json.optInt("id", -1);
		String linkUrl = json.optString("link_url", "");
		int gotIntervalMinute = json.optInt("disp_interval", 0);
		String buttonText = json.optString("btn_text", "");
		// This callback runs on the thread executing run(), before anything is posted to the
		// Handler.
		setEmergeButton(linkUrl, buttonText);
		
		if (!canMove) return createRunnable(gotIntervalMinute, linkUrl);

		SharedPreferences sp = sharedPreferences();
		
		// 保存済みデータを読み込み
		int lastId = sp.getInt("LAST_EMERGENCY_EVENT_ID", -2);
		// The saved id defaults to -2 and a missing response id to -1, so with no saved data the
		// first response always counts as a new id and is opened.
		String lastAvailableDateString = sp.getString("NEXT_EMERGENCY_EVENT_DATE", "");
			
		// IDが違えば表示
		if (gotId != lastId) {
			updatePreferences(gotId, gotIntervalMinute);
			return createRunnable(linkUrl);
		}
		
		// IDが同じ場合
		Date now = new Date();
		// An empty or unparsable saved date gives null, which skips the check below and shows the
		// event again.
		Date nextAvailableDate = DateUtils.stringToDate(lastAvailableDateString, "yyyy-MM-dd'T'HH:mm:ssZ");

		// パターン1: 時間経過なし
		// リンクをセットして終了（表示もしない）
		if (nextAvailableDate != null && now.after(nextAvailableDate) == false) {
			return createRunnable(gotIntervalMinute, linkUrl);
		}

		// パターン2: 時間経過あり
		// 日時と共に表示
		updatePreferences(gotId, gotIntervalMinute);
		return createRunnable(linkUrl);
	}
	
	// 設定更新
	private void updatePreferences(final int gotId, final int gotIntervalMinute) {
		String nextAvailable = "";
		
		// For example, an interval of 30 at 10:00 stores 10:30 with the device's zone offset.
		if (gotIntervalMinute > 0) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MINUTE, gotIntervalMinute);
			
			nextAvailable = DateUtils.dateToString(c.getTime(), "yyyy-MM-dd'T'HH:mm:ssZ");
		} else {
			// A zero or negative interval stores a far-future time, so the same id stays hidden
			// until a different id arrives.
			nextAvailable = "9999-12-31T23:59:59+0900";
		}
		
		SharedPreferences.Editor editPreference = sharedPreferences().edit();
		editPreference.putInt("LAST_EMERGENCY_EVENT_ID", gotId);
		editPreference.putString("NEXT_EMERGENCY_EVENT_DATE", nextAvailable);
		// apply() saves in the background, so the new id and time are in memory at once but may
		// not yet be on disk.
		editPreference.apply();
	}

	// Runnable作成
	private Runnable createRunnable(final String link) {
		return new Runnable() {
			public void run() {
				onOpen(link);
			}
		};
	}
	
	// Runnable移動のみOK
	private Runnable createRunnable(final Integer intervalMinute, final String link) {
		return new Runnable() {
			public void run() {
				onThrough(intervalMinute, link);
			}
		};
	}
	
	// ボタンを設定
	protected void setEmergeButton(String link, String text) {

	}

	// ポップアップを表示
	protected abstract void onOpen(String link);

    // 表示せずに通過
    protected abstract void onThrough(final Integer intervalMinute, String link);

	// SharedPreferences取得
	protected abstract SharedPreferences sharedPreferences();
}
