package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.stream.IntStream;

import mylib.RoundedBackgroundSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ApiStandIn;

/** The home screen: telop, header, weather, news, web tabs and menus, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @After
    public void finishBackgroundWork() {
        // Runs after every test. The prize-check test also calls it in the middle, to let a
        // pending request finish before asserting that nothing opened.
        AppTestSupport.finishBackgroundWork();
    }

    @Test
    public void telopShowsTheMessagesWithThumbnailsAndATapOpensTheShownOnesLink() {
        server();
        MainActivity main = home().get();
        ViewFlipper telop = main.findViewById(R.id.flipper);
        // Waits on the thumbnail cache in SharedPreferences rather than on the views, because the
        // images arrive from background work.
        idleUntil("the thumbnails cached", () -> thumbCache().contains("info_2.png"));
        assertEquals(4, telop.getChildCount());
        assertEquals("夏のプレゼント企画を実施中！応募はこちらから", text(telop.getChildAt(0), R.id.homeTelopText));
        assertTrue(thumb(telop, 0).getDrawable() instanceof BitmapDrawable);
        // The fourth message has no thumbnail, so its image view is left without a drawable.
        assertNull(thumb(telop, 3).getDrawable());
        assertTrue(telop.isFlipping());

        // A leftward drag flips to page 1. The following click must open that shown page's link,
        // not the first page's.
        swipeLeft(telop);
        assertEquals(1, telop.getDisplayedChild());
        telop.performClick();
        assertEquals("WebActivity " + SpAppURL.WEATHER_DETAIL + "3310000", describe(nextStartedActivity()));
    }

    @Test
    public void telopRefreshUsesCachedThumbnailsAndAnEmptyListKeepsTappablePages() {
        ApiStandIn server = server();
        ActivityController<MainActivity> home = home();
        ViewFlipper telop = home.get().findViewById(R.id.flipper);
        idleUntil("the thumbnails cached", () -> thumbCache().contains("info_2.png"));

        View firstPage = telop.getChildAt(0);
        // A pause and resume reloads the telop. The wait watches for page 0 to be replaced by a
        // new view and for the count to return to four.
        home.pause().resume();
        idleUntil("the refreshed pages", () -> telop.getChildAt(0) != firstPage && telop.getChildCount() == 4);
        assertTrue(thumb(telop, 0).getDrawable() instanceof BitmapDrawable);
        // There are still three thumbnail requests after the refresh, so the reload took its
        // images from the cache instead of fetching them again.
        assertEquals(3, count(server, "uploads/info_msg/"));

        server.setInfoMessages(List.of());
        home.pause().resume();
        // A third list request means the start plus two resumes. settle then gives the empty
        // answer time to reach the views.
        idleUntil("the empty refresh", () -> count(server, "get_list2") == 3);
        settle();
        // An empty message list leaves the previous four pages in place, and they stay tappable.
        assertEquals(4, telop.getChildCount());
        drainStarted();
        telop.performClick();
        assertEquals("PrizeFormActivity 1", describe(nextStartedActivity()));

        // Home closed before the prize check answers: nothing opens.
        synchronized (server) {
            telop.performClick();
            home.get().finish();
        }
        // Lets the pending prize check complete after the activity has finished, so the next
        // assertion shows whether its answer still started a screen.
        finishBackgroundWork();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void headerShowsTheNoticesSinceTheLastTapAndThePointBalance() throws Exception {
        ApiStandIn server = server();
        // Stored as the last time the notices button was tapped. The badge should count only the
        // notices newer than this, which is two here.
        long lastTap = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-06-05 00:00:00").getTime();
        SpAppPref.getPref(app()).edit().putLong("TapOshiraseDate", lastTap).commit();
        ActivityController<MainActivity> home = home();
        MainActivity main = home.get();
        TextView badge = main.findViewById(R.id.oshirase_badge);
        idleUntil("the badge", () -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
        idleUntil("the login point", () -> server.pointTotal(SpAppPref.getPref(app()).getString("USER_ID", "")) == 10);

        drainStarted();
        // Tapping the notices button hides the badge at once and opens the history in its info
        // mode.
        main.findViewById(R.id.mainOshirase).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        Intent history = nextStartedActivity();
        assertEquals("NotificationHistoryActivity info", describe(history));
        launch(history);
        home.pause().resume();
        TextView point = main.findViewById(R.id.btn_point);
        // Resuming after the history screen reloads the point label and sends a second get_count
        // request.
        idleUntil("the point balance", () -> "10pt".equals(point.getText().toString()) && count(server, "get_count") == 2);
        settle();
        // The badge stays hidden even after the second count has answered.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void weatherTabShowsTheCityForecastAndAChosenCityWithItsAlarms() {
        server();
        MainActivity main = home().get();
        TextView max = main.findViewById(R.id.todayWeatherMaxTempText);
        idleUntil("岡山市's weather", () -> "29".equals(max.getText().toString()));
        settle();
        assertEquals("晴れ", text(main.getWindow().getDecorView(), R.id.todayWeatherText));
        // drawableId reads the resource id that Robolectric recorded when the drawable was
        // created.
        assertEquals(R.drawable.w100, drawableId(main, R.id.todayWeatherIcon));
        assertEquals(R.drawable.w200, drawableId(main, R.id.icon1)); // tomorrow

        ((Spinner) main.findViewById(R.id.homeWeatherPrefSpinner)).setSelection(2); // 徳島県, its first city 徳島市
        ViewGroup labels = main.findViewById(R.id.warningLabelParent);
        // Robolectric's spinner calls the listener more than once, so the reloads may overlap and each add its labels.
        idleUntil("徳島市's weather", () -> "26".equals(max.getText().toString()) && labels.getChildCount() > 0);
        Spanned label = (Spanned) ((TextView) labels.getChildAt(0)).getText();
        assertEquals("大雨警報 洪水注意報 ", label.toString());
        // Each alarm in the label carries its own rounded background span, so two alarms give two
        // spans.
        assertEquals(2, label.getSpans(0, label.length(), RoundedBackgroundSpan.class).length);
        assertEquals(View.VISIBLE, main.findViewById(R.id.alarmBgImage).getVisibility());
        // Choosing a city also stores its code as the city used for push notifications.
        assertEquals("3620100", SpAppPref.getPref(app()).getString("PUSH_CITY_CODE", ""));

        drainStarted();
        main.findViewById(R.id.todayWeatherParent).performClick();
        // The detail link carries the chosen city's code, not the default city's code from the
        // first test.
        assertEquals("WebActivity " + SpAppURL.WEATHER_DETAIL + "3620100", describe(nextStartedActivity()));
    }

    @Test
    public void weatherTabOpenedWithoutTheSplashListsTheWeatherCities() {
        server();
        // Android restores the home screen in a new process: the splash screen has loaded no lists.
        MainActivity main = launch(MainActivity.class);
        Spinner city = main.findViewById(R.id.homeWeatherCitySpinner);
        // Waits for more than one entry, so that index 1 exists before its key is read.
        idleUntil("the city list", () -> city.getAdapter() != null && city.getAdapter().getCount() > 1);
        assertEquals("3320200", ((KeyValuePair) city.getAdapter().getItem(1)).getKey());
        // The user picks a city once the home screen's own weather requests for the stored city have all answered.
        AppTestSupport.finishBackgroundWork();
        city.setSelection(1);
        TextView max = main.findViewById(R.id.todayWeatherMaxTempText);
        idleUntil("倉敷市's weather", () -> "24".equals(max.getText().toString()));
    }

    @Test
    public void newsTabsShowFiveRowsWithImagesAndARowOpensItsArticle() {
        server();
        MainActivity main = home().get();
        // Eleven tabs in all. Here index 1 is area news, index 2 is national news, and indexes 3
        // to 10 are web tabs.
        assertEquals(11, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        selectTab(main, 1);
        View local = page(main, 1);
        // Waits until all five rows have a thumbnail, which also means their texts are filled.
        idleUntil("the area news", () -> thumbnailsShown(local));
        assertEquals("岡山市で夏祭り 約3万人が来場", text(local, R.id.homeNewsText1));
        assertEquals("岡山県が新たな子育て支援策を発表", text(local, R.id.homeNewsText5));
        drainStarted();
        local.findViewById(R.id.homeNews2).performClick();
        assertEquals("WebNewsActivity https://news.station.example/article/1007", describe(nextStartedActivity()));

        selectTab(main, 2);
        View national = page(main, 2);
        idleUntil("the national news", () -> thumbnailsShown(national));
        assertEquals("全国の最低賃金 引き上げ幅の議論始まる", text(national, R.id.homeNewsText1));
        national.findViewById(R.id.homeNews5).performClick();
        assertEquals("WebNewsActivity https://news.station.example/ann/article/2005", describe(nextStartedActivity()));
    }

    @Test
    public void webTabsLoadTheirPagesAndRouteTheirLinks() {
        server();
        MainActivity main = home().get();
        String uuid = SpAppPref.getPref(app()).getString("USER_ID", "");
        // Indexed as tab minus 3. The first three URLs carry the stored user ID.
        String[] pages = {SpAppURL.COUPON_TOP + uuid, SpAppURL.URL_STEP_PAGE + "?uuid=" + uuid,
                SpAppURL.URL_POINT_HOME_TOP + "?uuid=" + uuid, SpAppURL.EVENT_TAB, SpAppURL.GOURMET,
                SpAppURL.TV_PROGRAM_LIST, "https://www.radio-station.example/app", "https://www.station.example/nozopon/"};
        for (int tab = 3; tab <= 10; tab++) {
            selectTab(main, tab);
            assertEquals(pages[tab - 3], shadowOf(webView(main, tab)).getLastLoadedUrl());
        }
        TabLayout.Tab nozopon = ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(10);
        assertEquals("ノゾポン", ((TextView) nozopon.getCustomView().findViewById(android.R.id.text1)).getText().toString());

        // follow shows how links are routed. in-app schemes start native screens, and a same-site
        // link opens in WebActivity. A foreign link becomes a VIEW intent, except on tab 10, which
        // keeps its shop link inside WebActivity.
        assertEquals("QrActivity", describe(follow(main, 3, "in-app://qr-reader")));
        assertEquals("QrPointActivity", describe(follow(main, 5, "in-app://point-qr/")));
        assertEquals("WebActivity https://www.station.example/newsgenic/1", describe(follow(main, 6, "https://www.station.example/newsgenic/1")));
        assertEquals("android.intent.action.VIEW https://other.example/", describe(follow(main, 7, "https://other.example/")));
        assertEquals("WebActivity https://shop.example/item", describe(follow(main, 10, "https://shop.example/item")));
        drainStarted();
        // The message link on tab 9 is a native view in the page, not a WebView link.
        page(main, 9).findViewById(R.id.homeWebMessageLink).performClick();
        assertEquals("MessageProgramActivity", describe(nextStartedActivity()));
    }

    @Test
    public void menuRowsOpenTheirScreensWithTheirUrls() {
        server();
        // Set before start because the menu URLs are built from the point user name and the
        // constellation code.
        SpAppPref.getPref(app()).edit().putString("POINT_USER_NAME", "station_taro").putString("CONSTELLATION_CODE", "05").commit();
        MainActivity main = home().get();
        String uuid = SpAppPref.getPref(app()).getString("USER_ID", "");
        String user = "uuid=" + uuid + "&user_name=station_taro";
        Object[][] rows = {
                {R.id.btn_send, R.id.slidingmenu_point_item, "WebPointActivity " + SpAppURL.URL_POINT_SHOP_PAGE + "?" + user},
                {R.id.btn_send, R.id.slidingmenu_prize, "WebPrizeListActivity"},
                {R.id.btn_send, R.id.slidingmenu_question, "WebChoiceActivity " + SpAppURL.CHOICE_LIST + uuid},
                {R.id.btn_send, R.id.slidingmenu_message, "MessageProgramActivity"},
                {R.id.btn_send, R.id.slidingmenu_contribution, "ContributionProgramActivity"},
                {R.id.btn_know, R.id.slidingmenu_event, "WebActivity " + SpAppURL.EVENT},
                {R.id.btn_know, R.id.slidingmenu_sports, "WebActivity " + SpAppURL.SPORTS},
                {R.id.btn_know, R.id.slidingmenu_disaster, "WebActivity " + SpAppURL.BOUSAI},
                {R.id.btn_know, R.id.slidingmenu_doctor, "WebActivity " + SpAppURL.DOCTOR},
                {R.id.btn_know, R.id.slidingmenu_gourmet, "WebActivity " + SpAppURL.LOCAL_FOOD},
                {R.id.btn_know, R.id.slidingmenu_traffic, "WebTrafficActivity"},
                {R.id.btn_play, R.id.slidingmenu_pedometer, "WebHosuuActivity " + SpAppURL.URL_STEP_PAGE + "?" + user},
                {R.id.btn_play, R.id.slidingmenu_coupon, "WebCouponActivity " + SpAppURL.COUPON_TOP + uuid},
                {R.id.btn_play, R.id.slidingmenu_stamprally, "WebStamprallyActivity " + SpAppURL.URL_STAMPRALLY_TOP},
                {R.id.btn_play, R.id.slidingmenu_horoscope, "WebActivity " + SpAppURL.HOROSCOPE + "05"},
                {R.id.btn_play, R.id.slidingmenu_gacha, "WebGachaActivity " + SpAppURL.URL_GACHA_TOP + uuid + "&user_name=station_taro"},
                {R.id.btn_play, R.id.slidingmenu_game, "WebActivity " + SpAppURL.URL_KSB_GAME + "?" + user},
                {R.id.btn_setting, R.id.item_setting_notification, "SettingNotificationActivity"},
                {R.id.btn_setting, R.id.item_setting_user_info, "SettingUserInfoActivity"},
                {R.id.btn_setting, R.id.item_setting_news, "SettingNewsActivity"},
                {R.id.btn_setting, R.id.item_setting_point, "WebPointActivity " + SpAppURL.URL_POINT_USER_PAGE + "?" + user},
                {R.id.btn_setting, R.id.item_pedometer_setting, "WebHosuuActivity " + SpAppURL.URL_PEDOMETER_SETTING_PAGE + "?" + user},
                {R.id.btn_setting, R.id.item_notification_history, "NotificationHistoryActivity push"},
                {R.id.btn_setting, R.id.item_setting_terms_of_use, "TermsOfUseActivity"},
        };
        // Holds the menu button that is currently open. Rows are grouped by button, so each button
        // is clicked once, when its first row comes up.
        int opened = 0;
        for (Object[] row : rows) {
            if ((int) row[0] != opened) {
                opened = (int) row[0];
                main.findViewById(opened).performClick();
                // Confirms that the button opened the menu holding this row before its rows are
                // tapped.
                assertTrue(main.findViewById((int) row[1]).isShown());
            }
            drainStarted();
            main.findViewById((int) row[1]).performClick();
            assertEquals(row[2], describe(nextStartedActivity()));
        }
        drainStarted();
        // The header's point button opens the same page as the point setting row.
        main.findViewById(R.id.btn_point).performClick();
        assertEquals("WebPointActivity " + SpAppURL.URL_POINT_USER_PAGE + "?" + user, describe(nextStartedActivity()));
    }

    // ---- helpers ----

    /** From the app's start (first settings done) through the splash screen to the home screen. */
    static ActivityController<MainActivity> home() {
        // Marks the first-time settings as done so the splash screen starts MainActivity.
        SpAppPref.getPref(app()).edit().putString("HAS_FIRST_SETTING", "1").commit();
        launch(SplashActivity.class);
        // Builds MainActivity from the very intent the splash started, so it receives whatever
        // extras the splash passed, and setup() takes it through to resumed.
        return Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup();
    }

    /** The started screen and what it is given: its URL, tab or prize id, or a view intent's action and data. */
    static String describe(Intent intent) {
        // An intent without a component is implicit, so it is rendered as its action, a space and
        // its data string.
        if (intent.getComponent() == null) {
            return intent.getAction() + " " + intent.getDataString();
        }
        // Keeps only the simple class name, after the last dot.
        String out = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf('.') + 1);
        // Appends, in this fixed order, the value of each of these string extras that is set. An
        // intent whose only extra is a URL therefore gives "WebActivity" followed by that URL.
        for (String key : new String[] {"INTENT_ACTION_EXTRA_URL", "url", "tab", "INTENT_ACTION_EXTRA_ID"}) {
            if (intent.getStringExtra(key) != null) {
                out += " " + intent.getStringExtra(key);
            }
        }
        return out;
    }

    static void drainStarted() {
        // Pops every queued start, so the next nextStartedActivity returns only what the following
        // action starts.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // forgets earlier starts
        }
    }

    static void settle() {
        // Goes by wall-clock time. It is used where there is no visible condition to wait for,
        // such as after an empty refresh.
        long end = System.currentTimeMillis() + 300;
        idleUntil("the app to settle", () -> System.currentTimeMillis() > end);
    }

    static long count(ApiStandIn server, String path) {
        // Counts the recorded requests that contain the path as a substring.
        return server.requests().stream().filter(r -> r.contains(path)).count();
    }

    private static String thumbCache() {
        // The JSON string stored under ThumbJSON in the ThumbData preferences. The telop tests
        // watch it for a thumbnail file name.
        return app().getSharedPreferences("ThumbData", 0).getString("ThumbJSON", "");
    }

    private static ImageView thumb(ViewFlipper telop, int page) {
        return telop.getChildAt(page).findViewById(R.id.homeTelopThumb);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int drawableId(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void swipeLeft(View view) {
        // Down at x=300, then a move and an up at x=200, over 200 ms at a fixed y. This is a
        // 100-pixel drag to the left.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200, 20, 0));
    }

    /** Taps a tab; the pager scrolls as frames are drawn, which Robolectric does not do by itself. */
    private static void selectTab(MainActivity main, int position) {
        // A one-element array, so the anonymous listener can write to it.
        boolean[] settled = {false};
        ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // True only in the idle state, so dragging or settling resets it to false until
                // the scroll ends.
                settled[0] = state == ViewPager.SCROLL_STATE_IDLE;
            }
        };
        main.topPager.addOnPageChangeListener(listener);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).view.performClick();
        // A 1x1 bitmap, used only as a target for drawing frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        idleUntil("the pager to settle", () -> {
            // Each pass advances the main looper by one 16 ms frame and draws the window, which
            // moves the pager's scroll forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
            return settled[0];
        });
        // Removed so that listeners from earlier tab selections do not pile up on the pager.
        main.topPager.removeOnPageChangeListener(listener);
    }

    private static View page(MainActivity main, int position) {
        // Finds the page fragment by the tag that the pager adapter gives it, built from the pager
        // id and the position.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":" + position).getView();
    }

    private static WebView webView(MainActivity main, int position) {
        return page(main, position).findViewById(R.id.home_webview);
    }

    private static boolean thumbnailsShown(View news) {
        // True only when all five news thumbnails have a drawable.
        return IntStream.of(R.id.homeNewsThumbnail1, R.id.homeNewsThumbnail2, R.id.homeNewsThumbnail3, R.id.homeNewsThumbnail4,
                R.id.homeNewsThumbnail5).allMatch(id -> ((ImageView) news.findViewById(id)).getDrawable() != null);
    }

    /** Follows a link on a web tab's page once the page has started, as the WebView does. */
    @SuppressWarnings("deprecation")
    private static Intent follow(MainActivity main, int tab, String url) {
        WebView web = webView(main, tab);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Reports the page as started with its last loaded URL first, the same order a real
        // WebView uses before it asks about a link.
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        drainStarted();
        // A true result means the client handled the link itself instead of letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        return nextStartedActivity();
    }
}
