/*
 * Robolectric tests that start the app through its launcher intent against the ApiStandIn server
 * and check where each start leads. A new user is registered and sent to SettingFirstActivity.
 * Once HAS_FIRST_SETTING is stored, the start opens MainActivity instead. A required version above
 * the build's shows the update dialog, a stopped server shows the network error, and an emergency
 * event opens WebSpecialActivity once. The last test opens every manifest activity and every
 * MainActivity pager tab. Shared preferences carry state between launches within a test.
 */
package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiStandIn;

/** The start and the build: every screen opens with its layout. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void finishBackgroundWork() {
        // Qualified because this method's own name hides the statically imported helper, so an
        // unqualified call would recurse into itself.
        AppTestSupport.finishBackgroundWork();
    }

    private static Intent launcher() {
        // The same intent the home screen uses, resolved from the manifest's launcher entry.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    private static SharedPreferences prefs() {
        return SpAppPref.getPref(app());
    }

    @Test
    public void firstRunRegistersTheUserAndOpensTheFirstSettings() {
        ApiStandIn server = server();
        launch(launcher());
        Intent next = nextStartedActivity();
        // HAS_FIRST_SETTING is not stored yet, so the first start ends at the first settings
        // screen.
        assertEquals(SettingFirstActivity.class.getName(), next.getComponent().getClassName());
        String userId = prefs().getString("USER_ID", "");
        // The key the app stored locally must equal the key the server recorded for the registered
        // user id.
        assertEquals(prefs().getString("USER_KEY", ""), server.users().get(userId).get("key"));
        // The lists are loaded for the settings screens.
        assertTrue(server.requests().toString().contains("get_weather_city_list.php"));

        // Committed synchronously so the second launch reads the flag.
        prefs().edit().putString("HAS_FIRST_SETTING", "1").commit();
        launch(launcher());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The second start reuses the stored user instead of registering again.
        assertEquals(1, server.users().size());
    }

    @Test
    public void aRequiredVersionAboveTheAppsShowsTheUpdateDialogAndStops() {
        ApiStandIn server = server();
        // One above this build's version code, the smallest value that forces the update.
        server.setRequiredVersion(BuildConfig.VERSION_CODE + 1);
        launch(launcher());
        assertTrue(texts(waitForDialog()).contains("アップデート"));
        // The start stops at the dialog before any user is registered.
        assertTrue(server.users().isEmpty());
    }

    @Test
    public void withoutTheServerTheStartShowsItsServerError() {
        // Sets up the app's providers without starting the server, then stops any running one, so
        // the start's requests fail.
        installProviders();
        ApiStandIn.stop();
        launch(launcher());
        Dialog dialog = waitForDialog();
        assertTrue(texts(dialog).contains(app().getString(R.string.msg_network_ng)));
    }

    @Test
    public void aNewEmergencyEventOpensItsPageOnceWithinItsInterval() {
        ApiStandIn server = server();
        String link = SpAppURL.URL_FOR_APP + "emergency/info.php";
        server.setEmergencyEvent(7, link, 60, "緊急情報");
        launch(launcher());
        Intent special = nextStartedActivity();
        assertEquals(WebSpecialActivity.class.getName(), special.getComponent().getClassName());
        assertEquals(link, special.getStringExtra("INTENT_ACTION_EXTRA_URL"));

        Activity page = launch(special);
        page.findViewById(R.id.web_back).performClick();
        // HAS_FIRST_SETTING is still unset, so closing the page continues the normal start.
        assertEquals(SettingFirstActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Seen, and within its interval: the start goes straight on.
        launch(launcher());
        // Event 7 was already seen and its interval of 60 has not passed, so no special page opens
        // this time.
        assertEquals(SettingFirstActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyActivityAndEveryHomeTabOpensWithItsLayout() throws Exception {
        server();
        for (ActivityInfo info : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Activity aliases carry a targetActivity; only the real activities are launched.
            if (info.targetActivity == null) {
                launch(new Intent().setClassName(app(), info.name));
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.mainPager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            // The tag FragmentPagerAdapter gives the fragment at each position: the pager's view
            // id plus the index.
            String tag = "android:switcher:" + R.id.mainPager + ":" + i;
            // The pager adds the fragment for a newly selected page asynchronously, so the looper
            // is idled until it exists.
            idleUntil("tab " + i, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
            Fragment tab = main.getSupportFragmentManager().findFragmentByTag(tag);
            assertTrue(tab.getClass().getSimpleName(), tab.getView() != null);
        }
    }
}
