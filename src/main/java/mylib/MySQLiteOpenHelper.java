/*
 * Opens the "system.db" SQLite file through one shared helper and defines five tables: a key/value
 * utility table, a per-day log, and three logs that all store timestamp and stepcount rows. The
 * schema has no migration path: any version change drops every table and recreates it empty, so
 * all stored steps are lost.
 */
package mylib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	
	final static String DB = "system.db";
	
	final static String CREATE_TABLE_UTILITY =
			"create table utility_table ( "
					+ "_id integer primary key autoincrement"
					+ ", key    text "
					+ ", value  integer "
					+ " );";
	
	final static String CREATE_TABLE_RAW_STEP_LOG =
			"create table raw_step_log ( "
					+ "_id integer primary key autoincrement"
					+ ", timestamp  integer "
					+ ", stepcount  integer "
					+ " );";
	
	final static String CREATE_TABLE_DAILY_STEP_LOG =
			"create table daily_step_log ( "
					+ "_id integer primary key autoincrement"
					+ ", ymd  text           "
					+ ", total integer       "
					+ ", latestValue integer "
					+ " );";
	
	final static String CREATE_TABLE_SMART_STEP_LOG =
			"create table smart_step_log ( "
					+ "_id integer primary key autoincrement"
					+ ", timestamp  integer "
					+ ", stepcount  integer "
					+ " );";

	final static String CREATE_TABLE_MINUTE_STEP =
			"create table minute_step_log ( "
					+ "_id integer primary key autoincrement"
					+ ", timestamp  integer "
					+ ", stepcount  integer "
					+ " );";

	final static String DROP_TABLE_UTILITY = "drop table if exists utility_table;";
	
	final static String DROP_TABLE_RAW_STEP_LOG = "drop table if exists raw_step_log;";
	
	final static String DROP_TABLE_DAILY_STEP_LOG = "drop table if exists daily_step_log;";
	
	final static String DROP_TABLE_SMART_STEP_LOG = "drop table if exists smart_step_log;";

	final static String DROP_TABLE_MINUTE_STEP_LOG = "drop table if exists minute_step_log;";
	
	/**
	 * Raising this number makes onUpgrade run on existing installs, which wipes all five tables.
	 */
	final static int DB_VERSION = 3;
	
	static private MySQLiteOpenHelper sSingleton;
	
	/**
	 * Synchronized lazy singleton: only the first caller's context goes to the constructor, and
	 * later contexts are ignored.
	 */
	static public synchronized MySQLiteOpenHelper getInstance(Context context) {
		if (sSingleton == null) {
			sSingleton = new MySQLiteOpenHelper(context);
		}
		return sSingleton;
	}
	
	private MySQLiteOpenHelper(Context context) {
		super(context, DB, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Called by SQLiteOpenHelper only when the database file has no schema yet; onUpgrade also
		// calls it after dropping everything.
		db.execSQL(CREATE_TABLE_RAW_STEP_LOG);
		db.execSQL(CREATE_TABLE_DAILY_STEP_LOG);
		db.execSQL(CREATE_TABLE_SMART_STEP_LOG);
		db.execSQL(CREATE_TABLE_MINUTE_STEP);
		db.execSQL(CREATE_TABLE_UTILITY);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The drops use "if exists", so an upgrade still succeeds if some table was never created.
		db.execSQL(DROP_TABLE_RAW_STEP_LOG);
		db.execSQL(DROP_TABLE_DAILY_STEP_LOG);
		db.execSQL(DROP_TABLE_SMART_STEP_LOG);
		db.execSQL(DROP_TABLE_MINUTE_STEP_LOG);

		db.execSQL(DROP_TABLE_UTILITY);

		onCreate(db);
	}
}
