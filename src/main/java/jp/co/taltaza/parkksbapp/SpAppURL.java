/*
 * Holds the app's network addresses as string constants, grouped by feature. Most sit under
 * ap.station.example/api, and the rest are other pages and outside sites. Some entries are
 * complete, some end with '=' or '/' so that a value or relative name is appended, and two carry
 * %s slots for formatting. TermsOfUseActivity loads TERMS_OF_SERVICS as its start page, tests each
 * link against APP_WEB_PAGE as a text prefix, and compares link hosts with DOMAIN and DOMAIN2.
 */
package jp.co.taltaza.parkksbapp;

/**
 * URLリソース
 *
 */
public class SpAppURL
{
	/** HTTPでプログラムにアクセスする際のホストドメイン */
	public static final String DOMAIN = "station.example";
	/**
	 * Like DOMAIN, this is matched with WebViewUtils.isHostOf against a link's host in
	 * TermsOfUseActivity. This host and its subdomains stay inside the WebView.
	 */
	public static final String DOMAIN2 = "radio.example";

	/**
	 * Base of the server's API tree with a trailing slash, so a relative path can be appended
	 * directly; APP_WEB_PAGE below is the same text without the slash.
	 */
	public static final String URL_FOR_APP = "https://ap.station.example/api/";
	/**
	 * TermsOfUseActivity.openInApp keeps any link starting with these characters, including those
	 * under URL_FOR_APP, inside its WebView unless WebViewUtils.handlePdfLink takes it first.
	 */
	public static final String APP_WEB_PAGE = "https://ap.station.example/api";

	public static final String NEWS		= "https://www.station.example/pc-news/sp/";
	public static final String NEWS_LOCAL	= "https://news.station.example/";
	public static final String NEWS_ZENKOKU	= "https://news.station.example/ann/";
	public static final String ANNOUNCER	= "https://www.station.example/personality/index";
	public static final String TV_PROGRAM_LIST = "https://www.station.example/program/";
	public static final String EVENT_TAB	= "https://www.station.example/newsgenic/calendar";
	public static final String EVENT		= "https://www.station.example/newsgenic/app/";
	/**
	 * This host and the next one are outside DOMAIN and DOMAIN2, so TermsOfUseActivity hands links
	 * to them to another app through ACTION_VIEW.
	 */
	public static final String YOUTUBE		= "https://www.youtube.com/user/ksb5ch";
	public static final String RADIKO		= "http://radiko.jp/mobile/";
	/**
	 * On DOMAIN2's host, so TermsOfUseActivity keeps links here inside its WebView, as it does for
	 * the station.example pages.
	 */
	public static final String FM_RADIO		= "https://www.radio.example/ksbapp";
	public static final String RADIO_PROGRAM_LIST		= "https://www.radio.example/timetable";
	public static final String GOURMET		= "https://www.station.example/hirupeco/food/";
	/**
	 * Another host outside DOMAIN and DOMAIN2, handled like YOUTUBE and RADIKO when followed from
	 * TermsOfUseActivity.
	 */
	public static final String NOZOPON		= "https://local-tv.marketplace.rakuten.co.jp/ksb/";
	public static final String TAB_MENU		= "https://ap.station.example/api/interface/nozopon/get_nozopon.php";
	public static final String MINNOSHI		= "https://www.station.example/ap/min-kiki/";

