/*
 * Tests for the WebView screens opened from MainActivity. home() and open() store a registered
 * user, tap a menu item and follow the started screen. route() hands a link to that screen's
 * WebViewClient as the page would, and assertRoutes() compares each started intent, rendered by
 * describe(), with an expected prefix. scan() plays the capture activity's result for a QR screen.
 * It reports whether the screen restarted its scanner or finished into a web page. The static
 * lastRouted carries the last routed intent from assertRoutes() to the test, which can then launch
 * it. The JavaScript bridges are reached through the WebView shadow's registered interfaces.
 */
package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.app;
import static jp.co.taltaza.parkksbapp.AppTestSupport.finishBackgroundWork;
import static jp.co.taltaza.parkksbapp.AppTestSupport.followNextActivity;
import static jp.co.taltaza.parkksbapp.AppTestSupport.idleUntil;
import static jp.co.taltaza.parkksbapp.AppTestSupport.launch;
import static jp.co.taltaza.parkksbapp.AppTestSupport.nextStartedActivity;
import static jp.co.taltaza.parkksbapp.AppTestSupport.server;
import static jp.co.taltaza.parkksbapp.AppTestSupport.texts;
import static jp.co.taltaza.parkksbapp.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiStandIn;

/** Web features reached from MainActivity, their QR scans, JavaScript bridges and routers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WebFeaturesTest {

    @After
    public void finishBackgroundWork() {
        // Qualified because this method hides the statically imported helper of the same name, so
        // an unqualified call would call itself.
        AppTestSupport.finishBackgroundWork();
    }
    /**
     * Stored as USER_ID by user(); every uuid in the expected URLs comes from it.
     */
    private static final String UUID = "uuid-i11";
    private static final String USER = "station_taro";
    private static final String NAME = "&user_name=" + USER;
    /**
     * The query most point and gacha pages receive: "?uuid=uuid-i11&user_name=station_taro".
     */
    private static final String Q = "?uuid=" + UUID + NAME;
    /**
     * Prefix that describe() gives an intent without a component: its action, a space, then its
     * data.
     */
    private static final String VIEW = "android.intent.action.VIEW ";
    private static final String W = "WebActivity ";
    private static final String HOOK = "https://www.station.example/present/3/";

    @Test
    public void couponScanOpensCheckOrGetPageAndScansAgainOnOtherCodes() {
        server();
        // These preferences reappear in the coupon check URL as citycode, sex and birthdate.
        SpAppPref.getPref(app()).edit().putString("PREF_CODE", "33").putString("CITY_CODE", "3310000")
                .putString("GENDER_KEY", "2").putString("YEAR_OF_BIRTH", "19900415").apply();
        Activity coupon = open(R.id.slidingmenu_coupon);
        assertEquals(SpAppURL.COUPON_TOP + UUID, loaded(coupon));

        // The check number 77 from this link is kept by the QR screen and sent back as check_no
        // after the scan.
        assertRoutes(coupon, "in-app://qr-reader?coupon_no=77", "QrActivity");
        Activity qr = launch(lastRouted);
        // A code without a coupon prefix makes the screen start the scanner again, so scan()
        // returns the screen's own name.
        assertEquals("QrActivity", scan(qr, "https://example.org/"));
        // Coupon code 123 with the check number 77 gives coupon_no=123 and check_no=77, followed
        // by the stored area, gender and birth date.
        assertEquals("WebCouponActivity " + SpAppURL.COUPON_CHECK + "?coupon_no=123&user_id=" + UUID
                + "&check_no=77&citycode=3310000&sex=2&birthdate=19900415", scan(qr, "KsbAppCouponNo:123"));

        // A fresh QR screen, since the previous one finished after its successful scan.
        qr = launch(new Intent(app(), QrActivity.class));
        assertEquals("WebCouponActivity " + SpAppURL.COUPON_GET + "?get_no=9&user_id=" + UUID + NAME,
                scan(qr, "KsbGetCouponNo:9"));
    }

    @Test
    public void gachaAsksBeforeLeavingRoutesEveryTargetAndItsQrOpensCodeCheck() {
        server();
        Activity gacha = open(R.id.slidingmenu_gacha);
        assertEquals(SpAppURL.URL_GACHA_TOP + UUID + NAME, loaded(gacha));

        // The back key asks before leaving the gacha; the positive button opens MainActivity and
        // finishes the gacha screen.
        gacha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog leave = waitForDialog();
        assertTrue(texts(leave).contains("ガチャを終了してホーム画面に戻りますか？"));
        ((AlertDialog) leave).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("MainActivity", describe(nextStartedActivity()));
        assertTrue(gacha.isFinishing());

        assertRoutes(gacha, "in-app://gacha-qr/", "QrGachaActivity");
        Activity qr = launch(lastRouted);
        // A point code is rejected by the gacha scanner, which then scans again.
        assertEquals("QrGachaActivity", scan(qr, "KsbGetPointNo:5"));
        // Gacha code 5 becomes k_id=5 with type=qr after the user query.
        assertEquals("WebGachaActivity " + SpAppURL.URL_GACHA_CHECK + Q + "&k_id=5&type=qr",
                scan(qr, "KsbGetGachaQr:5"));

        assertRoutes(gacha, commonTargets());
        assertRoutes(gacha,
                "in-app://home_youtube/", "MainActivity in-app://home_youtube/",
                "in-app://viewing", "MainActivity in-app://viewing/",
                "in-app://movie/", "ContributionProgramActivity",
                "in-app://history/", "NotificationHistoryActivity push",
                "in-app://information/", "NotificationHistoryActivity info",
                "in-app://gacha-qr/", "QrGachaActivity",
                "in-app://link_url/https://example.org/b", VIEW + "https://example.org/b");
        // The play page stays inside the WebView, so the client returns false.
        assertFalse(route(gacha, SpAppURL.URL_GACHA_PLAY));
        assertRoutes(gacha, "in-app://web/https://example.org/a", W + "https://example.org/a");
        assertTrue(lastRouted.getBooleanExtra("AllAllow", false));
    }

    @Test
    public void pointPagesRouteAndTheirQrOpensCodeCheck() {
        server();
        Activity point = open(R.id.btn_point);
        assertEquals(SpAppURL.URL_POINT_USER_PAGE + Q, loaded(point));
        assertRoutes(point,
                "in-app://gacha_top/", "WebGachaActivity " + SpAppURL.URL_GACHA_PLAY + "?type=11&uuid=" + UUID + NAME,
                "in-app://game/", W + SpAppURL.URL_KSB_GAME + Q,
                "in-app://message/", "MessageProgramActivity",
                "in-app://pedometer/", "WebHosuuActivity " + SpAppURL.URL_STEP_PAGE + Q,
                SpAppURL.URL_GACHA_TOP + UUID, "WebGachaActivity " + SpAppURL.URL_GACHA_TOP + UUID,
                "in-app://point-qr/", "QrPointActivity");
        // The shop page loads in place rather than starting a screen.
        assertFalse(route(point, SpAppURL.URL_POINT_SHOP_PAGE));

        // The point QR screen routed by the last pair above.
        Activity qr = launch(lastRouted);
        assertEquals("QrPointActivity", scan(qr, "KsbGetGachaQr:8"));
        // Here k_id=88 sits between uuid and user_name, unlike the gacha check URL.
        assertEquals("WebPointActivity " + SpAppURL.URL_POINT_CHECK + "?uuid=" + UUID + "&k_id=88&user_name=" + USER,
                scan(qr, "KsbGetPointNo:88"));
    }

    @Test
    public void stampRallyAsksForLocationAndLoginAndChecksTheScannedSpot() {
        server();
        Activity stamp = open(R.id.slidingmenu_stamprally);
        assertEquals(SpAppURL.URL_STAMPRALLY_TOP, loaded(stamp));
        assertRoutes(stamp,
                "in-app://stamprally_coupon/", "WebCouponActivity " + SpAppURL.COUPON_TOP + UUID,
                "in-app://prize/1", "PrizeFormActivity 1",
                "in-app://prize/3", VIEW + HOOK,
                "in-app://stamp_qr/", "QrStamprallyActivity");

        // The page asks for the position; the app asks the user, who allows the approximate one only.
        AtomicReference<Boolean> allowed = new AtomicReference<>();
        // The page asks for the device position; the callback records what the app answers.
        shadowOf(webView(stamp)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ap.station.example",
                (origin, allow, retain) -> allowed.set(allow));
        String[] asked = shadowOf(stamp).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // PERMISSION_DENIED (-1) for the first requested permission and PERMISSION_GRANTED (0) for
        // the second; granting coarse location alone is enough for the page to be allowed.
        stamp.onRequestPermissionsResult(0, asked, new int[] {-1, 0});
        assertEquals(Boolean.TRUE, allowed.get());

        // A link in the app's own scheme, which the stamp screen answers with a login dialog.
        route(stamp, "ksbapp://point_user_login");
        Dialog login = waitForDialog();
        assertTrue(texts(login).contains("このスタンプラリーはポイントユーザーでのログインが必要です。"));
        ((AlertDialog) login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent reg = nextStartedActivity();
        assertEquals("WebPointActivity " + SpAppURL.URL_POINT_USER_REG + "?uuid=" + UUID, describe(reg));
        // The extra tells the point registration page that it was opened from the stamp rally.
        assertTrue(reg.getBooleanExtra("from_stamrally", false));

        // The spot page names its spot; the scanner takes only that spot's code.
        ((RnbJavascriptInterface) shadowOf(webView(stamp)).getJavascriptInterface("ksbapp")).getSpotId("12");
        Activity qr = launch(new Intent(app(), QrStamprallyActivity.class));
        // A coupon code is rejected by the stamp scanner, which scans again.
        assertEquals("QrStamprallyActivity", scan(qr, "KsbGetCouponNo:12"));
        assertEquals("WebStamprallyActivity " + SpAppURL.URL_STAMPRALLEY_STAMP_GET + Q
                + "&spot_id=12", scan(qr, "KsbGetStamp:12"));
        qr = launch(new Intent(app(), QrStamprallyActivity.class));
        // Spot 13 differs from the reported spot 12, so the scan opens the error page instead of
        // the stamp page.
        assertEquals("WebStamprallyActivity " + SpAppURL.URL_STAMPRALLY_ERROR, scan(qr, "KsbGetStamp:13"));
    }

    @Test
    public void questionnaireRoutesAndChecksThePrize() {
        server();
        Activity choice = open(R.id.slidingmenu_question);
        assertEquals(SpAppURL.CHOICE_LIST + UUID, loaded(choice));
        assertRoutes(choice,
                "in-app://prize/", "WebPrizeListActivity",
                "in-app://prize/1", "PrizeFormActivity 1",
                "in-app://prize/3", W + HOOK,
                "tel:0120000000", VIEW + "tel:0120000000",
                "https://example.org/", VIEW + "https://example.org/");
        // Question pages on the station's host load inside the WebView.
        assertFalse(route(choice, "https://www.station.example/question/q.php"));

        // A prize the server does not know, then no server at all.
        ShadowDialog.reset();
        route(choice, "in-app://prize/99");
        assertTrue(texts(waitForDialog()).contains("応募情報の取得に失敗しました"));
        ShadowDialog.reset();
        // With no server, the same prize check fails with the communication error instead.
        ApiStandIn.stop();
        route(choice, "in-app://prize/1");
        assertTrue(texts(waitForDialog()).contains("通信に失敗しました"));

        // Closed before the check answers: nothing more shows or opens.
        ShadowDialog.reset();
        // Idles away work left by the failed check and drops its started intents before a server
        // is started again.
        drain();
        ApiStandIn server = server();
        // Holds the server's lock while the check is sent and the screen is finished; the
        // assertions below expect that the answer cannot arrive before finish().
        synchronized (server) {
            route(choice, "in-app://prize/1");
            choice.finish();
        }
        // Lets the pending check complete after the screen has finished.
        finishBackgroundWork();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void trafficLoadsTheChosenPrefectureAndKeepsTheChoice() {
        server();
        Activity traffic = open(R.id.slidingmenu_traffic);
        // Before any choice, the list for code 99 loads.
        idleUntil("the first list", () -> (SpAppURL.TRAFFIC + "99").equals(loaded(traffic)));
        ((Spinner) traffic.findViewById(R.id.header_pref_select_sp)).setSelection(2);
        // Selecting position 2 loads the list for code 37.
        idleUntil("the Kagawa list", () -> (SpAppURL.TRAFFIC + "37").equals(loaded(traffic)));

        // A new traffic screen starts from the kept choice instead of 99.
        Activity again = launch(new Intent(app(), WebTrafficActivity.class));
        idleUntil("the kept choice", () -> (SpAppURL.TRAFFIC + "37").equals(loaded(again)));
    }

    @Test
    public void newsShowsShareOnArticlesAndOpensTheChooser() {
        server();
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        // Makes a mail app resolvable for plain-text ACTION_SEND, so the share can address that
        // package.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);

        home().get().findViewById(R.id.homeNewsButton).performClick();
        Activity news = followNextActivity();
        View share = news.findViewById(R.id.btn_share);
        // The share button is hidden on the news list.
        assertEquals(View.GONE, share.getVisibility());

        String article = loaded(news) + "article/1001";
        // An article link loads in place and shows the share button.
        assertFalse(route(news, article));
        assertEquals(View.VISIBLE, share.getVisibility());
        // Makes the article the shadow's last loaded URL, which the share then sends as its text.
        webView(news).loadUrl(article);
        share.performClick();
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals(article, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webActivityRoutesLinksPlaysVideoAndTakesAFile() {
        server();
        Activity web = open(R.id.slidingmenu_sports);
        assertEquals(SpAppURL.SPORTS, loaded(web));
        assertRoutes(web,
                "in-app://prize/2", "PrizeFormActivity 2",
                "https://www.station.example/files/guide.pdf", VIEW + "https://www.station.example/files/guide.pdf",
                "https://example.org/", VIEW + "https://example.org/");
        assertFalse(route(web, "https://www.station.example/sports/1"));
        assertTrue(route(web, "intent://open/#Intent;scheme=absentapp;package=com.example.absent;"
                + "S.browser_fallback_url=https%3A%2F%2Fwww.station.example%2Ffallback;end"));
        assertEquals("https://www.station.example/fallback", loaded(web));

        // A page link opened from the gacha router may leave the station's hosts.
        Activity all = launch(new Intent(app(), WebActivity.class).putExtra("AllAllow", true));
        // With AllAllow, a page on another host loads in place instead of opening outside.
        assertFalse(route(all, "https://example.org/"));

        // A page with a bad certificate is not loaded, even after its dialog's OK.
        AtomicReference<String> answer = new AtomicReference<>();
        ShadowDialog.reset();
        // The OK button of the certificate dialog still ends in cancel(), so the page is never
        // loaded.
        shadowOf(webView(web)).getWebViewClient().onReceivedSslError(webView(web), new SslErrorHandler() {
            @Override
            public void proceed() {
                answer.set("proceed");
            }

            @Override
            public void cancel() {
                answer.set("cancel");
            }
        }, null);
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted, so that the handler has been answered before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answer.get());

        WebChromeClient chrome = shadowOf(webView(web)).getWebChromeClient();
        View video = new View(web);
        // Full-screen video replaces the WebView with the custom view inside video_parent_frame;
        // hiding it reverses both visibilities.
        chrome.onShowCustomView(video, () -> { });
        ViewGroup frame = web.findViewById(R.id.video_parent_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(video, frame.getChildAt(0));
        assertEquals(View.GONE, webView(web).getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(View.VISIBLE, webView(web).getVisibility());

        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // The file chooser starts ACTION_GET_CONTENT for a result, and the returned data URI is
        // passed to the page's callback.
        chrome.onShowFileChooser(webView(web), chosen::set, null);
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen.get()[0]);

        // Discards earlier started intents, so the close button's MainActivity is the next one
        // read.
        drain();
        web.findViewById(R.id.btnHeaderBack).performClick();
        assertTrue(web.isFinishing());
        web.findViewById(R.id.ic_close).performClick();
        assertEquals("MainActivity", describe(nextStartedActivity()));
    }

    @Test
    public void specialPageOpensForAnEmergencyAndClosesToHome() {
        ApiStandIn api = server();
        // Event 7 with interval 60 makes the home screen open the special page as soon as it is
        // set up.
        api.setEmergencyEvent(7, "https://www.station.example/emergency/", 60, "緊急のお知らせ");
        home();
        Intent open = nextStartedActivity();
        assertEquals("WebSpecialActivity https://www.station.example/emergency/", describe(open));
        Activity special = launch(open);
        assertEquals("https://www.station.example/emergency/", loaded(special));
        special.findViewById(R.id.web_back).performClick();
        Intent back = nextStartedActivity();
        assertEquals("MainActivity", describe(back));
        // Closing the special page returns home with from_specific set and finishes the page.
        assertTrue(back.getBooleanExtra("from_specific", false));
        assertTrue(special.isFinishing());
    }

    @Test
    public void pageBridgeStoresAndReportsTheUsersState() throws Exception {
        server();
        SpAppPref.getPref(app()).edit().putString("YEAR_OF_BIRTH", "19900415")
                .putBoolean("sp.stepsensor.user.available", true).apply();
        Activity point = open(R.id.btn_point);
        RnbJavascriptInterface bridge = (RnbJavascriptInterface) shadowOf(webView(point)).getJavascriptInterface("ksbapp");

        JSONObject data = new JSONObject(bridge.setUserDataJson());
        // The stored birth date 19900415 is split into month and day without leading zeros.
        assertEquals("4", data.getString("birthdate_m"));
        assertEquals("15", data.getString("birthdate_d"));

        bridge.savePointUser("station_hanako");
        // The saved point user name comes back in the JSON alongside the uuid.
        assertEquals("{\"uuid\":\"" + UUID + "\",\"user_name\":\"station_hanako\"}", bridge.setUserIdJson());
        // Removing the point user empties the name, turns the user's step sensor setting off and
        // stops StepSensorService.
        bridge.removePointUser();
        assertEquals("{\"uuid\":\"" + UUID + "\",\"user_name\":\"\"}", bridge.setUserIdJson());
        assertFalse(SpAppPref.getPref(app()).getBoolean("sp.stepsensor.user.available", true));
        assertEquals("jp.co.taltaza.parkksbapp.service.StepSensorService",
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pedometerBridgeAnswersFromTheAppsState() {
        server();
        SpAppPref.getPref(app()).edit().putBoolean("sp.stepsensor.user.available", true)
                .putBoolean("sp.stepsensor.available", false).apply();
        Activity steps = open(R.id.slidingmenu_pedometer);
        RnbHosuuJavascriptInterface bridge = (RnbHosuuJavascriptInterface) shadowOf(webView(steps)).getJavascriptInterface("jsIF");
        // sp.stepsensor.available is false, so the sensor reads as unavailable (0), while the
        // user's setting reads as enabled (1).
        assertEquals(0, bridge.getIsPedometerSensorAvailable());
        assertEquals(1, bridge.getIsPedometerEnabled());
        assertEquals(0, bridge.getIsPedometerEnabledForHealthConnect());
        // 0 until ACTIVITY_RECOGNITION is granted, then 1.
        assertEquals(0, bridge.checkSensorPermission());
        shadowOf(app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertEquals(1, bridge.checkSensorPermission());
        // The SDK level set by @Config on this class.
        assertEquals(35, bridge.getDeviceOsVersion());
        assertEquals(0, bridge.getTodayStep());
    }

    @Test
    public void historyLoadsForTheTokenAndTabAndTheHomeBadgeCountsFromTheTap() {
        ApiStandIn api = server();
        SpAppPref.getPref(app()).edit().putString("PUSH_TOKEN", "tok-i11").apply();
        ActivityController<MainActivity> home = home();
        home.get().findViewById(R.id.mainOshirase).performClick();
        Activity info = followNextActivity();
        // The stored push token and the tab are appended to the history URL.
        assertEquals(SpAppURL.NOTIFICATION_HISTORY + "tok-i11&tab=info", loaded(info));
        // Back home, the badge counts only the notices sent after the tap.
        String since = "GET /api/interface/information/get_count.php?date=" + java.time.LocalDate.now();
        // Pausing and resuming home refreshes the badge with a count taken since the tap.
        home.pause().resume();
        idleUntil("the count since the tap", () -> api.requests().stream().anyMatch(r -> r.startsWith(since)));
    }

    @Test
    public void historyRouterOpensEveryTarget() {
        server();
        // No PUSH_TOKEN is stored, so the history URL has no token before &tab.
        user();
        Activity history = launch(new Intent(app(), NotificationHistoryActivity.class).putExtra("tab", "push"));
        assertEquals(SpAppURL.NOTIFICATION_HISTORY + "&tab=push", loaded(history));
        // TapOshiraseDate stays 0 on the push tab; switching to the info tab sets it.
        assertEquals(0, SpAppPref.getPref(app()).getLong("TapOshiraseDate", 0));
        assertRoutes(history, commonTargets());
        assertRoutes(history,
                "in-app://web/https://www.station.example/a", W + "https://www.station.example/a",
                "in-app://home_youtube/", "MainActivity in-app://home_youtube/",
                "in-app://movie/", "ContributionCustomActivity 101",
                "in-app://qr_gacha/", "QrGachaActivity",
                "in-app://gacha_top/", "WebGachaActivity " + SpAppURL.URL_GACHA_TOP + UUID + NAME,
                "in-app://keyword_gacha/", "WebGachaActivity " + SpAppURL.URL_GACHA_INPUT_CODE + UUID + NAME,
                "in-app://login_gacha/", "WebGachaActivity " + SpAppURL.URL_LOGIN_GACHA + UUID + NAME,
                "mailto:info@station.example", VIEW + "mailto:info@station.example");
        // Detail pages of the history load in place.
        assertFalse(route(history, SpAppURL.URL_FOR_APP + "public_html/push_detail.php?id=4"));
        route(history, "in-app://information/");
        assertEquals(SpAppURL.NOTIFICATION_HISTORY + "&tab=info", loaded(history));
        assertTrue(SpAppPref.getPref(app()).getLong("TapOshiraseDate", 0) > 0);
    }

    /**
     * Set by assertRoutes() to the intent the last pair started, and read by tests that launch
     * that screen next; each route overwrites it.
     */
    private static Intent lastRouted;

    /** Targets that the gacha page and the notification history both route the same way. */
    private static String[] commonTargets() {
        // Pairs of link and expected prefix of the described intent, in the form assertRoutes()
        // takes.
        return new String[] {
                "in-app://news", "WebNewsActivity " + SpAppURL.URL_FOR_APP + "news.php?area=",
                "in-app://weather", W + SpAppURL.WEATHER_DETAIL,
                "in-app://message/", "MessageProgramActivity",
                "in-app://prize/", "WebPrizeListActivity",
                "in-app://prize/1", "PrizeFormActivity 1",
                "in-app://prize/3", W + HOOK,
                "in-app://hakkyu/", W + SpAppURL.EVENT,
                "in-app://sports/", W + SpAppURL.SPORTS,
                "in-app://disaster/", W + SpAppURL.BOUSAI,
                "in-app://medical/", W + SpAppURL.DOCTOR,
                "in-app://shop/", W + SpAppURL.LOCAL_FOOD,
                "in-app://event/", "WebTrafficActivity",
                "in-app://coupon/", "WebCouponActivity " + SpAppURL.COUPON_TOP + UUID,
                "in-app://ticket/", W + SpAppURL.PRIZE_LOTTERY_LIST + UUID,
                "in-app://horoscope/", W + SpAppURL.HOROSCOPE,
                "in-app://minnoshi/", W + SpAppURL.MINNOSHI,
                "in-app://point/", "WebPointActivity " + SpAppURL.URL_POINT_USER_PAGE + Q,
                "in-app://stamprally/", "WebStamprallyActivity " + SpAppURL.URL_STAMPRALLY_TOP,
                "in-app://game/", W + SpAppURL.URL_KSB_GAME + Q,
                "in-app://enquete/", "WebChoiceActivity " + SpAppURL.CHOICE_LIST + UUID,
                "in-app://enquete/5", "WebChoiceActivity " + String.format(SpAppURL.CHOICE_PARENT, "5", UUID),
                "in-app://enquete_contact/", "WebChoiceActivity " + SpAppURL.CHOICE_CONTACT + UUID,
                "in-app://pedometer/", "WebHosuuActivity " + SpAppURL.URL_STEP_PAGE + Q,
        };
    }

    /** Home for a registered user with a point card. */
    private static ActivityController<MainActivity> home() {
        // Stores the user first, so the start neither registers a user nor opens the first
        // settings.
        user();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void user() {
        // applied asynchronously, but SharedPreferences in the same process read the new values at
        // once.
        SpAppPref.getPref(app()).edit().putString("USER_ID", UUID).putString("POINT_USER_NAME", USER)
                .putString("HAS_FIRST_SETTING", "1").apply();
    }

    /** Taps a MainActivity menu item and opens the screen it starts. */
    private static Activity open(int item) {
        MainActivity main = home().get();
        // Idles setup and discards whatever home started, so that followNextActivity() reads the
        // screen the tapped item opened.
        drain();
        main.findViewById(item).performClick();
        return followNextActivity();
    }

    private static void drain() {
        // Runs pending main-thread work before the started intents are discarded.
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedActivity() call removes one intent; the loop ends once none are left.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // forget what was started before
        }
    }

    private static WebView webView(Activity activity) {
        // Depth-first from the decor view; returns the first WebView in child order, or null if
        // there is none.
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        WebView found = null;
        // Stops at the first match; views that are not groups have no children to search.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static String loaded(Activity activity) {
        // The URL most recently passed to the WebView's load call, as the shadow recorded it.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Hands the link to the screen's WebViewClient as the page would. */
    private static boolean route(Activity activity, String url) {
        WebView view = webView(activity);
        // True when the client handled the link itself, for example by starting a screen; false
        // when the WebView should load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Routes each link (pairs of link, expected start) and checks the screen each one starts. */
    private static void assertRoutes(Activity activity, String... pairs) {
        // pairs holds a link and its expected prefix alternately, so it must have an even length.
        for (int i = 0; i < pairs.length; i += 2) {
            // Discards earlier started intents, so each link is matched only with the screen it
            // starts.
            drain();
            assertTrue(pairs[i], route(activity, pairs[i]));
            // Must be a started intent; a route that starts nothing fails here.
            lastRouted = nextStartedActivity();
            String started = describe(lastRouted);
            // Matched as a prefix, so trailing query parameters beyond the expected text are
            // allowed.
            assertTrue(pairs[i] + " started " + started, started.startsWith(pairs[i + 1]));
        }
    }

    /** The started screen and its main parameter, or the action and data of an outside intent. */
    private static String describe(Intent intent) {
        if (intent.getComponent() == null) {
            // For example "android.intent.action.VIEW tel:0120000000".
            return intent.getAction() + " " + intent.getDataString();
        }
        // Keeps only the part after the last dot, since the short class name may still start with
        // a dot or contain a package.
        String name = intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
        // The first key with a string value wins, so a screen given both url and tab is described
        // by its url.
        for (String key : new String[] {"INTENT_ACTION_EXTRA_URL", "url", "target", "tab", "INTENT_ACTION_EXTRA_ID", "program_id"}) {
            if (intent.getStringExtra(key) != null) {
                return name + " " + intent.getStringExtra(key);
            }
        }
        return name;
    }

    /** Answers the QR screen's scanner request as zxing's capture activity does; returns what it starts next. */
    private static String scan(Activity qr, String code) {
        // The QR screen starts the capture activity for a result as soon as it is launched.
        Intent request = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals(CustomCaptureActivity.class.getName(), request.getComponent().getClassName());
        // Drops intents started before the scan, so only the screen's reaction to the code is
        // read.
        drain();
        shadowOf(qr).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // Lets posted and delayed work of up to one second run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull(code, next);
        // A rejected code restarts the capture activity and leaves the QR screen open.
        if (next.getComponent().getClassName().equals(CustomCaptureActivity.class.getName())) {
            assertFalse(qr.isFinishing());
            return qr.getClass().getSimpleName();
        }
        // An accepted code finishes the QR screen, and the started page is described.
        assertTrue(qr.isFinishing());
        return describe(next);
    }
}
