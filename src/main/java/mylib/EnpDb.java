/*
 * Stores step counts in SQLite through a MySQLiteOpenHelper across four tables: a raw timestamped
 * log, a per-day running total, per-minute buckets and a key/value utility table. Daily totals add
 * the rise between successive readings of a cumulative value, and a drop counts as a restart from
 * zero. Minute buckets add counts into one row per minute. Timestamps are epoch milliseconds built
 * in the default time zone from 1-based months. Each method gets its database from the helper when
 * called.
 */
package mylib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import jp.co.taltaza.parkksbapp.bean.StepInfo;

/**
 * EnpDbクラス
 */
public class EnpDb {
	private Context mContext;
	private MySQLiteOpenHelper mHelper;

	// このクラスのコンストラクタ
	public EnpDb(Context context) {
		mContext = context;
		mHelper = MySQLiteOpenHelper.getInstance(mContext);
	}

	// データベースを閉じる
	public void closeAll() {
		mHelper.close();
	}

	// データベースを削除
	public void clearDatabaseAll() {
		// Deletes the helper's database file from the app's database directory, which removes
		// every table at once.
		File databaseFile = mContext.getDatabasePath(mHelper.getDatabaseName());
		SQLiteDatabase.deleteDatabase(databaseFile);
	}

	// 日付の合計歩数を取得
	public StepInfo selectDailyTotal(String ymd) {
		StepInfo result = new StepInfo();
		// The column order matters, because index 1 is read as the total and index 2 as
		// latestValue below.
		String[] SELECTION_COLUMNS = new String[] { "ymd", "total", "latestValue" };
		String SELECTION = "ymd = ?";
		String[] selectArgs = new String[] { ymd };

		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query("daily_step_log", SELECTION_COLUMNS, SELECTION, selectArgs, null, null, null);

			// Only the first matching row is read. If no row matches, result keeps StepInfo's
			// initial values, and incrementTotalStep checks those.
			if (c.moveToNext()) {
				result.stepcount = c.getInt(1);
				result.latestValue = c.getInt(2);
			}
		} catch (Exception e) {
			/* エラー処理 */
			throw e;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	// 日付の合計歩数を挿入
	public void insertTotalStep(String ymd, int stepcount, int latestValue) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("ymd", ymd);
		cv.put("total", stepcount);
		cv.put("latestValue", latestValue);
		// No existing row is checked for here; incrementTotalStep calls this only on its
		// first-reading branch.
		db.insert("daily_step_log", null, cv);
	}

	// 日付の合計歩数を更新
	private void updateTotalStep(String ymd, int total, int latestValue) {
		SQLiteDatabase db;

		db = mHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("total", total);
		cv.put("latestValue", latestValue);
		db.update("daily_step_log", cv, "ymd=?", new String[] { ymd });
	}

	// 日付の合計歩数を更新
	public void incrementTotalStep(String ymd, int newStepValue) {

		// 現在のステップ数を取得
		StepInfo total = selectDailyTotal(ymd);

		// A latestValue of -1 inserts the day with total 0 and stores the reading as the baseline,
		// so the first reading adds no steps. An unchanged reading writes nothing.
		if (total.latestValue == -1) {

			// 初回歩数ログの場合
			insertTotalStep(ymd, 0, newStepValue); // 累計歩数をゼロ、最新値を記録して挿入
		} else if (total.latestValue != newStepValue) {

			// 初回ではなく、かつ前歩数と異なる歩数の場合
			// 更新が必要
			int diff = newStepValue - total.latestValue;
			// For example, with total 100 and latest 500, a reading of 520 gives 120 and latest
			// 520. A later reading of 30 is a drop, so it is added whole, giving 150 and latest
			// 30.
			if (diff >= 0) {

				// 差分が正の場合、加算
				updateTotalStep(ymd, total.stepcount + diff, newStepValue);
			} else {

				// 差分がマイナスの場合、新しい値を歩数分として処理
				updateTotalStep(ymd, total.stepcount + newStepValue, newStepValue);
			}
		}
	}