	/**
	 * This block has no public modifier, so these addresses are visible only to classes in the
	 * jp.co.taltaza.parkksbapp package.
	 */
	static final String DOCTOR		= "https://ap.station.example/api/medical_info.php";
	/**
	 * Ends with 'date=', so a date value is concatenated straight onto it; the constant does no
	 * escaping, so the appended text enters the query exactly as given.
	 */
	static final String OSHIRASE_COUNT	= "https://ap.station.example/api/interface/information/get_count.php?date=";
	/**
	 * Has two %s slots, filled in order: pid first, then uuid. String.format throws
	 * MissingFormatArgumentException if given fewer than two arguments.
	 */
	static final String CHOICE_PARENT	= "https://ap.station.example/api/question/question_parent.php?pid=%s&uuid=%s";
	/**
	 * Like every address here that ends in '=', the uuid is appended directly after the equals
	 * sign.
	 */
	static final String CHOICE_CONTACT	= "https://ap.station.example/api/question/contact.php?uuid=";
	static final String LOCAL_FOOD		= "https://ap.station.example/api/local_food_info.php";
	static final String SPORTS			= "https://ap.station.example/api/sports_info.php";
	/**
	 * HOROSCOPE needs a type value appended, and TRAFFIC on the next line needs a pref_code value.
	 */
	static final String HOROSCOPE			= "https://ap.station.example/api/horoscope.php?type=";
	static final String TRAFFIC			= "https://ap.station.example/api/traffic_list.php?pref_code=";
	static final String BOUSAI			= "https://ap.station.example/api/disaster_info.php";
	static final String PRIZE_LOTTERY_LIST			= "https://ap.station.example/api/prize_lottery_list.php?uuid=";

	/**
	 * TermsOfUseActivity.onCreate loads this as its start page. URL_PEDOMETER_TERMS holds
	 * identical text, so changing only one of them makes the two point at different pages.
	 */
	public static final String TERMS_OF_SERVICS		= "https://ap.station.example/api/terms_of_service.php";

	public static final String TOP_PAGE_YOUTUBE_JSON_DATA = "https://ap.station.example/api/interface/youtube/get_youtube_list.php";
	public static final String TOP_PAGE_WEATHER_JSON_DATA = "https://ap.station.example/api/interface/weather/get_top_weather.php";
	public static final String TOP_PAGE_NOA_JSON_DATA = "https://ap.station.example/api/interface/noa/get_top_noa_a.php";
	public static final String WEATHER_DETAIL			= "https://ap.station.example/api/weather_detail2.php?citycode=";
	public static final String GET_PREF_LIST			= "https://ap.station.example/api/interface/get_pref_list.php";
	public static final String GET_CITY_LIST			= "https://ap.station.example/api/interface/get_city_list.php";
	public static final String GET_WEATHER_CITY_LIST	= "https://ap.station.example/api/interface/weather/get_weather_city_list.php";

	public static final String INFO_MSG_GET_LIST	= "https://ap.station.example/api/interface/info_msg/get_list2.php";
	/**
	 * A directory base ending in '/', so a relative name is appended to form the full address;
	 * PRIZE_THUMB_DIR works the same way.
	 */
	public static final String INFO_MSG_GET_THUMB	= "https://ap.station.example/api/uploads/info_msg/";

	/**
	 * CHOICE_LIST takes a uuid and COUPON_TOP a user_id, each appended after the final '='.
	 */
	public static final String CHOICE_LIST		= "https://ap.station.example/api/question/question_list.php?uuid=";
	public static final String COUPON_TOP		= "https://ap.station.example/api/coupon2/coupon_top.php?user_id=";
	/**
	 * COUPON_GET and COUPON_CHECK carry no query part, unlike COUPON_TOP, so nothing is appended
	 * to them.
	 */
	public static final String COUPON_GET		= "https://ap.station.example/api/public_html/coupon2/new_coupon_get.php";
	public static final String COUPON_CHECK		= "https://ap.station.example/api/public_html/coupon2/new_coupon_check.php";
	/**
	 * type=2 is already fixed in the text and the address ends with 'token=', so only the token
	 * value is appended.
	 */
	public static final String NOTIFICATION_HISTORY		= "https://ap.station.example/api/public_html/push_history2.php?type=2&token=";

	public static final String MSG_PROGRAM_LIST		= "https://ap.station.example/api/msg_program_list.php";
	public static final String MSG_GET_PROGRAM_LAYOUT		= "https://ap.station.example/api/interface/msg/get_program_layout.php";
	public static final String MSG_SEND_MESSAGE		= "https://ap.station.example/api/interface/msg/send_msg.php";
	public static final String MSG_UPLOAD_PIC		= "https://ap.station.example/api/interface/msg/upload_msg_pic.php";

