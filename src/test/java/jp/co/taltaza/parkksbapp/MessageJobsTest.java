/*
 * Drives the message screens end to end under Robolectric, from the launcher to what the app sends
 * out. Each test starts at SplashActivity and opens the program list through the home screen's
 * left menu. It then taps a link in the list's WebView to get the Intent for the fixed form
 * (MessageActivity) or the custom form (MessageCustomActivity). The forms are filled, confirmed
 * and sent through their views. Results are read back from the ApiStandIn object's recorded
 * messages, uploads, point history and request list. setUp seeds SpAppPref with a user profile
 * before each test, pickPhoto answers the photo picker through the shadow content resolver, and
 * the view helpers walk view trees depth first.
 */
package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.app;
import static jp.co.taltaza.parkksbapp.AppTestSupport.followNextActivity;
import static jp.co.taltaza.parkksbapp.AppTestSupport.idleUntil;
import static jp.co.taltaza.parkksbapp.AppTestSupport.launch;
import static jp.co.taltaza.parkksbapp.AppTestSupport.nextStartedActivity;
import static jp.co.taltaza.parkksbapp.AppTestSupport.texts;
import static jp.co.taltaza.parkksbapp.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.ApiStandIn;

/** Messages to programs: from the home screen's left menu to the stand-in's send_msg / upload_msg_pic. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /**
     * JUnit runs this after every test, pass or fail, so AppTestSupport's shared cleanup is never
     * skipped by a failed assertion.
     */
    @After
    public void finishBackgroundWork() {
        AppTestSupport.finishBackgroundWork();
    }
    /**
     * The query carries id and name, which the list screen passes on as the program_id and
     * program_name extras.
     */
    private static final String FIXED = "default://message?id=101&name=朝の情報番組";
    /**
     * Same query as FIXED plus layout_id, which only the custom form receives as an extra.
     */
    private static final String CUSTOM = "custom://message?id=202&name=夕方ワイド&layout_id=1";

    /**
     * Replaced before each test; the tests read what the app sent from its recorded messages,
     * uploads and requests.
     */
    private ApiStandIn server;

    @Before
    public void setUp() {
        // Taken again for every test, because @Before runs before each @Test method.
        server = AppTestSupport.server();
        // A user who finished the first settings and holds a push token; today's login point already given.
        SpAppPref.getPref(app()).edit().putString("HAS_FIRST_SETTING", "1").putString("PUSH_TOKEN", "stand-in-token")
                .putString("POINT_DATE", new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()))
                .putString("USER_NAME", "山田太郎").putString("CONTRIBUTION_NAME", "たろう").putString("ZIP_CODE", "7000001")
                .putString("PREF_CODE", "33").putString("CITY_CODE", "33202").putString("TOWN", "中央1-2")
                .putString("MAIL", "taro@example.com").putString("TEL", "086-000-1234")
                .putString("YEAR_OF_BIRTH", "19900101").putString("GENDER_KEY", "1").commit();
    }

    @Test
    public void programListOpensFixedAndCustomForms() {
        MessageProgramActivity list = programList();
        // The list page is loaded into the WebView that webView() finds, not opened in a browser.
        assertEquals(SpAppURL.MSG_PROGRAM_LIST, shadowOf(webView(list)).getLastLoadedUrl());

        // follow hands the link to the list's WebViewClient and returns the Intent it started,
        // with the link's query turned into extras.
        Intent fixed = follow(list, FIXED);
        assertEquals(MessageActivity.class.getName(), fixed.getComponent().getClassName());
        assertEquals("101", fixed.getStringExtra("program_id"));
        assertEquals("朝の情報番組", fixed.getStringExtra("program_name"));

        Intent custom = follow(list, CUSTOM);
        assertEquals(MessageCustomActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals("202", custom.getStringExtra("program_id"));
        assertEquals("夕方ワイド", custom.getStringExtra("program_name"));
        assertEquals("1", custom.getStringExtra("layout_id"));
    }

    @Test
    public void fixedFormSendsMessageWithPhoto() {
        // launch starts the activity from the Intent that the tapped link produced.
        MessageActivity form = launch(follow(programList(), FIXED));
        // The form prefills its fields from setUp's prefs: CONTRIBUTION_NAME goes to the name
        // field, USER_NAME to the real name field and TEL to the tel field.
        assertEquals("たろう", text(form, R.id.msg_name_edit));
        assertEquals("山田太郎", text(form, R.id.msg_real_name_edit));
        assertEquals("086-000-1234", text(form, R.id.msg_tel_edit));
        edit(form, R.id.msg_message_edit).setText("いつも見ています");
        // The picked JPEG's bytes are kept so that the upload can be compared with them byte for
        // byte.
        byte[] photo = pickPhoto(form, R.id.msg_btn_photo_select);
        assertEquals(View.VISIBLE, form.findViewById(R.id.msg_thumb_layout).getVisibility());

        // Confirm swaps to the confirm panel, which shows the message as it was typed.
        form.findViewById(R.id.msg_confirm_btn).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.msg_confirm_layout).getVisibility());
        assertEquals("いつも見ています", text(form, R.id.msg_confirm_message));
        // The send finishes after the click returns, so the test idles the looper until the result
        // panel's exit button shows.
        form.findViewById(R.id.msg_fix_btn).performClick();
        idleUntil("the end panel", () -> form.findViewById(R.id.msg_result_btn_exit).getVisibility() == View.VISIBLE);

        // use_pic is "1" because a photo was picked, and mailaddress comes from the MAIL pref
        // seeded in setUp.
        Map<String, Object> sent = server.messages().get(0);
        assertEquals("101", sent.get("programId"));
        assertEquals("いつも見ています", sent.get("comment"));
        assertEquals("taro@example.com", sent.get("mailaddress"));
        assertEquals("1", sent.get("use_pic"));
        // The upload is stored under msg/<record_id>.jpg, and the assertion requires it to be the
        // picked bytes unchanged.
        assertArrayEquals(photo, server.uploads().get("msg/" + sent.get("record_id") + ".jpg"));
        // setUp does not seed USER_ID; the value the app holds after its start is used to look up
        // the point history.
        String uuid = SpAppPref.getPref(app()).getString("USER_ID", "");
        // The point arrives after the send, so the test waits for the history; its first entry has
        // type "4" and the program id as k_id.
        idleUntil("the message point", () -> !server.pointHistory(uuid).isEmpty());
        assertEquals("4", server.pointHistory(uuid).get(0).get("type"));
        assertEquals("101", server.pointHistory(uuid).get(0).get("k_id"));
    }

    @Test
    public void customFormSendsSurveyAnswersInServersOrder() {
        MessageCustomActivity form = launch(follow(programList(), CUSTOM));
        ViewGroup input = form.findViewById(R.id.msg_custom_input_base);
        // The custom layout is built after launch, so the input container has no children until it
        // arrives.
        idleUntil("the layout", () -> input.getChildCount() > 0);
        // The labels are matched in this order within the whole text of the input tree. Other text
        // may sit between them.
        assertInOrder(texts(input), "ハンドルネーム（必須）", "本名（必須）", "ご住所（任意）", "電話番号（任意）",
                "メールアドレス（任意）", "年齢（任意）", "性別（任意）", "メッセージ（必須）", "写真（任意）",
                "番組へのご意見（必須）", "よく見るコーナー（必須）", "ニュース", "天気", "視聴する頻度（任意）");

        edit(form, R.id.custom_message_edit).setText("応援しています");
        // The last EditText in tree order takes the free-text answer, which is sent as survey_id
        // 11.
        last(input, EditText.class).setText("特集が良かった");
        // Index 1 is the second check box in tree order, the one listed after ニュース. Checking it
        // sends question_id 2 under survey 12.
        CheckBox weather = views(input, CheckBox.class).get(1);
        weather.setChecked(true);
        // The choice check boxes are laid out with a positive left margin.
        assertTrue(((ViewGroup.MarginLayoutParams) weather.getLayoutParams()).leftMargin > 0);
        // Position 2 of the last spinner is shown on the confirm panel and is sent as question_id
        // 2 under survey 13.
        last(input, Spinner.class).setSelection(2);
        form.findViewById(R.id.msg_confirm_btn).performClick();
        assertTrue(texts(form.findViewById(R.id.msg_custom_confirm_layout)).contains("週に数回"));
        form.findViewById(R.id.msg_fix_btn).performClick();
        idleUntil("the end panel", () -> form.findViewById(R.id.msg_result_btn_exit).getVisibility() == View.VISIBLE);

        Map<String, Object> sent = server.messages().get(0);
        assertEquals("202", sent.get("programId"));
        assertEquals("応援しています", sent.get("comment"));
        assertEquals("0", sent.get("use_pic"));
        // The comparison is on String.valueOf of the nested lists and maps, so it also fixes each
        // map's key order as recorded. There is one inner list per question in the server's order.
        // Text answers carry an empty question_id, and choice answers carry an empty result_text.
        assertEquals("[[{survey_id=11, result_text=特集が良かった, question_id=}], [{survey_id=12, question_id=2, result_text=}],"
                + " [{survey_id=13, question_id=2, result_text=}]]", String.valueOf(sent.get("survey")));
    }

    @Test
    public void customFormStillSendsThePickedPhotoAfterTheScreenIsRecreated() {
        // buildActivity with setup is used instead of launch because the controller is needed
        // later to recreate the activity.
        ActivityController<MessageCustomActivity> controller =
                Robolectric.buildActivity(MessageCustomActivity.class, follow(programList(), CUSTOM)).setup();
        // The photo button belongs to the layout built after launch, so it is null until that
        // layout is in place.
        idleUntil("the layout", () -> controller.get().findViewById(R.id.custom_btn_photo_select) != null);
        byte[] photo = pickPhoto(controller.get(), R.id.custom_btn_photo_select);

        // recreate destroys the activity and builds a new instance from its saved state, so every
        // view is looked up again on the returned activity.
        MessageCustomActivity form = controller.recreate().get();
        ViewGroup input = form.findViewById(R.id.msg_custom_input_base);
        // The new instance builds its layout again, so the test waits for the photo button once
        // more.
        idleUntil("the layout again", () -> form.findViewById(R.id.custom_btn_photo_select) != null);
        edit(form, R.id.custom_message_edit).setText("応援しています");
        last(input, EditText.class).setText("特集が良かった");
        // Only the required answers are filled; the optional spinner is left as it is.
        views(input, CheckBox.class).get(1).setChecked(true);
        form.findViewById(R.id.msg_confirm_btn).performClick();
        form.findViewById(R.id.msg_fix_btn).performClick();
        idleUntil("the end panel", () -> form.findViewById(R.id.msg_result_btn_exit).getVisibility() == View.VISIBLE);

        Map<String, Object> sent = server.messages().get(0);
        // A use_pic of "1" and identical bytes show that the photo picked before recreation is
        // still the one sent.
        assertEquals("1", sent.get("use_pic"));
        assertArrayEquals(photo, server.uploads().get("msg/" + sent.get("record_id") + ".jpg"));
    }

    @Test
    public void draftIsKeptForTheNextOpenAndClearedByReset() {
        MessageProgramActivity list = programList();
        MessageActivity form = launch(follow(list, FIXED));
        edit(form, R.id.msg_message_edit).setText("あとで送る下書き");
        // Save stores the typed message and reports it in a dialog; the form itself stays open.
        form.findViewById(R.id.msg_save).performClick();
        assertTrue(texts(waitForDialog()).contains("メッセージを保存しました。"));
        // Finishing the first form makes the next launch a new instance, which can only get the
        // draft from what was saved.
        form.finish();

        MessageActivity again = launch(follow(list, FIXED));
        assertEquals("あとで送る下書き", text(again, R.id.msg_message_edit));
        // Reset empties the message and also the prefilled tel field, and it removes the
        // SAVE_MESSAGE pref.
        again.findViewById(R.id.msg_reset_btn).performClick();
        assertEquals("", text(again, R.id.msg_message_edit));
        assertEquals("", text(again, R.id.msg_tel_edit));
        assertEquals("", SpAppPref.getPref(app()).getString("SAVE_MESSAGE", ""));
    }

    @Test
    public void invalidFormsShowEveryErrorInOneDialogAndSendNothing() {
        MessageProgramActivity list = programList();
        MessageActivity fixed = launch(follow(list, FIXED));
        // A tel value with letters plus an empty message gives two errors. They appear in one
        // dialog, joined by CRLF in field order.
        edit(fixed, R.id.msg_tel_edit).setText("086-abc");
        fixed.findViewById(R.id.msg_confirm_btn).performClick();
        assertEquals("電話番号は数字またはハイフンで入力してください。\r\nメッセージを入力してください。",
                ((TextView) waitForDialog().findViewById(android.R.id.message)).getText().toString());
        // After failed validation the form stays on the input panel.
        assertEquals(View.GONE, fixed.findViewById(R.id.msg_confirm_layout).getVisibility());

        MessageCustomActivity custom = launch(follow(list, CUSTOM));
        ViewGroup input = custom.findViewById(R.id.msg_custom_input_base);
        idleUntil("the layout", () -> input.getChildCount() > 0);
        // Only the message is filled, so the required free-text question and the required check
        // box question both fail.
        edit(custom, R.id.custom_message_edit).setText("応援しています");
        custom.findViewById(R.id.msg_confirm_btn).performClick();
        assertEquals("番組へのご意見を入力してください。\r\nよく見るコーナーを選択してください。",
                ((TextView) waitForDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, custom.findViewById(R.id.msg_custom_confirm_layout).getVisibility());
        // No recorded request URL contains send_msg, so neither form sent anything.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("send_msg")));
    }

    @Test
    public void refusedSendShowsTheErrorAndReturnsToConfirm() {
        MessageActivity form = launch(follow(programList(), FIXED));
        // The key is replaced after the form has opened, so the send carries a key the server
        // object does not accept.
        SpAppPref.getPref(app()).edit().putString("USER_KEY", "not-the-key").commit();
        edit(form, R.id.msg_message_edit).setText("いつも見ています");
        form.findViewById(R.id.msg_confirm_btn).performClick();
        form.findViewById(R.id.msg_fix_btn).performClick();

        assertTrue(texts(waitForDialog()).contains("メッセージの送信に失敗しました。"));
        // After the failure the confirm panel stays visible and the result panel stays hidden, so
        // the user can send again.
        assertEquals(View.VISIBLE, form.findViewById(R.id.msg_confirm_layout).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.msg_result_layout).getVisibility());
        assertTrue(server.messages().isEmpty());
    }

    // ---- the way a user gets there ----

    /** The app started from its launcher icon, up to the home screen, then the left menu's message row. */
    private static MessageProgramActivity programList() {
        // The splash screen starts MainActivity by itself; followNextActivity launches whatever
        // activity was started last.
        launch(SplashActivity.class);
        MainActivity main = followNextActivity();
        // The first click opens the left menu, and its message row starts MessageProgramActivity.
        main.findViewById(R.id.btn_send).performClick();
        main.findViewById(R.id.slidingmenu_message).performClick();
        return followNextActivity();
    }

    private static WebView webView(MessageProgramActivity list) {
        // The WebView has no id here; it is the first child of contents_frame.
        return (WebView) ((ViewGroup) list.findViewById(R.id.contents_frame)).getChildAt(0);
    }

    /** A link tapped on the program list page. */
    private static Intent follow(MessageProgramActivity list, String link) {
        WebView wv = webView(list);
        // true means the app handled the link itself instead of loading it; the activity it
        // started is then taken from the queue.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
        return nextStartedActivity();
    }

    /** Taps the photo button; the system photo picker answers with a JPEG registered in the content resolver. */
    private static byte[] pickPhoto(Activity form, int button) {
        form.findViewById(button).performClick();
        // The click must start ACTION_PICK_IMAGES for a result; that request's intent is used
        // again when the result is delivered.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 1200×900 bitmap compressed as JPEG at quality 80 gives real JPEG bytes for the app to
        // decode and upload.
        Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        byte[] bytes = jpeg.toByteArray();
        Uri uri = Uri.parse("content://com.android.providers.media.photopicker/media/1000");
        // The supplier builds a new stream on each open, so every read of the uri starts at the
        // first byte.
        shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // Queries on the uri get this cursor. MIME_TYPE maps to column 1 and reads "image/jpeg".
        // Any other column maps to 0 and reads the file name.
        shadowOf(form.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return MediaStore.MediaColumns.MIME_TYPE.equals(column) ? 1 : 0;
            }

            @Override
            public String getString(int column) {
                return column == 1 ? "image/jpeg" : "IMG_1000.jpg";
            }

            // The cursor holds nothing, so closing it does nothing.
            @Override
            public void close() {
            }
        });
        // The result is delivered with the uri as its data, and idling the looper then runs the
        // work the form posts while handling it.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        return bytes;
    }

    // ---- views ----

    private static EditText edit(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects matches depth first: a parent comes before its children, and children come in index
     * order. So get(1) and last() follow the tree order, and a tree with no match gives an empty
     * list, on which last() throws IndexOutOfBoundsException.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    private static <T extends View> T last(View root, Class<T> type) {
        List<T> all = views(root, type);
        return all.get(all.size() - 1);
    }

    /**
     * Each part is searched from the end of the previous match, so parts may have text between
     * them but may not overlap or swap. For example, in "ab" the part "a" is found at 0, the
     * search resumes at 1, and "b" is found at 1.
     */
    private static void assertInOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue(part + " missing or out of order in:\n" + text, found >= 0);
            at = found + part.length();
        }
    }
}
