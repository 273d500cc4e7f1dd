package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.*;
import static jp.co.taltaza.parkksbapp.HomeJobsTest.describe;
import static jp.co.taltaza.parkksbapp.HomeJobsTest.drainStarted;
import static jp.co.taltaza.parkksbapp.HomeJobsTest.home;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiStandIn;

/** The home screen's link router (tryOpen), reached by pushed targets and telop links. */
@RunWith(RobolectricTestRunner.class)
public class LinkRouterTest {

    @After
    public void finishBackgroundWork() {
        // Runs the shared cleanup after every test.
        AppTestSupport.finishBackgroundWork();
    }

    @Test
    public void everyInAppTargetOpensItsScreenWithItsUrl() {
        server();
        // Stored before start so the routed URLs can include the point user name and the
        // constellation code, and so the news target reads this NEWS_LINK value.
        SpAppPref.getPref(app()).edit().putString("POINT_USER_NAME", "station_taro").putString("CONSTELLATION_CODE", "05")
                .putString("NEWS_LINK", "37").commit();
        ActivityController<MainActivity> home = home();
        String uuid = SpAppPref.getPref(app()).getString("USER_ID", "");
        // The user query and the class-name prefixes shared by several expected descriptions.
        String user = "uuid=" + uuid + "&user_name=station_taro", web = "WebActivity ", gacha = "WebGachaActivity ";
        // Each row pairs a target with the description its started intent should give.
        String[][] targets = {
                {"in-app://web/https://www.station.example/app/1/", web + "https://www.station.example/app/1/"},
                {"in-app://news", "WebNewsActivity " + SpAppURL.URL_FOR_APP + "news.php?area=2"},
                {"in-app://weather", web + SpAppURL.WEATHER_DETAIL + "3310000"},
                {"in-app://movie/", "ContributionProgramActivity"},
                {"in-app://message/", "MessageProgramActivity"},
                {"in-app://prize/", "WebPrizeListActivity"},
                {"in-app://hakkyu/", web + SpAppURL.EVENT},
                {"in-app://sports/", web + SpAppURL.SPORTS},
                {"in-app://disaster/", web + SpAppURL.BOUSAI},
                {"in-app://medical/", web + SpAppURL.DOCTOR},
                {"in-app://shop/", web + SpAppURL.LOCAL_FOOD},
                {"in-app://event/", "WebTrafficActivity"},
                {"in-app://coupon/", "WebCouponActivity " + SpAppURL.COUPON_TOP + uuid},
                {"in-app://ticket/", web + SpAppURL.PRIZE_LOTTERY_LIST + uuid},
                {"in-app://horoscope/", web + SpAppURL.HOROSCOPE + "05"},
                {"in-app://minnoshi/", web + SpAppURL.MINNOSHI},
                {"in-app://history/", "NotificationHistoryActivity push"},
                {"in-app://point/", "WebPointActivity " + SpAppURL.URL_POINT_USER_PAGE + "?" + user},
                {"in-app://information/", "NotificationHistoryActivity info"},
                {"in-app://stamprally/", "WebStamprallyActivity " + SpAppURL.URL_STAMPRALLY_TOP},
                {"in-app://gacha_top/", gacha + SpAppURL.URL_GACHA_TOP + uuid + "&user_name=station_taro"},
                {"in-app://qr_gacha/", "QrGachaActivity"},
                {"in-app://keyword_gacha/", gacha + SpAppURL.URL_GACHA_INPUT_CODE + uuid + "&user_name=station_taro"},
                {"in-app://login_gacha/", gacha + SpAppURL.URL_LOGIN_GACHA + uuid + "&user_name=station_taro"},
                {"in-app://game/", web + SpAppURL.URL_KSB_GAME + "?" + user},
                {"in-app://enquete/", "WebChoiceActivity " + SpAppURL.CHOICE_LIST + uuid},
                {"in-app://enquete/12", "WebChoiceActivity " + String.format(SpAppURL.CHOICE_PARENT, "12", uuid)},
                {"in-app://enquete_contact/", "WebChoiceActivity " + SpAppURL.CHOICE_CONTACT + uuid},
                {"in-app://pedometer/", "WebHosuuActivity " + SpAppURL.URL_STEP_PAGE + "?" + user},
                {"https://other.example/page", "android.intent.action.VIEW https://other.example/page"},
        };
        for (String[] target : targets) {
            open(home, target[0]);
            // The target is used as the assertion message, so a failure names the row that broke.
            assertEquals(target[0], target[1], describe(nextStartedActivity()));
        }
    }

    @Test
    public void prizeLinksRunThePrizeCheck() {
        ApiStandIn server = server();
        ActivityController<MainActivity> home = home();
        open(home, "in-app://prize/1");
        // Prize 1 passes the check and opens the form with its id. Prize 3 opens a web page for
        // that prize instead.
        assertEquals("PrizeFormActivity 1", describe(nextStartedActivity()));
        open(home, "in-app://prize/3");
        assertEquals("WebActivity https://www.station.example/present/3/", describe(nextStartedActivity()));

        // Records an entry for prize 1 by this user, so the next check reports an entry already
        // made.
        server.addPrizeEntry("1", SpAppPref.getPref(app()).getString("USER_ID", ""));
        open(home, "in-app://prize/1");
        dialogSays("既に応募済みです");
        open(home, "in-app://prize/99");
        dialogSays("応募情報の取得に失敗しました");
        ApiStandIn.stop();
        open(home, "in-app://prize/1");
        dialogSays(app().getString(R.string.msg_network_ng_2));
    }

    /** A pushed target reaches the running home screen as a new intent (MainActivity is singleTask). */
    private static void open(ActivityController<MainActivity> home, String target) {
        // Drains earlier starts so the caller's nextStartedActivity sees only what this target
        // starts.
        drainStarted();
        // The target travels in the "target" extra, which the home screen routes on arrival.
        home.newIntent(new Intent(app(), MainActivity.class).putExtra("target", target));
    }

    private static void dialogSays(String message) {
        // Waits for the latest dialog to be showing and to contain the message among its texts.
        idleUntil("a dialog saying " + message, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog()).contains(message));
        // Dismissing it means the next call has to wait for a dialog that is showing again,
        // instead of matching this one.
        ShadowDialog.getLatestDialog().dismiss();
    }
}