	// 歩数ログを挿入
	public void insertAllStep(long timestamp, int stepcount) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("timestamp", timestamp);
		cv.put("stepcount", stepcount);
		db.insert("smart_step_log", null, cv);
	}

	// 全歩数ログを選択
	public ArrayList<StepInfo> selectAllAllStep() {
		ArrayList<StepInfo> result = new ArrayList<StepInfo>();
		String[] SELECTION_COLUMNS_ALL=new String[]{"timestamp", "stepcount"};

		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query("smart_step_log", SELECTION_COLUMNS_ALL, null, null, null, null, null);

			while (c.moveToNext()) {
				StepInfo value = new StepInfo();

				value.timestamp = c.getLong(0);
				value.stepcount = c.getInt(1);
				result.add(value);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	// 歩数合計取得
	public long sumTotalStepSpan(int startYear, int startMonth, int startDay,
					int startHour, int startMinute, int startSecond,
					int endYear, int endMonth, int endDay,
					int endHour, int endMinute, int endSecond) {
		// The range is inclusive at both ends. SUM over no rows yields NULL, which getLong reads
		// as 0.
		String RAW_SQL = "SELECT SUM( stepcount ) FROM smart_step_log WHERE timestamp >= ? AND timestamp <= ?";

		long span = 0;

		long firstDay = createEpochTime(startYear, startMonth, startDay, startHour, startMinute, startSecond);
		// The calendar's milliseconds are 0, so adding 999 makes an end of 23:59:59 cover every
		// row up to 23:59:59.999.
		long lastDay = createEpochTime(endYear, endMonth, endDay, endHour, endMinute, endSecond) + 999; // ミリ秒分加算
		final String[] rawQueryArgs = { String.valueOf(firstDay), String.valueOf(lastDay) };

		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			Cursor c = db.rawQuery(RAW_SQL, rawQueryArgs);

			try {
				if (c.moveToNext()) {
					// Read errors and a locked database both leave span at 0 rather than failing
					// the caller.
					span = c.getLong(0);
				}
			} catch (Exception e) {
				// DO NOTHING
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} catch (SQLiteDatabaseLockedException e) {
			// DO NOTHING
		}
		return span;
	}

	// 歩数の指定時間ログを取得
	public ArrayList<StepInfo> getTodayStep(int year, int month, int day, int hour, int minute, int second) {
		ArrayList<StepInfo> result = new ArrayList<StepInfo>();
		String[] SELECTION_COLUMNS_MINUTES = new String[] { "timestamp", "stepcount" };
		String SELECTION_MINUTES =  "timestamp >= ?";
		// This selects rows at or after the given moment. There is no ORDER BY, so row order is
		// whatever SQLite returns.
		String[] selectArgs = new String[] { String.valueOf(createEpochTime(year, month, day, hour, minute, second)) };

		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query("smart_step_log", SELECTION_COLUMNS_MINUTES, SELECTION_MINUTES, selectArgs, null, null, null);

			while (c.moveToNext()) {
				StepInfo value = new StepInfo();

				value.timestamp = c.getLong(0);
				value.stepcount = c.getInt(1);
				result.add(value);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	// スマート歩数ログを削除
	public int deleteSmartStepLog(int year, int month, int day) {
		int count = 0;
		final String whereClause = "timestamp < ?";
		// Deletes only rows strictly before midnight at the start of the given day. The delete is
		// wrapped so a failure returns 0 instead of throwing.
		final String[] whereArgs = { String.valueOf(
				createEpochTime(year, month, day, 0, 0, 0))
		};
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			count = db.delete("smart_step_log", whereClause, whereArgs);
		} catch (Exception e) {
		}
		return count;
	}

	// エポックタイムを作成
	private long createEpochTime(int year, int month, int day, int hour, int minute, int second) {
		// month - 1 converts the 1-based month to Calendar's 0-based one, so 1 means January. The
		// time zone is the device default.
		return (new GregorianCalendar(year, month - 1, day, hour, minute, second))
				.getTimeInMillis();
	}

	// ユーティリティテーブルに値挿入
	private void insertUtility(String key, long value) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		db.insert("utility_table", null, cv);
	}

	// ユーティリティテーブルに値をアップデート
	private void updateUtility(String key, long value) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		db.update("utility_table", cv, "key=?", new String[] { key });
	}

	// ユーティリティテーブルを存在チェック
	private boolean existUtilityKey(String key) {
		// Counts the rows with this key, so any count above zero means the key exists.
		long isExist = DatabaseUtils.queryNumEntries(mHelper.getReadableDatabase(), "utility_table", "key = ?", new String[] { key });
		return isExist > 0;
	}

	// ユーティリティテーブルを書き込み
	public void writeUtilityTable(String keyName, long value) {
		// The method updates when the key exists and inserts otherwise, so writes made through it
		// keep one row per key.
		if (existUtilityKey(keyName)) {
			updateUtility(keyName, value);
		} else {
			insertUtility(keyName, value);
		}
	}

	// ユーティリティテーブルのキーと値を読み込み
	public long readUtilityTable(String keyname) {
		// -1 is returned when the key is absent or the query fails, so a stored -1 reads the same
		// as a missing key.
		long result = -1;
		String[] SELECTION_COLUMNS = new String[] { "value" };
		String SELECTION = "key = ?";
		String[] selectArgs = new String[] { keyname };

		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query("utility_table", SELECTION_COLUMNS, SELECTION, selectArgs, null, null, null);

			if (c.moveToNext()) {
				result = c.getLong(0);
			}
		} catch (Exception e) {
			/* エラー処理 */
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	// minute_stepの指定時間を選択(timestampをlongで)
	private int selectMinuteStep(long timestamp) {
		// -1 marks that no row exists for this minute, and incrementMinuteStep relies on that
		// value.
		int result = -1;
		String[] SELECTION_COLUMNS = new String[] { "timestamp", "stepcount" };
		String SELECTION = "timestamp = ?";
		String[] selectArgs = new String[] { String.valueOf(timestamp) };

		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query("minute_step_log", SELECTION_COLUMNS, SELECTION, selectArgs, null, null, null);

			if (c.moveToNext()) {
				result = c.getInt(1);
			}
		} catch (Exception e) {
			/* エラー処理 */
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	// minute_stepに歩数挿入
	private void insertMinuteStep(long timestamp, int stepcount) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("timestamp", timestamp);
		cv.put("stepcount", stepcount);
		db.insert("minute_step_log", null, cv);
	}

	// minute_stepの歩数を更新
	private void updateMinuteStep(long timestamp, int stepcount) {
		SQLiteDatabase db;

		db = mHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("timestamp", timestamp);
		cv.put("stepcount", stepcount);
		// Both columns are rewritten, but the timestamp value does not change because it is also
		// the match key.
		db.update("minute_step_log", cv, "timestamp=?", new String[] { String.valueOf(timestamp) });
	}

	// minute_stepにstepcountを加算挿入
	public void incrementMinuteStep(long timestamp, int stepcount) {
		// 秒単位を0にする
		long tmp = timestamp / 60000;
		// Integer division truncates to the start of the minute. For example, 125,000 ms gives tmp
		// 2 and then 120,000.
		long inputTimestamp = tmp * 60000;

		// データベースから現在のステップ数を取得
		int selectStepcount = selectMinuteStep(inputTimestamp);

		// A minute with no row gets a new one. Otherwise the new count is added to the stored
		// count.
		if (selectStepcount == -1) {
			// レコードがない場合は単純に挿入
			insertMinuteStep(inputTimestamp, stepcount);
		} else {
			// ステップカウントを加算してアップデート
			int newStepcount = selectStepcount + stepcount;
			updateMinuteStep(inputTimestamp, newStepcount);
		}
	}
}
