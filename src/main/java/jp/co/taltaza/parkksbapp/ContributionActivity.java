/*
 * Runs the form for sending a photo or video to a program. The user picks or captures media, fills
 * in contact, place and shooting-time details, reviews them on a confirm panel, then sends. Three
 * LinearLayouts inside one ScrollView act as the input, confirm and result screens; they are
 * switched by visibility, and dispatchKeyEvent treats the back key according to which one is
 * showing. Prefecture and city lists come from the application model, or are fetched by
 * loadPrefData and then loadCityData, after which inputAuto builds the spinners and fills in
 * stored profile values. Media arrives through Activity Result launchers on newer API levels or
 * through onActivityResult on older ones, and each path records the media Uri, a name whose
 * extension is used, a thumbnail and, for camera captures, time, model and location. Sending
 * copies the media to the cache to read its metadata, uploads the form as JSON, and only when a
 * recordId comes back copies and uploads the media file itself.
 */
package jp.co.taltaza.parkksbapp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import mylib.DateUtils;
import mylib.DisplayUtils;
import mylib.GenderType;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.MyMimeTypeUtils;
import mylib.StringUtils;
import mylib.ViewUtils;
import mylib.view.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RnbBaseActivity, whose callPointAddApiWithType is called after a completed upload. The
 * spinner fields stay null until the initSpinner_* methods run, which happens only once the
 * location lists are available. This is why the confirm handler checks mSpinner_city before
 * reading any spinner.
 */
public class ContributionActivity extends RnbBaseActivity {
    static final boolean DEBUG = false;
    static final String TAG = "ContributionActivity";

    // Intent受信用パラメータ
    static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
    /**
     * These are the Intent extra keys for the program id and name. The id is sent as pg_id and is
     * also used to fetch the program note; the name is only displayed on the input and confirm
     * panels.
     */
    static final String INTENT_EXTRA_PROGRAM_NAME = "program_name";

    /**
     * The Firebase Analytics instance is used to log screen-flow events, each with an empty
     * Bundle.
     */
    private FirebaseAnalytics mAnalytics;
    /**
     * mWindowWidth and mWindowHeight hold the display's xdpi and ydpi values, not pixel sizes.
     * selectPhoto, selectVideo and the API 29+ video thumbnail path subtract 60 from them to bound
     * thumbnails. mWidth (pixel width) and mDensity (scale factor) size the photo sampling in
     * onActivityResult.
     */
    private float mDensity;
    private int mWidth;
    private int mWindowWidth;
    private int mWindowHeight;

    // 投稿情報
    private String mProgramId;
    private String mProgramName;

    // 動画投稿時のExif情報
    String movieFileTime;
    /**
     * These metadata strings are sent as the exif1_* parameters, and a null value is sent as an
     * empty string through nvl. They are cleared whenever new media is shown. For camera captures
     * they are filled from the clock, the device model and location updates. saveEXIFMovie may
     * then overwrite them from the file just before the form is sent.
     */
    String movieFileLatitude;
    String movieFileLongitude;
    String movieFileAltitude;
    String movieFileModel;

    /**
     * These are the three panels of the flow. The button handlers, the upload callbacks and
     * dispatchKeyEvent move between them by hiding one and showing another.
     */
    private LinearLayout mInputLayout;
    private LinearLayout mConfirmLayout;
    private LinearLayout mResultLayout;

    private ScrollView mScrollView;
    private AutoCompleteTextView mRealNameText;
    private AutoCompleteTextView mNameText;
    private EditText mMailText;
    private EditText mTelText;
    private EditText mCityText;
    private EditText mTownText;
    private EditText mCommentText;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private ImageView mMovieImg;
    private LinearLayout mThumbLayout;
    private ImageView mMovieImg_confirm;
    private LinearLayout mThumbLayout_confirm;
    private TextView mProgramNoteText;
    private Spinner mSpinner_gender;
    private Spinner mSpinner_age;
    private Spinner mSpinner_pref;
    private Spinner mSpinner_city;

    /**
     * The age spinner lists ages 0 to 125 after a blank first entry, which makes 127 items in all.
     */
    final private int MAX_AGE_SPINNER = 126;
    private CheckBox mConfirmCheckBox;

    // 市区町村を記録
    private ArrayList<String[]> mPrefList = new ArrayList<>();
    /**
     * Each entry is a two-element array {code, name}. mPrefList is taken from the application
     * model in onCreate and again in loadCityData, and its order defines the positions in the
     * prefecture spinner.
     */
    private ArrayList<String[]> mCityList = new ArrayList<>();

    // 選択された動画のファイル名とパス用
    private boolean mIsMovie;
    /**
     * mIsMovie chooses both the upload label and the metadata reader. saveEXIFMovie and
     * saveTempMovie use only the extension of mMovieFileName, while the pre-29 video thumbnail
     * path passes the whole value as a file path. mMovieFilePath holds the media Uri as a string,
     * and the clear button sets it to "" so validation asks for media again. mMovieFilePathTemp is
     * the cache copy that the media upload sends.
     */
    private String mMovieFileName = null;
    private String mMovieFilePath = null;
    private String mMovieFilePathTemp = null;

    // 権限許可結果受信用
    private static final int REQUEST_PERMISSION_TAKE_MOVIE = 0;
    /**
     * The permission request codes reuse the values 0 to 3, and the location request uses 4.
     * Permission codes arrive in onRequestPermissionsResult and pick codes in onActivityResult, so
     * the shared values are never compared against each other.
     */
    private static final int REQUEST_PERMISSION_SELECT_MOVIE = 1;
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 2;
    private static final int REQUEST_PERMISSION_SELECT_PHOTO = 3;
    // ギャラリー選択結果受信用
    private static final int REQUEST_PICK_FILENAME_TAKE_MOVIE = 0;
    /**
     * These pick codes are used with startActivityForResult below API 33 and are checked again in
     * onActivityResult. saveEXIFMovie also accepts REQUEST_PICK_FILENAME_SELECT_MOVIE as its
     * filter and rejects any other value.
     */
    private static final int REQUEST_PICK_FILENAME_SELECT_MOVIE = 1;
    private static final int REQUEST_PICK_FILENAME_TAKE_PHOTO = 2;
    private static final int REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;

    /**
     * Maps a prefecture spinner position to that prefecture's city adapter. It is built in
     * initSpinner_area from the Integer values of SpAppPref.PREF_CODE_INFO, so those values must
     * match positions in the prefecture list. Selecting a position with no entry switches the form
     * to the free-text city field.
     */
    private Map<Integer,PairAdapter> mCityAdapterMap = new HashMap<>();
    // 投稿画像選択時に使用するカメラで撮影した画像に付与する位置情報の権限許可の結果受信用
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * The client and callback are replaced on each camera capture, after stopLocationUpdates has
     * removed the previous callback. onDestroy removes the last one.
     */
    private LocationCallback locationCallback;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;

