/*
 * Keeps application-wide data: fixed tables of prefecture names, codes and news-source URLs, JSON
 * keys for the scheduled and push notification settings, and in-memory caches of a prefecture list
 * plus per-prefecture city and weather-city lists. CustomApplication builds one instance in its
 * onCreate and hands it out through getModel, so the caches last as long as the process and are
 * lost when it ends. The database handle stays null until initDB is called. Static helpers compute
 * age and date strings from the device clock, check mail-address syntax and report connectivity.
 */
package jp.co.taltaza.parkksbapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mylib.EnpDb;
import mylib.StringUtils;

/**
 * 各種情報保持クラス */
public class AppModel {
    /* for DEBUG and LOG */
    @SuppressWarnings("unused")
	static final boolean DEBUG = false;
    @SuppressWarnings("unused")
	static final String  TAG = "AppModel";

    /* 定時配信項目　BEGIN */
    static final String JSON_KEY_TEIJI_TIME 	= "asaichi_time";
    static final String JSON_KEY_TEIJI_MON 		= "asaichi_mon";
    static final String JSON_KEY_TEIJI_TUE 		= "asaichi_tue";
    static final String JSON_KEY_TEIJI_WED 		= "asaichi_wed";
    static final String JSON_KEY_TEIJI_THU 		= "asaichi_thu";
    static final String JSON_KEY_TEIJI_FRI 		= "asaichi_fri";
    static final String JSON_KEY_TEIJI_SAT 		= "asaichi_sat";
    static final String JSON_KEY_TEIJI_SUN 		= "asaichi_sun";

    /* 定時チェックプルダウンメニューの項目 */
    static final String[] TEIJI_TIME = {"7:00", "7:30", "8:00"};
    /* 定時配信通知ON/OFF時の設定項目 */
	static final String JSON_KEY_PUSH_TEIJI	= "asaichi_push";

    /* プッシュ通知判定時の設定項目 */
    public static final String JSON_KEY_PUSH_NEWS 		  = "news_push";
	public static final String JSON_KEY_PUSH_NOTICE 	  = "notice_push";
    public static final String JSON_KEY_PUSH_WEATHER 	  = "weather_push";
    public static final String JSON_KEY_PUSH_PROGRAM 	  = "program_push";
    public static final String JSON_KEY_PUSH_HOROSCOPE 	  = "horoscope_push";
    /* 定時配信項目　END */


    public EnpDb mDb;

    /**
     * MAIN_PREF_CODE_INFO maps the main code "33" to this same value, 32.
     */
    public static final int MAIN_PREF_POS    = 32;
    /**
     * DEFAULT_PREF_CODE, MAIN_PREF_CODE and the first key of MAIN_PREF_NAME_INFO all hold the same
     * code string, so changing one without the others leaves them out of step.
     */
    static final         String DEFAULT_PREF_CODE = "33";

	// 画面に表示する都道府県名
	public static final Map<String, String> MAIN_PREF_NAME_INFO;
	static {
		// A LinkedHashMap keeps insertion order, so iterating this map yields the codes in the
		// listed order. The unmodifiable wrapper makes any put on the public field throw
		// UnsupportedOperationException.
		final Map<String, String> temp = new LinkedHashMap<>();
		temp.put("33", "岡山県");
		temp.put("37", "香川県");
		temp.put("36", "徳島県");
        MAIN_PREF_NAME_INFO = Collections.unmodifiableMap(temp);
	}
	// 画面に表示する都道府県コードと番号のマッピング
	public static final Map<String, Integer> MAIN_PREF_CODE_INFO;
	static {
		// Each value is the numeric key minus one, so "37" gives 36. Unlike the other tables, this
		// one is a plain HashMap and keeps no order.
		final Map<String, Integer> temp = new HashMap<>();
		temp.put("33", 32);
		temp.put("37", 36);
		temp.put("36", 35);
		MAIN_PREF_CODE_INFO = Collections.unmodifiableMap(temp);
	}


