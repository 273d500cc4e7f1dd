/*
 * Checks the pedometer entry of the home screen's menu. The Intent it starts must carry the step
 * page URL with the user's uuid. WebHosuuActivity must then load that same URL in its own WebView
 * rather than starting another activity.
 */
package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One server under one name: a URL that one screen builds is kept in the app by the screen that checks it. */
@RunWith(RobolectricTestRunner.class)
public class OneServerTest {

    @After
    public void finishBackgroundWork() {
        AppTestSupport.finishBackgroundWork();
    }

    @Test
    public void thePedometerEntryOfTheMenuOpensItsPageInTheApp() {
        server();
        SpAppPref.getPref(app()).edit().putString("USER_ID", "u-1").putString("HAS_FIRST_SETTING", "1").commit();
        MainActivity main = launch(MainActivity.class);
        // Clears earlier starts, so the next started activity read below is the one the menu tap
        // made.
        shadowOf(app()).clearNextStartedActivities();
        main.findViewById(R.id.slidingmenu_pedometer).performClick();
        Intent pedometer = nextStartedActivity();
        String url = pedometer.getStringExtra(WebHosuuActivity.INTENT_ACTION_EXTRA_URL);
        // startsWith allows more query parameters after the uuid.
        assertTrue(url, url.startsWith(SpAppURL.URL_STEP_PAGE + "?uuid=u-1"));

        WebHosuuActivity page = launch(pedometer);
        WebView webView = page.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Nothing else was started after the page opened, so the URL stayed inside the app.
        assertNull("handed to a browser", shadowOf(app()).getNextStartedActivity());
    }
}