	public static final String CONTRIBUTION_PROGRAM_LIST		= "https://ap.station.example/api/public_html/movie_program_list.php";
	public static final String CONTRIBUTION_GET_PROGRAM_LAYOUT		= "https://ap.station.example/api/interface/contribution/get_program_layout.php";
	public static final String CONTRIBUTION_UPLOAD_MOV		= "https://ap.station.example/api/interface/contribution/upload_contribution_mov.php";
	public static final String CONTRIBUTION_SEND_CONTRIBUTION		= "https://ap.station.example/api/interface/contribution/send_contribution.php";
	public static final String CONTRIBUTION_GET_PROGRAM_LIST		= "https://ap.station.example/api/interface/contribution/get_program_list.php";
	public static final String CONTRIBUTION_GET_PROGRAM_NOTE		= "https://ap.station.example/api/interface/contribution/get_program_note.php";

	public static final String PRIZE_THUMB_DIR		= "https://ap.station.example/api/uploads/prize/";
	/**
	 * Five %s slots, filled in order for user_id, s, a, p and c, while is_appli=2 is fixed, so
	 * formatting needs exactly five arguments in that order.
	 */
	public static final String PRIZE_LIST_PAGE		= "https://ap.station.example/api/prize_list.php?is_appli=2&user_id=%s&s=%s&a=%s&p=%s&c=%s";
	public static final String PRIZE_SEND_PRIZE_ENTRY		= "https://ap.station.example/api/interface/prize/send_prize_entry.php";
	public static final String PRIZE_GET_PRIZE		= "https://ap.station.example/api/interface/prize/get_prize.php";
	public static final String PRIZE_UPLOAD_PRIZE_PIC		= "https://ap.station.example/api/interface/prize/upload_prize_pic.php";
	public static final String PRIZE_CHECK		= "https://ap.station.example/api/interface/prize/get_prize_check.php";

	/**
	 * URL_GACHA_TOP and URL_GACHA_INPUT_CODE both take a uuid appended after 'uuid='.
	 */
	public static final String URL_GACHA_TOP		= "https://ap.station.example/api/gacha/gacha_top.php?uuid=";
	public static final String URL_GACHA_INPUT_CODE		= "https://ap.station.example/api/gacha/input_code.php?uuid=";
	public static final String URL_GACHA_EX_APP		= "https://ap.station.example/api/gacha/ex_app.php";
	public static final String URL_GACHA_PLAY		= "https://ap.station.example/api/gacha/gacha_play.php";
	public static final String URL_GACHA_CHECK		= "https://ap.station.example/api/gacha/code_check.php";
	/**
	 * Same script as URL_GACHA_PLAY, but with type=11 fixed and a uuid to append.
	 */
	public static final String URL_LOGIN_GACHA		= "https://ap.station.example/api/gacha/gacha_play.php?type=11&uuid=";



	public static final String URL_POINT_HOME_TOP			= "https://ap.station.example/api/point/top_point.php";	//ポイント・メインページ
	public static final String URL_POINT_INPUT_CODE_PAGE	= "https://ap.station.example/api/point/input_code.php";	//ポイント・プレゼントコード取得・入力ページ
	public static final String URL_POINT_USER_PAGE			= "https://ap.station.example/api/point/mypage.php";		//ポイント・マイページ
	public static final String URL_POINT_SHOP_PAGE			= "https://ap.station.example/api/point/ex_list.php";		//ポイント・交換所ページ
	public static final String URL_POINT_GET				= "https://ap.station.example/api/interface/point/get_point.php";	//ポイント・コード取得API
	public static final String URL_POINT_ADD				= "https://ap.station.example/api/interface/point/add_point_history.php";	//ポイント・コード入力API
	public static final String URL_POINT_USER_REG			= "https://ap.station.example/api/point/user_reg.php";	//ポイント・ユーザ登録ページ
	public static final String URL_POINT_CHECK				= "https://ap.station.example/api/point/code_check.php";	//ポイント・ポイント獲得向き不向き判定ページ
	public static final String URL_POINT_LOGOUT_CHECK_API	= "https://ap.station.example/api/interface/point/check_point_login.php";	//ポイント・ログイン済みチェックAPI
	/**
	 * The page under point/, as opposed to URL_POINT_LOGOUT_CHECK_API above, which sits under the
	 * interface path.
	 */
	public static final String URL_POINT_LOGOUT_CHECK		= "https://ap.station.example/api/point/index.php";


