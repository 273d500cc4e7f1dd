/*
 * Central holder for the key strings of one private SharedPreferences file, and the single
 * accessor that opens it. Every caller in these files reaches the file through getPref, so they
 * all read and write the same store. For example, SettingsView appends the stored user ID to web
 * page URLs, and SpAppMessagingService saves the token and push settings there. The key strings
 * are the names on disk, so changing one makes earlier saved values unreachable. It also holds
 * PREF_CODE_INFO, a fixed lookup from string codes to integers.
 */
package jp.co.taltaza.parkksbapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * アプリのSharedPreferencesのキーと取得処理
 */
public class SpAppPref {
    /**
     * File name of the store; getPref passes it, so every key below lives in this one file, and
     * changing it would open a different, separate store.
     */
    private static final String sSharedPreferencesKey = "jp.co.taltaza.ksbapp.prefs";
    /**
     * Package-private, so code outside this package reaches the store only through getPref.
     */
    static String getsSharedPreferencesKey() { return sSharedPreferencesKey; }

    /**
     * Value stored for key 33 in PREF_CODE_INFO.
     */
    static final int PREF_POS = 32;
    /**
     * In all three entries the value is one less than the key's number: 33 to 32, 37 to 36, 36 to
     * 35.
     */
    public static final Map<String, Integer> PREF_CODE_INFO;
    static {
        Map<String, Integer> map = new HashMap<>();
        map.put("33", PREF_POS);
        map.put("37", 36);  // 香川
        map.put("36", 35);  // 徳島
        // The unmodifiable wrapper makes any put from a caller throw
        // UnsupportedOperationException; codes not listed return null on lookup.
        PREF_CODE_INFO = Collections.unmodifiableMap(map);
    }
    // 選択地域
    public static final String SP_KEY_PREF_SELECT_POS = "PREF_SELECT_POS";
    // ニュース
    public static final String SP_KEY_PUSH_NEWS = "PUSH_NEWS";
    // お知らせ
    public static final String SP_KEY_PUSH_NOTICE = "PUSH_NOTICE";
    // 番組
    public static final String SP_KEY_PUSH_PROGRAM = "PUSH_PROGRAM";
    // 星座占い
    public static final String SP_KEY_PUSH_HOROSCOPE = "PUSH_HOROSCOPE";
    // 天気予報
    public static final String SP_KEY_PUSH_WEATHER = "PUSH_WEATHER";
    /**
     * SpAppMessagingService reads PUSH_CITY_CODE with its own default when sending a new token to
     * the server.
     */
    public static final String SP_KEY_PUSH_PREF_CODE = "PUSH_PREF_CODE";
    public static final String SP_KEY_PUSH_CITY_CODE = "PUSH_CITY_CODE";
    /**
     * Each key's value type is fixed by the code that writes it. A key must always be read with
     * the getter of that type, since SharedPreferences throws ClassCastException on a mismatch.
     */
    public static final String SP_KEY_GET_GOURMET_DATE = "GetGourmetDate";
    public static final String SP_KEY_GET_HOSUU_DATE = "GetHosuuDate";
    public static final String SP_KEY_GET_NOZOPON_DATE = "GetNozoponDate";
    public static final String SP_KEY_NOZOPON_IN_APP = "NozoponInApp";
    public static final String SP_KEY_NOZOPON_TITLE = "NozoponTitle";
    public static final String SP_KEY_NOZOPON_URL = "NozoponUrl";
    public static final String SP_KEY_STAMPRALLY_SPOT_ID = "SR_SPOT_ID";
    public static final String SP_KEY_GET_EVENT_DATE = "GetEventDate";
    public static final String SP_KEY_GET_NEWS_DATE = "GetNewsDate";
    public static final String SP_KEY_GET_TV_DATE = "GetTvDate";
    public static final String SP_KEY_GET_RADIO_DATE = "GetRadioDate";
    public static final String SP_KEY_GET_COUPON_DATE = "GetCouponDate";
    public static final String SP_KEY_GET_ZENKOKU_NEWS_DATE = "GetZenkokuNewsDate";
    public static final String SP_KEY_GET_WEATHER_DATE = "GetWeatherDate";
    public static final String SP_KEY_NEWS_LINK = "NEWS_LINK";
    public static final String SP_KEY_GET_HOME_TAB_DATE = "GetHomeTabDate";
    public static final String SP_KEY_POINT_DATE = "POINT_DATE";
    public static final String SP_KEY_POINT_DATE_LOGGEDIN = "POINT_DATE_LOGGEDIN";
    /**
     * Read by SettingsView; when non-empty it is percent-encoded and sent as user_name to the
     * point and pedometer pages.
     */
    public static final String SP_KEY_POINT_USER_NAME = "POINT_USER_NAME";
    public static final String SP_KEY_VISIT_COUPON_FIRST = "coupon_first";
    public static final String SP_KEY_LAST_EMERGENCY_EVENT_ID = "LAST_EMERGENCY_EVENT_ID";
    public static final String SP_KEY_NEXT_EMERGENCY_EVENT_DATE = "NEXT_EMERGENCY_EVENT_DATE";
    /**
     * Serves both as a preferences key and as the Intent extra name that SpAppMessagingService
     * sets to true for notification taps.
     */
    public static final String SP_KEY_PUSH_TAP = "pushTap";
    public static final String SP_KEY_PUSH_TAPPED = "pushTapped";
    public static final String SP_KEY_PUSH_TAP_DATE = "pushTapDate";
    public static final String SP_KEY_TAP_OSHIRASE_DATE = "TapOshiraseDate";
    //歩数の同期の日時を保存するキー
    public static final String SP_SPORTS_DAILY_STEP_READ_LATEST_DATE = "sp.sports.step.read.latest.date";
    //歩数を送信した日付を保存するキー
    public static final String SP_SPORTS_DAILY_STEP_SEND_DATE = "sp.sports.step.send";
    //歩数の取得結果をキャッシュしておくためのキー
    public static final String SP_SPORTS_DAILY_STEP_TODAY_COUNT = "sp.sports.step.today.count";
    //歩数取得ユーザーであるか否かのフラグ
    public static final String SP_STEPSENSOR_USER_AVAILABLE = "sp.stepsensor.user.available";
    //歩数センサーの有効性を保存するSharedPreferencesキー=true/false
    public static final String SP_STEPSENSOR_AVAILABLE = "sp.stepsensor.available";
    //ヘルスコネクトに昨日の歩数があるか否かを判別するフラグ用のキー
    public static final String SP_STEP_CAN_READ_HEALTHCONNECT = "sp.step.can.read.healthconnect";
    //ヘルスコネクトの歩数取得日を保存するキー
    public static final String SP_STEP_HEALTHCONNECT_YESTERDAY = "sp.step.healthconnect.yesterday";
    //ヘルスコネクトの歩数取得日の歩数を保存するキー
    public static final String SP_STEP_HEALTHCONNECT_YESTERDAY_STEP = "sp.step.healthconnect.yesterday.step";
    //ヘルスコネクトを歩数の取得に使うフラグ
    public static final String SP_STEP_USE_HEALTHCONNECT = "sp.step.use.healthconnect";

