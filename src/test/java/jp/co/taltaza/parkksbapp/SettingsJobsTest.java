/*
 * Tests the first-run settings and the settings screens opened from the home screen's settings
 * menu: user info, notifications, news area, and the terms and privacy pages. Each test registers
 * a user in the preferences and picks spinner rows by key through choose, which waits for lists
 * that arrive asynchronously. It then checks both the saved preferences and the token settings the
 * server recorded. Blocks synchronized on the server hold its answers back, so taps can land
 * before the lists load or after a screen is closed. Real spinner selection is switched on before
 * each test and cleared after it.
 */
package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.tabs.TabLayout;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiStandIn;

/** First-run settings and the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Spinners as on a device: by default Robolectric's ShadowAbsSpinner also calls the listener inside setSelection,
     * so SettingNotificationActivity's skip of the first (layout) callback would skip the wrong one.
     */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // Cleared so the property does not carry into other test classes run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void firstRunSettingsAreSavedSentAndOpenMain() {
        ApiStandIn server = server();
        prefs().edit().putString("PUSH_TOKEN", "fcm-token-1").commit(); // as FCM gave it [host: FCM]
        // The launcher intent goes through the splash screen to SettingFirstActivity, which then
        // asks for the notification permission.
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        SettingFirstActivity first = followNextActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStartedActivity().getAction()); // notifications

        type(first, R.id.setting_user_name_edit, "山田花子");
        type(first, R.id.setting_contribution_name_edit, "はなこ");
        ((DatePicker) first.findViewById(R.id.birthDatePicker)).updateDate(1985, 3, 12);
        choose(first, R.id.setting_gender_sp, "2");
        // Key "1" is saved zero-padded as "01" in CONSTELLATION_CODE; the user-info test reads
        // "05" back as key "5".
        choose(first, R.id.setting_constellation_sp, "1");
        type(first, R.id.setting_zipcode_edit, "7600001");
        // The prefecture is picked before the city because choose waits for each spinner's
        // adapter, and the city list can arrive after the prefecture is set.
        choose(first, R.id.setting_pref_sp, "37");
        choose(first, R.id.setting_city_sp, "37201");
        type(first, R.id.setting_town_edit, "番町1-1");
        type(first, R.id.setting_mail_edit, "hanako@example.com");
        choose(first, R.id.setting_news_link_sp, "37");
        // Next moves to the push part of the form, where the push area and the teiji options are
        // picked.
        first.findViewById(R.id.setting_next_btn).performClick();
        choose(first, R.id.setting_push_pref_sp, "37");
        choose(first, R.id.setting_push_city_sp, "3720100");
        choose(first, R.id.setting_teiji_time_sp, "2");
        // These clicks untick boxes that start ticked, which is why TEIJI_SUN and PUSH_HOROSCOPE
        // are later read as false with a default of true.
        first.findViewById(R.id.setting_teiji_sun_cb).performClick();
        first.findViewById(R.id.setting_horoscope_push).performClick();
        first.findViewById(R.id.setting_ok_btn).performClick();

        // OK saves and sends, then shows msg_save_comp. Pressing its positive button opens
        // MainActivity.
        Dialog saved = dialogOf(first);
        assertTrue(texts(saved).contains(app().getString(R.string.msg_save_comp)));
        press(saved);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        SharedPreferences p = prefs();
        assertEquals("1", p.getString("HAS_FIRST_SETTING", ""));
        assertEquals("山田花子", p.getString("USER_NAME", ""));
        assertEquals("19850412", p.getString("YEAR_OF_BIRTH", ""));
        assertEquals("37201", p.getString("CITY_CODE", ""));
        // CITY_NAME is saved next to the code, taken from the city row that was picked.
        assertEquals("高松市", p.getString("CITY_NAME", ""));
        assertEquals("01", p.getString("CONSTELLATION_CODE", ""));
        assertEquals("37", p.getString("NEWS_LINK", ""));
        assertEquals("3720100", p.getString("PUSH_CITY_CODE", ""));
        assertFalse(p.getBoolean("TEIJI_SUN", true));
        assertFalse(p.getBoolean("PUSH_HOROSCOPE", true));

        // The server got the stored PUSH_TOKEN and the push city code. asaichi_time is the teiji
        // time key sent as a number and parsed back as a Long. The day flags follow the teiji
        // checkboxes, and news_push is true without being touched.
        Map<String, Object> sent = server.tokenSettings(p.getString("USER_ID", ""));
        assertEquals("fcm-token-1", sent.get("token"));
        assertEquals("3720100", sent.get("citycode"));
        assertEquals(2L, sent.get("asaichi_time"));
        assertEquals(false, sent.get("asaichi_sun"));
        assertEquals(true, sent.get("asaichi_mon"));
        assertEquals(false, sent.get("horoscope_push"));
        assertEquals(true, sent.get("news_push"));
    }

    @Test
    public void userInfoShowsTheSavedProfileAndSavesAndSendsEdits() {
        ApiStandIn server = server();
        String userId = registered(server);
        prefs().edit().putString("ZIP_CODE", "7630001").putString("PREF_CODE", "37").putString("CITY_CODE", "37202")
                .putString("TOWN", "大手町1").putString("USER_NAME", "山田花子").putString("GENDER_KEY", "2")
                .putString("CONSTELLATION_CODE", "05").putString("YEAR_OF_BIRTH", "19850412").commit();
        // The saved profile covers codes for zip, prefecture and city, plus gender, constellation
        // and birth; the screen must select them all again.
        Activity info = openFromSettingsMenu(main().get(), R.id.item_setting_user_info);

        // The lists load asynchronously, so the test waits until the city spinner shows the saved
        // city code.
        idleUntil("the profile", () -> "37202".equals(selected(info, R.id.setting_city_sp)));
        assertEquals("37", selected(info, R.id.setting_pref_sp));
        assertEquals("2", selected(info, R.id.setting_weather_gender_sp));
        // The saved "05" selects the row with key "5".
        assertEquals("5", selected(info, R.id.setting_constellation_sp));
        assertEquals("7630001", text(info, R.id.setting_zipcode_edit));
        assertEquals("山田花子", text(info, R.id.setting_user_name_edit));
        assertEquals(1985, ((DatePicker) info.findViewById(R.id.birthDatePicker)).getYear());

        choose(info, R.id.setting_city_sp, "37201");
        type(info, R.id.setting_town_edit, "番町1-1");
        // OK, then the saved dialog: the screen finishes, stores the new city name and town, and
        // sends the token settings again.
        info.findViewById(R.id.setting_ok_btn).performClick();
        press(dialogOf(info));
        assertTrue(info.isFinishing());
        assertEquals("37201", prefs().getString("CITY_CODE", ""));
        assertEquals("高松市", prefs().getString("CITY_NAME", ""));
        assertEquals("番町1-1", prefs().getString("TOWN", ""));
        assertEquals("fcm-token-1", server.tokenSettings(userId).get("token"));
    }

    @Test
    public void notificationSettingsShowWhatWasSavedAndOkSendsAndSavesThem() {
        ApiStandIn server = server();
        String userId = registered(server);
        // PUSH_STATUS "1" is what SpAppMessagingService writes.
        prefs().edit().putString("PUSH_STATUS", "1").putString("PUSH_PREF_CODE", "37").putString("PUSH_CITY_CODE", "3720200")
                .putBoolean("PUSH_TEIJI", true).putBoolean("TEIJI_WED", false).putInt("TEIJI_TIME", 2)
                .putBoolean("PUSH_PROGRAM", false).commit();
        Activity push = openFromSettingsMenu(main().get(), R.id.item_setting_notification);

        // The test waits for the saved push city. TEIJI_MON was never written, so its box shows
        // ticked.
        idleUntil("the push settings", () -> "3720200".equals(selected(push, R.id.setting_push_city_sp)));
        assertTrue(checked(push, R.id.setting_push_status_cb));
        assertEquals("37", selected(push, R.id.setting_push_pref_sp));
        assertEquals("2", selected(push, R.id.setting_teiji_time_sp));
        assertFalse(checked(push, R.id.setting_teiji_wed_cb));
        assertTrue(checked(push, R.id.setting_teiji_mon_cb));
        assertFalse(checked(push, R.id.setting_program_push));

        choose(push, R.id.setting_push_pref_sp, "36");
        choose(push, R.id.setting_push_city_sp, "3620200");
        push.findViewById(R.id.setting_push_teiji_cb).performClick(); // off, and every day with it
        push.findViewById(R.id.setting_ok_btn).performClick();
        press(dialogOf(push));

        Map<String, Object> sent = server.tokenSettings(userId);
        // PUSH_STATUS was read as "1" but is written back as "true" after the send.
        assertEquals(true, sent.get("status"));
        assertEquals("3620200", sent.get("citycode"));
        assertEquals(false, sent.get("asaichi_push"));
        // Turning teiji off also sent every day as false, and TEIJI_MON is now saved false.
        assertEquals(false, sent.get("asaichi_mon"));
        assertEquals(false, sent.get("program_push"));
        assertEquals("true", prefs().getString("PUSH_STATUS", ""));
        assertEquals("36", prefs().getString("PUSH_PREF_CODE", ""));
        assertEquals("3620200", prefs().getString("PUSH_CITY_CODE", ""));
        assertFalse(prefs().getBoolean("TEIJI_MON", true));
    }

    @Test
    public void okBeforeTheFormIsBuiltDoesNothingAndAClosedScreenShowsNoDialog() {
        ApiStandIn server = server();
        String userId = registered(server);
        Activity push;
        Activity info;
        Activity first;
        // The lists have not arrived yet, so the OK taps on all three screens must do nothing: no
        // send, and tokenSettings stays null.
        synchronized (server) { // the lists are still on their way
            push = launch(SettingNotificationActivity.class);
            push.findViewById(R.id.setting_ok_btn).performClick();
            info = launch(SettingUserInfoActivity.class);
            info.findViewById(R.id.setting_ok_btn).performClick();
            first = launch(SettingFirstActivity.class);
            first.findViewById(R.id.setting_ok_btn).performClick();
        }
        // The test waits until every form has its lists before tapping OK again.
        idleUntil("the forms", () -> selected(push, R.id.setting_push_pref_sp) != null && selected(info, R.id.setting_pref_sp) != null
                && selected(first, R.id.setting_push_pref_sp) != null);
        assertNull(server.tokenSettings(userId));

        // This time each send is in flight when its screen is left, by the header back button or
        // by finish.
        synchronized (server) { // the send is on its way when the screens are left
            push.findViewById(R.id.setting_ok_btn).performClick();
            push.findViewById(R.id.btnHeaderBack).performClick();
            info.findViewById(R.id.setting_ok_btn).performClick();
            info.findViewById(R.id.btnHeaderBack).performClick();
            first.findViewById(R.id.setting_ok_btn).performClick();
            first.finish();
        }
        finishBackgroundWork();
        // None of the left screens shows a dialog, yet the server has the settings and the
        // preferences were still written.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> shownOn(d, push) || shownOn(d, info) || shownOn(d, first)));
        assertEquals("fcm-token-1", server.tokenSettings(userId).get("token"));
        assertTrue(prefs().contains("PUSH_STATUS")); // the screens still saved what the server took
        assertTrue(prefs().contains("ZIP_CODE"));
    }

    @Test
    public void theNewsAreaIsSavedAndTheAreaNewsTabReadsIt() {
        ApiStandIn server = server();
        registered(server);
        ActivityController<MainActivity> main = main();
        ((TabLayout) main.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        Activity news = openFromSettingsMenu(main.get(), R.id.item_setting_news);
        // Before anything is saved, the news area spinner shows key "0".
        assertEquals("0", selected(news, R.id.setting_news_link_sp));
        choose(news, R.id.setting_news_link_sp, "37");
        news.findViewById(R.id.setting_ok_btn).performClick();
        press(dialogOf(news));
        assertEquals("37", prefs().getString("NEWS_LINK", ""));

        // Pausing and resuming the home screen makes the area news tab read NEWS_LINK again. Its
        // request carries area=2 for the saved key "37".
        main.pause().resume(); // back on the home screen, on the area news tab
        idleUntil("the Kagawa news", () -> server.requests().stream().anyMatch(r -> r.contains("get_top_news2.php?area=2")));
    }

    @Test
    public void termsAndPrivacyPagesLoadAndRouteTheirLinks() {
        server();
        // The terms page loads TERMS_OF_SERVICS in the WebView held in contents_frame.
        Activity terms = openFromSettingsMenu(main().get(), R.id.item_setting_terms_of_use);
        WebView web = (WebView) ((android.view.ViewGroup) terms.findViewById(R.id.contents_frame)).getChildAt(0);
        assertEquals(SpAppURL.TERMS_OF_SERVICS, shadowOf(web).getLastLoadedUrl());
        assertRouting(web, "https://www.station.example/company/");

        // Health Connect opens the privacy page as its permissions rationale.
        Activity privacy = launch(new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app().getPackageName())
                .setClassName(app(), WebPrivacyActivity.class.getName()));
        WebView page = (WebView) ((android.view.ViewGroup) privacy.findViewById(R.id.contents_frame)).getChildAt(0);
        assertEquals(SpAppURL.TERMS_OF_SERVICS, shadowOf(page).getLastLoadedUrl());
        // The button moves to the #healthconnect fragment of that page.
        privacy.findViewById(R.id.privacyButtonHealthConnect).performClick();
        assertEquals(SpAppURL.TERMS_OF_SERVICS + "#healthconnect", shadowOf(page).getLastLoadedUrl());
        assertRouting(page, "https://ap.station.example/api/terms_of_service.php?p=2");
    }

    @Test
    public void aBadMailShowsItsDialogAndAFailedSendSavesNothing() {
        ApiStandIn server = server();
        // There is no HAS_FIRST_SETTING value, so this user is still in the first run.
        prefs().edit().putString("USER_ID", "user-i5").putString("USER_KEY", server.addUser("user-i5"))
                .putString("PUSH_TOKEN", "fcm-token-1").commit();
        SettingFirstActivity first = launch(SettingFirstActivity.class);
        // Removes the permission request, so that later peeks see only what the dialogs start.
        shadowOf(app()).clearNextStartedActivities(); // the notification permission request
        idleUntil("the form", () -> ((Spinner) first.findViewById(R.id.setting_pref_sp)).getAdapter() != null);
        // Full-width characters in the mail bring up a dialog naming them, and pressing it starts
        // nothing.
        type(first, R.id.setting_mail_edit, "はなこ@example.com");
        first.findViewById(R.id.setting_ok_btn).performClick();
        Dialog bad = dialogOf(first);
        assertTrue(texts(bad).contains("全角文字"));
        press(bad);
        assertNull(shadowOf(app()).peekNextStartedActivity());

        type(first, R.id.setting_mail_edit, "hanako@example.com");
        // With the server stopped, the send fails with msg_network_ng_3. The screen still moves on
        // to MainActivity but leaves HAS_FIRST_SETTING empty.
        ApiStandIn.stop();
        first.findViewById(R.id.setting_ok_btn).performClick();
        Dialog failed = dialogOf(first);
        assertTrue(texts(failed).contains(app().getString(R.string.msg_network_ng_3)));
        press(failed);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs().getString("HAS_FIRST_SETTING", ""));
    }

    @Test
    public void savedCodesAreReadBackAsCodes() {
        server();
        // Codes saved as push area and news area must be read back as spinner keys, not as row
        // positions.
        prefs().edit().putString("PUSH_PREF_CODE", "33").putString("PUSH_CITY_CODE", "3320200").putString("NEWS_LINK", "37").commit();
        // The weather tab lists the weather cities, whose codes the settings save.
        MainActivity main = main().get();
        // The home weather spinner selects the saved PUSH_CITY_CODE once its list arrives.
        idleUntil("the saved weather city", () -> "3320200".equals(selected(main, R.id.homeWeatherCitySpinner)));
        // The first settings, opened again after the news area was saved (an area code), show that area.
        SettingFirstActivity first = launch(SettingFirstActivity.class);
        idleUntil("the form", () -> ((Spinner) first.findViewById(R.id.setting_news_link_sp)).getAdapter() != null);
        assertEquals("37", selected(first, R.id.setting_news_link_sp));
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        return SpAppPref.getPref(app());
    }

    /**
     * Same shape as the first-run user, but with HAS_FIRST_SETTING "1", so the home screen opens
     * directly.
     */
    private static String registered(ApiStandIn server) {
        String userId = "user-i5";
        prefs().edit().putString("USER_ID", userId).putString("USER_KEY", server.addUser(userId))
                .putString("PUSH_TOKEN", "fcm-token-1").putString("HAS_FIRST_SETTING", "1").commit();
        return userId;
    }

    private static ActivityController<MainActivity> main() {
        // Builds the home screen through setup and gives it window focus; the controller is
        // returned so a test can pause and resume it.
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    /** Opens the settings menu of the home screen and taps one of its rows. */
    private static Activity openFromSettingsMenu(MainActivity main, int row) {
        // Opens the settings menu, taps the row, and returns the activity the row started.
        main.findViewById(R.id.btn_setting).performClick();
        main.findViewById(row).performClick();
        return followNextActivity();
    }

    /** A page of the station stays in the WebView; a link elsewhere opens the browser. */
    private static void assertRouting(WebView web, String stationPage) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A station page returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, stationPage));
        // Cleared first so that the next started activity is the browser intent alone.
        shadowOf(app()).clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://outside.example.org/page"));
        Intent out = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("https://outside.example.org/page"), out.getData());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks the row with this key, as a person does, and lets the spinner's listener run. */
    private static void choose(Activity a, int id, String key) {
        Spinner spinner = a.findViewById(id);
        idleUntil("spinner " + key, () -> spinner.getAdapter() != null);
        // Searches the rows in order and selects the first whose KeyValuePair key equals the given
        // key; with duplicate keys the later rows are never reached.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (((KeyValuePair) spinner.getAdapter().getItem(i)).getKey().equals(key)) {
                spinner.setSelection(i);
                // With real spinner selection the change shows up only after the main looper runs,
                // so the test waits until the selected key matches.
                idleUntil("selection " + key, () -> key.equals(selected(a, id)));
                return;
            }
        }
        // No row with that key fails the test rather than leaving the old selection in place.
        throw new AssertionError("no row " + key);
    }

    private static String selected(Activity a, int id) {
        Object item = ((Spinner) a.findViewById(id)).getSelectedItem();
        // Returns null when nothing is selected, for example while the adapter is empty or not yet
        // set.
        return item == null ? null : ((KeyValuePair) item).getKey();
    }

    /** Waits for a dialog of this screen to show. */
    private static Dialog dialogOf(Activity screen) {
        // Waits for any showing dialog on this screen, then returns the first one found.
        idleUntil("a dialog of " + screen, () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> shownOn(d, screen)));
        return ShadowDialog.getShownDialogs().stream().filter(d -> shownOn(d, screen)).findFirst().get();
    }

    private static boolean shownOn(Dialog dialog, Activity screen) {
        Context c = dialog.getContext();
        // Dialogs usually wrap their activity in theme wrappers, so the loop unwraps base contexts
        // until it reaches the screen or a context that is not a wrapper.
        while (c != screen && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        // The dialog counts only when its context chain reaches this screen and it is still
        // showing.
        return c == screen && dialog.isShowing();
    }

    /**
     * Handles both the androidx and the framework AlertDialog; any other dialog type throws
     * ClassCastException.
     */
    private static void press(Dialog dialog) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Waits until the button's action has dismissed the dialog.
        idleUntil("dialog closed", () -> !dialog.isShowing());
    }
}
