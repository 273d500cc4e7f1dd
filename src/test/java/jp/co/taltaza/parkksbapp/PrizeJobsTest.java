/*
 * Exercises the prize feature under Robolectric: the prize list WebView, the entry form reached
 * from the list's in-app links or directly, input checks, the confirm and send steps, and the
 * prize check that runs when the home screen routes a prize target. Each test gets an ApiStandIn
 * server from server(), signs a user in by writing preferences, drives the views, and then asserts
 * on what the server recorded: entries, uploads, point history and raw requests. Helpers open
 * screens in order, list first and then form, and use idleUntil to wait for asynchronous loads.
 * Media picker requests are answered through the PickedMedia provider and stream suppliers that
 * pick registers.
 */
package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.ApiStandIn;

/** Prize list, prize check and prize entry with its survey, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrizeJobsTest {

    @After
    public void finishBackgroundWork() {
        // Qualified on purpose: inside this class an unqualified finishBackgroundWork() resolves
        // to this method rather than the statically imported one, and would call itself.
        AppTestSupport.finishBackgroundWork();
    }

    /** Picker answers: content URIs of the system photo picker and the MediaStore URI of the movie's _ID. */
    private static final String PHOTO = "content://media/picker/0/com.android.providers.media.photopicker/media/41";
    /**
     * PickedMedia keys on the last path segment: only 41 reads as image/png, so this URI, ending
     * in 42, reads as video/mp4 with _ID 42.
     */
    private static final String MOVIE = "content://media/picker/0/com.android.providers.media.photopicker/media/42";
    /**
     * The bytes the photo URI's input stream supplies; the entry test compares the uploaded .png
     * with them byte for byte.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    @Test
    public void prizeListLoadsWithTheUserParametersAndItsLinkOpensTheForm() {
        ApiStandIn server = server();
        signIn(server, "user-1");
        // Written after signIn so the list URL's s parameter can be checked against a known gender
        // value.
        SpAppPref.getPref(app()).edit().putString("GENDER_KEY", "2").commit();
        WebPrizeListActivity list = openList();

        // The list screen puts its WebView as the first child of contents_frame; openForm reads it
        // the same way.
        WebView web = (WebView) ((FrameLayout) list.findViewById(R.id.contents_frame)).getChildAt(0);
        // The values in the URL match the preferences: user_id is USER_ID, s is GENDER_KEY, and p
        // and c are the PREF_CODE and CITY_CODE that signIn stored.
        assertEquals("https://ap.station.example/api/prize_list.php?is_appli=2&user_id=user-1&s=2&a=&p=33&c=33100",
                shadowOf(web).getLastLoadedUrl());
        // The client returns true for an in-app prize link, so the WebView does not load it, and
        // PrizeFormActivity is started with the link's id as INTENT_ACTION_EXTRA_ID.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "in-app://prize/1"));
        Intent form = nextStartedActivity();
        assertEquals(PrizeFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("1", form.getStringExtra("INTENT_ACTION_EXTRA_ID"));
    }

    @Test
    public void prizeEntryWithSurveyPhotoAndMovieReachesTheEndAndCannotBeSentTwice() {
        ApiStandIn server = server();
        signIn(server, "user-1");
        PrizeFormActivity form = openForm(openList(), "1");
        // The form combines the server's data for prize 1 (title, terms link, required area label,
        // thumbnail) with the saved profile, which fills the name and town fields.
        String input = texts(form);
        assertTrue(input, input.contains("夏のプレゼント企画") && input.contains("応募規約はこちら") && input.contains("お住まいの地域（必須）"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.prize_cms_thumb_layout1).getVisibility());
        assertEquals("山田太郎", ((EditText) form.findViewById(R.id.prize_name_edit)).getText().toString());
        assertEquals("北区1-1", ((EditText) form.findViewById(R.id.prize_town_edit)).getText().toString());

        ((EditText) form.findViewById(R.id.prize_furigana_edit)).setText("ヤマダタロウ");
        ((Spinner) form.findViewById(R.id.prize_age_sp)).setSelection(31);
        ((Spinner) form.findViewById(R.id.prize_present_sp)).setSelection(2);
        ((EditText) survey(form, 0).getChildAt(1)).setText("朝の情報番組");
        ((RadioButton) ((RadioGroup) survey(form, 2).getChildAt(1)).getChildAt(2)).setChecked(true);
        ((CheckBox) survey(form, 3).getChildAt(2)).setChecked(true);
        ((Spinner) survey(form, 4).findViewById(R.id.partsSurveySp)).setSelection(2);
        // Photo first, then movie; each pick feeds its URI back as the picker result, and those
        // URIs are what get uploaded when the entry is sent.
        pick(form, R.id.prize_btn_photo_select, PHOTO);
        pick(form, R.id.prize_btn_movie_select, MOVIE);

        // Confirm swaps to prize_confirm_layout. Its text shows the address built from the
        // prefecture and city names plus the town, the chosen present and the survey answers, and
        // it leaves out the checkbox option that was not ticked.
        form.findViewById(R.id.prize_confirm_btn).performClick();
        String confirm = texts(form.findViewById(R.id.prize_confirm_layout));
        assertTrue(confirm, confirm.contains("岡山県岡山市北区1-1") && confirm.contains("QUOカード 1,000円分")
                && confirm.contains("夜") && confirm.contains("天気") && confirm.contains("香川県") && !confirm.contains("グルメ"));
        // Sending runs in the background, so the test waits for the result screen's exit button
        // before reading its text.
        form.findViewById(R.id.prize_fix_btn).performClick();
        idleUntil("the end screen", () -> form.findViewById(R.id.prize_result_btn_exit).getVisibility() == View.VISIBLE);
        assertTrue(texts(form).contains("応募を受け付けました"));

        // The server's first recorded entry shows how each input is encoded. Age is the label of
        // spinner row 31, not the index, while present is the raw index 2.
        Map<String, Object> entry = server.prizeEntries().get(0);
        assertEquals("1", String.valueOf(entry.get("k_id")));
        assertEquals("30歳", entry.get("age"));
        assertEquals("2", String.valueOf(entry.get("present")));
        assertEquals("朝の情報番組", answer(entry, "survey1").get("result_text"));
        // Survey blocks 0 to 4 are sent as survey1 to survey5. Block 1 was left alone and is sent
        // as an empty list. Block 2's radio child 2 gives id 3, because the group holds only
        // options. Block 3's checkbox child 2 gives id 2, because child 0 is the title. The
        // spinner at row 2 in block 4 gives the string "2".
        assertEquals(List.of(), entry.get("survey2"));
        assertEquals(3, ((Number) answer(entry, "survey3").get("question_id")).intValue());
        assertEquals(2, ((Number) answer(entry, "survey4").get("question_id")).intValue());
        assertEquals("2", answer(entry, "survey5").get("question_id"));
        // Uploads are keyed by the entry's record_id, as prize/<id>.png and prize/<id>.mp4, and
        // hold exactly the bytes that the stream suppliers returned.
        String id = (String) entry.get("record_id");
        assertArrayEquals(PNG, server.uploads().get("prize/" + id + ".png"));
        assertArrayEquals("MOVIE".getBytes(), server.uploads().get("prize/" + id + ".mp4"));
        // The prize point appears in the history as type "5"; it is awaited on its own rather than
        // assumed to be there once the end screen shows.
        idleUntil("the prize point", () -> server.pointHistory("user-1").stream().anyMatch(p -> p.get("type").equals("5")));

        // Opening the same prize again (a push target routed by the home screen) runs the prize check.
        launch(new Intent(app(), MainActivity.class).putExtra(MainActivity.INTENT_EXTRA_KEY_TARGET, "in-app://prize/1"));
        // The second open of prize 1 goes through the prize check, which now shows an
        // already-entered dialog instead of the form.
        dialogWith("既に応募済みです");
    }

    @Test
    public void prizeCheckOpensTheHookPageOrReportsAnUnknownPrize() {
        ApiStandIn server = server();
        signIn(server, "user-1");
        // For prize 3 the check opens WebActivity on the prize's page instead of the form.
        launch(new Intent(app(), MainActivity.class).putExtra(MainActivity.INTENT_EXTRA_KEY_TARGET, "in-app://prize/3"));
        Intent hook = nextStartedActivity();
        assertEquals(WebActivity.class.getName(), hook.getComponent().getClassName());
        assertEquals("https://www.station.example/present/3/", hook.getStringExtra("INTENT_ACTION_EXTRA_URL"));

        // Prize 99 is unknown to the server, so the check shows a dialog saying the entry info
        // could not be fetched.
        launch(new Intent(app(), MainActivity.class).putExtra(MainActivity.INTENT_EXTRA_KEY_TARGET, "in-app://prize/99"));
        dialogWith("応募情報の取得に失敗しました");
    }

    @Test
    public void missingRequiredInputIsListedInOneDialogAndNothingIsSent() {
        ApiStandIn server = server();
        signIn(server, "user-1");
        // Only the mail, containing a full-width at sign, and one radio answer are filled in;
        // every other required field stays empty.
        PrizeFormActivity form = launchForm("1");
        ((EditText) form.findViewById(R.id.prize_mail_edit)).setText("taro＠example.com");
        ((RadioButton) ((RadioGroup) survey(form, 2).getChildAt(1)).getChildAt(0)).setChecked(true);

        // All failed checks are gathered into one dialog. The test finds it by the program-name
        // message and then looks for each other error in the same text.
        form.findViewById(R.id.prize_confirm_btn).performClick();
        String message = texts(dialogWith("番組名を入力してください。"));
        for (String error : new String[] {"フリガナを入力してください。", "メールアドレスに使用できない文字",
                "「ご希望のプレゼント（必須）」を入力してください。", "お住まいの地域を選択してください。"}) {
            assertTrue(message, message.contains(error));
        }
        // The radio question answered above must not appear in the error list.
        assertFalse(message, message.contains("よく見る時間帯"));
        // With errors the form stays on its input layout, and no send_prize_entry request reaches
        // the server.
        assertEquals(View.VISIBLE, form.findViewById(R.id.prize_input_layout).getVisibility());
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("send_prize_entry")));
    }

    @Test
    public void refusedEntryReturnsToTheConfirmScreenWithoutPoint() {
        ApiStandIn server = server();
        signIn(server, "user-1");
        // Overwriting USER_KEY after signIn leaves the app holding a key the server never issued,
        // so the server refuses the send.
        SpAppPref.getPref(app()).edit().putString("USER_KEY", "wrong").commit();
        PrizeFormActivity form = launchForm("2");
        ((RadioButton) ((RadioGroup) survey(form, 0).getChildAt(1)).getChildAt(1)).setChecked(true);
        form.findViewById(R.id.prize_confirm_btn).performClick();
        form.findViewById(R.id.prize_fix_btn).performClick();

        // A refused send shows the failure dialog and keeps the confirm layout; the server records
        // neither an entry nor a type "5" point.
        dialogWith("メッセージの送信に失敗しました。");
        assertEquals(View.VISIBLE, form.findViewById(R.id.prize_confirm_layout).getVisibility());
        assertTrue(server.prizeEntries().isEmpty());
        assertTrue(server.pointHistory("user-1").stream().noneMatch(p -> p.get("type").equals("5")));
    }

    @Test
    public void gachaPrizeSendsAnswersUnderItsOwnSurveyNumberAndOpensTheGacha() {
        ApiStandIn server = server();
        signIn(server, "user-1");
        // Prize 2's form hides the zip field but keeps the name field, unlike prize 1.
        PrizeFormActivity form = launchForm("2");
        assertEquals(View.GONE, form.findViewById(R.id.prize_zip_layout).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.prize_name_layout).getVisibility());
        ((RadioButton) ((RadioGroup) survey(form, 0).getChildAt(1)).getChildAt(1)).setChecked(true);
        form.findViewById(R.id.prize_confirm_btn).performClick();
        form.findViewById(R.id.prize_fix_btn).performClick();

        // After the send, a gacha prize opens WebGachaActivity. The URL carries the prize's
        // gacha_id, USER_ID as uuid and an empty user_name.
        Intent gacha = nextStartedActivity();
        assertEquals(WebGachaActivity.class.getName(), gacha.getComponent().getClassName());
        assertEquals("https://ap.station.example/api/gacha/gacha_play.php?gacha_id=3&uuid=user-1&user_name=",
                gacha.getStringExtra("url"));
        // Prize 2's only survey block is sent as survey2 with no survey1 key, so the key follows
        // the prize's own survey number, not the block's position.
        Map<String, Object> entry = server.prizeEntries().get(0);
        assertEquals(2, ((Number) answer(entry, "survey2").get("question_id")).intValue());
        assertFalse(entry.containsKey("survey1"));
    }

    // ---- helpers -------------------------------------------------------------------------

    /** A registered user with a saved profile (as SplashActivity and the settings leave it). */
    private static void signIn(ApiStandIn server, String id) {
        // USER_KEY is the key that addUser returns for this id. The profile values (zip,
        // prefecture and city codes, town, name, mail) are the ones the form pre-fills and the
        // list URL carries.
        SpAppPref.getPref(app()).edit().putString("USER_ID", id).putString("USER_KEY", server.addUser(id))
                .putString("USER_NAME", "山田太郎").putString("MAIL", "taro@example.com").putString("ZIP_CODE", "7000001")
                .putString("PREF_CODE", "33").putString("CITY_CODE", "33100").putString("TOWN", "北区1-1").commit();
    }

    /** The left menu's prize row on the home screen. */
    private static WebPrizeListActivity openList() {
        // Launches the home screen, taps the prize row in its menu, and returns the activity that
        // the tap started.
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.slidingmenu_prize).performClick();
        return followNextActivity();
    }

    private static PrizeFormActivity openForm(WebPrizeListActivity list, String id) {
        WebView web = (WebView) ((FrameLayout) list.findViewById(R.id.contents_frame)).getChildAt(0);
        // Uses the same link handling as the first test, so the form gets the id exactly as a tap
        // on the list would pass it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "in-app://prize/" + id);
        return loaded(followNextActivity());
    }

    /** The form as the prize check opens it. */
    private static PrizeFormActivity launchForm(String id) {
        // Starts the form directly with the id extra, the way the prize check does, and skips the
        // list.
        return loaded(launch(new Intent(app(), PrizeFormActivity.class).putExtra("INTENT_ACTION_EXTRA_ID", id)));
    }

    private static PrizeFormActivity loaded(PrizeFormActivity form) {
        // The form counts as ready once prize_btn_layout is visible; the tests read and set its
        // fields only after that.
        idleUntil("the prize form", () -> form.findViewById(R.id.prize_btn_layout).getVisibility() == View.VISIBLE);
        return form;
    }

    /** The n-th survey question block (title first, then its answer views). */
    private static ViewGroup survey(PrizeFormActivity form, int n) {
        // Returns the n-th child of customSurveyInputBase, with blocks in the order the form built
        // them; a wrong n gives null from getChildAt and fails later at the cast's use.
        return (ViewGroup) ((ViewGroup) form.findViewById(R.id.customSurveyInputBase)).getChildAt(n);
    }

    /** Taps a select button and answers the picker's request with a content URI, as the photo picker does. */
    private static void pick(PrizeFormActivity form, int button, String uri) {
        // Registered on every call, together with both stream suppliers, so one pick of either
        // kind works no matter which call comes first.
        Robolectric.setupContentProvider(PickedMedia.class, "media");
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(Uri.parse(PHOTO), () -> new ByteArrayInputStream(PNG));
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(Uri.parse(MOVIE),
                () -> new ByteArrayInputStream("MOVIE".getBytes()));
        // The first frame a real movie would give.
        ShadowMediaMetadataRetriever.addFrame(app(), Uri.parse(MOVIE), 1000000, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        // The select button starts an activity for result; the test takes that request and answers
        // it with RESULT_OK and the URI as data, as the picker would.
        form.findViewById(button).performClick();
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> answer(Map<String, Object> entry, String survey) {
        // Returns the first answer object under the survey key. An empty list makes get(0) throw,
        // and a missing key fails on the null list.
        return (Map<String, Object>) ((List<Object>) entry.get(survey)).get(0);
    }

    /** The showing dialog with this text (the daily login point's dialog may show beside it). */
    private static Dialog dialogWith(String text) {
        // Waits until a matching dialog shows, then looks it up again, because idleUntil only
        // returns once the condition holds.
        idleUntil("a dialog with " + text, () -> showing(text) != null);
        return showing(text);
    }

    /**
     * Returns the first shown dialog that is still showing and whose text contains the given text,
     * or null when none matches.
     */
    private static Dialog showing(String text) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.isShowing() && texts(dialog).contains(text)).findFirst().orElse(null);
    }

    /** Stand-in for the media store rows behind the picker's URIs (the picker is another app). */
    public static class PickedMedia extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Any segment other than "41" reports video/mp4, which is how MOVIE's _ID 42 is typed.
         */
        @Override public String getType(Uri uri) { return uri.getLastPathSegment().equals("41") ? "image/png" : "video/mp4"; }
        /**
         * Returns a single row for any URI and ignores selection and sort. _ID is the last path
         * segment as a Long, MIME_TYPE comes from getType, and every other requested column is
         * "picked". A null column array or a non-numeric last segment would throw.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(MediaStore.MediaColumns._ID) ? Long.valueOf(uri.getLastPathSegment())
                        : columns[i].equals(MediaStore.MediaColumns.MIME_TYPE) ? getType(uri) : "picked";
            }
            cursor.addRow(row);
            return cursor;
        }
        /**
         * Writes are not supported: insert returns null, and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