    // Photo Pickerによる選択（SDK 33以上）
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                // The launchers are registered in field initializers, so registration happens
                // before the activity starts, as registerForActivityResult requires. A cancelled
                // picker delivers a null Uri, which selectPhoto and selectVideo ignore apart from
                // setting mIsMovie.
                selectPhoto(uri,false);
            });
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                selectVideo(uri,false);
            });
    // カメラ撮影結果の受信（SDK 33以上）
    ActivityResultLauncher<Intent> takePictureLauncher =
            registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Only RESULT_OK continues. The Uri is read from the field set in
                        // checkCameraPermission before launch, not from the result Intent.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            selectPhoto(this.mImageUri_api33_after,true);
                        }
                    });
    ActivityResultLauncher<Intent> takeVideoLauncher =
            registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // Same as the photo capture: the video is read from the MediaStore row
                            // inserted before the camera was launched.
                            selectVideo(this.mVideoUri_api33_after,true);
                        }
                    });
    // GetContentによるファイル選択（SDK 29以上、33未満）
    ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    selectPhoto(uri,false);
                }
            }
    );

    ActivityResultLauncher<String> mGetMovieContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    selectVideo(uri,false);
                }
            }
    );

    /**
     * mImageUri receives photo captures below API 33, and onActivityResult overwrites it with a
     * gallery Uri when one is returned. The _api33_after Uris receive captures launched on API 33
     * and above.
     */
    private Uri mImageUri;
    private Uri mImageUri_api33_after;
    private Uri mVideoUri_api33_after;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribution);

        mAnalytics = FirebaseAnalytics.getInstance(this);

        // 画面サイズを記録
        DisplayMetrics outMetrics = DisplayUtils.getDisplayMetrics(this);
        this.mWindowWidth = (int)outMetrics.xdpi;
        this.mWindowHeight = (int)outMetrics.ydpi;
        this.mDensity = outMetrics.density;
        this.mWidth = outMetrics.widthPixels;

        // 番組情報受信
        Intent intent = getIntent();
        // When the Intent is missing, the network error dialog is shown and its OK button finishes
        // the activity; the setup below still runs in the meantime.
        if (intent!=null) {
            mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
            mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
            TextView program_label = ((TextView)findViewById(R.id.contribution_program_label));
            program_label.setText(mProgramName);
        } else {
            showServerErrorDialog();
        }
        mScrollView = (ScrollView)findViewById(R.id.contribution_scrollview);
        mRealNameText =  (AutoCompleteTextView)findViewById(R.id.contribution_real_name_edit);
        mNameText =  (AutoCompleteTextView)findViewById(R.id.contribution_name_edit);
        mMailText =  (EditText)findViewById(R.id.contribution_mail_edit);
        mTelText = ((EditText)findViewById(R.id.contribution_tel_edit));
        mCityText = ((EditText)findViewById(R.id.contribution_city_edit));
        mTownText = ((EditText)findViewById(R.id.contribution_town_edit));
        mCommentText = ((EditText)findViewById(R.id.contribution_comment_edit));

        mDatePicker = ((DatePicker)findViewById(R.id.takeDatePicker));
        // Looks up the platform's internal view id named "year" so the year column of the date
        // picker can be hidden. The user picks only month and day, while getYear still supplies
        // the year that is submitted. clearContributionData resets the picker to today, which also
        // sets the hidden year.
        int year_id = Resources.getSystem().getIdentifier("year", "id", "android");
        mDatePicker.findViewById(year_id).setVisibility(View.GONE);

        mTimePicker = (TimePicker)findViewById(R.id.takeTimePicker);
        // In 24-hour mode getHour returns 0 to 23, which is what goes into the shooting-time
        // strings.
        mTimePicker.setIs24HourView(true);

        mProgramNoteText = (TextView)findViewById(R.id.proram_note_text);
        mConfirmCheckBox = ((CheckBox)findViewById(R.id.contribution_confirm_chk));

        mInputLayout = (LinearLayout)findViewById(R.id.contribution_input_layout);
        mConfirmLayout = (LinearLayout)findViewById(R.id.contribution_confirm_layout);
        mResultLayout = (LinearLayout)findViewById(R.id.contribution_result_layout);

        // 動画選択ボタン
        ImageView btn_mov = (ImageView)findViewById(R.id.contribution_btn_mov_select);
        btn_mov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button handler calls ViewUtils.protect on its view first. setFocus then
                // moves focus to the title view before the picker or camera opens.
                ViewUtils.protect(v);
                setFocus();
                // 端末にストレージ権限を要求
                checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
            }
        });

        // 動画撮影ボタン
        ImageView btn_take = (ImageView)findViewById(R.id.contribution_btn_mov_take);
        // The capture buttons go through checkCameraPermission. On API 33+ it launches the camera
        // once CAMERA is granted; below that it also needs both storage permissions.
        btn_take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                setFocus();
                // 端末に動画撮影権限を要求
                checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
            }
        });

        // 写真選択ボタン
        ImageView btn_img_mov = (ImageView)findViewById(R.id.contribution_btn_pic_select);
        btn_img_mov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                setFocus();
                // 端末にストレージ権限を要求
                checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
            }
        });

        // 写真撮影ボタン
        ImageView btn_img_take = (ImageView)findViewById(R.id.contribution_btn_pic_take);
        btn_img_take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                setFocus();
                // 端末にカメラ権限を要求
                checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
            }
        });

        // 入力画面のクリアボタン
        View reset_btn = findViewById(R.id.contribution_reset_btn);
        reset_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // Clears the fields and the selected media but stays on the input panel.
                clearContributionData();
            }
        });

        // 投稿ボタン
        View confirm_btn = findViewById(R.id.contribution_confirm_btn);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // The spinners exist only after the location lists have loaded and
                // initSpinner_area has run. Until then this button does nothing.
                if (mSpinner_city == null) {
                    return;
                }
                final String real_name = mRealNameText.getText().toString();
                final String name = mNameText.getText().toString();
                final String mail = mMailText.getText().toString();
                final String tel = mTelText.getText().toString();

                // Spinner items are KeyValuePair objects: the key is the code sent to the server
                // and the value is the label shown on the confirm panel.
                final KeyValuePair pref_kv = (KeyValuePair)mSpinner_pref.getSelectedItem();
                final String pref_code = pref_kv.getKey();
                final String pref_name = pref_kv.getValue();

                final KeyValuePair city_kv = (KeyValuePair)mSpinner_city.getSelectedItem();
                final String city_code = city_kv.getKey();
                final String city_name;
                // When the selected prefecture has no city adapter, the city spinner is hidden and
                // the free-text field supplies the city name. The send handler makes the same
                // choice for citycode.
                if (mSpinner_city.getVisibility() == View.VISIBLE) {
                    city_name = city_kv.getValue();
                } else {
                    city_name = mCityText.getText().toString();
                }

                final String town_name = mTownText.getText().toString();
                // DatePicker months are 0-based, hence the +1, and %1$02d pads to two digits, so
                // month index 2 becomes "03".
                final String year = String.format("%1$02d", mDatePicker.getYear());
                final String month = String.format("%1$02d", mDatePicker.getMonth()+1);
                final String day = String.format("%1$02d", mDatePicker.getDayOfMonth());
                // This string is for display only; the submitted shootdate uses dash and colon
                // separators.
                final String shoot_date_view = year+"年"+month+"月"+day+"日　"+getHour()+"時"+getMinute()+"分";

                final KeyValuePair age_kv = (KeyValuePair)mSpinner_age.getSelectedItem();
                final String age = age_kv.getValue();
                final KeyValuePair gender_kv = (KeyValuePair)mSpinner_gender.getSelectedItem();
                final String gender = gender_kv.getValue();
                final String comment = mCommentText.getText().toString();

                // Each failed check appends its message, separated by CRLF, so all problems appear
                // together in one dialog.
                StringBuilder sb = new StringBuilder();
                if (mMovieFilePath == null || StringUtils.isEmptyTrm(mMovieFilePath)) {
                    // 動画を選択していません。
                    sb.append("動画または写真を選択してください。");
                }
                if (StringUtils.isEmptyTrm(mProgramId)) {
                    // プログラムIDが空の場合、番組情報の取得に失敗しましたと表示
                    if (sb.length()>0) {
                        sb.append("\r\n");
                    }
                    sb.append("番組情報の取得に失敗しました。");
                }
                if (StringUtils.isEmptyTrm(real_name)) {
                    // 本名未入力
                    if (sb.length()>0) {
                        sb.append("\r\n");
                    }
                    sb.append("本名を入力してください。");
                }
                String[] errorMessage = new String[1];
                // The format check runs only when a mail address was entered, so an empty field
                // produces only the "required" message below and never both.
                // AppModel.isValidMailAddress writes its own message into errorMessage[0].
                if (!StringUtils.isEmptyTrm(mail) && !AppModel.isValidMailAddress(mail,errorMessage)) {
                    // メールアドレスの形式が誤っている場合
                    if (sb.length()>0) {
                        sb.append("\r\n");
                    }
                    sb.append(errorMessage[0]);
                }
                if (StringUtils.isEmptyTrm(mail)) {
                    // メールアドレス未入力
                    if (sb.length()>0) {
                        sb.append("\r\n");
                    }
                    sb.append("メールアドレスを入力してください。");
                }

                if (StringUtils.isEmptyTrm(tel)) {
                    // 電話番号未入力
                    if (sb.length()>0) {
                        sb.append("\r\n");
                    }
                    sb.append("電話番号を入力してください。");
                } else if (!tel.matches("[0-9-]+")) {
                    // 電話番号が無効(数字又はハイフン以外)
                    if (sb.length()>0) {
                        sb.append("\r\n");
                    }
                    sb.append("電話番号は数字またはハイフンで入力してください。");
                }
                // "市町村" is the label of the placeholder entry at index 0 of every city adapter, so
                // this check catches an unchosen city spinner. The empty check below catches an
                // empty free-text city instead.
                if ("市町村".equals(city_name)) {
                    // 市町村が未選択
                    if (sb.length()>0) {
                        sb.append("\r\n");
                    }
                    sb.append("市町村を選択してください。");
                }

                if (StringUtils.isEmptyTrm(city_name)) {
                    // 市町村が未入力
                    if (sb.length()>0) {
                        sb.append("\r\n");
                    }
                    sb.append("市町村を入力してください。");
                }
                if (!mConfirmCheckBox.isChecked()) {
                    // 確認チェック未チェック
                    if (sb.length()>0) {
                        sb.append("\r\n");
                    }
                    sb.append("確認チェックボックスにチェックを入れてください。");
                }

                // 項目にエラーがあれば、確認画面に行かせない
                if (sb.length()>0) {
                    showInputAlertDialog(sb.toString());
                } else {
                    // 画像サムネイルを画面に表示
                    mThumbLayout_confirm.setVisibility(View.VISIBLE);

                    // 確認画面のラベルにセットするデータを保持
                    TextView confirm_program_label = ((TextView)findViewById(R.id.contribution_confirm_program));
                    confirm_program_label.setText(mProgramName);
                    TextView confirm_real_name = ((TextView)findViewById(R.id.contribution_confirm_real_name));
                    confirm_real_name.setText(real_name);
                    TextView confirm_name = ((TextView)findViewById(R.id.contribution_confirm_name));
                    confirm_name.setText(name);
                    TextView confirm_mail = ((TextView)findViewById(R.id.contribution_confirm_mail));
                    confirm_mail.setText(mail);
                    TextView confirm_tel = ((TextView)findViewById(R.id.contribution_confirm_tel));
                    confirm_tel.setText(tel);
                    TextView confirm_age = ((TextView)findViewById(R.id.contribution_confirm_age));
                    confirm_age.setText(age);
                    TextView confirm_gender = ((TextView)findViewById(R.id.contribution_confirm_gender));
                    confirm_gender.setText(gender);
                    TextView confirm_place = ((TextView)findViewById(R.id.contribution_confirm_place));
                    // The place is shown as prefecture, city and town joined with no separator.
                    confirm_place.setText(pref_name+city_name+town_name);
                    TextView confirm_shoot_date = ((TextView)findViewById(R.id.contribution_confirm_datetime));
                    confirm_shoot_date.setText(shoot_date_view);
                    TextView confirm_comment = ((TextView)findViewById(R.id.contribution_confirm_comment));
                    confirm_comment.setText(comment);

                    // キーボードを隠す
                    if (getCurrentFocus()!=null) {
                        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // 投稿データ入力完了
                    Bundle bundle = new Bundle();
                    // The analytics event marks that input was completed; the panels then change
                    // from input to confirm.
                    mAnalytics.logEvent("ksb_scoop_input_next", bundle);

                    mInputLayout.setVisibility(View.GONE);
                    mConfirmLayout.setVisibility(View.VISIBLE);

                    // 画面上部にスクロール
                    mScrollView.scrollTo(0,0);
                }
            }
        });

        // 編集ボタン
        View modify_btn = findViewById(R.id.contribution_modify_btn);
        modify_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_scoop_confirm_edit", bundle);
                // Returns to the input panel; every field keeps its value.
                mConfirmLayout.setVisibility(View.GONE);
                mInputLayout.setVisibility(View.VISIBLE);
            }
        });

        // 送信ボタン
        View fix_btn = findViewById(R.id.contribution_fix_btn);
        fix_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // 確認画面から送信ボタンクリック時
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_scoop_confirm_next", bundle);

                mConfirmLayout.setVisibility(View.GONE); // 送信状況表示画面を表示
                mResultLayout.setVisibility(View.VISIBLE);

                // saveEXIFMovie must run before params are built, because it may overwrite the
                // movieFile* values read further down.
                if (!StringUtils.isEmptyTrm(mMovieFilePath)) {
                    // 選択ファイルをキャッシュに複製し、EXIF情報を取得
                    if (!saveEXIFMovie(REQUEST_PICK_FILENAME_SELECT_MOVIE)) {
                        // If the cache copy fails, the form returns to the confirm panel and
                        // nothing is sent.
                        mConfirmLayout.setVisibility(View.VISIBLE); // 入力確認画面に戻る
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                }

                JSONObject params = new JSONObject();
                try {
                    params.put("pg_id", mProgramId);
                    params.put("real_name", mRealNameText.getText().toString());
                    params.put("name", mNameText.getText().toString());
                    params.put("mailaddress", mMailText.getText().toString());
                    params.put("tel", mTelText.getText().toString());
                    KeyValuePair pref_kv = (KeyValuePair)mSpinner_pref.getSelectedItem();
                    params.put("prefcode", pref_kv.getKey());
                    // When the free-text city field is showing, the typed name itself is sent as
                    // citycode.
                    if (mSpinner_city.getVisibility() == View.VISIBLE) {
                        KeyValuePair city_kv = (KeyValuePair)mSpinner_city.getSelectedItem();
                        params.put("citycode", city_kv.getKey());
                    } else {
                        params.put("citycode", mCityText.getText().toString());
                    }
                    params.put("townname", mTownText.getText().toString());
                    final String year = String.format("%1$02d", mDatePicker.getYear());
                    final String month = String.format("%1$02d", mDatePicker.getMonth()+1);
                    final String day = String.format("%1$02d", mDatePicker.getDayOfMonth());
                    final String hour = getHour();
                    final String minute = getMinute();
                    // This is the server form of the shooting time, with seconds fixed at 00; for
                    // example, hour 9 and minute 5 end in " 09:05:00".
                    final String shoot_date = year+"-"+month+"-"+day+" "+hour+":"+minute+":"+"00";
                    params.put("shootdate", shoot_date);
                    params.put("comment", mCommentText.getText().toString());
                    KeyValuePair age_kv = (KeyValuePair)mSpinner_age.getSelectedItem();
                    params.put("age", age_kv.getKey());
                    KeyValuePair gender_kv = (KeyValuePair)mSpinner_gender.getSelectedItem();
                    params.put("sex", gender_kv.getKey());
                    // Any metadata field that was never filled is sent as an empty string through
                    // nvl.
                    params.put("exif1_date", nvl(movieFileTime,""));
                    params.put("exif1_latitude", nvl(movieFileLatitude,""));
                    params.put("exif1_longitude", nvl(movieFileLongitude,""));
                    params.put("exif1_altitude", nvl(movieFileAltitude,""));
                    params.put("exif1_model", nvl(movieFileModel,""));

                    // The user id and key come from shared preferences, and missing values are
                    // sent as empty strings.
                    SharedPreferences sp = SpAppPref.getPref(ContributionActivity.this);
                    params.put("rnb_id", sp.getString("USER_ID", ""));
                    params.put("rnb_key", sp.getString("USER_KEY", ""));

                    // Starts the two-step send: the form data goes first, and the media follows
                    // once the server returns a recordId.
                    uploadContributionData(params);
                } catch (JSONException e) {

                }
            }
        });

        // 送信完了画面の終了ボタン
        View result_exit_btn = findViewById(R.id.contribution_result_btn_exit);
        result_exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // トップに戻るだけ
                Intent intent = new Intent(ContributionActivity.this, MainActivity.class);
                // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity in the task
                // back to the front and closes the activities above it, including this one,
                // instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // Headerの戻るボタン
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header back button always asks for confirmation, whichever panel is showing.
                showBackAlertDialog();
            }
        });

        // 番組注意事項取得
        getProgramNote();

        // アップロードする動画の準備
        mMovieImg = ((ImageView)findViewById(R.id.contribution_image));
        mThumbLayout = ((LinearLayout)findViewById(R.id.contribution_thumb_layout));
        mMovieImg_confirm = ((ImageView)findViewById(R.id.contribution_confirm_image));
        mThumbLayout_confirm = ((LinearLayout)findViewById(R.id.contribution_confirm_thumb_layout));

        // 性別、年齢、都道府県をスピナーに接続するために情報を取得
        mPrefList = (((CustomApplication)getApplicationContext()).getModel()).getPrefList();

        // If the lists were cached in the application model on an earlier visit, both network
        // requests are skipped.
        if (mPrefList == null || mPrefList.isEmpty()) {
            // 都道府県と市区町村を取得
            loadPrefData();
        } else {
            // 入力補助実施
            inputAuto();
        }
    }

    // 番組注意事項を取得
    private void getProgramNote() {
        // Fetches the program note on a pool thread, then shows the note and size-note texts on
        // the main thread. A null response, or a reply missing either key, shows the error dialog,
        // which finishes the activity.
        new AsyncTask<Void, Void, String >() {
            @Override
            public String doInBackground(Void... param) {
                HttpManager httpMgr = new HttpManager();
                String result = null;
                try {
                    // An IOException leaves result null, and onPostExecute treats that as a
                    // network error.
                    result = httpMgr.doGet(SpAppURL.CONTRIBUTION_GET_PROGRAM_NOTE + "?program_id="+mProgramId);
                } catch (IOException e) { }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result!=null) {
                    try {
                        JSONObject resultJSON = new JSONObject(result);
                        String note = resultJSON.getString("note");

                        mProgramNoteText.setText(note);
                        String sizeNote = resultJSON.getString("size_note");
                        TextView sizeNoteView = ((TextView)findViewById(R.id.contribution_size_note));
                        sizeNoteView.setText(sizeNote);
                    } catch (JSONException e) {
                        Log.v(TAG, e.getMessage());
                        showServerErrorDialog();
                    }
                } else {
                    // 通信エラー
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This is the shared failure dialog for the loading steps. Its only button finishes the
     * activity, so the form cannot be used without the program and location data.
     */
    private void showServerErrorDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.msg_network_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContributionActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // 都道府県を取得して、プロパティに記録
    private void loadPrefData() {
        // The first of two chained requests. It parses the prefecture array, stores it in the
        // application model, then calls loadCityData. A null response or malformed JSON shows the
        // finishing error dialog and stops the chain.
        new AsyncTask<Void, Void, String >() {
            @Override
            public String doInBackground(Void... param) {
                HttpManager httpMgr = new HttpManager();
                String result = null;
                try {
                    result = httpMgr.doGet(SpAppURL.GET_PREF_LIST);
                } catch (IOException e) { Log.e(TAG,e.getMessage(), e); }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result==null) {
                    showServerErrorDialog();
                } else {
                    // JSON配列の解析
                    try {
                        JSONArray resultJSON = new JSONArray(result);
                        ArrayList<String[]> prefList = new ArrayList<>();
                        String prefcode;
                        String prefname;
                        int ol = resultJSON.length();
                        for (int oi=0; oi<ol; oi++) {
                            JSONObject o = (JSONObject)resultJSON.get(oi);
                            prefcode = JSONUtils.optString(o, "prefcode", "");
                            // Entries without a prefcode are dropped, and a missing prefname
                            // becomes an empty label.
                            if (!prefcode.equals("")) {
                                prefname = JSONUtils.optString(o, "prefname", "");

                                String[] data = {prefcode, prefname};
                                prefList.add(data);
                            }
                        }
                        (((CustomApplication)getApplicationContext()).getModel()).setPrefList(prefList);

                        // Cities are fetched only after the prefectures are stored, because
                        // loadCityData reads the prefecture list back from the model when it
                        // finishes.
                        loadCityData();
                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 市区町村を取得して、プロパティに記録
    private void loadCityData() {
        // The second request of the chain. It stores one city list per prefecture code in the
        // application model, then builds the form through inputAuto.
        new AsyncTask<Void, Void, String >() {
            @Override
            public String doInBackground(Void... param) {
                HttpManager httpMgr = new HttpManager();
                String result = null;
                try {
                    result = httpMgr.doGet(SpAppURL.GET_CITY_LIST);
                } catch (IOException e) { Log.e(TAG,e.getMessage(), e); }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result==null) {
                    showServerErrorDialog();
                } else {
                    // JSON配列の解析
                    try {
                        JSONArray resultJSON = new JSONArray(result);
                        ArrayList<String[]> cityList;
                        String citycode;
                        String cityname;
                        int ol = resultJSON.length();
                        // Groups cities by prefecture. For each code in SpAppPref.PREF_CODE_INFO
                        // the whole array is scanned, and cities whose code starts with those two
                        // characters are collected; for example, prefCode "13" takes citycode
                        // "13101" and skips "14100". A prefecture with no matches still gets an
                        // empty list, and every city code is expected to have at least two
                        // characters.
                        for (String prefCode: SpAppPref.PREF_CODE_INFO.keySet()) {
                            cityList = new ArrayList<String[]>();
                            for (int oi=0; oi<ol; oi++) {
                                JSONObject o = (JSONObject)resultJSON.get(oi);
                                citycode = JSONUtils.optString(o, "citycode", "");
                                if (!citycode.equals("")) {
                                    cityname = JSONUtils.optString(o, "cityname", "");
                                    if (prefCode.equals(citycode.substring(0,2))) {
                                        String[] data = {citycode, cityname};
                                        cityList.add(data);
                                    }
                                }
                            }
                            (((CustomApplication)getApplicationContext()).getModel()).setCityList(prefCode, cityList);
                        }

                        // Reads back the list that loadPrefData stored. An empty list counts as a
                        // failure, because the prefecture spinner would have no items.
                        mPrefList = (((CustomApplication)getApplicationContext()).getModel()).getPrefList();
                        if (mPrefList == null || mPrefList.size() == 0) {
                            showServerErrorDialog();
                        } else {
                            inputAuto();
                        }
                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 入力補助実装
    void inputAuto() {
        // The spinners are built first, because the setSelection call at the end needs
        // mSpinner_pref.
        initSpinner_gender();
        initSpinner_age();
        initSpinner_area();

        SharedPreferences sp = SpAppPref.getPref(this);
        // The nickname is set even when empty. The real name, mail and phone overwrite their
        // fields only when a stored value exists.
        String contribution_name = sp.getString("CONTRIBUTION_NAME", "");
        mNameText.setText(contribution_name);

        // 本名であるサービス名の入力補助
        String service_name = sp.getString("USER_NAME", "");
        if (!service_name.equals("")) {
            mRealNameText.setText(service_name);
        }
        // メールアドレス入力補助
        String mailaddress = sp.getString("MAIL","");
        if (!mailaddress.isEmpty()) {
            mMailText.setText(mailaddress);
        }
        // 電話番号入力補助
        String tel = sp.getString("TEL","");
        if (!tel.isEmpty()) {
            mTelText.setText(tel);
        }

        // デフォルトの都道府県を選択
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);
    }

    /**
     * The path depends on API level and request code. On API 33+ only CAMERA is needed, and the
     * capture writes into a MediaStore row inserted beforehand. Below 33, camera plus both storage
     * permissions are needed, and the result arrives in onActivityResult. Any other request code
     * does nothing.
     */
    private void checkCameraPermission(int requestCode) {

        if (Build.VERSION.SDK_INT>=33) {
            if (requestCode == REQUEST_PERMISSION_TAKE_MOVIE) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // A timestamp title and a MIME type are enough to insert a MediaStore row
                    // whose Uri the camera writes into. The Uri is kept in a field because the
                    // result callback reads it from there.
                    String fileName = System.currentTimeMillis() + ".mp4";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, fileName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    mVideoUri_api33_after = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    Intent it_take = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    it_take.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri_api33_after);
                    takeVideoLauncher.launch(it_take);
                } else {
                    // 許可を要求
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_TAKE_MOVIE);
                }
            } else if (requestCode == REQUEST_PERMISSION_TAKE_PHOTO) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    mImageUri_api33_after = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent it_take = new Intent();
                    it_take.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    it_take.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri_api33_after);
                    takePictureLauncher.launch(it_take);
                } else {
                    //許可を要求
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_TAKE_PHOTO);
                }
            }
        } else {
            // Below API 33, all three permissions must already be granted. Otherwise all three are
            // requested together, and the grant handler checks the first two.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == REQUEST_PERMISSION_TAKE_MOVIE) {
                    // Activityを起動
                    Intent it_take = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(it_take, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                } else if (requestCode == REQUEST_PERMISSION_TAKE_PHOTO) {
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // The inserted row's Uri is kept in mImageUri, which onActivityResult decodes
                    // and queries when no data Uri comes back.
                    mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent it_take = new Intent();
                    it_take.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    it_take.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    startActivityForResult(it_take, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                }
            } else {
                if (requestCode == REQUEST_PERMISSION_TAKE_MOVIE) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_TAKE_MOVIE);
                } else if (requestCode == REQUEST_PERMISSION_TAKE_PHOTO) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * On API 33+ this uses the Photo Picker, which needs no permission, with one media type per
     * request. Below 33, READ_EXTERNAL_STORAGE gates the gallery pickers, and a missing grant is
     * requested with the same code so onRequestPermissionsResult can resume the pick.
     */
    private void checkStoragePermission(int requestCode) {
        // [動画・写真を選択する]ボタンを押すとフォトライブラリにアクセス
        if (Build.VERSION.SDK_INT>=33) {
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {

                // 動画のみ選択できるPhoto Pickerを起動
                if (requestCode == REQUEST_PERMISSION_SELECT_MOVIE) {
                    photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                            .build());

                // 画像のみ選択できるPhoto Pickerを起動
                } else if (requestCode == REQUEST_PERMISSION_SELECT_PHOTO) {
                    photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                }
            } else {
                // Photo Pickerが利用できない場合
                    Toast.makeText(this,"この端末によるファイル選択(Photo Picker)はご利用できません。",Toast.LENGTH_SHORT).show();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == REQUEST_PERMISSION_SELECT_MOVIE) {
                    pickFilenameFromGalleryMovie();
                } else if (requestCode == REQUEST_PERMISSION_SELECT_PHOTO) {
                    pickFilenameFromGalleryPhoto();
                }
            } else {
                if (requestCode == REQUEST_PERMISSION_SELECT_MOVIE) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_MOVIE);
                } else if (requestCode == REQUEST_PERMISSION_SELECT_PHOTO) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_PHOTO);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. For capture requests that is CAMERA; for selection
        // requests it is READ_EXTERNAL_STORAGE, the only permission they ask for.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_PERMISSION_TAKE_MOVIE:
                    // In the three-permission request made below API 33, index 0 is CAMERA and
                    // index 1 is WRITE_EXTERNAL_STORAGE. The camera starts only when both are
                    // granted. From API 33 only CAMERA is requested, so the capture flow is run again.
                    if (Build.VERSION.SDK_INT >= 33) {
                        checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
                    } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // Activityを起動
                        Intent it_take = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(it_take, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                    }
                    break;
                case REQUEST_PERMISSION_SELECT_MOVIE:
                    // Selection requests ask only for read access, so the picker can open as soon
                    // as it is granted.
                    pickFilenameFromGalleryMovie();
                    break;
                case REQUEST_PERMISSION_TAKE_PHOTO:
                    if (Build.VERSION.SDK_INT >= 33) {
                        checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
                    } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        String fileName = System.currentTimeMillis() + ".jpg";
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, fileName);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent it_take = new Intent();
                        it_take.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        it_take.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                        startActivityForResult(it_take, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                    }
                    break;
                case REQUEST_PERMISSION_SELECT_PHOTO:
                    pickFilenameFromGalleryPhoto();
                    break;
                case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                    // Starts updates with the callback created by the capture that asked for
                    // location. Each result then fills the latitude, longitude and altitude
                    // fields.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    }
                    break;
            }
        }
    }

    /**
     * Shows the collected validation messages; OK only dismisses, leaving the input panel as it
     * is.
     */
    private void showInputAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // なにもしない
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Builds a list of names from the stored service name and nickname: both when both are set,
     * the non-empty one when only one is, and an empty array otherwise.
     */
    private String[] getNameList() {
        SharedPreferences sp = SpAppPref.getPref(this);
        String service_name = sp.getString("USER_NAME", "");
        String rnb_name = sp.getString("CONTRIBUTION_NAME", "");
        if (service_name.equals("") || rnb_name.equals("")) {
            if (!service_name.equals("")) {
                String[] data = {service_name};
                return data;
            } else if (!rnb_name.equals("")) {
                String[] data = {rnb_name};
                return data;
            }
        } else {
            String[] data = {service_name, rnb_name};
            return data;
        }

        return new String[0];
    }

    /**
     * Each call site switches back to the confirm panel before showing this dialog, so the user
     * can edit or retry the send.
     */
    private void showSendErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_error);
        builder.setMessage("メッセージの送信に失敗しました。");

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // なにもしない
            }
        });

        builder.create().show();
    }

    /**
     * Posts the form JSON on a pool thread and checks the reply on the main thread. Only an
     * accepted reply carrying a recordId moves on to uploadMovie; every other outcome shows the
     * confirm panel with the send error dialog.
     */
    private void uploadContributionData(JSONObject params) {
        new AsyncTask<String, Void, String >() {
            @Override
            public String doInBackground(String... params) {
                HttpManager httpMgr = new HttpManager();
                String result = null;
                try {
                    // Here params is the executor argument, the string form of the JSONObject
                    // passed in. Its bytes go to HttpManager.doFileUpload together with the label
                    // "CT" and the name "contributionData.txt".
                    result = httpMgr.doFileUpload(SpAppURL.CONTRIBUTION_SEND_CONTRIBUTION, "CT", "contributionData.txt", params[0].getBytes());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result==null) {
                    // 送信に失敗した場合、ユーザに通知
                    // 確認画面に切り替える
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                // JSON配列の解析
                try {
                    // A reply is accepted only as a non-empty JSON array whose first object has
                    // responseCode "0" and a non-empty recordId.
                    JSONArray resultJSON = new JSONArray(result);
                    if (resultJSON.length()==0) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    JSONObject o = (JSONObject)resultJSON.get(0);
                    final String res = JSONUtils.optString(o, "responseCode");
                    if (res.equals("0")) {
                        // 送信が成功した場合、動画をアップロード
                        String recordId = JSONUtils.optString(o, "recordId");
                        if (recordId.equals("")) {
                            // 送信に失敗した場合、ユーザに通知
                            // 確認画面に切り替える
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                            return;
                        }

                        // The recordId names the cache copy that uploadMovie sends.
                        uploadMovie(recordId);
                    } else {
                        // 送信に失敗した場合、ユーザに通知
                        // 確認画面に切り替える
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                } catch (JSONException e) {
                    Log.e(TAG,e.getMessage(), e);
                    // 送信に失敗した場合、ユーザに通知
                    // 確認画面に切り替える
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params.toString());
    }


    /**
     * Copies the chosen media into the cache, then reads its metadata into the movieFile* fields.
     * It returns false if the filter is wrong, the source cannot be opened, or the copy or a close
     * fails. The metadata step still runs after a failed copy, and its own errors are only logged.
     */
    private boolean saveEXIFMovie(int filter) {
        boolean ret = true;

        // 選択したファイルをキャッシュに格納
        StringBuilder sb = new StringBuilder();
        // Only REQUEST_PICK_FILENAME_SELECT_MOVIE is accepted; any other filter fails before any
        // file is touched.
        if (filter == REQUEST_PICK_FILENAME_SELECT_MOVIE) {
            sb.append(getExtension(mMovieFileName));
        } else {
            return false;
        }
        // The cache file is named after the extension alone, so "default.mp4" and "clip.mp4" both
        // copy to "<cache>/mp4", and each send replaces the previous copy.
        String dstPath = getCacheDir().getAbsolutePath() + "/" + sb;

        InputStream inStream = null;
        ReadableByteChannel ch = null;
        FileOutputStream outStream = null;
        FileChannel out = null;

        Uri uri = Uri.parse(mMovieFilePath);
        try {
            inStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
            // The failure is recorded and the method returns false, which sends the user back to
            // the confirm screen.
            ret = false;
        }
        if (inStream == null) {
            // A null stream from the resolver also ends the method with false.
            return false;
        }
        try {
            ch = Channels.newChannel(inStream);
            outStream = new FileOutputStream(dstPath);
            out = outStream.getChannel();

            // バッファを作成し、チャンネル間のデータ書き込みを容易化。
            ByteBuffer buf = ByteBuffer.allocate(1024 * 4);
            // 入力ソースとなるチャンネルからデータを読み取る
            while ((ch.read(buf)) != -1) {
                // 出力先となるチャンネルへ書き込むが、その前にバッファを フリップ
                buf.flip();
                out.write(buf);
                // バッファをクリアし、次のデータを受け取る準備をします。
                buf.clear();
            }

        } catch (IOException e) {
            // A read or write failure sets the result to false, but the metadata step below still
            // runs on whatever was copied.
            ret = false;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Log.d("input.close-IOE", e.getMessage());
                    ret = false;
                }
            }
            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException e) {
                    Log.d("ch.close-IOE", e.getMessage());
                    ret = false;
                }
            }
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                Log.d("outStream.close-IOE", e.getMessage());
                ret = false;
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                Log.d("out.close-IOE", e.getMessage());
                ret = false;
            }
        }

        // EXIF情報解析
        File dstFile = new File(dstPath);
        // The metadata is read from the cache copy through a file Uri, not from the original
        // content Uri.
        Uri dstUri = Uri.fromFile(dstFile);
        // Videos are read with MediaMetadataRetriever for location and date; photos are read with
        // ExifInterface for model, time, position and altitude. A field is left untouched when the
        // file carries no value for it, so values recorded at capture time stay in that case.
        if (mIsMovie) {
            MediaMetadataRetriever Retriever = new MediaMetadataRetriever();
            Retriever.setDataSource(getApplicationContext(), dstUri);
            String location = Retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            if (location != null && !location.equals("")) {
                String[] locationArray;
                // The location metadata looks like "+35.6895+139.6917/". Splitting on plus, minus
                // and slash gives "", "35.6895" and "139.6917", which is why indices 1 and 2 are
                // read. A minus sign before either value is put back in front of it.
                locationArray = location.split("[+/\\-]");
                movieFileLatitude = (location.charAt(0) == '-' ? "-" : "") + locationArray[1];
                // In "+35.6895-139.6917/", locationArray[1] is "35.6895", which is 7 characters
                // long. charAt(8) is therefore the sign in front of the longitude, here '-', which
                // gives "-139.6917".
                movieFileLongitude = (location.charAt(locationArray[1].length() + 1) == '-' ? "-" : "") + locationArray[2];
            }
            String creation_date = Retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (creation_date != null && !creation_date.equals("")) {
                // The retriever's date is parsed as UTC and reformatted as yyyy-MM-dd HH:mm:ss in
                // the device's default time zone, since sdFmt has no zone set. A parse failure
                // only prints the stack trace and leaves movieFileTime as it was.
                SimpleDateFormat utcFmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                SimpleDateFormat sdFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                utcFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = null;
                try {
                    date = utcFmt.parse(creation_date);
                    if (date != null) {
                        movieFileTime = sdFmt.format(date);
                    } else {
                        movieFileTime = null;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            try {
                Retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ExifInterface exif;
                InputStream in = getContentResolver().openInputStream(dstUri);
                if (in != null) {
                    // From API 24 ExifInterface reads the stream; older versions read by path,
                    // which works because dstUri is a file Uri for the cache copy.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        exif = new ExifInterface(in);
                    } else {
                        exif = new ExifInterface(dstUri.getPath());
                    }

                    String exif_model = exif.getAttribute(ExifInterface.TAG_MODEL);
                    if (exif_model != null) {
                        movieFileModel = exif_model;
                    }

                    String exif_time = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                    if (exif_time != null) {
                        // EXIF separates the date part with colons; it is rewritten with dashes to
                        // match the format used for camera captures.
                        Date exif_date = DateUtils.stringToDate(exif_time, "yyyy:MM:dd HH:mm:ss");
                        movieFileTime = DateUtils.dateToString(exif_date, "yyyy-MM-dd HH:mm:ss");
                    }
                    String exif_latitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                    String exif_longitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                    String exif_latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                    String exif_longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                    String exif_altitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);

                    if (exif_latitudeRef != null && exif_latitude != null) {
                        // The two helpers below turn a degrees-minutes-seconds rational and its
                        // reference letter into a signed decimal string.
                        movieFileLatitude = ExifLatitudeToDegrees(exif_latitudeRef, exif_latitude);
                    }
                    if (exif_longitudeRef != null && exif_longitude != null) {
                        movieFileLongitude = ExifLongitudeToDegrees(exif_longitudeRef, exif_longitude);
                    }
                    if (exif_altitude != null) {
                        movieFileAltitude = ExifAltitudeToDegrees(exif_altitude);
                    }
                    in.close();
                }
            } catch (IOException e) {
                e.getStackTrace();
                Log.e("ExifActivity", e.getMessage());
            }
        }

        return ret;
    }

    // 緯度経度のフォーマット変換
    private String ExifHourMinSecToDegrees(String tude) {
        // Converts the EXIF triple "deg/d,min/d,sec/d" to decimal degrees. For example,
        // "35/1,41/1,2220/100" gives 35 + 41/60 + 22.2/3600 = 35.6895. The input must contain
        // three comma-separated fractions; otherwise the index or parse steps throw.
        if (StringUtils.isEmptyTrm(tude)) {
            return "";
        }
        double result = 0;
        String[] tmp1 = tude.split(",", 0);
        String[] iH = tmp1[0].split("/", 0);
        String[] iM = tmp1[1].split("/", 0);
        String[] iS = tmp1[2].split("/", 0);
        result  += Integer.parseInt(iH[0]) / (double)Integer.parseInt(iH[1]);
        result  += Integer.parseInt(iM[0]) / (double)Integer.parseInt(iM[1]) / 60;
        result  += Integer.parseInt(iS[0]) / (double)Integer.parseInt(iS[1]) / 3600;
        return String.valueOf(result);
    }

    // 高度のフォーマット変換
    private String ExifAltitudeToDegrees(String alt){
        if (StringUtils.isEmptyTrm(alt)) {
            return "";
        }
        String[] tmp1 = alt.split("/", 0);
        // Divides the rational, so "4000/100" gives "40.0".
        double result = Double.parseDouble(tmp1[0]) / Double.parseDouble(tmp1[1]);
        return String.valueOf(result);
    }

    // 南緯、北緯の変換
    private String ExifLatitudeToDegrees(String latitudeRef, String latitude){
        // Only "S" negates; any other reference keeps the value positive. For example, "S" with
        // "33/1,52/1,0/1" gives -33.8666….
        if (StringUtils.isEmptyTrm(latitudeRef) || StringUtils.isEmptyTrm(latitude)) {
            return "";
        }
        double result;
        if (latitudeRef.equals("S")){
            result = -1 * Double.parseDouble(ExifHourMinSecToDegrees(latitude));
        } else {
            result = Double.parseDouble(ExifHourMinSecToDegrees(latitude));
        }
        return String.valueOf(result);
    }
    // 東経、西経の変換
    private String ExifLongitudeToDegrees(String longitudeRef, String longitude) {
        // Only "W" negates, so "E" or any other reference gives a positive longitude.
        if (StringUtils.isEmptyTrm(longitudeRef) || StringUtils.isEmptyTrm(longitude)) {
            return "";
        }
        double result;
        if (longitudeRef.equals("W")){
            result = -1 * Double.parseDouble(ExifHourMinSecToDegrees(longitude));
        } else {
            result = Double.parseDouble(ExifHourMinSecToDegrees(longitude));
        }
        return String.valueOf(result);
    }


    private void uploadMovie(String recordId) {
        // Copies the media again, this time under the server's recordId, and uploads that copy.
        // The copy path reaches the background task as the executor argument taken from
        // mMovieFilePathTemp. The reply is judged like the form reply: a first object with
        // responseCode "0" leads to setCompleted.
        if (!saveTempMovie(recordId)) {
            // (キャッシュファイルの作成に失敗)
            mConfirmLayout.setVisibility(View.VISIBLE); // 入力確認画面に戻る
            mResultLayout.setVisibility(View.GONE);
            showSendErrorDialog();
            return;
        }

        // 送信してみる
        new AsyncTask<String, Void, String >() {
            @Override
            public String doInBackground(String... params) {
                HttpManager httpMgr = new HttpManager();
                String result = null;
                try {
                    // The label is "movie" or "picture", following mIsMovie as set by the last
                    // selection.
                    result = httpMgr.doFileUpload(SpAppURL.CONTRIBUTION_UPLOAD_MOV, (mIsMovie) ? "movie": "picture", params[0]);
                } catch (IOException e) {
                    Log.e(TAG,e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result==null) {
                    // 送信に失敗した場合、ユーザに通知
                    // 確認画面に切り替える
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                // JSON配列の解析
                try {
                    JSONArray resultJSON = new JSONArray(result);
                    if (resultJSON.length()==0) {
                        // 送信に失敗した場合、ユーザに通知
                        // 確認画面に切り替える
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    JSONObject o = (JSONObject)resultJSON.get(0);
                    final String res = JSONUtils.optString(o, "responseCode");

                    if (res.equals("0")) {
                        setCompleted();
                    } else {
                        Log.v("RESPONSE", JSONUtils.optString(o, "responseCode").toString());
                        // 送信に失敗した場合、ユーザに通知
                        // 確認画面に切り替える
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                } catch (JSONException e) {
                    Log.e(TAG,e.getMessage(), e);
                    // 送信に失敗した場合、ユーザに通知
                    // 確認画面に切り替える
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMovieFilePathTemp);
    }

    private void setCompleted() {
        // Switches the result panel from its sending state to the completed state and reveals the
        // exit button. dispatchKeyEvent swallows key presses while this panel is visible.
        Bundle bundle = new Bundle();
        mAnalytics.logEvent("ksb_scoop_end", bundle);

        // 送信完了画面へ遷移 ＆ ポイント加算
        ((TextView)findViewById(R.id.contribution_result_top)).setText(R.string.contribution_end_top_2); // 見出し
        ((ImageView)findViewById(R.id.contribution_result_state)).setImageResource(R.drawable.send_complete); // 完了マーク
        ((TextView)findViewById(R.id.contribution_result_note)).setText(R.string.contribution_end_2); // 表示文字列

        // ポイントを加算 ＆ チェック
        super.callPointAddApiWithType("3", mProgramId);

        // ボタン表示
        (findViewById(R.id.contribution_result_btn_exit)).setVisibility(View.VISIBLE);
    }

    /**
     * 選択ファイルをキャッシュに一時保存
     * @param recordId 保存ファイル名に使うレコードID
     */
    private boolean saveTempMovie(String recordId) {
        // Performs the same copy as saveEXIFMovie, but to "<cache>/<recordId>.<extension>"; for
        // example, recordId "123" with name "default.mp4" gives "<cache>/123.mp4". The path is
        // stored before copying, so it is set even when the copy fails, but the caller stops when
        // this returns false.
        boolean ret = true;

        // 選択したファイルをキャッシュに格納
        StringBuilder sb = new StringBuilder();
        sb.append(getExtension(mMovieFileName));
        String dstPath = getCacheDir().getAbsolutePath() + "/" + recordId + "." + sb;
        mMovieFilePathTemp = dstPath;

        InputStream inStream = null;
        ReadableByteChannel ch = null;
        FileOutputStream outStream = null;
        FileChannel out = null;

        Uri uri = Uri.parse(mMovieFilePath); // ファイルとして読み込めるようにする
        try {
            inStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
            // Unlike the failures during the copy, a source that cannot be opened returns false at
            // once.
            return false;
        }
        try {
            ch = Channels.newChannel(inStream);
            outStream = new FileOutputStream(dstPath);
            out = outStream.getChannel();

            // バッファを作成し、チャンネル間のデータ書き込みを容易にします。
            ByteBuffer buf = ByteBuffer.allocate(1024 * 4);
            // 入力ソースとなるチャンネルからデータを読み取ります
            while ((ch.read(buf)) != -1) {
                // 出力先となるチャンネルへ書き込むが、その前にバッファを フリップします
                buf.flip();
                out.write(buf);
                // バッファをクリアし、次のデータを受け取る準備をします。
                buf.clear();
            }
        } catch (IOException e) {
            ret = false;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    ret = false;
                }
            }
            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException e) {
                    ret = false;
                }
            }
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                ret = false;
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                ret = false;
            }
        }
        return ret;
    }

    private void selectPhoto(Uri uri,Boolean fromCamera) {
        // Handles a photo Uri from the Photo Picker, GetContent or an API 33+ capture. It records
        // the Uri and a name for its extension, decodes a downscaled thumbnail for both panels,
        // and for captures starts collecting time, model and location.
        mIsMovie = false;

        Bitmap newBitmap = null;
        if (uri != null) {
            // ファイルに保存する際の情報をもとに、ファイル名を表示する
            // 写真のファイル名取得
            String[] columns = {
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE,
            };
            // Reads the display name and MIME type from the first row. When the MIME type is a key
            // in MyMimeTypeUtils.IMAGE_MAP, the name becomes "default." plus the mapped value;
            // otherwise the display name is kept. Later steps use only its extension.
            Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
            cursor.moveToFirst();
            int mediaColumn = cursor.getColumnIndex(columns[0]);
            String moveType = cursor.getString(cursor.getColumnIndex(columns[1]));

            mMovieFilePath = uri.toString();
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(moveType)) {
                // 対応している拡張子であれば、MIME-TYPEを基に拡張子の登録処理
                mMovieFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(moveType);
            } else {
                // 対応してない拡張子(機種依存も考慮)場合は、ファイルのもともとの拡張子を使う。
                mMovieFileName = cursor.getString(mediaColumn);
            }
            cursor.close();

            InputStream sampleInput = null;
            try {
                sampleInput = getContentResolver().openInputStream(uri);
                BitmapFactory.Options sampleOpts = new BitmapFactory.Options();
                // A bounds-only decode reads the size without allocating pixels. The stream is
                // then reopened for the real decode, since the first decode consumed it.
                sampleOpts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(sampleInput, null, sampleOpts);

                // Compares the image with the bound on each axis. For example, 4000x3000 against
                // bounds of 360 gives ratios 11.1 and 8.33; the smaller one, 8.33, limits the
                // sample size to 8, so the decoded image is about 500x375. If either ratio is 2 or
                // less, the full image is decoded.
                float f_h = sampleOpts.outWidth / ((float)this.mWindowWidth-60);
                float f_v = sampleOpts.outHeight / ((float)this.mWindowHeight-60);
                // 2の累乗で縮小して、高速かつ、メモリ消費量を縮める
                if(f_h > 2 && f_v > 2) {
                    sampleOpts = new BitmapFactory.Options();
                    float f = f_h;
                    if(f_h > f_v) {
                        f = f_v;
                    }
                    int d = 2;

                    // inSampleSize becomes the largest power of two that does not exceed the
                    // smaller ratio. Since that ratio is above 2, the loop body runs at least
                    // once.
                    for(int i=2; i<=(int)Math.floor(f); i*=2) {
                        d = i;
                        sampleOpts.inSampleSize = d;
                    }
                    sampleInput.close();
                    sampleInput = getContentResolver().openInputStream(uri);
                    sampleOpts.inJustDecodeBounds = false;
                    newBitmap = BitmapFactory.decodeStream(sampleInput, null, sampleOpts);
                } else {
                    // そのまま
                    sampleInput.close();
                    sampleInput = getContentResolver().openInputStream(uri);
                    newBitmap = BitmapFactory.decodeStream(sampleInput);
                }
                sampleInput.close();

                try {
                    // BitmapUtils.rotateImageIfRequired is given the source Uri along with the
                    // bitmap; an IOException keeps the bitmap as decoded.
                    newBitmap = BitmapUtils.rotateImageIfRequired(newBitmap, this, uri);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // 撮影画像であることを明示
                final int resId = R.string.contribution_media_photo;
                ((TextView)findViewById(R.id.contribution_confirm_txt)).setText(resId);

                mMovieImg.setImageBitmap(newBitmap);
                mMovieImg_confirm.setImageBitmap(newBitmap);
                mThumbLayout.setVisibility(View.VISIBLE);
                // 位置情報等をリセット
                movieFileTime = null;
                movieFileModel = null;
                movieFileLatitude = null;
                movieFileLongitude = null;
                movieFileAltitude = null;
                if (fromCamera) {
                    // カメラで撮影した場合
                    movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                    // Camera captures take the current local time and the device model as their
                    // metadata.
                    movieFileModel = android.os.Build.MODEL;

                    // Removes any earlier callback before creating a new one, so at most one
                    // update stream runs.
                    stopLocationUpdates();
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();
                            if (location != null) {
                                movieFileLatitude = String.valueOf(location.getLatitude());
                                movieFileLongitude = String.valueOf(location.getLongitude());
                                movieFileAltitude = String.valueOf(location.getAltitude());
                            }
                        }
                    };
                    // Without fine location, the permission is requested and the method returns.
                    // onRequestPermissionsResult then starts the updates with the callback just
                    // built.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        return;
                    }
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    // Updates continue until the next capture or onDestroy. Each fix overwrites
                    // the three fields, so the send uses the latest fix received before it.
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                }

            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void selectVideo(Uri uri,Boolean fromCamera) {
        // Handles a video Uri from the Photo Picker, GetContent or an API 33+ capture. It mirrors
        // selectPhoto, but takes the thumbnail from a frame of the video.
        mIsMovie = true;

        String file_name = null;
        Bitmap newBitmap = null;
        if (uri != null) {
            // ファイルに保存する際の情報をもとに、ファイル名を表示する
            // 動画
            String[] columns = {
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.MIME_TYPE,
            };
            Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
            cursor.moveToFirst();
            int mediaColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int movColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            // The URI the picker returned is kept, because it carries the read grant.
            mMovieFilePath = uri.toString(); // 記録
            String moveType = cursor.getString(movColumn);

            if (MyMimeTypeUtils.VIDEO_MAP.containsKey(moveType)) {
                // 対応している拡張子であれば、MIME-TYPEを基に拡張子の登録処理
                file_name = "default." + MyMimeTypeUtils.VIDEO_MAP.get(moveType);
                mMovieFileName = file_name;
            } else {
                // 対応してない拡張子(機種依存も考慮)場合は、ファイルのもともとの拡張子を使う。
                file_name = cursor.getString(mediaColumn);
                mMovieFileName = file_name;
            }
            cursor.close();

            // サムネイル作成（表示領域の幅、高さに合わせる）
            final int wMaxSize = mWindowWidth - 60;
            final int hMaxSize = mWindowHeight - 60;

            MediaMetadataRetriever media = new MediaMetadataRetriever();
            Bitmap bmp = null;
            try {
                media.setDataSource(getApplicationContext(), Uri.parse(mMovieFilePath));
                // 1秒時点のフレームを取得
                bmp = media.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                int w = bmp.getWidth();
                int h = bmp.getHeight();

                // ウィンドウサイズと比較して縮小率を決める
                int setnailWidth = w; // このサイズ以下で表示領域にピッタリにする
                int setnailHeight = h;
                // Scales the frame to the bound on its longer side while keeping the aspect ratio.
                // For example, a 1920x1080 frame with wMaxSize 360 becomes 360x203 (360 / 1.778,
                // rounded). A square frame takes the height branch.
                float set_bit = (float)setnailWidth / setnailHeight;
                if (w > h) {
                    // 横が高さより大きい場合、xにあわせる
                    setnailWidth = wMaxSize;
                    setnailHeight = Math.round(setnailWidth / set_bit);
                } else {
                    // 縦が横の幅より大きい場合
                    setnailHeight = hMaxSize;
                    setnailWidth = Math.round(setnailHeight * set_bit);
                }
                // サイズを変更
                Matrix mx = new Matrix();
                mx.postScale((float)setnailWidth/w, (float)setnailHeight/h);
                newBitmap = Bitmap.createBitmap(bmp, 0, 0, w, h, mx, true);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                try {
                    media.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 動画であることを明示
            ((TextView)findViewById(R.id.contribution_confirm_txt)).setText(R.string.contribution_media_movie);
            mMovieImg.setImageBitmap(newBitmap);
            mMovieImg_confirm.setImageBitmap(newBitmap);
            mThumbLayout.setVisibility(View.VISIBLE);
            // 位置情報等をリセット
            movieFileTime = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude = null;
            // Captured videos get the same time, model and location handling as selectPhoto.
            if (fromCamera) {
                // カメラで撮影した場合
                movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                movieFileModel = android.os.Build.MODEL;

                stopLocationUpdates();
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Location location = locationResult.getLastLocation();
                        if (location != null) {
                            movieFileLatitude = String.valueOf(location.getLatitude());
                            movieFileLongitude = String.valueOf(location.getLongitude());
                            movieFileAltitude = String.valueOf(location.getAltitude());
                        }
                    }
                };
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    return;
                }
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        }

    }
    private void pickFilenameFromGalleryMovie() {
            if (Build.VERSION.SDK_INT>=29) {
                mGetMovieContent.launch("video/*");
            } else {

                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("video/*");
                startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_MOVIE);
            }
    }

    private void pickFilenameFromGalleryPhoto() {
            // The photo counterpart of pickFilenameFromGalleryMovie; results below API 29 arrive
            // in onActivityResult with REQUEST_PICK_FILENAME_SELECT_PHOTO.
            if (Build.VERSION.SDK_INT>=29) {
                mGetPhotoContent.launch("image/*");
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles gallery picks below API 29 and captures below API 33. It resolves the media Uri,
        // reads the DATA column, builds a thumbnail, sets mIsMovie from the request code, then
        // handles capture metadata the way selectPhoto does.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE
                || requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {
            if (resultCode != RESULT_OK) {
                return;
            }
            Bitmap bmp = null;
            try {
                // Tries to decode the pending photo-capture Uri. Any exception, such as one caused
                // by a null mImageUri after a gallery or video request, leaves bmp null.
                bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageUri);
            } catch (Exception e) {
            }
            if (data == null && bmp != null && bmp.getByteCount() == 0) {
                return;
            }
            String[] columns = {
                    MediaStore.Images.ImageColumns.DATA
            };
            // mImageUri is the Uri created for a pre-33 photo capture. For gallery results it is
            // set from the returned data.
            Uri imageUri = mImageUri;
            Cursor cursor;
            // A data Uri, as returned by gallery picks and by video capture without EXTRA_OUTPUT,
            // replaces mImageUri; otherwise the Uri inserted for the photo capture is used.
            if (data != null && data.getData() != null || bmp.getByteCount() == 0) {
                // ギャラリーで選択した場合、dataにURIが入ってくる
                imageUri = data.getData();
                mImageUri = imageUri;
                cursor = this.getContentResolver().query(imageUri, columns, null, null, null);
            } else {
                cursor = this.getContentResolver().query(mImageUri, columns, null, null, null);
            }
            cursor.moveToFirst();
            // DATA holds a file path, so mMovieFileName here is a full path. The copy steps still
            // use only its extension, and the pre-29 video thumbnail reads it as a file.
            int photoColumn = cursor.getColumnIndex(columns[0]);
            mMovieFilePath = mImageUri.toString();
            mMovieFileName = cursor.getString(photoColumn);
            cursor.close();

            Bitmap newBitmap;
            if (requestCode != REQUEST_PICK_FILENAME_SELECT_MOVIE && requestCode != REQUEST_PICK_FILENAME_TAKE_MOVIE) {
                newBitmap = null;
                try {
                    InputStream sampleInput = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                    BitmapFactory.Options sampleOpts = new BitmapFactory.Options();
                    sampleOpts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(sampleInput, null, sampleOpts);

                    float bitWidth = (float) sampleOpts.outHeight / sampleOpts.outWidth;
                    // The target width is 240 dp, capped at the screen width minus 20 dp. For
                    // example, density 3 on a 1080 px screen gives min(720, 1020) = 720.
                    int newWidth = Math.min((int) Math.ceil(mDensity * 240.0f), this.mWidth - (int) Math.ceil(mDensity * 20.0f));
                    Math.ceil(newWidth * bitWidth);
                    sampleOpts.inJustDecodeBounds = false;

                    if (sampleOpts.outWidth > newWidth) {
                        // 高速かつメモリ消費量を縮めるため、縮小して読み込む
                        sampleOpts.inSampleSize = (int) Math.floor(sampleOpts.outWidth / newWidth);
                        sampleInput.close();
                        sampleInput = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                        newBitmap = BitmapFactory.decodeStream(sampleInput, null, sampleOpts);
                        sampleInput.close();
                        // An image that cannot be decoded shows the warning dialog and returns
                        // before the views and metadata change, although mMovieFilePath already
                        // points at it.
                        if (newBitmap == null) {
                            showImageAlertDialog();
                            return;
                        }
                    } else {
                        // そのまま
                        sampleInput.close();
                        newBitmap = BitmapFactory.decodeFile(mMovieFilePath, sampleOpts);
                        sampleInput = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                        newBitmap = BitmapFactory.decodeStream(sampleInput);
                        sampleInput.close();
                        if (newBitmap == null) {
                            showImageAlertDialog();
                            return;
                        }
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                mIsMovie = false;
            } else {
                // API 29+ asks the content resolver for a thumbnail bounded by the xdpi-derived
                // size; older versions build a MINI_KIND thumbnail from the path in
                // mMovieFileName.
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        final int wThumbSize = mWindowWidth - 60;
                        final int hThumbSize = mWindowHeight - 60;
                        newBitmap = getApplicationContext().getContentResolver().loadThumbnail(Uri.parse(mMovieFilePath), new Size(wThumbSize, hThumbSize), null);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        newBitmap = null;
                    }
                } else {
                    newBitmap = ThumbnailUtils.createVideoThumbnail(mMovieFileName, MediaStore.Images.Thumbnails.MINI_KIND);
                }
                mIsMovie = true;
            }

            try {
                // For gallery picks imageUri is the returned data Uri; for photo captures it is
                // the inserted row.
                newBitmap = BitmapUtils.rotateImageIfRequired(newBitmap, this, imageUri);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            mMovieImg.setImageBitmap(newBitmap);
            mMovieImg_confirm.setImageBitmap(newBitmap);
            final int resId = (mIsMovie) ? R.string.contribution_media_movie: R.string.contribution_media_photo;
            ((TextView)findViewById(R.id.contribution_confirm_txt)).setText(resId);
            mThumbLayout.setVisibility(View.VISIBLE);

            // 位置情報等をリセット
            movieFileTime = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude = null;
            // Captures get the current time, the device model and location updates, just as in
            // selectPhoto.
            if (requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE
                    || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {
                // カメラで撮影した場合
                movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                movieFileModel = android.os.Build.MODEL;
                stopLocationUpdates();
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Location location = locationResult.getLastLocation();
                        if (location != null) {
                            movieFileLatitude = String.valueOf(location.getLatitude());
                            movieFileLongitude = String.valueOf(location.getLongitude());
                            movieFileAltitude = String.valueOf(location.getAltitude());
                        }
                    }
                };
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    return;
                }
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        }
    }

    // 性別をスピナーにセット
    private void initSpinner_gender() {
        // Lists GenderType.getList(). If the stored GENDER_KEY value maps to a pair through
        // GenderType, the adapter position of that pair is selected; otherwise position 0 stays
        // selected.
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.addAll(GenderType.getList());

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_gender = (Spinner)findViewById(R.id.contribution_gender_sp);
        mSpinner_gender.setAdapter(adapter);
        mSpinner_gender.setSelection(0);
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 何もしない
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //		ユーザーの登録情報がある場合
        {
            SharedPreferences sp = SpAppPref.getPref(this);
            String sex_val = sp.getString("GENDER_KEY", "");
            if (!StringUtils.isEmptyTrm(sex_val)) {
                KeyValuePair keyValuePair = GenderType.getKeyValuePair(sex_val);
                if (keyValuePair!=null) {
                    int position = adapter.getPosition(keyValuePair);
                    mSpinner_gender.setSelection(position);
                }
            }
        }
    }

    // 年齢をスピナーにセット
    private void initSpinner_age() {
        // A blank entry comes first, followed by ages 0 to 125 at positions 1 to 126. The stored
        // age is selected at age + 1; for example, age 30 selects position 31. An age outside that
        // range leaves the blank entry selected.
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));

        int set_age = 0;
        // ユーザのプロフィール年齢が入力されている場合はその年齢を選択
        int age = AppModel.getAge(this);
        for (int i=0; i<MAX_AGE_SPINNER; i++) {
            adapter.add(new KeyValuePair(String.valueOf(i), String.valueOf(i)+"歳"));
            if (i==age) {
                set_age = i+1;
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_age = (Spinner)findViewById(R.id.contribution_age_sp);
        mSpinner_age.setAdapter(adapter);
        mSpinner_age.setSelection(set_age);
        mSpinner_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 何もしない
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    // 都道府県、市町村をスピナーにセット
    private void initSpinner_area() {
        {
            // The prefecture adapter follows mPrefList order, so spinner position i is the i-th
            // stored prefecture; these positions are the keys of mCityAdapterMap.
            PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
            for (int i = 0; i < mPrefList.size(); i++) {
                String[] data = mPrefList.get(i);
                adapter.add(new KeyValuePair(data[0], data[1]));
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mSpinner_pref = (Spinner) findViewById(R.id.contribution_pref_sp);
            mSpinner_pref.setAdapter(adapter);
            mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    //選択されたらspinnerの値に合わせてspinner2のアイテムを変えるようにする
                    if (mCityAdapterMap.containsKey(position)) {
                        mCityText.setVisibility(View.GONE);
                        mCityText.setText("");

                        // 既に選択済みであれば無視
                        if (!mSpinner_city.getAdapter().equals(mCityAdapterMap.get(position))) {
                            setSpinner(mSpinner_city, mCityAdapterMap.get(position));
                        }
                        mSpinner_city.setVisibility(View.VISIBLE);
                    } else {
                        mSpinner_city.setVisibility(View.GONE);
                        // The hidden spinner is returned to its placeholder.
                        mSpinner_city.setSelection(0);
                        mCityText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //カテゴリが未選択だったときの処理
                }
            });
        }

        // 市町村を格納するアダプタを都道府県ごとに作成
        for (Map.Entry<String, Integer> sources: SpAppPref.PREF_CODE_INFO.entrySet()) {
            // Each adapter starts with the placeholder pair ("", "市町村"), which the confirm check
            // rejects, followed by the cities loaded for that prefecture code. A prefecture with
            // no list gets only the placeholder.
            PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
            adapter.add(new KeyValuePair("", "市町村"));

            ArrayList<String[]> cityList = ((CustomApplication)getApplicationContext()).getModel().getCityList(sources.getKey());
            if (cityList!=null) {
                for (int ci = 0; ci < cityList.size(); ci++) {
                    String[] city_data = cityList.get(ci);
                    adapter.add(new KeyValuePair(city_data[0], city_data[1]));
                }
            }
            adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
            mCityAdapterMap.put(sources.getValue(), adapter);
        }

        mSpinner_city = (Spinner)findViewById(R.id.contribution_city_sp);
        // Until the prefecture listener fires, the city spinner holds the adapter for the default
        // position SpAppPref.PREF_POS.
        setSpinner(mSpinner_city, mCityAdapterMap.get(SpAppPref.PREF_POS));

        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 何もしない
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // デフォルトの都道府県を選択
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);
    }

    private void setSpinner(Spinner spinner, PairAdapter adapter) {
        // setSpinner always resets the selection to index 0, which is the placeholder for city
        // adapters.
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    private void clearContributionData() {
        // Resets the inputs to their defaults: empty texts, the first age and gender entries, the
        // default prefecture with its placeholder city, no media, an unchecked confirmation box,
        // and the date and time pickers set to now.
        mRealNameText.setText("");
        mNameText.setText("");
        mMailText.setText("");
        mTelText.setText("");
        mCityText.setText("");
        mTownText.setText("");
        mCommentText.setText("");
        mSpinner_age.setSelection(0);
        mSpinner_gender.setSelection(0);
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);
        mSpinner_city.setSelection(0);
        mMovieImg.setImageBitmap(null);
        mThumbLayout.setVisibility(View.GONE); // 動画画像を非表示
        // An empty path makes the confirm check ask for media again.
        mMovieFilePath = "";
        mConfirmCheckBox.setChecked(false);

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        mDatePicker.updateDate(year,month,day);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        setHour(hour);
        setMinute(minute);
    }

    private void showImageAlertDialog() {
        // Shown when onActivityResult cannot decode the chosen image; OK only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_warning);
        builder.setMessage("画像の読み込みに失敗しました。");

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // なにもしない
            }
        });

        builder.create().show();
    }

    private void showBackAlertDialog() {
        // OK finishes the activity and logs a cancel event only when leaving from the input panel;
        // Cancel just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.contribution_quit_title);
        builder.setMessage(R.string.contribution_quit_message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mInputLayout.getVisibility() == View.VISIBLE) {
                    // 投稿データ入力からキャンセルする場合
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("ksb_scoop_input_prev", bundle);
                }
                ContributionActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // なにもしない
            }
        });

        builder.create().show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled. The menu key is always swallowed, every key is
        // swallowed while the result panel is showing, and back either steps from confirm to input
        // or asks whether to quit. Everything else goes to the default dispatch.
        if( event.getAction() == KeyEvent.ACTION_DOWN ){
            if(event.getKeyCode()==KeyEvent.KEYCODE_MENU || mResultLayout.getVisibility() == View.VISIBLE){
                return true;
            } else if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
                if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                    // 投稿確認画面から戻る
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("ksb_scoop_confirm_prev", bundle);
                    mConfirmLayout.setVisibility(View.GONE);
                    mInputLayout.setVisibility(View.VISIBLE);
                } else {
                    // 終了確認ダイアログを表示
                    showBackAlertDialog();
                }
                return true;
            }
        }

        return super.dispatchKeyEvent( event );
    }

    public String getExtension(File file) {
        // Uses only the file's name, not its directory.
        String name = file.getName();
        return getExtension(name);
    }

    public String getExtension(String filename) {
        // Returns the text after the last dot; for example, "clip.final.mp4" gives "mp4". A name
        // with no dot comes back whole, and a null name throws NullPointerException at split.
        StringBuilder sb = new StringBuilder();
        String[] files = filename.split("\\.");
        sb.append(files[files.length - 1]);
        return sb.toString();
    }

    private String getHour() {
        // Pads to two digits, so 7 gives "07". The same format is used for the minute.
        int hour = mTimePicker.getHour();
        return String.format("%1$02d", hour);
    }

    private void setHour(int hour) {
        mTimePicker.setHour(hour);
    }

    private String getMinute() {
        int minute = mTimePicker.getMinute();
        return String.format("%1$02d", minute);
    }

    private void setMinute(int minute) {
        mTimePicker.setMinute(minute);
    }

    private TextView mFocusTarget;

    private void setFocus() {
        // Looks up the title view once and caches it, then moves focus there so no text field
        // keeps it while a picker or the camera is open.
        if (mFocusTarget==null) {
            mFocusTarget = (TextView)findViewById(R.id.contribution_title);
        }
        mFocusTarget.requestFocus();
    }

    public static String nvl(String val, String alt) {
        // Returns alt only for null; an empty string is returned unchanged.
        if (val == null) {
            return alt;
        }
        return val;
    }

    private void stopLocationUpdates() {
        // Does nothing until a capture has created both the client and the callback.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the location callback so updates stop when the activity is destroyed.
        stopLocationUpdates();
        super.onDestroy();
    }
}
