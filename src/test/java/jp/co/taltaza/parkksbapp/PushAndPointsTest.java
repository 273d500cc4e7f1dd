/*
 * Tests push token registration, push message handling in the background and in the foreground,
 * and two point awards: the daily login point, type "1", and the push-tap point, type "10". FCM's
 * part is played by building SpAppMessagingService with Robolectric and calling onNewToken or
 * onMessageReceived directly on it. Whether the app counts as background is set through the
 * ActivityManager shadow's process list. Tests then follow the chain of started intents by
 * launching each in turn, and count the server's point history by type.
 */
package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiStandIn;

/** The push token, push messages and points; FCM's part is played by calling the app's service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushAndPointsTest {

    @After
    public void finishBackgroundWork() {
        // Qualified, because an unqualified call here would resolve to this method itself.
        AppTestSupport.finishBackgroundWork();
    }

    private static final String TARGET = "in-app://web/https://www.station.example/program/";

    @Test
    public void newTokenIsStoredAndRegisteredAfterTheStart() {
        ApiStandIn server = server();
        launch(SplashActivity.class);
        // Without Play services the start's own token request fails; the start goes on without a token.
        assertEquals(SettingFirstActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        SharedPreferences pref = SpAppPref.getPref(app());
        assertEquals("", pref.getString(SpAppPref.SP_KEY_PUSH_TOKEN, ""));

        // The new token is stored under SP_KEY_PUSH_TOKEN and sent to the server for the saved
        // USER_ID.
        messagingService().onNewToken("token-j5");

        assertEquals("token-j5", pref.getString(SpAppPref.SP_KEY_PUSH_TOKEN, ""));
        assertEquals("token-j5", server.tokenSettings(pref.getString(SpAppPref.SP_KEY_USER_ID, "")).get("token"));
    }

    @Test
    public void pushMessageInTheBackgroundNotifiesAndItsTapAwardsThePointOnceAndOpensTheTarget() {
        ApiStandIn server = server();
        String userId = registeredUser(server);
        // With the app's only process marked IMPORTANCE_CACHED, the message is handled as a
        // background one and posted as a notification; the foreground test leaves this list unset
        // and gets the dialog activity instead.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(process));

        // The data JSON supplies the notification title and the tap target, and the message field
        // becomes the notification text.
        messagingService().onMessageReceived(message("新番組が始まります", "{\"title\":\"番組のお知らせ\",\"url\":\"" + TARGET + "\"}"));

        List<Notification> posted = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(app().getString(R.string.channel_id_new2), notification.getChannelId());
        assertEquals("番組のお知らせ", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("新番組が始まります", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_push, notification.getSmallIcon().getResId());

        // The tap intent is the one saved in the notification's content PendingIntent. Launching
        // it awards the push point and then starts MainActivity, which routes the target to
        // WebActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        launch(new Intent(tap));
        idleUntil("the push point", () -> pushPoints(server, userId) == 1);
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        launch(main);
        Intent web = nextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.station.example/program/", web.getStringExtra("INTENT_ACTION_EXTRA_URL"));

        // Tapping the same notification again still opens the home screen, but the push point
        // count stays at 1.
        launch(new Intent(tap));
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(1, pushPoints(server, userId));
    }

    @Test
    public void loginPointIsAwardedOnceADayWithTheServersMessage() {
        ApiStandIn server = server();
        String userId = registeredUser(server);

        launch(MainActivity.class);
        // The first home screen of the day shows the login point dialog with the server's message.
        assertTrue(texts(waitForDialog()).contains("ログインで10ポイント獲得しました！"));
        launch(MainActivity.class);
        // The second home is given time to finish its point work: the test waits for its get_point
        // request before counting login points.
        idleUntil("the second home's balance", () -> server.requests().stream().filter(r -> r.contains("get_point")).count() == 2);

        assertEquals(1, server.pointHistory(userId).stream().filter(e -> e.get("type").equals("1")).count());
    }

    @Test
    public void loginPointOfAScreenClosedBeforeItsAnswerShowsNoDialog() {
        ApiStandIn server = server();
        String userId = registeredUser(server);
        Activity home;
        Activity choice;
        // Holding the server's monitor keeps its answers back while both screens are created and
        // finished. Each screen's login request is already in flight, so the history ends with two
        // type "1" entries, yet neither finished screen shows a dialog.
        synchronized (server) { // the server answers only once both screens are closed
            home = Robolectric.buildActivity(MainActivity.class).setup().get();
            choice = Robolectric.buildActivity(WebChoiceActivity.class).setup().get();
            home.finish();
            choice.finish();
        }
        // Runs once the monitor is released and waits for the held answers to be handled.
        finishBackgroundWork();

        assertEquals(2, server.pointHistory(userId).stream().filter(e -> e.get("type").equals("1")).count());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }

    @Test
    public void messageWithoutDataIsNotifiedWithoutTargetAndNotUnderTheStepServiceId() {
        // No user is registered; a message without data is still shown.
        server();

        messagingService().onMessageReceived(message("お知らせがあります", null));

        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // The notification must not be posted under PEDOMETER_NOTIFICATION_ID, which would replace
        // the step service's notification.
        assertNull(shadowOf(manager).getNotification(AppModel.PEDOMETER_NOTIFICATION_ID));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("お知らせがあります", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent is still marked as a push tap, but it carries no target extra.
        assertTrue(tap.getBooleanExtra(SpAppPref.SP_KEY_PUSH_TAP, false));
        assertNull(tap.getStringExtra("target"));
    }

    @Test
    public void pushMessageInTheForegroundAsksWhoseYesOpensTheTargetAndNoAwardsThePointOnceADay() {
        ApiStandIn server = server();
        String userId = registeredUser(server);

        // No process list is set here, so the message is treated as foreground: nothing is posted,
        // and CallPushDialogActivity is started with the target.
        messagingService().onMessageReceived(message("新番組が始まります", "{\"url\":\"" + TARGET + "\"}"));

        assertTrue(shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        Intent ask = nextStartedActivity();
        assertEquals(CallPushDialogActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(TARGET, ask.getStringExtra("target"));
        // In a task of its own, so that closing it leaves the screen the user was on.
        assertNull(app().getPackageManager().resolveActivity(ask, 0).activityInfo.taskAffinity);

        // Yes hands the target to SplashActivity. Launching that splash awards the push point and
        // then goes on to MainActivity.
        launch(ask);
        Dialog dialog = waitForDialog();
        assertTrue(texts(dialog).contains("StationPlusアプリで動画を視聴しますか？"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent splash = nextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(TARGET, splash.getStringExtra("target"));
        launch(splash);
        idleUntil("the push point", () -> pushPoints(server, userId) == 1);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // No finishes the dialog activity. On the same day it awards no second point, because
        // pushTapDate already holds today's date.
        CallPushDialogActivity declined = launch(ask);
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.finishBackgroundWork();
        assertTrue(declined.isFinishing());
        assertEquals(1, pushPoints(server, userId));

        // Rewinding pushTapDate to an earlier day lets the next decline award the push point
        // again, so the count reaches 2.
        SpAppPref.getPref(app()).edit().putString("pushTapDate", "20250101").commit();
        launch(ask);
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("the next day's push point", () -> pushPoints(server, userId) == 2);
    }

    /** A user who went through the start and the first settings before, with a push token held. */
    private static String registeredUser(ApiStandIn server) {
        String userId = "user-push-points";
        // HAS_FIRST_SETTING "1" and a held token make launches skip the first settings and the
        // token registration.
        SpAppPref.getPref(app()).edit()
                .putString(SpAppPref.SP_KEY_USER_ID, userId)
                .putString(SpAppPref.SP_KEY_USER_KEY, server.addUser(userId))
                .putString(SpAppPref.SP_KEY_HAS_FIRST_SETTING, "1")
                .putString(SpAppPref.SP_KEY_PUSH_TOKEN, "token-held")
                .commit();
        return userId;
    }

    private static long pushPoints(ApiStandIn server, String userId) {
        // Counts the push-tap points, type "10", in the user's history.
        return server.pointHistory(userId).stream().filter(e -> e.get("type").equals("10")).count();
    }

    private static SpAppMessagingService messagingService() {
        // A fresh service instance is created for each call; no service state carries over between
        // messages.
        return Robolectric.buildService(SpAppMessagingService.class).create().get();
    }

    /** A data message as FCM hands it to the app. */
    private static RemoteMessage message(String text, String data) {
        // Builds the message as FCM's data payload: the text under "message" and, only when given,
        // the JSON under "data".
        RemoteMessage.Builder builder = new RemoteMessage.Builder("123456789012@fcm.googleapis.com").addData("message", text);
        if (data != null) {
            builder.addData("data", data);
        }
        return builder.build();
    }
}
