package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import jp.co.taltaza.parkksbapp.bean.StepInfo;
import jp.co.taltaza.parkksbapp.service.StepSensorService;
import mylib.MySQLiteOpenHelper;
import standin.ApiStandIn;

/** Pedometer: step counting, sending, the pedometer page and Health Connect. */
@RunWith(RobolectricTestRunner.class)
public class PedometerJobsTest {

    /**
     * Runs after every test, pass or fail, so AppTestSupport's shared cleanup is never skipped.
     */
    @After
    public void finishBackgroundWork() {
        AppTestSupport.finishBackgroundWork();
    }
    /**
     * The point user name, which goes into page queries and keys the steps the server object
     * records.
     */
    private static final String USER = "station_taro";
    /**
     * Registered with the server object by pedometerUser and stored as USER_ID.
     */
    private static final String UUID = "uuid-i12";

    /** MySQLiteOpenHelper keeps one helper per process; each test has a new application and data directory. */
    @Before
    public void newProcess() throws Exception {
        // The private static field is cleared by reflection; if it were renamed, getDeclaredField
        // would throw NoSuchFieldException and fail every test here.
        Field helper = MySQLiteOpenHelper.class.getDeclaredField("sSingleton");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @Test
    public void stepCounterEventsBecomeRowsOfSystemDb() {
        server();
        pedometerUser(USER);
        launch(SplashActivity.class);
        StepSensorService service = startedStepService();

        // The first total, 1000, is only the base; 1010 and 1022 add 10 and 12, which become the
        // two rows.
        walk(1000, 1010, 1022);

        assertEquals("[10, 12]", stepRows());
        // The service runs in the foreground, and its notification title is checked.
        assertEquals("歩数を記録", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void mainStartSendsTheDailyTotalsAndTheDetailLog() {
        ApiStandIn server = server();
        pedometerUser(USER);
        launch(SplashActivity.class);
        startedStepService();
        walk(1000, 1010, 1022);
        // The walk was yesterday: the rows move back one day, as if the clock had passed midnight since.
        db().execSQL("UPDATE smart_step_log SET timestamp = timestamp - ?", new Object[] {86400000L});

        // The splash screen started MainActivity, and its start is what sends the steps.
        followNextActivity();
        idleUntil("the detail log", () -> !server.detailSteps(USER).isEmpty());

        Map<String, Long> days = server.dailySteps(USER);
        // Seven days are sent. Yesterday holds 10 + 12 = 22, and the day seven back is present
        // with 0 even though nothing was walked then. Keys are yyyyMMdd, as day() builds them.
        assertEquals(7, days.size());
        assertEquals(Long.valueOf(22), days.get(day(-1)));
        assertEquals(Long.valueOf(0), days.get(day(-7)));
        assertEquals("[10, 12]", server.detailSteps(USER).values().toString());
        // After sending, this pref holds today's date as yyyy-MM-dd.
        assertEquals(today(), SpAppPref.getPref(app()).getString("sp.sports.step.send", ""));
    }

    @Test
    public void unknownPointUserGetsTheLoginDialogWhoseCancelTurnsThePedometerOff() {
        server();
        pedometerUser("nobody");
        launch(MainActivity.class);

        // "nobody" is the point user stored in prefs, and MainActivity's start answers it with the
        // login dialog.
        Dialog dialog = dialogSaying("ポイントユーザーでログインしてください");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Cancel writes the pedometer pref to false and stops the step service.
        assertFalse(SpAppPref.getPref(app()).getBoolean("sp.stepsensor.user.available", true));
        assertEquals(StepSensorService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pedometerPageSwitchesTheServiceAndReadsTodaysSteps() {
        server();
        pedometerUser(USER);
        // With the pedometer off, no step service is started until the page switches it on.
        SpAppPref.getPref(app()).edit().putBoolean("sp.stepsensor.user.available", false).commit();
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.slidingmenu_pedometer).performClick();
        WebHosuuActivity page = followNextActivity();
        WebView web = page.findViewById(R.id.webView);
        // The page URL gets the uuid and the point user name from prefs.
        assertEquals(SpAppURL.URL_STEP_PAGE + "?uuid=" + UUID + "&user_name=" + USER, shadowOf(web).getLastLoadedUrl());

        // Switching on starts the service; the totals 500 then 507 give 7 steps, which the page's
        // jsIF interface reports for today.
        follow(web, "ksbapp://isPedometerEnabled=true");
        startedStepService();
        walk(500, 507);
        assertEquals(7, ((RnbHosuuJavascriptInterface) shadowOf(web).getJavascriptInterface("jsIF")).getTodayStep());

        // Switching off writes the pref to false and stops the service again.
        follow(web, "ksbapp://isPedometerEnabled=false");
        assertFalse(SpAppPref.getPref(app()).getBoolean("sp.stepsensor.user.available", true));
        assertEquals(StepSensorService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutHealthConnectThePageShowsItsDialogAndTheSendingItsFailure() {
        server();
        pedometerUser(USER);
        WebHosuuActivity page = launch(new Intent(app(), WebHosuuActivity.class).putExtra("url", SpAppURL.URL_STEP_PAGE));

        follow(page.findViewById(R.id.webView), "ksbapp://isHealthConnectEnabled=true");
        // The page's Health Connect switch shows this dialog because the Health Connect app is
        // absent here.
        dialogSaying("アプリがインストールされていません");

        // MainActivity's start in Health Connect mode: no Health Connect, so the sending shows its failure.
        launch(MainActivity.class);
        dialogSaying("ヘルスコネクトから歩数の取得に失敗しました");
    }

    @Test
    public void stepCounterRule_theFirstEventIsTheBaseAndOnlyWalkingSpeedCounts() throws InterruptedException {
        server();
        pedometerUser(USER);
        launch(SplashActivity.class);
        startedStepService();

        walk(5000, 5080);   // the base, then 80 steps at once: not walking
        // The pause gives the next event enough elapsed time for its 17 steps to pass as walking.
        Thread.sleep(1200);
        walk(5097);         // 17 steps in 1.2 s: about 14 a second
        walk(40, 45);       // the counter restarted (the device rebooted), then 5 steps

        assertEquals("[17, 5]", stepRows());
    }

    @Test
    public void pedometerPageAndTabRouteTheirLinks() {
        server();
        pedometerUser(USER);
        WebHosuuActivity page = launch(new Intent(app(), WebHosuuActivity.class).putExtra("url", SpAppURL.URL_STEP_PAGE));
        WebView web = page.findViewById(R.id.webView);
        String query = "?uuid=" + UUID + "&user_name=" + USER;

        follow(web, "ksbapp://pedometer_setting");
        // The settings page loads in the same WebView with the uuid and user name query appended.
        assertEquals(SpAppURL.URL_PEDOMETER_SETTING_PAGE + query, shadowOf(web).getLastLoadedUrl());
        follow(web, "ksbapp://pedometer_ranking?term=week");
        // The ranking link keeps its own query and gets no uuid.
        assertEquals(SpAppURL.URL_PEDOMETER_RANKING_PAGE + "?term=week", shadowOf(web).getLastLoadedUrl());
        // false means the WebView loads the campaign detail page itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SpAppURL.URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE));
        follow(web, "ksbapp://osSettingPrivacy");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedActivity().getAction());
        follow(web, "in-app://web/" + SpAppURL.URL_FOR_APP + "event/index.php");
        assertEquals(SpAppURL.URL_FOR_APP + "event/index.php", nextStartedActivity().getStringExtra(WebActivity.INTENT_ACTION_EXTRA_URL));
        follow(web, "out-app://web/https://maps.example/");
        assertEquals("https://maps.example/", nextStartedActivity().getDataString());
        // Without a point user name, the login link shows the login-needed dialog.
        SpAppPref.getPref(app()).edit().remove("POINT_USER_NAME").commit();
        follow(web, "ksbapp://point_user_login");
        dialogSaying("ポイントユーザーでのログインが必要です");

        // The home screen's pedometer tab opens the pages of its links on the pedometer screen.
        SpAppPref.getPref(app()).edit().putString("POINT_USER_NAME", USER).commit();
        MainActivity main = launch(MainActivity.class);
        // Position 4 is the pedometer tab; its fragment's WebView loads the step page with the
        // same query.
        WebView tab = openTab(main, 4).getView().findViewById(R.id.home_webview);
        assertEquals(SpAppURL.URL_STEP_PAGE + query, shadowOf(tab).getLastLoadedUrl());
        // Reports the step page as started to the tab's client, as a WebView does before links on
        // it can be tapped.
        shadowOf(tab).getWebViewClient().onPageStarted(tab, shadowOf(tab).getLastLoadedUrl(), null);
        follow(tab, "ksbapp://pedometer_campaign_list");
        // On the tab, the campaign list opens in a new activity whose url extra carries the query.
        assertEquals(SpAppURL.URL_PEDOMETER_CAMPAIGN_LIST_PAGE + query, nextStartedActivity().getStringExtra("url"));
    }

    // ---- helpers ----

    /** A device with both step sensors, the activity permission, a registered user and the pedometer on. */
    private static void pedometerUser(String pointUser) {
        // addUser returns the key, which is stored as USER_KEY next to the UUID.
        String key = ApiStandIn.start().addUser(UUID);
        SpAppPref.getPref(app()).edit().putString("HAS_FIRST_SETTING", "1").putString("USER_ID", UUID).putString("USER_KEY", key)
                .putString("POINT_DATE_LOGGEDIN", new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()))
                .putString("POINT_USER_NAME", pointUser).putBoolean("sp.stepsensor.user.available", true).commit();
        // The activity recognition permission is granted so the app can use the step sensors.
        shadowOf(app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
    }

    private static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Runs the service the app asked the system to start, as the system would. */
    private static StepSensorService startedStepService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(StepSensorService.class.getName(), intent.getComponent().getClassName());
        // create then startCommand with flags 0 and start id 1 runs the service the way the system
        // would.
        return Robolectric.buildService(StepSensorService.class, intent).create().startCommand(0, 1).get();
    }

    /** The step counter reports these running totals. */
    private static void walk(int... counts) {
        Sensor counter = sensors().getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        for (int count : counts) {
            // Each value is a running total, and the event is stamped with the current nanoTime.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                    .setValues(new float[] {count}).setTimestamp(System.nanoTime()).build());
            // The service stamps each row with the wall clock: each event in a millisecond of its own.
            long stamp = System.currentTimeMillis();
            while (System.currentTimeMillis() == stamp) {
                Thread.onSpinWait();
            }
        }
    }

    private static String stepRows() {
        StringBuilder out = new StringBuilder();
        // Rows come in the order selectAllAllStep returns them and are joined as "[a, b]".
        for (StepInfo row : CustomApplication.getInstance().getModel().mDb.selectAllAllStep()) {
            out.append(out.length() == 0 ? "" : ", ").append(row.stepcount);
        }
        return "[" + out + "]";
    }

    private static SQLiteDatabase db() {
        return MySQLiteOpenHelper.getInstance(app()).getWritableDatabase();
    }

    private static void follow(WebView web, String url) {
        // The link must be handled by the app; idling then runs anything the handler posted to the
        // main looper.
        assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        ShadowLooper.idleMainLooper();
    }

    /** Taps a tab of the home screen and lets its page scroll settle, frame by frame as the display would. */
    private static Fragment openTab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // One second of looper time lets the tab switch run its scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = main.getWindow().getDecorView();
        // Two full draws of the decor view stand for two display frames.
        for (int frame = 0; frame < 2; frame++) {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager pager = main.findViewById(R.id.mainPager);
        // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>, so
        // the tag finds the tab's fragment.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    private static Dialog dialogSaying(String text) {
        // Waits until the latest dialog is showing and contains the text, then returns that
        // dialog.
        idleUntil(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    private static String day(int offset) {
        // Formats the day offset days from today as yyyyMMdd, the key format of the daily totals.
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static String today() {
        // Formats today as yyyy-MM-dd, the format of the send-date pref.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