	//ニュースソース
	public static final Map<String, String> NEWS_LINK_INFO;
	static {
		// Its keys are the same codes that key NEWS_LINK_LIST, so a code picked from this table
		// can be looked up there for its URL.
		final Map<String, String> temp = new LinkedHashMap<>();
		temp.put("0", "岡山県・香川県");
		temp.put("33", "岡山県のみ");
		temp.put("37", "香川県のみ");
		NEWS_LINK_INFO = Collections.unmodifiableMap(temp);
	}
	public static final String MAIN_PREF_NAME = "岡山県";
	public static final String MAIN_PREF_CODE = "33";

    /* 設定画面リンク先 */
    public static final Map<String, String> NEWS_LINK_LIST;
    static {
        // Each news code maps to a URL under SpAppURL.NEWS_LOCAL: "0" maps to the base itself,
        // while "33" and "37" map to an area subpath.
        final Map<String, String> temp = new LinkedHashMap<>();
        temp.put("0", SpAppURL.NEWS_LOCAL);
        temp.put("37", SpAppURL.NEWS_LOCAL + "area/kagawa/");
        temp.put("33", SpAppURL.NEWS_LOCAL + "area/okayama/");
        NEWS_LINK_LIST = Collections.unmodifiableMap(temp);
    }
    //ニュースリンク
    public static final String NewsLinkUrl = SpAppURL.URL_FOR_APP + "news.php?area=";

    /* ニュースソースコード */
    public static final Map<String, String> NEWS_LINK_CODE_LIST;
    static {
        // Maps a position string from "0" to "2" onto a news code. For example, "1" gives "33",
        // which in turn keys NEWS_LINK_LIST and NEWS_LINK_INFO.
        final Map<String, String> temp = new LinkedHashMap<>();
        temp.put("0", "0");
        temp.put("1", "33");
        temp.put("2", "37");
        NEWS_LINK_CODE_LIST = Collections.unmodifiableMap(temp);
    }

	/* 天気初期コードデフォルト値 */
	public static final String WEATHER_POINT_DEFAULT = "3310000";
	/* UA */
	public static final String KSB_USER_AGENT = "ksbapp_30001";

	/* 歩数計通知ID */
	public static final int PEDOMETER_NOTIFICATION_ID = 1;

	private final CustomApplication mApp;
	private ArrayList<String[]> mPrefList;
	/**
	 * Both caches are keyed by prefecture code. They are created in the constructor and never
	 * reassigned, so they are not null.
	 */
	private Map<String, ArrayList<String[]>> mCities;
	private Map<String, ArrayList<String[]>> mWeatherCities;

	/**
	 * The cast is unchecked and the type is inferred from the caller's target. A wrong type fails
	 * with ClassCastException only where the result is used, not inside this method.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T autoCast( Object argument ) {
		return (T) argument;
	}

	AppModel( CustomApplication app ) {
		mCities		   = new HashMap<>();
		mWeatherCities = new HashMap<>();
		mApp 		   = app;
	}

	/**
	 * Creates the database once, and later calls keep the existing instance.
	 * CustomApplication.onCreate must have run first, since getInstance returns null before that.
	 */
	public void initDB() {
		if ( this.mDb == null ) {
			this.mDb = new EnpDb( CustomApplication.getInstance() );
		}
	}

	public ArrayList<String[]> getPrefList() {
		return this.mPrefList;
	}

	public void setPrefList( final ArrayList<String[]> prefList ) {
		this.mPrefList = prefList;
	}

	/**
	 * Returns false both when no list was set and when an empty list was set.
	 */
	public boolean existsPrefList() {
		return this.mPrefList != null && this.mPrefList.size() > 0;
	}

	/**
	 * Returns null for a prefecture whose list was never stored. Storing again under the same code
	 * replaces the earlier list.
	 */
	public ArrayList<String[]> getCityList( String pref ) {
		return this.mCities.get( pref );
	}

