/*
 * Runs a prize-entry form: onCreate fetches the prize definition by id, makes sure the prefecture
 * and city lists are cached in the application model (loading them over HTTP first when the cache
 * is empty), and initForm then reveals only the fields, spinners and media pickers that the
 * definition enables. The screen switches between three layouts inside one scroll view (input,
 * confirm and result), and the buttons, the upload callbacks and the Back key move between them.
 * The confirm button validates every enabled field, and the send button posts the entry as JSON.
 * When a photo or movie is attached, the server's detail value names cache copies that are then
 * uploaded, and setCompleted runs once both upload flags are clear. Spinners, flags, paths and
 * mSurveyList are fields shared by pickers, validation and upload code, so initForm must have run
 * before any form button handler reads them.
 */
package jp.co.taltaza.parkksbapp;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mylib.DisplayUtils;
import mylib.GenderType;
import mylib.HttpManager;
import mylib.ImageManager;
import mylib.JSONUtils;
import mylib.MyMimeTypeUtils;
import mylib.NumberUtils;
import mylib.StringUtils;
import mylib.ViewUtils;
import mylib.survey.SurveyList;
import mylib.view.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen built on RnbBaseActivity, whose callPointAddApiWithType is invoked from setCompleted
 * once an entry has been accepted.
 */
public class PrizeFormActivity extends RnbBaseActivity {

    final static boolean DEBUG = false;

    /**
     * Containers that SurveyList fills with its own input rows and confirm rows; initForm makes
     * them visible only when the survey reports it is in use.
     */
    LinearLayout customSurveyInputBase, customSurveyConfirmBase;