    /**
     * Keys declared without public are visible only inside this package; SP_KEY_USER_ID further
     * down is the public exception.
     */
    static final String SP_KEY_OPENED_APP_VERSION = "OPENED_APP_VERSION";
    static final String SP_KEY_ZIP_CODE = "ZIP_CODE";
    static final String SP_KEY_MESSAGE_ZIPCODE = "MESSAGE_ZIPCODE";
    static final String SP_KEY_YEAR_OF_BIRTH = "YEAR_OF_BIRTH";
    static final String SP_KEY_THUMB_DATA = "ThumbData";
    static final String SP_KEY_THUMB_JSON = "ThumbJSON";
    static final String SP_KEY_CITY = "CITY";
    static final String SP_KEY_TOWN = "TOWN";
    static final String SP_KEY_CITY_CODE = "CITY_CODE";
    static final String SP_KEY_CITY_NAME = "CITY_NAME";
    static final String SP_KEY_PREF_NAME = "PREF_NAME";
    static final String SP_KEY_PREF_CODE = "PREF_CODE";
    static final String SP_KEY_MESSAGE_ROOM = "MESSAGE_ROOM";
    static final String SP_KEY_MESSAGE_GENDER = "MESSAGE_GENDER";
    static final String SP_KEY_MESSAGE_PHOTO = "MESSAGE_PHOTO";
    static final String SP_KEY_MESSAGE_REALNAME = "MESSAGE_REALNAME";
    static final String SP_KEY_MESSAGE_MAILADDRESS = "MESSAGE_MAILADDRESS";
    static final String SP_KEY_MESSAGE_TEL = "MESSAGE_TEL";
    static final String SP_KEY_MESSAGE_HANDLENAME = "MESSAGE_HANDLENAME";
    /**
     * The stored string is spelled differently from the constant's name; saved data is read under
     * this exact string, so it must stay as is.
     */
    static final String SP_KEY_MESSAGE_MESSAGE = "MESSAGE_MESSGE";
    static final String SP_KEY_MESSAGE_TOWN = "MESSAGE_TOWN";
    static final String SP_KEY_MESSAGE_PREF = "MESSAGE_PREF";
    static final String SP_KEY_MESSAGE_AGE = "MESSAGE_AGE";
    static final String SP_KEY_MESSAGE_SURVEY_CHECK = "MESSAGE_SURVEY_CHECK";
    static final String SP_KEY_MESSAGE_SURVEY_SELECT = "MESSAGE_SURVEY_SELECT";
    static final String SP_KEY_MESSAGE_SURVEY_TEXT = "MESSAGE_SURVEY_TEXT";
    static final String SP_KEY_COUPON_SHOP_DIC = "COUPON_SHOP_DIC";
    static final String SP_KEY_MESSAGE_CITY_CODE = "MESSAGE_CITY_CODE";
    static final String SP_KEY_MESSAGE_CITY_TEXT = "MESSAGE_CITY_TEXT";
    static final String SP_KEY_MOVIE_HANDLENAME = "MOVIE_HANDLENAME";
    static final String SP_KEY_MOVIE_REALNAME = "MOVIE_REALNAME";
    static final String SP_KEY_MOVIE_MAILADDRESS = "MOVIE_MAILADDRESS";
    static final String SP_KEY_MOVIE_GENDER = "MOVIE_GENDER";
    static final String SP_KEY_MOVIE_AGE = "MOVIE_AGE";
    static final String SP_KEY_MOVIE_SURVEY_CHECK = "MOVIE_SURVEY_CHECK";
    static final String SP_KEY_MOVIE_CITY_CODE = "MOVIE_CITY_CODE";
    static final String SP_KEY_MOVIE_CITY_TEXT = "MOVIE_CITY_TEXT";
    static final String SP_KEY_MOVIE_TEL = "MOVIE_TEL";
    static final String SP_KEY_MOVIE_PREF = "MOVIE_PREF";
    static final String SP_KEY_MOVIE_TOWN = "MOVIE_TOWN";
    static final String SP_KEY_MOVIE_SURVEY_SELECT = "MOVIE_SURVEY_SELECT";
    static final String SP_KEY_MOVIE_COMMENT = "MOVIE_COMMENT";
    static final String SP_KEY_MOVIE_SURVEY_TEXT = "MOVIE_SURVEY_TEXT";
    static final String SP_KEY_MOVIE_YEAR = "MOVIE_YEAR";
    static final String SP_KEY_MOVIE_MONTH = "MOVIE_MONTH";
    static final String SP_KEY_MOVIE_DAY = "MOVIE_DAY";
    static final String SP_KEY_MOVIE_HOUR = "MOVIE_HOUR";
    static final String SP_KEY_MOVIE_MINUTE = "MOVIE_MINUTE";
    static final String SP_KEY_CONTRIBUTION_NAME = "CONTRIBUTION_NAME";
    static final String SP_KEY_USER_NAME = "USER_NAME";
    /**
     * Sent as user_key, together with user_id, when the push token is updated on the server.
     */
    static final String SP_KEY_USER_KEY = "USER_KEY";
    static final String SP_KEY_SAVE_MESSAGE = "SAVE_MESSAGE";
    static final String SP_KEY_ROOM = "ROOM";
    static final String SP_KEY_GENDER_KEY = "GENDER_KEY";
    static final String SP_KEY_MAIL = "MAIL";
    static final String SP_KEY_TEL = "TEL";
    /**
     * Read as an int defaulting to 0; the day keys below and PUSH_TEIJI are read as booleans
     * defaulting to true, and all are sent as asaichi fields with a new token.
     */
    static final String SP_KEY_TEIJI_TIME = "TEIJI_TIME";
    static final String SP_KEY_TEIJI_SAT = "TEIJI_SAT";
    static final String SP_KEY_TEIJI_FRI = "TEIJI_FRI";
    static final String SP_KEY_TEIJI_THU = "TEIJI_THU";
    static final String SP_KEY_TEIJI_WED = "TEIJI_WED";
    static final String SP_KEY_TEIJI_TUE = "TEIJI_TUE";
    static final String SP_KEY_TEIJI_MON = "TEIJI_MON";
    static final String SP_KEY_TEIJI_SUN = "TEIJI_SUN";
    static final String SP_KEY_PUSH_TEIJI = "PUSH_TEIJI";
    /**
     * Holds the last notification ID used, from 2 to 99. The messaging service increments it and
     * wraps it.
     */
    static final String SP_KEY_LAST_NOTIFICATION_ID = "LAST_NOTIFICATION_ID";
    /**
     * Written by onNewToken before any server call, so it holds the latest token even for
     * unregistered users.
     */
    static final String SP_KEY_PUSH_TOKEN = "PUSH_TOKEN";
    /**
     * Read as a string defaulting to 1, and written back, together with PUSH_START_TIME 00:00 and
     * PUSH_END_TIME 24:00, only after the server replies with JSON.
     */
    static final String SP_KEY_PUSH_STATUS = "PUSH_STATUS";
    static final String SP_KEY_PUSH_START_TIME = "PUSH_START_TIME";
    static final String SP_KEY_PUSH_END_TIME = "PUSH_END_TIME";

    static final String SP_KEY_CONSTELLATION_CODE = "CONSTELLATION_CODE";
    static final String SP_KEY_CONSTELLATION = "CONSTELLATION";
    static final String SP_KEY_HAS_FIRST_LOG = "HAS_FIRST_LOG";
    static final String SP_KEY_HAS_FIRST_SETTING = "HAS_FIRST_SETTING";
    /**
     * An empty value is taken as no registered user, which stops the server token update;
     * SettingsView sends the value as uuid.
     */
    public static final String SP_KEY_USER_ID = "USER_ID";
    static final String SP_KEY_OS_VERSION = "OS_VERSION";
    static final String SP_KEY_APP_VERSION = "APP_VERSION";

    /**
     * SharedPreferences
     * 0:MODE_PRIVATE / 1:MODE_WORLD_READABLE / 2:MODE_WORLD_WRITABLE
     */
    public static SharedPreferences getPref(Context context) {
        // MODE_PRIVATE limits the file to this app; within the process, each call with this name
        // returns the same SharedPreferences instance, so edits made by one caller are seen by
        // all.
        return context.getSharedPreferences(
                SpAppPref.getsSharedPreferencesKey(), Context.MODE_PRIVATE);

    }
}