	public void setCityList( String pref, ArrayList<String[]> cityList ) {
		this.mCities.put( pref, cityList );
	}

	/**
	 * Returns true once any prefecture has a cached list; it does not tell whether a particular
	 * prefecture has one.
	 */
	public boolean existsCityList() {
		return this.mCities != null && this.mCities.size() > 0;
	}

	public ArrayList<String[]> getWeatherCityList( String pref ) {
		return this.mWeatherCities.get( pref );
	}

	public void setWeatherCityList( String pref, ArrayList<String[]> cityList ) {
		this.mWeatherCities.put( pref, cityList );
	}

	public boolean existsWeatherCityList() {
		return this.mWeatherCities != null && this.mWeatherCities.size() > 0;
	}

	/**
	 * Returns -1 when the stored YEAR_OF_BIRTH is blank or greater than today. Today is an integer
	 * in yyyyMMdd form, and with a stored value in the same form, dividing the difference by 10000
	 * counts whole years: the month-day part adds a full 10000 only once the anniversary is
	 * reached. So a difference of 339999 gives 33 and 340000 gives 34. A non-numeric stored value
	 * makes parseInt throw NumberFormatException.
	 */
	public static int getAge(Context context) {
		int today = getToday();
		SharedPreferences pref = SpAppPref.getPref(context);
		String age_str = pref.getString("YEAR_OF_BIRTH", "");
		if (StringUtils.isEmptyTrm(age_str)){
			return -1;
		} else {
			int age_int = Integer.parseInt(age_str);
			if (age_int > today){
				return -1;
			} else {
				return (today - age_int) / 10000;
			}
		}
	}
	/**
	 * Each call builds a new formatter with the default locale and time zone.
	 */
	public static int getToday() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return Integer.parseInt(sdf.format(calendar.getTime()));
	}

	public static String getToday(String format) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(calendar.getTime());
	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1. Month and day are zero-padded to two digits and
	 * followed by the weekday label, so MONTH 0, DATE 9 and DAY_OF_WEEK 1 give "01/09(日)".
	 */
	public static String formatMDW(Calendar cal) {
		return String.format("%1$02d", cal.get(Calendar.MONTH) + 1) + "/" +
				String.format("%1$02d", cal.get(Calendar.DATE)) + getWeekDay(cal.get(Calendar.DAY_OF_WEEK));
	}

	/**
	 * Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so day - 1 indexes this
	 * Sunday-first array. A value outside 1 to 7 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getWeekDay(int day) {
		final String[] week = new String[]{"(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)"};
		return week[day - 1];
	}

	/**
	 * Runs three checks in order and reports only the first failure through errMsg[0], so callers
	 * must pass an array with at least one element. On success, errMsg is left untouched.
	 */
	public static boolean isValidMailAddress(String s, String[] errMsg) {
		// matches requires the whole string to fit the pattern, so every character must lie in the
		// printable ASCII range from space to tilde. An empty string also fails here.
		if (!s.matches("[ -~]+")) {
			errMsg[0] = "メールアドレスに使用できない文字が含まれています。全角文字が入力されていないかご確認ください。";
			return false;
		}

		int length = s.length();
		if(length < 3){
			errMsg[0] = "メールアドレスが短すぎます。";
			return false;
		}
		// The search skips the first and last character, so the @ must sit strictly inside: "a@b"
		// passes, while "@ab" and "ab@" fail.
		if (s.substring(1, length - 1).indexOf("@") == -1) {
			errMsg[0] = "メールアドレスに@が含まれていないか正しい位置にありません。";
			return false;
		}
		return true;
	}

	/**
	 * Returns false when there is no active network, otherwise whether that network is connected.
	 */
	public static boolean checkNetwork(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return ((activeNetwork != null) ? activeNetwork.isConnected() : false);
	}

}