    /**
     * Built in initForm from the same prize JSON; the confirm, send and reset handlers call it
     * without a null check, so they depend on initForm having parsed a prize and reached the
     * survey section.
     */
    private SurveyList mSurveyList;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; the chosen Uri, or null when the user backs out, goes
     * to selectPhoto.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage
            = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), result ->{
                    selectPhoto(result);
            });

    /**
     * Same photo-picker contract limited to videos by checkStoragePermission's request; the result
     * Uri goes to selectVideo, which treats null as a cancelled pick.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo
            = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), result ->{
        selectVideo(result);
    });

    /**
     * Request codes for photo and movie are reused in three places: as the permission request
     * code, as the ACTION_PICK request code and as the fileCode telling uploadPhoto and
     * saveTempPhoto which media to handle. They must stay distinct from each other and from
     * RESULT_KOUKOKU_CODE because onActivityResult branches on all three.
     */
    private static final int PHOTO_FILE_CODE = 3;
    private static final int MOVIE_FILE_CODE = 1;
    /**
     * When a result arrives with this code, onActivityResult sets hasKoukokuFinished on RESULT_OK,
     * and on RESULT_CANCELED sends the user back from the confirm layout to the input layout.
     */
    final int RESULT_KOUKOKU_CODE = 10;
    /**
     * Intent extra key carrying the prize id; onCreate reads it into mPrize_id before the prize
     * fetch, and the id is later sent as k_id and used for the point call.
     */
    final static String INTENT_ACTION_EXTRA_ID = "INTENT_ACTION_EXTRA_ID";
    /**
     * Count of age rows: ages 0 through 125, added after a blank first row, so the age spinner
     * holds 127 rows in total.
     */
    final private int MAX_AGE_SPINNER = 126;
    /**
     * BLOOD_LIST and BLOOD_LIST_KEY are parallel: index i pairs a display label with the key that
     * is sent to the server. initSpinner_blood walks them by BLOOD_LIST's length, so both arrays
     * must keep the same length and order.
     */
    final private String[] BLOOD_LIST = new String[] {"A型", "B型", "AB型", "O型"};
    final private String[] BLOOD_LIST_KEY = new String[] {"A", "B", "AB", "O"};

    static final String TAG = "PrizeFormActivity";

    /**
     * Hold the display metrics' xdpi and ydpi truncated to ints; selectPhoto, selectVideo and the
     * movie branch of onActivityResult subtract 60 from each to get the preview size budget.
     */
    private int mWindowWidth;
    private int mWindowHeight;
    /**
     * Screen density and pixel width drive the photo scaling in onActivityResult; the density is
     * also handed to SurveyList for its own layout.
     */
    private float mDensity;
    private int mWidth;

    /**
     * Age, gender, blood and present spinners are only assigned when initForm enables the field,
     * so every reader checks them for null. The prefecture and city spinners are created by
     * initSpinner_area whenever initForm reaches the address section, and are read unchecked.
     */
    private Spinner mSpinner_age, mSpinner_gender, mSpinner_pref, mSpinner_city, mSpinner_blood, mSpinner_present;

    private String mPrize_id;
    /**
     * Per-field flags read from the prize JSON, where 1 means enabled or required. A require flag
     * is only read when its use flag is nonzero, so it stays 0 otherwise, and each validation
     * check tests both flags against 1.
     */
    private int mUse_name, mRequire_name,
            mUse_furigana, mRequire_furigana,
            mUse_nickname, mRequire_nickname,
            mUse_address, mRequire_address,
            mUse_keyword, mRequire_keyword,
            mUse_impression, mRequire_impression,
            mUse_age, mRequire_age,
            mUse_sex, mRequire_sex,
            mUse_mailaddress, mRequire_mailaddress,
            mUse_tel, mRequire_tel,
            mUse_blood, mRequire_blood,
            mUse_pic, mRequire_pic,
            mUse_movie, mRequire_movie,
            mUse_present, mRequire_present;
    /**
     * Set at the end of initForm; only the exact string "1" makes setCompleted open the gacha play
     * page for gacha_id instead of showing the finished result layout.
     */
    private String use_gacha = "0";
    private int gacha_id = 0;

    /**
     * String flags from the prize JSON, defaulting to "0". When mUseKoukoku is "1" and
     * mKoukokuTiming is "0", initForm shows a notice and the confirm handler enters its parameter
     * block until hasKoukokuFinished is set.
     */
    private String mUseKoukoku;
    private String mKoukokuTiming;

    /**
     * Scrolled back to the top when the confirm layout replaces the input layout, so the confirm
     * view starts at its heading.
     */
    private ScrollView mScrollView;

    /**
     * The handlers and upload callbacks hide one of these layouts and show another;
     * dispatchKeyEvent and showBackAlertDialog read which one is visible to decide what Back does
     * and which event to log.
     */
    private LinearLayout mInputLayout;
    private LinearLayout mConfirmLayout;
    private LinearLayout mResultLayout;

    private EditText mMailText;
    private EditText mTelText;
    private EditText mNameText;
    private EditText mFuriganaText;
    private EditText mNicknameText;
    private EditText mZipcodeText;
    private EditText mCityText;
    private EditText mTownText;
    private EditText mRoomText;
    private EditText mKeywordText;
    private EditText mImpressionText;

    /**
     * The input preview and the confirm preview receive the same bitmap, so the confirm screen
     * needs no second decode; the thumb layouts stay hidden until a file has been chosen.
     */
    private ImageView mPhotoImg;
    private LinearLayout mThumbLayout;

    private ImageView mPhotoImg_confirm;
    private LinearLayout mThumbLayout_confirm;

    /**
     * Movie previews mirror the photo pair: the chosen frame or thumbnail is set on both, and the
     * input thumb layout is revealed by selectVideo or onActivityResult.
     */
    private ImageView mMovieImg;
    private LinearLayout mMovieThumbLayout;

    private ImageView mMovieImg_confirm;
    private LinearLayout mMovieThumbLayout_confirm;

    /**
     * Full-size decode kept by the photo branch of onActivityResult so that it can be recycled
     * before the next pick replaces it and again in onDestroy.
     */
    private Bitmap mSourceBitmap;

    /**
     * Rows of {prefcode, prefname} read from the application model; initSpinner_area turns them
     * into the prefecture adapter in list order, so spinner positions follow this order.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<>();

    /**
     * mPhotoFilePath holds a content Uri string from the pickers or a file path from the
     * ACTION_PICK branch; mPhotoFileName only supplies the extension for the cache copy;
     * mPhotoFilePathTemp is the cache copy that is actually uploaded.
     */
    private String mPhotoFileName = null;
    private String mPhotoFilePath = null;
    private String mPhotoFilePathTemp = null;

    /**
     * Movie counterparts of the photo path fields, filled the same way by selectVideo or
     * onActivityResult and by saveTempPhoto with MOVIE_FILE_CODE.
     */
    private String mMovieFileName = null;
    private String mMovieFilePath = null;
    private String mMovieFilePathTemp = null;

    private FirebaseAnalytics mAnalytics;
    /**
     * Prize JSON parked here while the prefecture and city lists are downloaded; loadCityData
     * hands it to initForm once both lists are in the application model.
     */
    private String mResponse;
    /**
     * Becomes true only when the ad activity returns RESULT_OK to onActivityResult; until then the
     * confirm handler re-enters its parameter block on each confirm.
     */
    private boolean hasKoukokuFinished = false;

    /**
     * City adapters keyed by the Integer values of SpAppPref.PREF_CODE_INFO. The prefecture
     * listener looks them up by spinner position and initForm by saved code minus 1, so those
     * values must match positions in mPrefList; a position with no entry falls back to the
     * free-text city field.
     */
    private Map<Integer, PairAdapter> mCityAdapterMap = new HashMap<>();

    /**
     * Each flag is raised before its upload starts and cleared when that upload succeeds;
     * setCompleted runs when both are false, so whichever upload finishes second completes the
     * entry.
     */
    private boolean mUploadingPhoto = false, mUploadingMovie = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The base class must be created before setContentView, and setContentView must precede
        // every findViewById below, or each lookup returns null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prize_form);
        mAnalytics = FirebaseAnalytics.getInstance(this);

        // Display metrics are read once here; the width and height fields feed preview sizing, and
        // density and pixel width feed photo scaling and the survey layout.
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(this);
        mWindowWidth = (int)metrics.xdpi;
        mWindowHeight = (int)metrics.ydpi;

        mDensity = metrics.density;
        mWidth = metrics.widthPixels;

        mScrollView = (ScrollView) findViewById(R.id.prize_scrollview);

        mInputLayout = (LinearLayout) findViewById(R.id.prize_input_layout);
        mConfirmLayout = (LinearLayout) findViewById(R.id.prize_confirm_layout);
        mResultLayout = (LinearLayout) findViewById(R.id.prize_result_layout);

        mMailText = (EditText) findViewById(R.id.prize_mail_edit);
        mTelText = (EditText) findViewById(R.id.prize_tel_edit);
        mNameText = (EditText) findViewById(R.id.prize_name_edit);
        mFuriganaText = (EditText) findViewById(R.id.prize_furigana_edit);
        mNicknameText = (EditText) findViewById(R.id.prize_nickname_edit);
        mZipcodeText = (EditText) findViewById(R.id.prize_zipcode_edit);
        mCityText = (EditText) findViewById(R.id.prize_city_edit);
        mTownText = (EditText) findViewById(R.id.prize_town_edit);
        mRoomText = (EditText) findViewById(R.id.prize_room_edit);
        mKeywordText = (EditText) findViewById(R.id.prize_keyword_edit);
        mImpressionText = (EditText) findViewById(R.id.prize_impression_edit);

        customSurveyInputBase = findViewById(R.id.customSurveyInputBase);
        customSurveyConfirmBase = findViewById(R.id.customSurveyConfirmBase);

        // Reset clears every input, preview and survey answer through clearData; ViewUtils.protect
        // is called first on the tapped view, as in every button handler here.
        findViewById(R.id.prize_reset_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);
                clearData();
            }
        });

        // Validates every enabled field, collecting one message per problem joined with CRLF, and
        // only when none were found fills the confirm layout and switches to it. Messages appear
        // in the order of the checks below, which is not the order of the fields on screen.
        findViewById(R.id.prize_confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ViewUtils.protect(view);
                StringBuilder sb = new StringBuilder();

                String mail = mMailText.getText().toString();
                String name = mNameText.getText().toString();
                String furigana = mFuriganaText.getText().toString();
                String nickname = mNicknameText.getText().toString();
                String zipcode = mZipcodeText.getText().toString();

                // The prefecture and city spinners always hold at least one row, because initForm
                // runs only with a non-empty prefecture list and each city adapter starts with a
                // placeholder, so their selections are read without a null check. The city value
                // comes from the spinner while it is visible, otherwise from the free-text field.
                KeyValuePair prefPair = (KeyValuePair) mSpinner_pref.getSelectedItem();
                String pref = prefPair.getValue();
                KeyValuePair cityPair = (KeyValuePair) mSpinner_city.getSelectedItem();
                String city;
                if (mSpinner_city.getVisibility() == View.VISIBLE) {
                    city = cityPair.getValue();
                } else {
                    city = mCityText.getText().toString();
                }
                String town = mTownText.getText().toString();
                String room = mRoomText.getText().toString();

                String keyword = mKeywordText.getText().toString();
                // Optional spinners contribute an empty string when their field was never enabled,
                // so the later emptiness checks and the confirm labels need no extra null
                // handling.
                String blood = "";
                if (mSpinner_blood != null) {
                    blood = ((KeyValuePair) mSpinner_blood.getSelectedItem()).getValue();
                }

                String age = "";
                if (mSpinner_age != null) {
                    age = ((KeyValuePair) mSpinner_age.getSelectedItem()).getValue();
                }
                String impression = mImpressionText.getText().toString();
                String tel = mTelText.getText().toString();

                String gender = "";
                if (mSpinner_gender != null) {
                    gender = ((KeyValuePair) mSpinner_gender.getSelectedItem()).getValue();
                }
                String present = "";
                if (mSpinner_present != null) {
                    present = ((KeyValuePair) mSpinner_present.getSelectedItem()).getValue();
                }

                // Address checks run only when the address section is both used and required; with
                // address optional, a blank zip, city or town passes.
                if (mUse_address == 1 && mRequire_address == 1 && StringUtils.isEmptyTrm(zipcode)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("郵便番号を入力してください。");
                }
                // 市町村 is the text of the placeholder row that initSpinner_area puts first in every
                // city adapter, so leaving the spinner on it counts as no city chosen.
                if (mUse_address == 1 && mRequire_address == 1 && "市町村".equals(city)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("市町村を選択してください。");
                }
                // Catches a truly blank city, for example an empty free-text field; the
                // placeholder case above still has text here, so at most one of the two city
                // messages appears.
                if (mUse_address == 1 && mRequire_address == 1 && StringUtils.isEmptyTrm(city)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("市町村を入力してください。");
                }
                // Blanks the placeholder after validation so it never shows in the confirm
                // address, even when the address is optional.
                if ("市町村".equals(city)) {
                    city = "";
                }
                if (mUse_address == 1 && mRequire_address == 1 && StringUtils.isEmptyTrm(town)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("町名・番地を入力してください。");
                }
                if (mUse_name == 1 && mRequire_name == 1 && StringUtils.isEmptyTrm(name)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("氏名を入力してください。");
                }
                if (mUse_furigana == 1 && mRequire_furigana == 1 && StringUtils.isEmptyTrm(furigana)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("フリガナを入力してください。");
                }
                if (mUse_nickname == 1 && mRequire_nickname == 1 && StringUtils.isEmptyTrm(nickname)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("番組紹介ハンドルネームを入力してください。");
                }
                if (mUse_age == 1 && mRequire_age == 1 && StringUtils.isEmptyTrm(age)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("年齢を選択してください。");
                }
                if (mUse_sex == 1 && mRequire_sex == 1 && StringUtils.isEmptyTrm(gender)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("性別を選択してください。");
                }
                // One-element array used as an out parameter: when AppModel.isValidMailAddress
                // returns false, the reason it wrote into slot 0 is appended as the message.
                String errorMessage[] = new String[1];
                // A required empty mail gets the prompt; a non-empty mail is format-checked
                // whenever the field is used, whether or not it is required.
                if (mUse_mailaddress == 1 && mRequire_mailaddress == 1 && StringUtils.isEmptyTrm(mail)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("メールアドレスを入力してください。");
                } else if (mUse_mailaddress == 1 && !StringUtils.isEmptyTrm(mail)) {
                    if (!AppModel.isValidMailAddress(mail, errorMessage)) {
                        if (sb.length() > 0) {
                            sb.append("\r\n");
                        }
                        sb.append(errorMessage[0]);
                    }
                }
                if (mUse_tel == 1 && mRequire_tel == 1 && StringUtils.isEmptyTrm(tel)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("電話番号を入力してください。");
                }
                if (mUse_blood == 1 && mRequire_blood == 1 && StringUtils.isEmptyTrm(blood)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("血液型を選択してください。");
                }
                if (mUse_keyword == 1 && mRequire_keyword == 1 && StringUtils.isEmptyTrm(keyword)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("キーワードを入力してください。");
                }
                // The prompt reuses the present title that initForm set, which already ends in the
                // required or optional marker, so the message quotes that full label.
                if (mUse_present == 1 && mRequire_present == 1 && StringUtils.isEmptyTrm(present)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    TextView titleTextView = (TextView) findViewById(R.id.prize_present_text);
                    String title = titleTextView.getText().toString();
                    sb.append("「");
                    sb.append(title);
                    sb.append("」を入力してください。");
                }

                // SurveyList builds its own combined message; an empty or blank result means every
                // survey answer passed.
                String surveyErrorMessage = mSurveyList.createErrorMessage();
                if (!StringUtils.isEmptyTrm(surveyErrorMessage)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append(surveyErrorMessage);
                }

                // Like the present prompt, the impression prompt quotes the title text that
                // initForm built from impression_title plus its marker.
                if (mUse_impression == 1 && mRequire_impression == 1 && StringUtils.isEmptyTrm(impression)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    TextView titleTextView = (TextView) findViewById(R.id.prize_impression_text);
                    String title = titleTextView.getText().toString();
                    sb.append("「");
                    sb.append(title);
                    sb.append("」を入力してください。");
                }
                // Media requirements are judged by the stored path, not by the preview; clearData
                // sets these paths to empty strings, so a reset makes the required check fail
                // again.
                if (mUse_pic == 1 && mRequire_pic == 1 && StringUtils.isEmptyTrm(mPhotoFilePath)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("写真を選択してください。");
                }
                if (mUse_movie == 1 && mRequire_movie == 1 && StringUtils.isEmptyTrm(mMovieFilePath)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("動画を選択してください。");
                }
                // Any message blocks the move to confirm, and the dialog shows every collected
                // message at once so the user can correct all of them in one pass.
                if (sb.length() > 0) {
                    showInputAlertDialog(sb.toString());
                } else {
                    // Confirm previews are shown only when a file was chosen; the bitmaps
                    // themselves were already placed by the pickers.
                    if (mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
                        mThumbLayout_confirm.setVisibility(View.VISIBLE);
                    } else {
                        mThumbLayout_confirm.setVisibility(View.GONE);
                    }
                    if (mMovieFilePath != null && !mMovieFilePath.equals("")) {
                        mMovieThumbLayout_confirm.setVisibility(View.VISIBLE);
                    } else {
                        mMovieThumbLayout_confirm.setVisibility(View.GONE);
                    }
                    TextView confirmMail = (TextView) findViewById(R.id.prize_confirm_mail);
                    confirmMail.setText(mail);

                    TextView confirmTel = (TextView) findViewById(R.id.prize_confirm_tel);
                    confirmTel.setText(tel);

                    TextView confirmName = (TextView) findViewById(R.id.prize_confirm_name);
                    confirmName.setText(name);

                    TextView confirmFurigana = (TextView) findViewById(R.id.prize_confirm_furigana);
                    confirmFurigana.setText(furigana);

                    TextView confirmZipcode = (TextView) findViewById(R.id.prize_confirm_zipcode);
                    confirmZipcode.setText(zipcode);

                    TextView confirmAddr = (TextView) findViewById(R.id.prize_confirm_addr);
                    // Prefecture, city, town and room are joined with no separator into one
                    // address line, so a blank part simply disappears from the text.
                    confirmAddr.setText(pref + city + town + room);

                    TextView confirmKeyword = (TextView) findViewById(R.id.prize_confirm_keyword);
                    confirmKeyword.setText(keyword);

                    TextView confirmBlood = (TextView) findViewById(R.id.prize_confirm_blood);
                    confirmBlood.setText(blood);

                    TextView confirmAge = (TextView) findViewById(R.id.prize_confirm_age);
                    confirmAge.setText(age);

                    TextView confirmImpression = (TextView) findViewById(R.id.prize_confirm_impression);
                    confirmImpression.setText(impression);

                    // 番組紹介ハンドルネーム
                    TextView confirmNickname = (TextView) findViewById(R.id.prize_confirm_nickname);
                    confirmNickname.setText(nickname);

                    // 性別
                    TextView confirmGender = (TextView) findViewById(R.id.prize_confirm_gender);
                    confirmGender.setText(gender);

                    // プレゼント
                    TextView confirmPresent = (TextView) findViewById(R.id.prize_confirm_present);
                    confirmPresent.setText(present);

                    // SurveyList fills customSurveyConfirmBase with the current answers, just as
                    // the fixed fields above are copied into their confirm labels.
                    mSurveyList.showConfirm();

                    // Hides the soft keyboard before the layout switch so it does not cover the
                    // confirm screen; the focus check avoids calling getWindowToken on a null
                    // view.
                    View view1 = getCurrentFocus();
                    if (view1 != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    if ("1".equals(mUseKoukoku) && "0".equals(mKoukokuTiming) && !hasKoukokuFinished) {
                        // ad parameters are gathered here but not used any further
                        SharedPreferences pref2 = SpAppPref.getPref(PrizeFormActivity.this);
                        // Gender key starts from the saved profile value and is replaced by the
                        // selected spinner key when the form asks for gender.
                        String genderKey = pref2.getString("GENDER_KEY", "");
                        if (mUse_sex == 1 && mSpinner_gender != null) {
                            genderKey = ((KeyValuePair) mSpinner_gender.getSelectedItem()).getKey();
                        }

                        // Age uses the spinner key when the form asks for age; otherwise the
                        // profile age from AppModel is used, and only when it is zero or more,
                        // leaving an empty string for a negative result.
                        String ageValue = "";
                        if (mUse_age == 1) {
                            if (mSpinner_age != null) {
                                ageValue = ((KeyValuePair) mSpinner_age.getSelectedItem()).getKey();
                            }
                        } else {
                            int age2 = AppModel.getAge(PrizeFormActivity.this);
                            if (age2 >= 0) {
                                ageValue = String.valueOf(age2);
                            }
                        }

                        // Saved prefecture and city codes are overridden by the form's address
                        // choices when the address section is used; the city code is taken from
                        // the spinner only while the spinner is showing.
                        String prefCode = pref2.getString("PREF_CODE", "");
                        String cityCode = pref2.getString("CITY_CODE", "");

                        if (mUse_address == 1) {
                            prefCode = prefPair.getKey();
                            if (mSpinner_city.getVisibility() == View.VISIBLE) {
                                cityCode = cityPair.getKey();
                            }
                        }
                    }

                    Bundle bundle2 = new Bundle();
                    // Logs the input-to-confirm step with an empty parameter bundle; the modify,
                    // send and back paths log their own events the same way.
                    mAnalytics.logEvent("ksb_apply_input_next", bundle2);

                    // Switching layouts only changes visibility; every input keeps its value, so
                    // returning to input shows the same entries.
                    mInputLayout.setVisibility(View.GONE);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mScrollView.scrollTo(0, 0);
                }
            }
        });

        // Returns from confirm to input without clearing anything; the next confirm repeats the
        // full validation.
        findViewById(R.id.prize_modify_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_apply_confirm_edit", bundle);

                mConfirmLayout.setVisibility(View.GONE);
                mInputLayout.setVisibility(View.VISIBLE);
            }
        });

        // Builds and sends the entry. The result layout is shown before the request, so the user
        // sees the sending state, and every failure path in the upload callbacks restores the
        // confirm layout.
        findViewById(R.id.prize_fix_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_apply_confirm_next", bundle);

                mConfirmLayout.setVisibility(View.GONE);
                mResultLayout.setVisibility(View.VISIBLE);

                JSONObject object = new JSONObject();
                try {
                    // k_id carries the prize id from the launching intent; the remaining keys are
                    // read straight from the inputs again rather than from the confirm labels.
                    object.put("k_id", mPrize_id);
                    object.put("zip", mZipcodeText.getText().toString());
                    // prefcode is sent only when address is used. citycode takes the city
                    // spinner's key while it is visible and otherwise the typed city text, so the
                    // server can receive a name in that key.
                    object.put("prefcode", mUse_address == 1 ? ((KeyValuePair)mSpinner_pref.getSelectedItem()).getKey() : "");
                    object.put("citycode", mSpinner_city.getVisibility() == View.VISIBLE ? ((KeyValuePair)mSpinner_city.getSelectedItem()).getKey() : mCityText.getText().toString());
                    // Town and room are sent joined in townname with no separator, matching the
                    // confirm display.
                    object.put("townname", mTownText.getText().toString() + mRoomText.getText().toString());
                    object.put("name", mNameText.getText().toString());
                    object.put("furigana", mFuriganaText.getText().toString());
                    object.put("mailaddress", mMailText.getText().toString());
                    // Spinner-based keys fall back to empty strings when the field was not
                    // enabled, so the JSON always carries every key.
                    if (mSpinner_gender != null) {
                        object.put("sex", ((KeyValuePair)mSpinner_gender.getSelectedItem()).getKey());
                    } else {
                        object.put("sex", "");
                    }
                    object.put("tel", mTelText.getText().toString());
                    if (mSpinner_age != null) {
                        // Unlike sex, blood and present, which send the selected key, age sends
                        // the selected row's value text.
                        object.put("age", ((KeyValuePair)mSpinner_age.getSelectedItem()).getValue());
                    } else {
                        object.put("age", "");
                    }
                    if (mSpinner_blood != null) {
                        object.put("blood", ((KeyValuePair)mSpinner_blood.getSelectedItem()).getKey());
                    } else {
                        object.put("blood", "");
                    }
                    object.put("keyword", mKeywordText.getText().toString());
                    object.put("impression", mImpressionText.getText().toString());

                    // 番組紹介ハンドルネーム
                    object.put("nickname", mNicknameText.getText().toString());

                    // プレゼント
                    if (mSpinner_present != null) {
                        object.put("present", ((KeyValuePair)mSpinner_present.getSelectedItem()).getKey());
                    } else {
                        object.put("present", "");
                    }

                    // SurveyList adds its own answer keys to the same object before the media
                    // flags and user ids are added.
                    mSurveyList.appendSendData(object);

                    // use_pic tells the server that follow-up uploads will come. It is "1" when an
                    // enabled photo or an enabled movie has a path, and the same boolean later
                    // decides whether uploadPrizeData waits for a detail value.
                    boolean usePicture = false;
                    if ((mUse_pic == 1 && mPhotoFilePath != null && !mPhotoFilePath.equals(""))
                            || (mUse_movie == 1 && mMovieFilePath != null && !mMovieFilePath.equals(""))) {
                        object.put("use_pic", "1");
                        usePicture = true;
                    } else {
                        object.put("use_pic", "0");
                    }

                    // User id, key and point user name come from the app's shared preferences,
                    // defaulting to empty strings when absent.
                    SharedPreferences pref = SpAppPref.getPref(PrizeFormActivity.this);
                    object.put("rnb_id", pref.getString("USER_ID", ""));
                    object.put("rnb_key", pref.getString("USER_KEY", ""));
                    object.put("user_name", pref.getString("POINT_USER_NAME", ""));

                    uploadPrizeData(object, usePicture);
                } catch (JSONException e) {
                }
            }
        });

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the front and removes
        // the activities above it, including this one, instead of stacking a new instance.
        findViewById(R.id.prize_result_btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);

                Intent intent = new Intent(PrizeFormActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // The header back button goes straight to the quit confirmation, whichever layout is
        // showing.
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackAlertDialog();
            }
        });

        mPhotoImg = (ImageView) findViewById(R.id.prize_image);
        mThumbLayout = (LinearLayout) findViewById(R.id.prize_thumb_layout);

        // Photo selection goes through checkStoragePermission, which picks the photo picker, a
        // GetContent launch or a permission request depending on API level and grant state.
        ImageView selectBtn = (ImageView) findViewById(R.id.prize_btn_photo_select);
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);
                checkStoragePermission(PHOTO_FILE_CODE);
            }
        });

        mPhotoImg_confirm = (ImageView) findViewById(R.id.prize_confirm_image);
        mThumbLayout_confirm = (LinearLayout) findViewById(R.id.prize_confirm_thumb_layout);

        mMovieImg = (ImageView) findViewById(R.id.prize_movie_image);
        mMovieThumbLayout = (LinearLayout) findViewById(R.id.prize_movie_thumb_layout);

        // Movie selection uses the same route as photos, told apart only by the request code.
        View selectMovieBtn = findViewById(R.id.prize_btn_movie_select);
        selectMovieBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkStoragePermission(MOVIE_FILE_CODE);
            }
        });

        mMovieImg_confirm = (ImageView) findViewById(R.id.prize_confirm_movie_image);
        mMovieThumbLayout_confirm = (LinearLayout) findViewById(R.id.prize_confirm_movie_thumb_layout);

        // The prize id comes from the launching intent, and the fetch runs on the thread pool;
        // only onPostExecute, which runs on the main thread, touches views.
        Intent intent = getIntent();
        if (intent != null) {
            mPrize_id = intent.getStringExtra(INTENT_ACTION_EXTRA_ID);
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    HttpManager http = new HttpManager();
                    String responseBody = null;
                    try {
                        StringBuilder sb = new StringBuilder();
                        // The request is the prize URL with the id appended as the id query
                        // parameter, e.g. id 42 gives "?id=42" after the base URL.
                        sb.append(SpAppURL.PRIZE_GET_PRIZE);
                        sb.append("?id=");
                        sb.append(mPrize_id);
                        responseBody = http.doGet(sb.toString());
                    } catch (IOException e) {
                    }
                    return responseBody;
                }

                @Override
                protected void onPostExecute(String response) {

                    // A null body covers both an IOException and a failed GET; the server error
                    // dialog finishes the activity when dismissed.
                    if (response == null) {
                        showServerErrorDialog();
                        return;
                    }

                    // The cached prefecture list decides the path: when it is null or empty, the
                    // prefecture and city lists are downloaded first and the prize response waits
                    // in mResponse; otherwise the form is built at once.
                    mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();

                    if (mPrefList == null || mPrefList.size() == 0) {
                        mResponse = response;
                        loadPrefData();
                    } else {
                        initForm(response);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Routes a pick by API level. From API 33 the system photo picker is used and no storage
     * permission is requested; below that, READ_EXTERNAL_STORAGE must be granted first, and the
     * permission request reuses the pick code so onRequestPermissionsResult can resume the same
     * pick.
     */
    private void checkStoragePermission(int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and up the photo picker must be available; when it is not, a toast is
            // shown and no pick happens.
            if(ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())){
                if (requestCode == MOVIE_FILE_CODE) {
                    photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                            .build());
                } else if (requestCode == PHOTO_FILE_CODE) {
                    photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                }
            } else {
                // Photo Pickerがサポートされていない場合はメッセージを出すだけ
                Toast.makeText(this,"この端末によるファイル選択(Photo Picker)はご利用できません。",Toast.LENGTH_SHORT).show();
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == MOVIE_FILE_CODE) {
                pickMovieFromGallery();
            } else if (requestCode == PHOTO_FILE_CODE) {
                pickPhotoFromGallery();
            }
        } else {
            if (requestCode == MOVIE_FILE_CODE) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MOVIE_FILE_CODE);
            } else if (requestCode == PHOTO_FILE_CODE) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PHOTO_FILE_CODE);
            }
        }
    }

    /**
     * Used for load failures; OK finishes the activity because the form cannot be built without
     * the prize and area data.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrizeFormActivity.this);
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.msg_network_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Shown when storage permission is denied; dismissing it leaves the form as it was.
     */
    private void showPermissionErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrizeFormActivity.this);
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.msg_read_permission_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Fetches the prefecture list, keeps only rows with a non-empty prefcode as {code, name} pairs
     * and stores them in the application model, then chains to loadCityData, which reads that
     * stored list back; a null body or bad JSON ends in the server error dialog.
     */
    private void loadPrefData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager http = new HttpManager();
                String responseBody = null;
                try {
                    responseBody = http.doGet(SpAppURL.GET_PREF_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return responseBody;
            }
            @Override
            protected void onPostExecute(String response) {

                if (response == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(response);
                    ArrayList<String[]> prefList = new ArrayList<>();
                    // Rows without a prefcode are skipped, so list positions count only kept rows.
                    for (int i = 0, length = jsonArray.length();  i < length; i++) {
                        JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                        String prefKey = JSONUtils.optString(jsonObject, "prefcode", "");
                        if (!prefKey.equals("")) {
                            String prefValue = JSONUtils.optString(jsonObject, "prefname", "");
                            String item[] = { prefKey, prefValue };
                            prefList.add(item);
                        }
                    }
                    ((CustomApplication)getApplicationContext()).getModel().setPrefList(prefList);

                    loadCityData();
                } catch (JSONException e) {
                    showServerErrorDialog();
                    return;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches every city at once and, for each prefecture key in SpAppPref.PREF_CODE_INFO, scans
     * the whole array and stores that prefecture's cities in the application model; the work grows
     * as keys times cities.
     */
    private void loadCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager http = new HttpManager();
                String responseBody = null;
                try {
                    responseBody = http.doGet(SpAppURL.GET_CITY_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return responseBody;
            }
            @Override
            protected void onPostExecute(String response) {

                if (response == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    int jsonArrayLength = jsonArray.length();
                    for (String key : SpAppPref.PREF_CODE_INFO.keySet()) {
                        ArrayList<String[]> cityList = new ArrayList<>();
                        for (int i = 0; i < jsonArrayLength; i++) {
                            JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                            String cityKey = JSONUtils.optString(jsonObject, "citycode", "");
                            if (!cityKey.equals("")) {
                                String cityValue = JSONUtils.optString(jsonObject, "cityname", "");
                                String prefKey = key;
                                // A city belongs to a prefecture when its code starts with that
                                // key: a citycode "13101" lands under key "13". substring(0, 2)
                                // needs codes at least two characters long.
                                if (prefKey.equals(cityKey.substring(0, 2))) {
                                    String item[] = { cityKey, cityValue };
                                    cityList.add(item);
                                }
                            }
                        }
                        ((CustomApplication)getApplicationContext()).getModel().setCityList(key, cityList);
                    }

                    // Reads back the list loadPrefData stored; an empty list at this point ends in
                    // the server error dialog instead of an empty form.
                    mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();

                    if (mPrefList == null || mPrefList.size() == 0) {
                        showServerErrorDialog();
                    } else {
                        initForm(mResponse);
                    }

                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Send failure dialog; dismissing it leaves the confirm layout showing so the user can try the
     * send button again.
     */
    private void showSendErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrizeFormActivity.this);
        builder.setTitle(R.string.title_error);
        builder.setMessage("メッセージの送信に失敗しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Shown when the photo branch of onActivityResult cannot decode the chosen file; the previous
     * preview and path stay as they were.
     */
    private void showImageAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrizeFormActivity.this);
        builder.setTitle(R.string.title_warning);
        builder.setMessage("画像の読み込みに失敗しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
    /**
     * Quit confirmation: OK finishes the activity, logging the input-exit event only when leaving
     * from the input layout; Cancel does nothing.
     */
    private void showBackAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrizeFormActivity.this);
        builder.setTitle(R.string.prize_quit_title);
        builder.setMessage(R.string.prize_quit_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (mInputLayout.getVisibility() == View.VISIBLE) {
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("ksb_apply_input_prev", bundle);
                }

                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Shows the joined validation messages with a single OK button that only dismisses the dialog.
     */
    private void showInputAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrizeFormActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Posts the entry JSON as a file part named CT with the filename subscriptionData.txt; the
     * JSON string travels as the task parameter and is turned into bytes with String.getBytes,
     * which uses the platform default charset.
     */
    private void uploadPrizeData(JSONObject object, boolean usePicture) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                HttpManager httpManager = new HttpManager();
                String responseBody = null;
                try {
                    responseBody = httpManager.doFileUpload(SpAppURL.PRIZE_SEND_PRIZE_ENTRY, "CT", "subscriptionData.txt", params[0].getBytes());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return responseBody;
            }

            @Override
            protected void onPostExecute(String response) {

                // Every failure below undoes the early layout switch, bringing back the confirm
                // layout and hiding the result layout before the error dialog.
                if (response == null) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                // Only a responseCode of "0" counts as success; any other value, including a
                // missing code, is treated as a send failure.
                String code = JSONUtils.optString(jsonObject, "responseCode");
                if (!code.equals("0")) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                // With media attached, the server's detail value becomes the projectId that names
                // the cache copies; an empty detail is a failure because no upload name would
                // exist.
                if (usePicture) {
                    String detail = JSONUtils.optString(jsonObject, "detail");
                    if (detail.equals("")) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    // uploadPhoto only starts an AsyncTask whose onPostExecute runs later on this
                    // same main thread, so both flags are set before either upload callback can
                    // test them.
                    mUploadingPhoto = false;
                    mUploadingMovie = false;
                    boolean uploadPhoto = !StringUtils.isEmptyTrm(mPhotoFilePath);
                    boolean uploadMovie = !StringUtils.isEmptyTrm(mMovieFilePath);
                    if (uploadPhoto) {
                        mUploadingPhoto = true;
                        uploadPhoto(detail, PHOTO_FILE_CODE);
                    }
                    if (uploadMovie) {
                        mUploadingMovie = true;
                        uploadPhoto(detail, MOVIE_FILE_CODE);
                    }
                } else {
                    // Without media the entry is complete as soon as the JSON post succeeds.
                    setCompleted();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object.toString());
    }

    /**
     * Credits points of type "5" for this prize through the base class and logs the end event,
     * then either opens the gacha web page and finishes, or turns the result layout into its
     * completed state and reveals the exit button.
     */
    private void setCompleted() {

        super.callPointAddApiWithType("5", mPrize_id);

        Bundle bundle = new Bundle();
        mAnalytics.logEvent("ksb_apply_end", bundle);

        if ("1".equals(use_gacha)) {

            SharedPreferences pref = SpAppPref.getPref(PrizeFormActivity.this);
            String id = pref.getString("USER_ID", "");
            String user_name = pref.getString("POINT_USER_NAME", "");

            // The user id and name are Uri-encoded because they go into query parameters; gacha_id
            // is an int and is appended as is.
            StringBuilder uri = new StringBuilder();
            uri.append(SpAppURL.URL_GACHA_PLAY);
            uri.append("?gacha_id=");
            uri.append(gacha_id);
            uri.append("&uuid=");
            uri.append(Uri.encode(id));
            uri.append("&user_name=");
            uri.append(Uri.encode(user_name));

            Intent intent = new Intent(PrizeFormActivity.this, WebGachaActivity.class);
            intent.putExtra("url", uri.toString());
            startActivity(intent);
            finish();
        } else {
            // The result layout was already showing its sending state; these lines swap its
            // heading, image and note to the completed versions.
            TextView resultTop = (TextView)findViewById(R.id.prize_result_top);
            resultTop.setText(R.string.prize_end_top2);

            ImageView result = (ImageView)findViewById(R.id.prize_result_state);
            result.setImageResource(R.drawable.send_complete);

            TextView textView = (TextView) findViewById(R.id.prize_result_note);
            textView.setText(R.string.prize_end_2);

            findViewById(R.id.prize_result_btn_exit).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the chosen media into the cache under the server's detail name, then uploads that
     * copy as a movie or picture part. A failed copy restores the confirm layout and shows the
     * send error without making a request.
     */
    private void uploadPhoto(final String projectId, final int fileCode) {
        if (!saveTempPhoto(projectId, fileCode)) {
            mConfirmLayout.setVisibility(View.VISIBLE);
            mResultLayout.setVisibility(View.GONE);
            showSendErrorDialog();
            return;
        }
        // The temp path is read only after saveTempPhoto returns, because saveTempPhoto is what
        // assigns it.
        String filePath = (fileCode == MOVIE_FILE_CODE) ? mMovieFilePathTemp : mPhotoFilePathTemp;
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpManager httpManager = new HttpManager();
                String responseBody = null;
                try {
                    responseBody = httpManager.doFileUpload(SpAppURL.PRIZE_UPLOAD_PRIZE_PIC, (fileCode == MOVIE_FILE_CODE) ? "movie" : "picture", params[0]);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return responseBody;
            }
            @Override
            protected void onPostExecute(String response) {

                if (response == null) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                JSONObject jsonObject = null;
                try {
                    // The upload response is a JSON array whose first object carries responseCode;
                    // an empty array counts as a failure just like a non-zero code.
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() == 0) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    jsonObject = (JSONObject)jsonArray.get(0);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                String code = JSONUtils.optString(jsonObject, "responseCode");
                if (!code.equals("0")) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                // Each callback clears only its own flag; when the other upload is still running
                // the completion waits for it.
                if (fileCode == MOVIE_FILE_CODE) {
                    mUploadingMovie = false;
                } else {
                    mUploadingPhoto = false;
                }
                if (!mUploadingPhoto && !mUploadingMovie) {
                    setCompleted();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
    }

    /**
     * Builds the cache path as cacheDir/projectId.ext, e.g. detail "1234" with file name
     * "default.jpg" gives "1234.jpg" in the cache directory, then streams the source into it in 4
     * KB chunks. Returns false when opening, copying or closing fails.
     */
    private boolean saveTempPhoto(String projectId, int fileCode) {
        String filePath, loadFilePath;
        if (fileCode == PHOTO_FILE_CODE) {
            mPhotoFilePathTemp = getCacheDir().getAbsolutePath() + '/' + projectId + "." + getExtension(mPhotoFileName);
            filePath = mPhotoFilePathTemp;
            loadFilePath = mPhotoFilePath;
        } else {
            mMovieFilePathTemp = getCacheDir().getAbsolutePath() + '/' + projectId + "." + getExtension(mMovieFileName);
            filePath = mMovieFilePathTemp;
            loadFilePath = mMovieFilePath;
        }

        InputStream inputStream = null;
        ReadableByteChannel readableByteChannel = null;
        FileOutputStream fileOutputStream = null;
        FileChannel fileChannel = null;
        boolean status = true;
        try {
            // From API 29 the stored path is a content Uri string from a picker, opened through
            // the content resolver; below that it is a file path from the MediaStore DATA column,
            // opened directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                inputStream = getContentResolver().openInputStream(Uri.parse(loadFilePath));
            } else {
                inputStream = new FileInputStream(loadFilePath);
            }
            try {
                readableByteChannel = Channels.newChannel(inputStream);
                fileOutputStream = new FileOutputStream(filePath);
                fileChannel = fileOutputStream.getChannel();
                // flip switches the buffer from filling to draining before the write, and clear
                // readies it for the next read; read returns -1 only at end of stream.
                ByteBuffer byteBuffer = ByteBuffer.allocate(4096);
                while (readableByteChannel.read(byteBuffer) != -1) {
                    byteBuffer.flip();
                    fileChannel.write(byteBuffer);
                    byteBuffer.clear();
                }
            } catch (IOException e) {
                status = false;
            } finally {
                // Each resource is closed in its own try so one failure does not skip the rest;
                // any close failure also marks the copy as failed.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        status = false;
                    }
                }
                if (readableByteChannel != null) {
                    try {
                        readableByteChannel.close();
                    } catch (IOException e) {
                        status = false;
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        status = false;
                    }
                }
                if (fileChannel != null) {
                    try {
                        fileChannel.close();

                    } catch (IOException e) {
                        status = false;
                    }
                }
            }
        } catch (FileNotFoundException e2) {
            status = false;
        }
        return status;
    }

    /**
     * Handles a Uri from the photo picker or GetContent: records the Uri string as the path,
     * derives a file name for the extension, decodes a preview and puts it in both previews. A
     * null Uri means the pick was cancelled and nothing changes.
     */
    private void selectPhoto(Uri result) {
        if (result != null) {
            String[] filePathColumn = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE };
            Cursor cursor = getContentResolver().query(result, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex1 = cursor.getColumnIndex(filePathColumn[0]);
            String mimeType = cursor.getString(cursor.getColumnIndex(filePathColumn[1]));
            mPhotoFilePath = result.toString();
            // When the MIME type is a key of IMAGE_MAP the name becomes "default." plus the mapped
            // extension, so the extension follows the content type; otherwise the provider's
            // display name is used as it is.
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFileName = cursor.getString(columnIndex1);
            }
            cursor.close();
            try {
                InputStream inputStream = getContentResolver().openInputStream(result);
                Bitmap bitmap =  null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the dimensions; it consumes the stream, so the
                // stream is reopened for the real decode in both branches.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                // Scale compares the image with the size budget, e.g. an image 1900 wide against a
                // budget of 200 gives 9.5.
                float scaleX = (float)options.outWidth / (mWindowWidth - 60);
                float scaleY = (float)options.outHeight / (mWindowHeight - 60);
                if (scaleX > 2 && scaleY > 2) {
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    float f = Math.min(scaleX, scaleY);
                    // Picks the largest power of two not above the smaller scale: with f = 9.5 the
                    // loop sets 2, 4 and then 8, and stops at 16. Subsampling happens only when
                    // both scales exceed 2, otherwise the image is decoded at full size.
                    for (int n = 2; n <= Math.floor(f); n = n * 2) {
                        o2.inSampleSize = n;
                    }
                    inputStream.close();
                    inputStream = getContentResolver().openInputStream(result);
                    bitmap = BitmapFactory.decodeStream(inputStream, null, o2);
                    inputStream.close();
                } else {
                    inputStream.close();
                    inputStream = getContentResolver().openInputStream(result);
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
                try {
                    // Applies the rotation needed for the image's orientation; on IOException the
                    // unrotated bitmap is still shown.
                    bitmap = BitmapUtils.rotateImageIfRequired(bitmap, PrizeFormActivity.this, result);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                mPhotoImg.setImageBitmap(bitmap);
                mPhotoImg_confirm.setImageBitmap(bitmap);
                mThumbLayout.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                // The path and name fields were set before this try, so they keep the new pick
                // even when the preview cannot be decoded.
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Handles a video Uri the same way as selectPhoto, but builds the preview from a frame near
     * one second in, resized to fit the budget while keeping the aspect ratio.
     */
    private void selectVideo(Uri result) {
        if (result != null) {
            String[] filePathColumn = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE };
            Cursor cursor = getContentResolver().query(result, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex1 = cursor.getColumnIndex(filePathColumn[0]);
            // Only columns 0 and 2 are read: display name and MIME type. The extension comes from
            // VIDEO_MAP when the type is known, as for photos.
            int columnIndex2 =  cursor.getColumnIndex(filePathColumn[2]);
            // The URI the picker returned is kept, because it carries the read grant.
            mMovieFilePath = result.toString();
            String mimeType = cursor.getString(columnIndex2);
            if (MyMimeTypeUtils.VIDEO_MAP.containsKey(mimeType)) {
                mMovieFileName = "default." + MyMimeTypeUtils.VIDEO_MAP.get(mimeType);
            } else {
                mMovieFileName = cursor.getString(columnIndex1);
            }
            cursor.close();
            Bitmap bitmap = null;
            // Starting budget for the preview; one side is then recomputed from the frame's aspect
            // ratio.
            int width = mWindowWidth - 60;
            int height = mWindowHeight - 60;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getApplicationContext(), Uri.parse(mMovieFilePath));
                // Asks for the sync frame closest to one second; the time argument is in
                // microseconds.
                bitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                // For a 1920x1080 frame the ratio is about 1.78, so the width stays at the budget
                // and the height becomes width / 1.78; a portrait or square frame keeps the height
                // and scales the width.
                float bitmapRatio = (float)bitmapWidth / (float)bitmapHeight;
                if (bitmapWidth > bitmapHeight) {
                    height = Math.round(width / bitmapRatio);
                } else {
                    width = Math.round(height * bitmapRatio);
                }
                // On API 33 and up the resolver's loadThumbnail builds the preview at the computed
                // size and replaces the frame, and the frame is kept if it throws; below that, the
                // frame is scaled with a matrix to the same size.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    try {
                        bitmap = getContentResolver().loadThumbnail(result, new Size(width, height), null);
                    } catch (IOException e) {
                    }
                } else {
                    Matrix matrix = new Matrix();
                    matrix.postScale(width / (float)bitmapWidth, height / (float) bitmapHeight);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // release runs in finally so the retriever's native resources are freed on
                    // every path.
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            mMovieImg.setImageBitmap(bitmap);
            mMovieImg_confirm.setImageBitmap(bitmap);
            mMovieThumbLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 29 uses GetContent with a video MIME filter, whose callback goes to selectVideo;
     * below that, ACTION_PICK starts and the result arrives in onActivityResult under
     * MOVIE_FILE_CODE.
     */
    private void pickMovieFromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetMovieContent.launch("video/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, MOVIE_FILE_CODE);
        }
    }

    /**
     * Photo counterpart of pickMovieFromGallery: GetContent with an image filter from API 29,
     * ACTION_PICK below, with results going to selectPhoto or onActivityResult.
     */
    private void pickPhotoFromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetPhotoContent.launch("image/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, PHOTO_FILE_CODE);
        }
    }

    /**
     * Receives the ad activity's result and the ACTION_PICK results from pickPhotoFromGallery and
     * pickMovieFromGallery; the photo picker and GetContent results arrive through their launchers
     * instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_KOUKOKU_CODE) {

            if (resultCode == RESULT_OK) {
                hasKoukokuFinished = true;
            } else if (resultCode == RESULT_CANCELED) {
                mInputLayout.setVisibility(View.VISIBLE);
                mConfirmLayout.setVisibility(View.GONE);
            }

        } else if (requestCode == PHOTO_FILE_CODE || requestCode == MOVIE_FILE_CODE) {
            // A cancelled or failed pick leaves the earlier selection untouched.
            if (resultCode != RESULT_OK) {
                return;
            }
            Bitmap bitmap = null;
            Bitmap pickedBitmap = null;

            try {
                pickedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), null);
            } catch (Exception ex) {

            }

            if(data == null && (pickedBitmap == null || pickedBitmap.getByteCount() == 0)){
                return;
            }

            // The DATA column gives a file system path; this branch stores it as both path and
            // file name, and getExtension later takes the text after its last dot.
            String[] filePathColumn = { MediaStore.MediaColumns.DATA };
            Cursor cursor = null;
            if(data == null && pickedBitmap.getByteCount() != 0){
                cursor = getContentResolver().query(null, filePathColumn, null, null, null);
            } else {
                //選択したファイルのURIを得る
                Uri uri = data.getData();
                cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            }
            cursor.moveToFirst();
            //ファイルのパスを取得する
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();

            if (requestCode == MOVIE_FILE_CODE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // Thumbnail budget from the xdpi and ydpi fields less 60; loadThumbnail
                        // treats the size as a hint for the returned bitmap.
                        int budgety = mWindowWidth - 60;
                        int budgetx = mWindowHeight - 60;
                        bitmap = getApplicationContext().getContentResolver().loadThumbnail(Uri.parse(filePath), new Size(budgety, budgetx), null);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(),e);
                    }
                } else {
                    // Below API 29 the thumbnail comes from ThumbnailUtils using the file path, at
                    // MINI_KIND size.
                    bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                // Photo sizing example: with density 3 and a 1080-pixel screen, target width is
                // min(ceil(3 × 240), 1080 − ceil(3 × 20)) = min(720, 1020) = 720, and the target
                // height is 720 × height/width, rounded up.
                float ratio = (float)options.outHeight / options.outWidth;
                int image_width = 240;
                int budge = (int) Math.ceil(mDensity * 20);

                int targetwidth = Math.min((int) Math.ceil(mDensity * image_width), mWidth - budge);
                int targetheight = (int) Math.ceil(targetwidth * ratio);
                options.inJustDecodeBounds = false;
                if (options.outWidth > targetwidth) {
                    // Integer division floors the sample size: a 4000-wide image with target 720
                    // gives 4000 / 720 = 5, and the decode is then scaled to exactly 720 wide.
                    options.inSampleSize = (int) Math.floor(options.outWidth / targetwidth);
                    // The previous full-size decode is recycled before being replaced so two large
                    // bitmaps are not held at once.
                    if (mSourceBitmap != null) {
                        mSourceBitmap.recycle();
                    }
                    mSourceBitmap = BitmapFactory.decodeFile(filePath, options);
                    if (mSourceBitmap == null) {
                        showImageAlertDialog();
                        return;
                    }

                    // createScaledBitmap forces the exact target size; filtering is off, which
                    // trades smoothness for speed.
                    bitmap = Bitmap.createScaledBitmap(mSourceBitmap, targetwidth, targetheight, false);
                } else {
                    // Images already narrower than the target are decoded at full size with no
                    // scaling.
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                    if (bitmap == null) {
                        showImageAlertDialog();
                        return;
                    }
                }
            }
            try {
                bitmap = BitmapUtils.rotateImageIfRequired(bitmap, PrizeFormActivity.this, filePath);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // Stores the path for validation and upload, and the same string as the name so
            // saveTempPhoto can take its extension.
            if (requestCode == PHOTO_FILE_CODE) {
                mPhotoFilePath = filePath;
                mPhotoFileName = filePath;
                mPhotoImg.setImageBitmap(bitmap);
                mPhotoImg_confirm.setImageBitmap(bitmap);
                mThumbLayout.setVisibility(View.VISIBLE);
            } else {
                mMovieFilePath = filePath;
                mMovieFileName = filePath;

                mMovieImg.setImageBitmap(bitmap);
                mMovieImg_confirm.setImageBitmap(bitmap);
                mMovieThumbLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns the prize JSON into the visible form. Each optional section reads use_x, reads
     * require_x only when used, switches labels to their required wording, shows the input and
     * confirm rows and pre-fills from saved profile values. A missing or negative id returns
     * before any section is set up; a JSONException shows the server error dialog.
     */
    private void initForm(String response) {
        if (response == null) {
            return;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            int id = jsonObject.optInt("id", -1);
            if (id < 0) {
                return;
            }

            // The server may send the literal text "null", which is treated the same as an empty
            // filename; the thumbnail is loaded asynchronously by ImageManager.
            String app_img_filename1 = jsonObject.optString("app_img_filename1", "");
            if (!"null".equals(app_img_filename1) && !"".equals(app_img_filename1)) {
                ImageView imageView = (ImageView) findViewById(R.id.prize_cms_thumb1);
                String fileSource = SpAppURL.PRIZE_THUMB_DIR + app_img_filename1;
                new ImageManager(imageView).execute(fileSource);
                findViewById(R.id.prize_cms_thumb_layout1).setVisibility(View.VISIBLE);
            }

            // The description layout is shown when any of the description, link or second link is
            // present; each child view is revealed only for its own non-empty value.
            String desc = jsonObject.optString("viewtext", "");
            String link = jsonObject.optString("link_url", "");
            String link2 = jsonObject.optString("link_url2", "");
            if (link2 == null || "null".equals(link2)) {
                link2 = "";
            }

            if (!desc.equals("") || !link.equals("") || !link2.equals("")) {
                if (!desc.equals("")) {
                    TextView textView = (TextView) findViewById(R.id.prize_desc);
                    textView.setText(desc);
                    textView.setVisibility(View.VISIBLE);
                }
                if (!link.equals("")) {
                    String label = jsonObject.optString("link_label", "");
                    // Builds an anchor tag. Without a label the link text is the URL,
                    // HTML-escaped; a label is inserted as given, so markup in it is rendered by
                    // fromHtml.
                    StringBuilder url = new StringBuilder();
                    url.append("<a href=\"");
                    url.append(link);
                    url.append("\">");
                    if (label.equals("")) {
                        url.append(Html.escapeHtml(link));
                    } else {
                        url.append(label);
                    }
                    url.append("</a>");
                    Spanned spanned = null;
                    // The flags overload of fromHtml exists from API 24; older devices use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        spanned = Html.fromHtml(url.toString(), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        spanned = Html.fromHtml(url.toString());
                    }
                    TextView textView = (TextView) findViewById(R.id.prize_link);
                    textView.setText(spanned);
                    // LinkMovementMethod makes the anchor tappable; without it the span is drawn
                    // but taps do nothing.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setVisibility(View.VISIBLE);
                }
                if (!link2.equals("")) {
                    String label2 = jsonObject.optString("link_label2", "");
                    // As with other server strings, a literal "null" label counts as no label, so
                    // the escaped URL is shown.
                    if ("null".equals(label2)) {
                        label2 = "";
                    }
                    StringBuilder url2 = new StringBuilder();
                    url2.append("<a href=\"");
                    url2.append(link2);
                    url2.append("\">");
                    if (label2.equals("")) {
                        url2.append(Html.escapeHtml(link2));
                    } else {
                        url2.append(label2);
                    }
                    url2.append("</a>");
                    Spanned spanned2 = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        spanned2 = Html.fromHtml(url2.toString(), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        spanned2 = Html.fromHtml(url2.toString());
                    }
                    TextView textView = (TextView) findViewById(R.id.prize_link2);
                    textView.setText(spanned2);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setVisibility(View.VISIBLE);
                }
                findViewById(R.id.prize_desc_layout).setVisibility(View.VISIBLE);
            }

            //title settings
            String title = jsonObject.optString("title");
            // optString returns an empty string for a missing title, so the title rows stay
            // hidden; a present title is shown on both input and confirm screens.
            if(!title.equals("")) {
                TextView tv = findViewById(R.id.prize_title);
                tv.setText(title);
                findViewById(R.id.prize_title_layout).setVisibility(View.VISIBLE);

                tv = findViewById(R.id.prize_confirm_title);
                tv.setText(title);
                findViewById(R.id.prize_confirm_title_layout).setVisibility(View.VISIBLE);
            }

            SharedPreferences pref = SpAppPref.getPref(PrizeFormActivity.this);
            //郵便番号、都道府県、市町村、町名・番地、建物名や番号
            initSpinner_area();
            mUse_address = jsonObject.optInt("use_address", 0);
            if (mUse_address != 0) {
                mRequire_address = jsonObject.optInt("require_address", 0);
                if (mRequire_address != 0) {
                    TextView labelZipcode = (TextView) findViewById(R.id.prize_label_zipcode);
                    labelZipcode.setText(R.string.prize_zipcode_req);
                    TextView labelZipcodeConfirm = (TextView) findViewById(R.id.prize_confirm_label_zipcode);
                    labelZipcodeConfirm.setText(R.string.prize_zipcode_req);
                    TextView labelAddr = (TextView) findViewById(R.id.prize_label_addr);
                    labelAddr.setText(R.string.prize_addr_req);
                    TextView labelAddrConfirm = (TextView) findViewById(R.id.prize_confirm_label_addr);
                    labelAddrConfirm.setText(R.string.prize_addr_req);
                    EditText editCity = (EditText) findViewById(R.id.prize_city_edit);
                    editCity.setHint(R.string.prize_addr_city_req);
                    EditText editTown = (EditText) findViewById(R.id.prize_town_edit);
                    editTown.setHint(R.string.prize_addr_town_req);
                }

                findViewById(R.id.prize_zip_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_zip_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_addr_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_addr_layout).setVisibility(View.VISIBLE);
                // Pre-fills the zip code from the saved profile; an empty saved value leaves the
                // field as it is.
                String zipCode = pref.getString("ZIP_CODE", "");
                if (!zipCode.equals("")) {
                    mZipcodeText.setText(zipCode);
                }
                String prefCode = pref.getString("PREF_CODE", "");
                if (!prefCode.equals("")) {
                    // The saved prefecture code becomes a zero-based position, e.g. "13" gives
                    // position 12, which must match both the spinner order and the city adapter
                    // keys.
                    int prefIndex = NumberUtils.parseIntSafely(prefCode, 1) - 1;
                    // With a city list for that prefecture, the saved city code is looked up by
                    // key and selected; with none, the saved city text goes into the free-text
                    // field.
                    if (mCityAdapterMap.containsKey(prefIndex)) {
                        PairAdapter cityAdapter = mCityAdapterMap.get(prefIndex);
                        setSpinner(mSpinner_city, cityAdapter);
                        String cityCode = pref.getString("CITY_CODE", "");
                        if (!cityCode.equals("")) {
                            for (int i = 0; i < cityAdapter.getCount(); i++) {
                                KeyValuePair keyValuePair= cityAdapter.getItem(i);
                                if (cityCode.equals(keyValuePair.getKey())) {
                                    mSpinner_city.setSelection(i);
                                    break;
                                }
                            }
                        }
                    } else {
                        String city = pref.getString("CITY", "");
                        if (!city.equals("")) {
                            mCityText.setText(city);
                        }
                    }

                    // The prefecture is selected after the city spinner already holds the matching
                    // adapter, so when the prefecture listener fires it sees the same adapter and
                    // keeps the chosen city instead of resetting it to the placeholder.
                    mSpinner_pref.setSelection(prefIndex);
                }
                String town = pref.getString("TOWN", "");
                if (!town.equals("")) {
                    mTownText.setText(town);
                }
                String room = pref.getString("ROOM", "");
                if (!room.equals("")) {
                    mRoomText.setText(room);
                }
            }
            /******** 氏名 *******/
            mUse_name = jsonObject.optInt("use_name", 0);
            if (mUse_name != 0) {
                mRequire_name = jsonObject.optInt("require_name", 0);
                if (mRequire_name != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_name);
                    label.setText(R.string.prize_name_req);
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_name);
                    labelConfirm.setText(R.string.prize_name_req);
                }
                findViewById(R.id.prize_name_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_name_layout).setVisibility(View.VISIBLE);
                // The name field is pre-filled from the profile's USER_NAME; furigana, keyword and
                // impression have no saved value to pre-fill.
                String name = pref.getString("USER_NAME", "");
                if (!name.equals("")) {
                    mNameText.setText(name);
                }
            }
            /******** フリガナ *******/
            mUse_furigana = jsonObject.optInt("use_furigana", 0);
            if (mUse_furigana != 0) {
                mRequire_furigana = jsonObject.optInt("require_furigana", 0);
                if (mRequire_furigana != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_furigana);
                    label.setText(R.string.prize_furigana_req);
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_furigana);
                    labelConfirm.setText(R.string.prize_furigana_req);
                }
                findViewById(R.id.prize_furigana_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_furigana_layout).setVisibility(View.VISIBLE);
            }
            /******** 番組紹介ハンドルネーム *******/
            mUse_nickname = jsonObject.optInt("use_nickname", 0);
            if (mUse_nickname != 0) {
                mRequire_nickname = jsonObject.optInt("require_nickname", 0);
                if (mRequire_nickname != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_nickname);
                    label.setText(R.string.prize_nickname_req);
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_nickname);
                    labelConfirm.setText(R.string.prize_nickname_req);
                }
                findViewById(R.id.prize_nickname_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_nickname_layout).setVisibility(View.VISIBLE);
                // The nickname field is pre-filled from the profile's CONTRIBUTION_NAME value.
                String contributionName = pref.getString("CONTRIBUTION_NAME", "");
                if (!contributionName.equals("")) {
                    mNicknameText.setText(contributionName);
                }
            }
            /******** 年齢 *******/
            mUse_age = jsonObject.optInt("use_age", 0);
            if (mUse_age != 0) {
                mRequire_age = jsonObject.optInt("require_age", 0);
                if (mRequire_age != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_age);
                    label.setText(R.string.prize_age_req);
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_age);
                    labelConfirm.setText(R.string.prize_age_req);
                }
                // The age spinner is only created here, which is why every reader of mSpinner_age
                // checks it for null.
                initSpinner_age();
                findViewById(R.id.prize_age_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_age_layout).setVisibility(View.VISIBLE);
            }
            /******** 性別 *******/
            mUse_sex = jsonObject.optInt("use_sex", 0);
            if (mUse_sex != 0) {
                mRequire_sex = jsonObject.optInt("require_sex", 0);
                if (mRequire_sex != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_gender);
                    label.setText(R.string.prize_gender_req);
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_gender);
                    labelConfirm.setText(R.string.prize_gender_req);
                }
                // Gender spinner creation also preselects the saved gender; it stays null when the
                // form does not ask for gender.
                initSpinner_gender();
                findViewById(R.id.prize_gender_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_gender_layout).setVisibility(View.VISIBLE);
            }
            /******** 携帯のメールアドレス *******/
            mUse_mailaddress = jsonObject.optInt("use_mailaddress", 0);
            if (mUse_mailaddress != 0) {
                mRequire_mailaddress = jsonObject.optInt("require_mailaddress", 0);
                if (mRequire_mailaddress != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_mail);
                    label.setText(R.string.prize_mail_req);
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_mail);
                    labelConfirm.setText(R.string.prize_mail_req);
                }
                findViewById(R.id.prize_mail_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_mail_layout).setVisibility(View.VISIBLE);
                // Mail and telephone fields are pre-filled from the saved profile when a value
                // exists.
                String mail = pref.getString("MAIL", "");
                if (!mail.equals("")) {
                    mMailText.setText(mail);
                }
            }
            /******** 電話番号 *******/
            mUse_tel = jsonObject.optInt("use_tel", 0);
            if (mUse_tel != 0) {
                mRequire_tel = jsonObject.optInt("require_tel", 0);
                if (mRequire_tel != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_tel);
                    label.setText(R.string.prize_tel_req);
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_tel);
                    labelConfirm.setText(R.string.prize_tel_req);
                }
                findViewById(R.id.prize_tel_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_tel_layout).setVisibility(View.VISIBLE);
                String tel = pref.getString("TEL", "");
                if (!tel.equals("")) {
                    mTelText.setText(tel);
                }
            }
            /******** 血液型 *******/
            mUse_blood = jsonObject.optInt("use_blood", 0);
            if (mUse_blood != 0) {
                mRequire_blood = jsonObject.optInt("require_blood", 0);
                if (mRequire_blood != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_blood);
                    label.setText(R.string.prize_blood_req);
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_blood);
                    labelConfirm.setText(R.string.prize_blood_req);
                }
                // The blood spinner is created only when the field is used, with a blank first row
                // so nothing is chosen by default.
                initSpinner_blood();
                findViewById(R.id.prize_blood_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_blood_layout).setVisibility(View.VISIBLE);
            }
            /******** キーワード *******/
            mUse_keyword = jsonObject.optInt("use_keyword", 0);
            if (mUse_keyword != 0) {
                mRequire_keyword = jsonObject.optInt("require_keyword", 0);
                if (mRequire_keyword != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_keyword);
                    label.setText(R.string.prize_keyword_req);
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_keyword);
                    labelConfirm.setText(R.string.prize_keyword_req);
                }
                findViewById(R.id.prize_keyword_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_keyword_layout).setVisibility(View.VISIBLE);
            }
            /******** プレゼント *******/
            mUse_present = jsonObject.optInt("use_present", 0);
            if (mUse_present != 0) {
                // The present label is the server's present_name with a required or optional
                // suffix, and the validation prompt quotes the same label.
                String tmp = JSONUtils.optString(jsonObject ,"present_name", "");
                String label;
                mRequire_present = jsonObject.optInt("require_present", 0);
                if (mRequire_present != 0) {
                    label = tmp + "（必須）";
                } else {
                    label = tmp + "（任意）";
                }
                TextView titleView = (TextView) findViewById(R.id.prize_present_text);
                titleView.setText(label);
                TextView titleConfirm = (TextView) findViewById(R.id.prize_confirm_present_text);
                titleConfirm.setText(label);
                ArrayList<String> keyList = new ArrayList<>();
                ArrayList<String> valueList = new ArrayList<>();
                // getJSONArray throws when "present" is missing, which ends initForm in the server
                // error dialog.
                JSONArray dataArray = jsonObject.getJSONArray("present");
                int dataCount = dataArray.length();
                JSONObject object;
                for (int i = 0; i < dataCount; i++) {
                    object = (JSONObject)dataArray.get(i);
                    String presentNo = JSONUtils.optString(object, "present_no");
                    // Options with an empty present_no are skipped, so keyList and valueList stay
                    // parallel.
                    if (!presentNo.equals("")) {
                        String presentName = JSONUtils.optString(object, "present_name");
                        keyList.add(presentNo);
                        valueList.add(presentName);
                    }
                }
                initSpinner_present(keyList, valueList);
                findViewById(R.id.prize_present_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_present_layout).setVisibility(View.VISIBLE);
            }

            // SurveyList is built from the same JSON with both containers, after the fixed
            // sections and before impression, which matches the order of its error message in
            // validation.
            mSurveyList = new SurveyList(
                    this, jsonObject, customSurveyInputBase, customSurveyConfirmBase, mDensity);
            if (mSurveyList.getUse()) {
                customSurveyInputBase.setVisibility(View.VISIBLE);
                customSurveyConfirmBase.setVisibility(View.VISIBLE);
            }

            /******** インプレッション用 *******/
            mUse_impression = jsonObject.optInt("use_impression", 0);
            if (mUse_impression != 0) {
                String tmp = JSONUtils.optString(jsonObject, "impression_title", "");
                String label;
                mRequire_impression = jsonObject.optInt("require_impression", 0);
                if (mRequire_impression != 0) {
                    label = tmp + "（必須）";
                } else {
                    label = tmp + "（任意）";
                }
                TextView titleView = (TextView) findViewById(R.id.prize_impression_text);
                titleView.setText(label);
                TextView titleConfirm = (TextView) findViewById(R.id.prize_confirm_impression_text);
                titleConfirm.setText(label);
                findViewById(R.id.prize_impression_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_impression_layout).setVisibility(View.VISIBLE);
            }
            // Photo and movie sections show their picker buttons only when used; the movie label
            // uses inline text while the other labels use string resources.
            mUse_pic = jsonObject.optInt("use_pic", 0);
            if (mUse_pic != 0) {
                mRequire_pic = jsonObject.optInt("require_pic", 0);
                if (mRequire_pic != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_photo);
                    label.setText(R.string.prize_photo_req);
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_photo);
                    labelConfirm.setText(R.string.prize_photo_req);
                }
                findViewById(R.id.prize_photo_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_photo_btn_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_photo_layout).setVisibility(View.VISIBLE);
            }
            mUse_movie = jsonObject.optInt("use_movie", 0);
            if (mUse_movie != 0) {
                mRequire_movie = jsonObject.optInt("require_movie", 0);
                if (mRequire_movie != 0) {
                    TextView label = (TextView) findViewById(R.id.prize_label_movie);
                    label.setText("動画（必須）");
                    TextView labelConfirm = (TextView) findViewById(R.id.prize_confirm_label_movie);
                    labelConfirm.setText("動画（必須）");
                }
                findViewById(R.id.prize_movie_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_movie_btn_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_movie_layout).setVisibility(View.VISIBLE);
            }

            // Buttons are revealed last, so they appear only when parsing got through every
            // section above.
            View btnLayout = findViewById(R.id.prize_btn_layout);
            btnLayout.setVisibility(View.VISIBLE);

            mUseKoukoku = jsonObject.optString("use_koukoku", "0");
            mKoukokuTiming = jsonObject.optString("koukoku_timing", "0");
            // The notice is shown for the same flag combination that the confirm handler checks.
            if ("1".equals(mUseKoukoku) && "0".equals(mKoukokuTiming)) {
                TextView koukoku = (TextView)findViewById(R.id.prize_koukoku);
                koukoku.setVisibility(View.VISIBLE);
            }

            // Optional free text is shown only when use_free_text is exactly "1".
            if ("1".equals(jsonObject.optString("use_free_text", "0"))) {
                TextView texto = (TextView)findViewById(R.id.prize_free_text);
                texto.setVisibility(View.VISIBLE);
                texto.setText(jsonObject.optString("free_text", ""));
            }
            // use_gacha defaults to an empty string here; only "1" changes setCompleted's
            // behaviour.
            use_gacha = jsonObject.optString("use_gacha", "");
            gacha_id = jsonObject.optInt("gacha_id", 0);

        } catch (JSONException ex) {
            showServerErrorDialog();
        }
    }

    /**
     * Builds the present spinner with a blank first row, so nothing is chosen by default; keyList
     * and valueList are parallel, each row pairing present_no with present_name.
     */
    private void initSpinner_present(ArrayList<String> keyList, ArrayList<String> valueList) {
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("",""));
        for (int i = 0; i < keyList.size(); i++) {
            String key = keyList.get(i);
            String value = valueList.get(i);
            adapter.add(new KeyValuePair(key, value));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_present = (Spinner) findViewById(R.id.prize_present_sp);
        mSpinner_present.setAdapter(adapter);
        mSpinner_present.setSelection(0);
        mSpinner_present.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds the blood spinner from the parallel label and key arrays behind a blank first row,
     * selected by default.
     */
    private void initSpinner_blood() {
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("",""));
        int size = BLOOD_LIST.length;
        for (int i = 0; i < size; i++) {
            adapter.add(new KeyValuePair(BLOOD_LIST_KEY[i], BLOOD_LIST[i]));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_blood = (Spinner) findViewById(R.id.prize_blood_sp);
        mSpinner_blood.setAdapter(adapter);
        mSpinner_blood.setSelection(0);
        mSpinner_blood.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the gender spinner from GenderType.getList with no blank row added here, then
     * preselects the saved GENDER_KEY. ArrayAdapter.getPosition finds the item through equals, so
     * the pair from getKeyValuePair must compare equal to the one in the list.
     */
    private void initSpinner_gender() {
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.addAll(GenderType.getList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_gender = (Spinner) findViewById(R.id.prize_gender_sp);
        mSpinner_gender.setAdapter(adapter);
        mSpinner_gender.setSelection(0);
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        SharedPreferences pref = SpAppPref.getPref(PrizeFormActivity.this);
        String key = pref.getString("GENDER_KEY", "");
        if (!StringUtils.isEmptyTrm(key)) {
            KeyValuePair keyValuePair = GenderType.getKeyValuePair(key);
            if (keyValuePair != null) {
                int position = adapter.getPosition(keyValuePair);
                mSpinner_gender.setSelection(position);
            }
        }
    }

    /**
     * Rows are a blank entry followed by ages 0 to 125. Because of the blank row, a saved age of
     * 30 selects position 31; an age outside 0 to 125, such as a negative result, leaves the blank
     * row selected.
     */
    private void initSpinner_age() {
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));
        int age = AppModel.getAge(this);
        int position = 0;
        for (int i = 0; i < MAX_AGE_SPINNER; i++) {
            String valueStr = String.valueOf(i);
            adapter.add(new KeyValuePair(valueStr ,valueStr + "歳"));
            if (i == age)
                position = i + 1;
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_age = (Spinner) findViewById(R.id.prize_age_sp);
        mSpinner_age.setAdapter(adapter);
        mSpinner_age.setSelection(position);
        mSpinner_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds the prefecture adapter from mPrefList, one city adapter per PREF_CODE_INFO entry each
     * starting with the 市町村 placeholder, and a listener that swaps between the city spinner and
     * the free-text field as the prefecture changes.
     */
    private void initSpinner_area() {

        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        int count = mPrefList.size();
        for (int i = 0; i < count; i++) {
            String[] item = mPrefList.get(i);
            adapter.add(new KeyValuePair(item[0], item[1]));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_pref = (Spinner) findViewById(R.id.prize_pref_sp);
        mSpinner_pref.setAdapter(adapter);
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Resetting the city adapter only when it differs keeps a city selected by
                // initForm or by the user when the listener fires again for the same prefecture.
                if (mCityAdapterMap.containsKey(position)) {
                    mCityText.setVisibility(View.GONE);
                    mCityText.setText("");
                    if (!mSpinner_city.getAdapter().equals(mCityAdapterMap.get(position))) {
                        setSpinner(mSpinner_city, mCityAdapterMap.get(position));
                    }
                    mSpinner_city.setVisibility(View.VISIBLE);
                } else {
                    // Prefectures with no city adapter hide the spinner, reset it to the first row
                    // and show the free-text field instead.
                    mSpinner_city.setVisibility(View.GONE);
                    mSpinner_city.setSelection(0);
                    mCityText.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each entry maps a prefecture key, used to fetch that prefecture's cities, to an Integer
        // position, used as the key in mCityAdapterMap.
        for (Map.Entry<String, Integer> prefInfo : SpAppPref.PREF_CODE_INFO.entrySet()) {
            PairAdapter cityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
            cityAdapter.add(new KeyValuePair("", "市町村"));
            ArrayList<String[]> cityList = ((CustomApplication) getApplicationContext()).getModel().getCityList(prefInfo.getKey());
            if (cityList != null) {
                for (int i = 0; i < cityList.size(); i++) {
                    String[] item = cityList.get(i);
                    cityAdapter.add(new KeyValuePair(item[0], item[1]));
                }
            }
            cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
            mCityAdapterMap.put(prefInfo.getValue(), cityAdapter);
        }
        mSpinner_city = findViewById(R.id.prize_city_sp);
        // default prefecture position
        PairAdapter initialAdapter = mCityAdapterMap.get(SpAppPref.PREF_POS);
        // The city spinner starts with the adapter for SpAppPref.PREF_POS so it already matches
        // the prefecture selected at the end of this method.
        setSpinner(mSpinner_city, initialAdapter);
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selecting the default prefecture triggers the listener, which keeps the city adapter set
        // above because it is the same one.
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);
    }

    /**
     * Every adapter swap also resets to row 0, the placeholder or blank row, so a stale position
     * from another list is never kept.
     */
    private void setSpinner(Spinner spinner, PairAdapter adapter) {
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    /**
     * Returns every input to its default. The paths become empty strings so required media checks
     * fail again, while file names and temp paths are left as they were and are overwritten on the
     * next pick or upload.
     */
    private void clearData() {
        mPhotoImg.setImageBitmap(null);
        mThumbLayout.setVisibility(View.GONE);
        mPhotoFilePath = "";
        mMovieImg.setImageBitmap(null);
        mMovieThumbLayout.setVisibility(View.GONE);
        mMovieFilePath = "";
        mMailText.setText("");
        mTelText.setText("");
        mNameText.setText("");
        mFuriganaText.setText("");
        mNicknameText.setText("");
        mZipcodeText.setText("");
        // Resetting the prefecture fires the prefecture listener, which may swap the city adapter;
        // the city selection and free text are reset as well.
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);
        mSpinner_city.setSelection(0);
        mCityText.setText("");
        mTownText.setText("");
        mRoomText.setText("");
        mKeywordText.setText("");
        if (mSpinner_blood != null) {
            mSpinner_blood.setSelection(0);
        }
        if (mSpinner_gender != null) {
            mSpinner_gender.setSelection(0);
        }
        if (mSpinner_age != null) {
            mSpinner_age.setSelection(0);
        }
        mImpressionText.setText("");
        if (mSpinner_present != null) {
            mSpinner_present.setSelection(0);
        }
        mSurveyList.clearInput();
    }

    /**
     * Consumes the menu key, and every key-down while the result layout is visible, so Back cannot
     * leave during sending. Back on confirm returns to input with its own event; Back on input
     * asks before quitting. Key-up events pass through.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {

        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || mResultLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("ksb_apply_confirm_prev", bundle);

                    mConfirmLayout.setVisibility(View.GONE);
                    mInputLayout.setVisibility(View.VISIBLE);
                } else {
                    showBackAlertDialog();
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    //拡張子を返すメソッド
    public String getExtension(String fileName) {
        String ext = "";
        //拡張子をファイル名から取得する
        String[] fileNames = fileName.split("\\.");
        ext = fileNames[fileNames.length - 1];
        return ext;
    }

    /**
     * Resumes the pick that asked for permission, using the request code to tell photo from movie;
     * an empty grantResults, as when the request is interrupted, is treated as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PHOTO_FILE_CODE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhotoFromGallery();
                } else {
                    showPermissionErrorDialog();
                }
                break;
            }
            case MOVIE_FILE_CODE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickMovieFromGallery();
                } else {
                    showPermissionErrorDialog();
                }
                break;
            }
        }
    }

    /**
     * Frees the last full-size photo decode before the activity is destroyed; the preview bitmaps
     * are left to the views.
     */
    @Override
    protected void onDestroy() {

        if (mSourceBitmap != null) {
            mSourceBitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * GetContent launchers used by the pick methods from API 29; as checkStoragePermission uses
     * the photo picker from API 33, they serve API 29 to 32 and permission results. Registration
     * as fields happens before the activity starts, as the API requires.
     */
    ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri result) {
            selectPhoto(result);
        }
    });

    ActivityResultLauncher<String> mGetMovieContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri result) {
            selectVideo(result);
        }
    });

}