	public static final String URL_SEND_STEP_COUNT				= "https://ap.station.example/api/interface/pedometer/add_daily_step.php"; //日付と歩数を送る
	public static final String URL_SEND_YESTERDAY_STEP_COUNT	= "https://ap.station.example/api/interface/pedometer/add_yesterday_step.php"; //昨日の歩数と日付を送る
	public static final String URL_PEDOMETER_CAMPAIGN_LIST_PAGE	= "https://ap.station.example/api/pedometer/pedometer_campaign_list.php"; //キャンペーンリスト
	public static final String URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE	= "https://ap.station.example/api/pedometer/pedometer_campaign_detail.php"; //キャンペーン詳細
	public static final String URL_STEP_PAGE					= "https://ap.station.example/api/pedometer/pedometer_steps.php";		//ポイントマイページへの歩数への遷移
	public static final String URL_PEDOMETER_TERMS				= "https://ap.station.example/api/terms_of_service.php";	//利用規約(共通)
	/**
	 * The only pedometer page whose file name is marked for Android; VERSION_INFO and TOP_UDON
	 * also fix the platform in their addresses.
	 */
	public static final String URL_PEDOMETER_SETTING_PAGE		= "https://ap.station.example/api/pedometer/pedometer_setting2_android.php"; //歩数サイトステップ設定ページ
	public static final String URL_SEND_DETAIL_STEP_COUNT		= "https://ap.station.example/api/interface/pedometer/detail_step_log.php"; //時間帯別の歩数を送る
	public static final String URL_PEDOMETER_RANKING_PAGE		= "https://ap.station.example/api/pedometer/pedometer_ranking.php"; //歩数サイトランキング


	public static final String	REG_USER 			= "https://ap.station.example/api/interface/user/reg_user.php";  //ユーザ登録
	public static final String	UPD_USER 			= "https://ap.station.example/api/interface/user/upd_user.php";  //ユーザ情報更新
	public static final String	REG_PUSH_TOKEN 		= "https://ap.station.example/api/interface/user/reg_android_token.php"; //プッシュトークン登録

	public static final String EMERGE_EVENT			= "https://ap.station.example/api/interface/emerge_event/get_event.php"; //緊急イベント出し分け

	public static final String URL_STAMPRALLEY_STAMP_GET		= "https://ap.station.example/api/stamprally/stamp_get.php"; //スタンプラリーの判定ページ
	public static final String URL_STAMPRALLY_ERROR		= "https://ap.station.example/api/stamprally/stamp_error.php"; //スタンプラリーのエラー表示
	public static final String URL_STAMPRALLY_TOP		= "https://ap.station.example/api/stamprally/stamprally_list.php"; //スタンプラリーのトップページの遷移

	public static final String URL_KSB_GAME		= "https://ap.station.example/api/game/games.php"; //ゲームの遷移


	/**
	 * A static .json file rather than a script, so it takes no parameters.
	 */
	public static final String	VERSION_INFO 		= "https://ap.station.example/api/version_info_android.json";  //アップデート判定データ

	/**
	 * A fixed JSON file under uploads that takes no parameters, whereas TOP_NEWS_DATA on the next
	 * line needs an area value appended after 'area='.
	 */
	public static final String	TOP_ZENKOKU_NEWS_JSON = "https://ap.station.example/api/public_html/uploads/news/station_news_zenkoku5.json";  //TOPニュース全国
	public static final String	TOP_NEWS_DATA		= "https://ap.station.example/api/public_html/interface/news/get_top_news2.php?area=";  //TOPニュース

	/**
	 * device=android is fixed in the query, so the address is used as it stands.
	 */
	public static final String	TOP_UDON			= "https://ap.station.example/api/udon.php?device=android";

}
