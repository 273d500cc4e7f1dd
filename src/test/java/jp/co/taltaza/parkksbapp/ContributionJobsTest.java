package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContributionJobsTest {

    @After
    public void finishBackgroundWork() {
        AppTestSupport.finishBackgroundWork();
    }

    /**
     * Stand-in for the phone's media store (MediaStore, another app's provider): rows by id with their name and type;
     * their bytes are registered in Robolectric's content resolver, where the app opens them.
     */
    public static class MediaStand extends ContentProvider {
        private final Map<Long, String[]> rows = new HashMap<>();

        Uri add(Uri collection, byte[] data, String name, String mime) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.TITLE, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            Uri uri = insert(collection, v);
            write(uri, data);
            return uri;
        }

        /** What the camera does with the row the app made for it. */
        void write(Uri uri, byte[] data) {
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            long id = rows.size() + 1;
            rows.put(id, new String[] {v.getAsString(MediaStore.MediaColumns.TITLE), v.getAsString(MediaStore.MediaColumns.MIME_TYPE)});
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            long id = ContentUris.parseId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? id
                        : projection[i].equals(MediaStore.MediaColumns.MIME_TYPE) ? rows.get(id)[1] : rows.get(id)[0];
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return rows.get(ContentUris.parseId(uri))[1];
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String selection, String[] args) {
            return 0;
        }
    }

    private MediaStand media;

    /** The stand-in, a registered user with a profile, and the phone's media store. */
    private ApiStandIn start() {
        ApiStandIn server = server();
        String key = server.addUser("uuid-9");
        SpAppPref.getPref(app()).edit().putString("USER_ID", "uuid-9").putString("USER_KEY", key)
                .putString("USER_NAME", "岡山花子").putString("CONTRIBUTION_NAME", "はなこ")
                .putString("MAIL", "hanako@example.com").putString("TEL", "086-000-0000").commit();
        media = Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        return server;
    }

    /** From the home screen's left menu to the program page, then the page's link to a form. */
    private Intent openForm(String link) {
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.slidingmenu_contribution).performClick();
        ContributionProgramActivity programs = followNextActivity();
        WebView page = (WebView) ((FrameLayout) programs.findViewById(R.id.contents_frame)).getChildAt(0);
        assertEquals(SpAppURL.CONTRIBUTION_PROGRAM_LIST, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        return nextStartedActivity();
    }

    /** A JPEG as a phone camera writes it, with its EXIF. */
    private byte[] photo(boolean withExif) throws IOException {
        File file = new File(app().getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (!withExif) {
            return Files.readAllBytes(file.toPath());
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MODEL, "KSB-Phone 7");
        exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, "2024:05:01 10:20:30");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "34/1,39/1,3600/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "133/1,55/1,1800/100");
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** The picker or camera (another app) answers the activity's last request. */
    private static Intent answer(Activity activity, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        idleUntil("the result", () -> true);
        return request;
    }

    @Test
    public void movieLinkOpensTheOnlyOpenProgramsFormOrTheProgramPage() {
        ApiStandIn server = start();
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.mainOshirase).performClick();
        NotificationHistoryActivity history = followNextActivity();
        WebView page = (WebView) ((FrameLayout) history.findViewById(R.id.contents_frame)).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "in-app://movie/");
        Intent form = nextStartedActivity();
        assertEquals(ContributionCustomActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("101", form.getStringExtra("program_id"));
        assertEquals("夕方ニュース ステーションeye", form.getStringExtra("program_name"));
        assertEquals("1", form.getStringExtra("layout_id"));
        assertTrue(history.isFinishing());

        server.setProgramOpen("102", true);
        NotificationHistoryActivity again = launch(new Intent(app(), NotificationHistoryActivity.class));
        WebView page2 = (WebView) ((FrameLayout) again.findViewById(R.id.contents_frame)).getChildAt(0);
        shadowOf(page2).getWebViewClient().shouldOverrideUrlLoading(page2, "in-app://movie/");
        assertEquals(ContributionProgramActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoContributionToFixedFormProgram() throws IOException {
        ApiStandIn server = start();
        byte[] jpeg = photo(true);
        Uri picked = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "IMG_0001.jpg", "image/jpeg");

        ContributionActivity form = launch(openForm("default://?id=102&name=週末おでかけ情報"));
        idleUntil("the note and the profile", () -> ((Spinner) form.findViewById(R.id.contribution_city_sp)).getAdapter() != null
                && texts(form).contains("おでかけ先で撮影した"));
        String input = texts(form);
        assertTrue(input, input.contains("週末おでかけ情報") && input.contains("岡山花子") && input.contains("hanako@example.com"));

        form.findViewById(R.id.contribution_btn_pic_select).performClick();
        Intent request = answer(form, new Intent().setData(picked));
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.getAction());
        assertEquals(View.VISIBLE, form.findViewById(R.id.contribution_thumb_layout).getVisibility());
        ((Spinner) form.findViewById(R.id.contribution_city_sp)).setSelection(1);
        form.findViewById(R.id.contribution_confirm_chk).performClick();
        form.findViewById(R.id.contribution_confirm_btn).performClick();
        String confirm = texts(form.findViewById(R.id.contribution_confirm_layout));
        assertTrue(confirm, confirm.contains("写真") && confirm.contains("岡山花子") && confirm.contains("岡山県岡山市"));

        form.findViewById(R.id.contribution_fix_btn).performClick();
        idleUntil("the end screen", () -> form.findViewById(R.id.contribution_result_btn_exit).getVisibility() == View.VISIBLE);
        Map<String, Object> sent = server.contributions().get(0);
        assertEquals("102", sent.get("pg_id"));
        assertEquals("KSB-Phone 7", sent.get("exif1_model"));
        assertEquals("2024-05-01 10:20:30", sent.get("exif1_date"));
        assertEquals(34.66, Double.parseDouble((String) sent.get("exif1_latitude")), 1e-9);
        assertEquals(133.9216666, Double.parseDouble((String) sent.get("exif1_longitude")), 1e-6);
        assertArrayEquals(jpeg, server.uploads().get("contribution/" + sent.get("record_id") + ".jpg"));
        idleUntil("the contribution point", () -> server.pointHistory("uuid-9").stream().anyMatch(p -> p.get("type").equals("3")));
    }

    @Test
    public void videoToFixedFormSendsTheSignsOfItsLocation() {
        ApiStandIn server = start();
        byte[] mp4 = "\0\0\0\30ftypmp42 clip".getBytes(StandardCharsets.ISO_8859_1);
        Uri picked = media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mp4, "MOV_0002.mp4", "video/mp4");
        ShadowMediaMetadataRetriever.addFrame(app(), picked, 1000000, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(new File(app().getCacheDir(), "mp4")).toString(),
                MediaMetadataRetriever.METADATA_KEY_LOCATION, "-33.8688+151.2093/");

        ContributionActivity form = launch(openForm("default://?id=102&name=週末おでかけ情報"));
        idleUntil("the profile", () -> ((Spinner) form.findViewById(R.id.contribution_city_sp)).getAdapter() != null);
        form.findViewById(R.id.contribution_btn_mov_select).performClick();
        answer(form, new Intent().setData(picked));
        ((Spinner) form.findViewById(R.id.contribution_city_sp)).setSelection(1);
        form.findViewById(R.id.contribution_confirm_chk).performClick();
        form.findViewById(R.id.contribution_confirm_btn).performClick();
        form.findViewById(R.id.contribution_fix_btn).performClick();
        idleUntil("the end screen", () -> form.findViewById(R.id.contribution_result_btn_exit).getVisibility() == View.VISIBLE);

        Map<String, Object> sent = server.contributions().get(0);
        assertEquals("-33.8688", sent.get("exif1_latitude"));
        assertEquals("151.2093", sent.get("exif1_longitude"));
        assertArrayEquals(mp4, server.uploads().get("contribution/" + sent.get("record_id") + ".mp4"));
    }

    @Test
    public void videoContributionWithSurveyToCustomFormProgram() throws IOException {
        ApiStandIn server = start();
        byte[] mp4 = "\0\0\0\30ftypmp42 clip".getBytes(StandardCharsets.ISO_8859_1);
        Uri picked = media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mp4, "MOV_0001.mp4", "video/mp4");
        // The media decoder is native: Robolectric's retriever gives what the clip holds, its frame and
        // its metadata (read from the copy the app makes in its cache).
        ShadowMediaMetadataRetriever.addFrame(app(), picked, 1000000, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        String copy = Uri.fromFile(new File(app().getCacheDir(), "mp4")).toString();
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DATE, "20240501T091530.000Z");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+34.6551+133.9195/");

        ActivityController<ContributionCustomActivity> controller = Robolectric.buildActivity(ContributionCustomActivity.class,
                openForm("custom://?id=101&name=夕方ニュース%20ステーションeye&layout_id=1")).setup();
        ContributionCustomActivity form = customForm(controller.get());
        ((EditText) form.findViewById(R.id.custom_comment_edit)).setText("夕焼けがきれいでした");
        ((DatePicker) form.findViewById(R.id.takeDatePicker)).updateDate(2024, 4, 1);
        survey(form, EditText.class, "").setText("晴れていました");
        survey(form, CheckBox.class, "風景").setChecked(true);
        survey(form, CheckBox.class, "乗り物").setChecked(true);
        survey(form, Spinner.class, "").setSelection(1);
        ((Spinner) form.findViewById(R.id.custom_photo_city_sp)).setSelection(1);

        ContributionCustomActivity kept = customForm(controller.recreate().get());
        assertEquals("夕焼けがきれいでした", ((EditText) kept.findViewById(R.id.custom_comment_edit)).getText().toString());
        assertEquals("晴れていました", survey(kept, EditText.class, "").getText().toString());
        assertTrue(survey(kept, CheckBox.class, "乗り物").isChecked());
        assertEquals(1, survey(kept, Spinner.class, "").getSelectedItemPosition());

        kept.findViewById(R.id.contribution_btn_mov_select).performClick();
        answer(kept, new Intent().setData(picked));
        kept.findViewById(R.id.contribution_confirm_chk).performClick();
        kept.findViewById(R.id.contribution_confirm_btn).performClick();
        String confirm = texts(kept.findViewById(R.id.contribution_custom_confirm_layout));
        assertTrue(confirm, confirm.contains("動画") && confirm.contains("2024年05月01日") && confirm.contains("岡山県岡山市"));
        assertTrue(((ViewGroup.MarginLayoutParams) survey(kept, CheckBox.class, "風景").getLayoutParams()).topMargin > 0);

        kept.findViewById(R.id.contribution_fix_btn).performClick();
        idleUntil("the end screen", () -> kept.findViewById(R.id.contribution_result_btn_exit).getVisibility() == View.VISIBLE);
        Map<String, Object> sent = server.contributions().get(0);
        assertEquals("101", sent.get("pg_id"));
        assertTrue(String.valueOf(sent.get("shootdate")).startsWith("2024-05-01 "));
        assertEquals("[[{survey_id=21, result_text=晴れていました, question_id=}], [{survey_id=22, question_id=1, result_text=}, "
                + "{survey_id=22, question_id=4, result_text=}], [{survey_id=23, question_id=1, result_text=}]]", String.valueOf(sent.get("survey")));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date.from(Instant.parse("2024-05-01T09:15:30Z"))),
                sent.get("exif1_date"));
        assertEquals("34.6551", sent.get("exif1_latitude"));
        assertEquals("133.9195", sent.get("exif1_longitude"));
        assertArrayEquals(mp4, server.uploads().get("contribution/" + sent.get("record_id") + ".mp4"));
        idleUntil("the contribution point", () -> server.pointHistory("uuid-9").stream().anyMatch(p -> p.get("type").equals("3")));
    }

    @Test
    public void fixedFormListsEveryInputErrorInOneDialogAndSendsNothing() {
        ApiStandIn server = start();
        ContributionActivity form = launch(openForm("default://?id=102&name=週末おでかけ情報"));
        idleUntil("the profile", () -> ((Spinner) form.findViewById(R.id.contribution_city_sp)).getAdapter() != null);
        ((EditText) form.findViewById(R.id.contribution_tel_edit)).setText("086-abc");
        form.findViewById(R.id.contribution_confirm_btn).performClick();
        String errors = dialogSaying("動画または写真を選択してください。");
        assertTrue(errors, errors.contains("電話番号は数字またはハイフンで入力してください。")
                && errors.contains("市町村を選択してください。") && errors.contains("確認チェックボックスにチェックを入れてください。"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.contribution_input_layout).getVisibility());
        assertTrue(server.contributions().isEmpty());
    }

    @Test
    public void customFormChecksRequiredPartsThenSendsACameraPhotoWithoutLocation() throws IOException {
        ApiStandIn server = start();
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
        ContributionCustomActivity form = customForm(Robolectric.buildActivity(ContributionCustomActivity.class,
                openForm("custom://?id=101&name=夕方ニュース&layout_id=1")).setup().get());
        form.findViewById(R.id.contribution_btn_pic_take).performClick();
        Intent camera = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        media.write(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class), photo(false));
        answer(form, null);
        // The location permission is asked for and not answered: no place arrives.
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);

        ((EditText) form.findViewById(R.id.custom_real_name_edit)).setText("");
        ((Spinner) form.findViewById(R.id.custom_photo_city_sp)).setSelection(1);
        form.findViewById(R.id.contribution_confirm_chk).performClick();
        form.findViewById(R.id.contribution_confirm_btn).performClick();
        String errors = dialogSaying("本名を入力してください。");
        assertTrue(errors, errors.contains("放送での使用を選択してください。")
                && !errors.contains("写っているもの"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.contribution_custom_input_layout).getVisibility());

        ((EditText) form.findViewById(R.id.custom_real_name_edit)).setText("岡山花子");
        survey(form, Spinner.class, "").setSelection(2);
        form.findViewById(R.id.contribution_confirm_btn).performClick();
        form.findViewById(R.id.contribution_fix_btn).performClick();
        idleUntil("the end screen", () -> form.findViewById(R.id.contribution_result_btn_exit).getVisibility() == View.VISIBLE);
        Map<String, Object> sent = server.contributions().get(0);
        assertEquals(Build.MODEL, sent.get("exif1_model"));
        assertFalse(String.valueOf(sent.get("exif1_date")).isEmpty());
        assertEquals("", sent.get("exif1_latitude"));
        assertTrue(server.uploads().containsKey("contribution/" + sent.get("record_id") + ".jpg"));
    }

    @Test
    public void refusedSendGoesBackToTheConfirmScreenWithoutUpload() throws IOException {
        ApiStandIn server = start();
        SpAppPref.getPref(app()).edit().putString("USER_KEY", "stale-key").commit();
        Uri picked = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo(true), "IMG_0002.jpg", "image/jpeg");
        ContributionActivity form = launch(openForm("default://?id=102&name=週末おでかけ情報"));
        idleUntil("the profile", () -> ((Spinner) form.findViewById(R.id.contribution_city_sp)).getAdapter() != null);
        form.findViewById(R.id.contribution_btn_pic_select).performClick();
        answer(form, new Intent().setData(picked));
        ((Spinner) form.findViewById(R.id.contribution_city_sp)).setSelection(1);
        form.findViewById(R.id.contribution_confirm_chk).performClick();
        form.findViewById(R.id.contribution_confirm_btn).performClick();
        form.findViewById(R.id.contribution_fix_btn).performClick();

        dialogSaying("メッセージの送信に失敗しました。");
        assertEquals(View.VISIBLE, form.findViewById(R.id.contribution_confirm_layout).getVisibility());
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("send_contribution")));
        assertTrue(server.contributions().isEmpty() && server.uploads().isEmpty());
        assertTrue(server.pointHistory("uuid-9").stream().noneMatch(p -> p.get("type").equals("3")));
    }

    @Test
    public void customFormWithoutSomePartsKeepsItsInputAcrossARecreate() {
        start();
        ActivityController<ContributionCustomActivity> controller = Robolectric.buildActivity(ContributionCustomActivity.class,
                openForm("custom://?id=103&name=ペット大集合&layout_id=2")).setup();
        idleUntil("the form's parts", () -> controller.get().findViewById(R.id.contribution_confirm_btn).getVisibility() == View.VISIBLE);
        ((EditText) controller.get().findViewById(R.id.custom_name_edit)).setText("ぽち");
        ContributionCustomActivity kept = controller.recreate().get();
        idleUntil("the form's parts again", () -> kept.findViewById(R.id.contribution_confirm_btn).getVisibility() == View.VISIBLE);
        assertEquals("ぽち", ((EditText) kept.findViewById(R.id.custom_name_edit)).getText().toString());
        assertNull(kept.findViewById(R.id.custom_tel_edit));
    }

    /** The texts of the shown dialog that says this (the login point's dialog may show beside it). */
    private static String dialogSaying(String text) {
        idleUntil("a dialog saying " + text, () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> texts(d).contains(text)));
        return ShadowDialog.getShownDialogs().stream().map(AppTestSupport::texts).filter(t -> t.contains(text)).findFirst().get();
    }

    /** The custom form once its parts, survey and place lists have come from the server. */
    private static ContributionCustomActivity customForm(ContributionCustomActivity form) {
        idleUntil("the form's parts", () -> form.findViewById(R.id.contribution_confirm_btn).getVisibility() == View.VISIBLE
                && ((Spinner) form.findViewById(R.id.custom_photo_city_sp)).getAdapter() != null);
        return form;
    }

    /** A survey input on the form (the survey views have no ids): the first of its type whose text contains the given one. */
    private static <T extends View> T survey(Activity form, Class<T> type, String text) {
        ArrayDeque<View> todo = new ArrayDeque<>(List.of(form.findViewById(R.id.contribution_custom_input_base)));
        while (!todo.isEmpty()) {
            View v = todo.pop();
            if (type.isInstance(v) && v.getId() == View.NO_ID && (!(v instanceof TextView) || ((TextView) v).getText().toString().contains(text))) {
                return type.cast(v);
            }
            if (v instanceof ViewGroup) {
                for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                    todo.push(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }
}
