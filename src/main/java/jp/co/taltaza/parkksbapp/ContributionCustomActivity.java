/*
 * Runs a three-stage submission form for one program: an input screen, a read-only confirm screen
 * and a result screen, switched by toggling the visibility of mInputLayout, mConfirmLayout and
 * mResultLayout. onCreate fetches the program's layout and notes in the background. setLayout then
 * inflates an input view and a matching confirm view for each enabled part, and makeSurveyArea
 * builds survey widgets and records them in mSurveyList. A photo or video is chosen or captured
 * through permission checks and activity-result handlers, which fill mMovieFilePath,
 * mMovieFileName, mIsMovie and the movieFile* metadata fields. Sending re-reads the media's
 * metadata from a cache copy, uploads the form JSON, then uploads the media under the returned
 * recordId, and shows completion only after both succeed. onSaveInstanceState writes the entered
 * values under MOVIE_* keys, and setLayout reads them back once the layout has arrived.
 */
package jp.co.taltaza.parkksbapp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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
 * カスタムレイアウトの投稿画面
 */
public class ContributionCustomActivity extends RnbBaseActivity {

    /** デバッグフラグ */
    static final boolean DEBUG = false;
    /** ログ用タグ */	static final String TAG = "ContCustomActivity";


    /**
     * Number of ages initSpinner_age adds after its blank first entry: ages 0 through 125, so the
     * age adapter holds 127 items and age n sits at position n + 1.
     */
    private final int MAX_AGE_SPINNER = 126;
    /**
     * Analytics client created in onCreate; the confirm, modify, send, completion and back actions
     * each log a named event through it with an empty Bundle.
     */
    private FirebaseAnalytics mAnalytics;

    /**
     * Intent extra keys read in onCreate: the program id sent with the note request and as pg_id
     * in the form, the program name shown in the header and on the confirm screen, and the layout
     * id sent with the layout request.
     */
    static final String INTENT_EXTRA_PROGRAM_ID   = "program_id";
    static final String INTENT_EXTRA_PROGRAM_NAME   = "program_name";
    static final String INTENT_EXTRA_PROGRAM_LAYOUT_ID   = "layout_id";

    /**
     * Top-level screens; the confirm, modify, send, upload-failure and back handlers move between
     * them by making one VISIBLE and another GONE.
     */
    private LinearLayout mInputLayout;
    /**
     * Container that setLayout and makeSurveyArea fill, in server order, with one input view per
     * enabled part or survey question.
     */
    private LinearLayout mInputCustomLayout;
    private LinearLayout mConfirmLayout;
    /**
     * Confirm-side counterpart of mInputCustomLayout; each part or question adds its confirm view
     * here in the same order as its input view.
     */
    private LinearLayout mConfirmCustomLayout;
    private LinearLayout mResultLayout;



    /**
     * Values from the launching Intent; mProgramId must be non-blank for confirmation to pass, and
     * mLayoutId is appended as-is to the layout request URL.
     */
    private String mProgramId;
    private String mProgramName;
    private String mLayoutId;

    /**
     * TextView that setFocus moves focus to; it is looked up on first use and then reused.
     */
    private TextView mFocusTarget;
    private TextView mProgramNoteText;

    /** スクロールビュー */
    private ScrollView mScrollView;

    /**
     * Display values from onCreate. mDensity scales sizes of the dynamic views, mWidth is the
     * screen width in pixels, and mWindowWidth and mWindowHeight hold xdpi and ydpi truncated to
     * int, which the thumbnail code uses as its target box after subtracting 60.
     */
    private float mDensity;
    private int mWidth;
    private int mWindowWidth;
    private int mWindowHeight;

    /**
     * Whether the layout enables each part; set in setLayout and checked before the confirm, send,
     * save and clear code touches a part's views, which stay null for a disabled part.
     */
    private boolean mUse_name;
    private boolean mUse_real_name;
    private boolean mUse_mailaddress;
    private boolean mUse_tel;
    private boolean mUse_photo_place;
    private boolean mUse_photo_date;
    private boolean mUse_comment;
    private boolean mUse_age;
    private boolean mUse_gender;
    private boolean mUse_survey;

    /**
     * Whether an enabled part must be filled; assigned only inside the branch where the matching
     * use flag is true, so a disabled part keeps false and never triggers a required-field
     * message.
     */
    private boolean mRequire_name;
    private boolean mRequire_real_name;
    private boolean mRequire_mailaddress;
    private boolean mRequire_tel;
    private boolean mRequire_photo_place;
    private boolean mRequire_photo_date;
    private boolean mRequire_comment;
    private boolean mRequire_age;
    private boolean mRequire_gender;

    /**
     * True after a video is chosen or captured and false after a photo; selects the metadata
     * reader in saveEXIFMovie and the upload field name ("movie" or "picture") in uploadMovie.
     */
    private boolean mIsMovie;


    /**
     * Input widgets of the fixed parts; each is null unless setLayout inflated its part and found
     * it by id.
     */
    private EditText mRealNameText;
    private EditText mMailaddrText;
    private EditText mTelText;
    private AutoCompleteTextView mNameText;
    private Spinner mSpinner_pref;
    private Spinner mSpinner_city;
    private EditText mCityText;
    private EditText mTownText;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private EditText mCommentText;
    private Spinner mSpinner_age;
    private Spinner mSpinner_gender;

    /**
     * Acknowledgement box that must be ticked before the confirm button moves on;
     * clearContributionData unticks it.
     */
    private CheckBox mConfirmCheckBox;

    /**
     * mPrefList holds {code, name} rows taken from the application model, which initSpinner_area
     * turns into prefecture spinner items in the same order.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<>();
    private ArrayList<String[]> mCityList = new ArrayList<>();

    /**
     * One map per survey question that received widgets: survey_id, require_flg, survey_type and
     * survey_text, plus editText/confirmEditText for type 0, checkBoxList/checkBoxList_confirm for
     * type 1, or survey_sp/survey_sp_confirm for type 2. Validation, the confirm step, sending,
     * saving and clearing all walk this list in the same order.
     */
    private ArrayList<HashMap<String,Object>> mSurveyList = new ArrayList<>();


    /**
     * State of the chosen media. mMovieFilePath is the content URI as text, and null or blank
     * means nothing is chosen; mMovieFileName is used only for its extension, e.g. "default.mp4"
     * gives mp4; mMovieFilePathTemp is the cache copy that uploadMovie sends.
     */
    private String mMovieFileName = null;
    private String mMovieFilePath = null;
    private String mMovieFilePathTemp = null;

    /**
     * Thumbnail views on the input and confirm screens; each selection path gives both the same
     * bitmap.
     */
    private ImageView mMovieImg;
    private ImageView mMovieImg_confirm;

    /**
     * Containers around the thumbnails; mThumbLayout is shown once media is chosen, and
     * mThumbLayout_confirm when the confirm step passes validation.
     */
    private LinearLayout mThumbLayout;
    private LinearLayout mThumbLayout_confirm;

    /**
     * City adapters keyed by the Integer values of SpAppPref.PREF_CODE_INFO. The prefecture
     * listener looks them up by spinner position, so a prefecture shows the city spinner only when
     * its position equals one of those values.
     */
    private Map<Integer, PairAdapter> mCityAdapterMap = new HashMap<>();
    /**
     * Output URIs inserted into MediaStore before the camera opens: mImageUri on the photo path
     * below API 33, read back in onActivityResult, and the _api33_after pair, which the capture
     * launchers hand to selectPhoto and selectVideo.
     */
    private Uri mImageUri;
    private Uri mImageUri_api33_after;
    private Uri mVideoUri_api33_after;

    /**
     * Photo Picker launchers used from API 33; a cancelled pick delivers null, which selectPhoto
     * and selectVideo return on, and the false flag marks the media as picked rather than
     * captured.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage =
            registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    uri -> selectPhoto(uri, false));
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo =
            registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    uri -> selectVideo(uri, false));

    /**
     * Camera launchers for API 33 and later. The camera writes into the URI inserted just before
     * launch, so the result Intent is not read and only RESULT_OK matters; the true flag asks for
     * time, model and location stamping.
     */
    ActivityResultLauncher<Intent> takePictureLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> {
                        if (result.getResultCode() == RESULT_OK) {
                            selectPhoto(mImageUri_api33_after,true);
                        }
                    });

    ActivityResultLauncher<Intent> takeVideoLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> {
                        if (result.getResultCode() == RESULT_OK) {
                            selectVideo(mVideoUri_api33_after, true);
                        }
                    });

    /**
     * GetContent launchers that the gallery helpers use at API 29 and later, when storage
     * permission is checked (below API 33); results reach the same handlers with the captured flag
     * false.
     */
    ActivityResultLauncher<String> mGetPhotoContent =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    selectPhoto(uri, false);
                }
            });

    ActivityResultLauncher<String> mGetMovieContent =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    selectVideo(uri, false);
                }
            });

    /**
     * Location client and callback used to stamp captured media; a new capture removes the
     * previous callback before replacing both, and onDestroy removes the last one.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Media metadata sent as exif1_*, with nvl turning null into "". Each new selection resets
     * them to null; captures then fill time and model at once and location from updates, and
     * saveEXIFMovie overwrites any value it finds in the file.
     */
    String movieFileTime;
    String movieFileModel;
    String movieFileLatitude;
    String movieFileLongitude;
    String movieFileAltitude;


    /**
     * Request codes for onRequestPermissionsResult. They share values 0 to 3 with the
     * REQUEST_PICK_FILENAME_ codes, but those go only to startActivityForResult and these only to
     * requestPermissions, so the two sets never meet in one callback.
     */
    private static final int REQUEST_PERMISSION_TAKE_MOVIE = 0;
    private static final int REQUEST_PERMISSION_SELECT_MOVIE = 1;
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 2;
    private static final int REQUEST_PERMISSION_SELECT_PHOTO = 3;

    /**
     * Code for the fine-location request made after a capture; when granted, location updates
     * start with the callback stored by the capture handler.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;

    /**
     * Request codes for the startActivityForResult paths (camera below API 33, gallery below API
     * 29), all handled by onActivityResult.
     */
    private static final int REQUEST_PICK_FILENAME_TAKE_MOVIE = 0;
    private static final int REQUEST_PICK_FILENAME_SELECT_MOVIE = 1;
    private static final int REQUEST_PICK_FILENAME_TAKE_PHOTO = 2;
    private static final int REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;


    /**
     * 動的アンケートの表示エリア作成
     * @param array
     */
    private void makeSurveyArea(JSONArray array, Bundle savedInstanceState) {

        // Each element describes one question: survey_id, require_flg (1 means required),
        // survey_type (0 free text, 1 check boxes, 2 drop-down) and survey_text. A JSON error in
        // any element stops the loop through the catch at the end.
        int surveyCount = array.length();

        LayoutInflater inflater = LayoutInflater.from(this);
        // 動的画面生成
        int MARGIN_PIXEL = (int) Math.ceil(mDensity * 10);
        // Shared background for every question block on both screens. MARGIN_PIXEL above is 10
        // density units rounded up, e.g. density 2.625 gives ceil(26.25) = 27 px.
        int backColor = Color.rgb(240,248,255);

        for (int i = 0; i < surveyCount; i++) {

            try {
                // getInt on survey_id throws when the id is missing or not numeric, which ends the
                // loop; the other fields fall back to 0 or "".
                JSONObject obj = (JSONObject) array.getJSONObject(i);
                int survey_id = obj.getInt("survey_id");
                int require_flg = obj.optInt("require_flg", 0);
                int survey_type = obj.optInt("survey_type", 0);
                String survey_text = obj.optString("survey_text", "");

                // Record added to mSurveyList only once widgets exist; the survey_id stored here
                // also keys the saved-state entries MOVIE_SURVEY_TEXT and MOVIE_SURVEY_SELECT.
                HashMap<String, Object> hmapInfo = new HashMap();
                hmapInfo.put("survey_id", survey_id);
                hmapInfo.put("require_flg", require_flg);
                hmapInfo.put("survey_type", survey_type);
                hmapInfo.put("survey_text", survey_text);

                // カスタムされた入力レイアウトに追加するアンケートのView群
                LinearLayout inputSurvayLayout = new LinearLayout(this);
                // Separate blocks for the two screens, because a view can have only one parent and
                // each container needs its own.
                LinearLayout confirmSurvayLayout = new LinearLayout(this) ;
                inputSurvayLayout.setOrientation(LinearLayout.VERTICAL);
                inputSurvayLayout.setBackgroundColor(backColor);
                confirmSurvayLayout.setOrientation(LinearLayout.VERTICAL);
                confirmSurvayLayout.setBackgroundColor(backColor);

                // Full width with MARGIN_PIXEL on the left, top and right; the same params object
                // is used for the input block and the confirm block of each question.
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(MARGIN_PIXEL, MARGIN_PIXEL, MARGIN_PIXEL, 0);

                // 自由記述の場合
                if(survey_type == 0){
                    // Blocks are attached to the containers before they are filled. Since
                    // makeSurveyArea runs when setLayout reaches the survey part, questions appear
                    // at that point among the fixed parts.
                    mInputCustomLayout.addView(inputSurvayLayout, layoutParam);
                    mConfirmCustomLayout.addView(confirmSurvayLayout, layoutParam);

                    // 入力レイアウトのアンケート設問
                    TextView surveyTextTxt = new TextView(this);
                    surveyTextTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    surveyTextTxt.setTextColor(Color.rgb(51, 51, 51));
                    // The label adds the required or optional marker from require_flg == 1; the
                    // confirm label below shows survey_text alone.
                    surveyTextTxt.setText(( require_flg == 1 ) ? survey_text + "（必須）" : survey_text + "（任意）");
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMargins(MARGIN_PIXEL, (int) Math.ceil(mDensity * 8), MARGIN_PIXEL, 0);
                    surveyTextTxt.setLayoutParams(layoutParams1);
                    inputSurvayLayout.addView(surveyTextTxt);

                    // 自由入力
                    EditText surveyEdit = new EditText(this);
                    // Multi-line text box, 120 density units tall, with padding of 4 units rounded
                    // up.
                    surveyEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    surveyEdit.setBackgroundResource(R.drawable.edit_text_frame);
                    int padding = (int) Math.ceil(mDensity * 4);
                    surveyEdit.setPadding(padding, padding, padding, padding);
                    surveyEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    surveyEdit.setGravity(16 | 0x30);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (120 * mDensity));
                    layoutParams2.setMargins(MARGIN_PIXEL, (int) Math.ceil(mDensity * 4), MARGIN_PIXEL, 0);
                    surveyEdit.setLayoutParams(layoutParams2);
                    inputSurvayLayout.addView(surveyEdit);

                    // 復帰時の処理
                    if(savedInstanceState != null){
                        // Restores the answer saved under MOVIE_SURVEY_TEXT plus survey_id. A
                        // missing key gives null, and setText shows null as empty.
                        String moviePref = savedInstanceState.getString("MOVIE_SURVEY_TEXT" + survey_id);
                        surveyEdit.setText(moviePref);
                    }
                    // 確認レイアウトの自由入力
                    TextView surveyConfirmTxt = new TextView(this);
                    surveyConfirmTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    surveyConfirmTxt.setTextColor(Color.rgb(51, 51, 51));
                    surveyConfirmTxt.setText(survey_text);
                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams3.setMargins(MARGIN_PIXEL, (int) Math.ceil(mDensity * 8), MARGIN_PIXEL, 0);
                    confirmSurvayLayout.addView(surveyConfirmTxt, layoutParams3);

                    // 確認用TextView
                    TextView surveyEditText = new TextView(this);
                    // Read-only mirror of surveyEdit, filled with its text when the confirm step
                    // passes validation.
                    surveyEditText.setBackgroundResource(R.drawable.edit_text_frame_2);
                    surveyEditText.setPadding(padding, padding, padding, padding);
                    surveyEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    surveyEditText.setGravity(Gravity.TOP | Gravity.LEFT);
                    LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (120 * mDensity));
                    layoutParams4.setMargins(MARGIN_PIXEL, (int) Math.ceil(mDensity * 4), MARGIN_PIXEL, 0);
                    confirmSurvayLayout.addView(surveyEditText, layoutParams4);

                    // Both views are stored so that later steps can read and mirror the answer
                    // without searching the view tree.
                    hmapInfo.put("editText", surveyEdit);
                    hmapInfo.put("confirmEditText", surveyEditText);

                    mSurveyList.add(hmapInfo);

                    // 選択式の場合
                }else{

                    // Choice options come as a JSON array encoded in the question string. A JSON
                    // null reads back through optString as the text "null" and is skipped, as is
                    // an empty array; a missing key gives "", which JSONArray rejects, so control
                    // goes to the catch.
                    String selStr = obj.optString("question");
                    // 設問を取得
                    if(selStr == null || "null".equals(selStr)){
                        continue;
                    }
                    JSONArray qArray = new JSONArray(selStr);

                    if(qArray.length() == 0){
                        continue;
                    }

                    int pCount = qArray.length();

                    // 動的アンケート画面作成
                    mInputCustomLayout.addView(inputSurvayLayout, layoutParam);
                    // Blocks are attached only after at least one option is known, so a skipped
                    // question leaves nothing on either screen.
                    mConfirmCustomLayout.addView(confirmSurvayLayout, layoutParam);

                    // 入力レイアウトのアンケート設問
                    TextView surveyTextView = new TextView(this);
                    surveyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    surveyTextView.setTextColor(Color.rgb(51, 51, 51));
                    surveyTextView.setText(( require_flg == 1 ) ? survey_text + "（必須）" : survey_text + "（任意）");
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMargins(MARGIN_PIXEL, (int) Math.ceil(mDensity * 8), MARGIN_PIXEL, 0);
                    inputSurvayLayout.addView(surveyTextView, layoutParams1);

                    // 確認レイアウトの選択式
                    TextView surveyConfirmTxt = new TextView(this);
                    surveyConfirmTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    surveyConfirmTxt.setTextColor(Color.rgb(51, 51, 51));
                    surveyConfirmTxt.setText(survey_text);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams2.setMargins(MARGIN_PIXEL, (int)Math.ceil(mDensity * 8), MARGIN_PIXEL,0);
                    confirmSurvayLayout.addView(surveyConfirmTxt, layoutParams2);


                    // These stay null unless survey_type is 1. Types other than 1 and 2 get their
                    // labels here but no inputs and no mSurveyList entry.
                    ArrayList<CheckBox> cbList = null;
                    ArrayList<CheckBox> cbList_confirm = null;

                    // 複数選択の場合
                    // 1はチェックボックスのid
                    if(survey_type == 1){
                        // Each option gets an editable check box on the input screen and a
                        // disabled twin on the confirm screen, both tagged with the Integer
                        // question_id so the confirm step can match them.
                        cbList = new ArrayList<CheckBox>();
                        cbList_confirm = new ArrayList<CheckBox>();

                        // 確認画面、入力画面双方に配置する
                        for (int tant = 0; tant < pCount; tant++) {

                            JSONObject obj_q = (JSONObject) qArray.getJSONObject(tant);
                            // 設問文なので空文字対策
                            String question = obj_q.optString("question_text","");
                            // question_id is required; a missing id throws and ends the loop
                            // through the catch.
                            int question_id = obj_q.getInt("question_id");

                            CheckBox chkBox = new CheckBox(this);
                            chkBox.setText(question);
                            chkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            chkBox.setTag(question_id);
                            // 復帰時の処理
                            if(savedInstanceState != null){
                                // Restores the tick from MOVIE_SURVEY_CHECK plus question_id,
                                // where 1 means checked; the key is built from question_id only,
                                // without survey_id.
                                int check = savedInstanceState.getInt("MOVIE_SURVEY_CHECK" + chkBox.getTag(), 0);
                                if(check == 1){
                                    chkBox.setChecked(true);
                                }
                            }

                            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams3.setMargins(MARGIN_PIXEL, (int) Math.ceil(mDensity * 8), MARGIN_PIXEL, 0);

                            inputSurvayLayout.addView(chkBox, layoutParams3);

                            cbList.add(chkBox);

                            CheckBox chkBox2 = new CheckBox(this);
                            chkBox2.setText(question);
                            chkBox2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            chkBox2.setTag(question_id);
                            // Disabled so the confirm screen shows the answer without letting it
                            // change.
                            chkBox2.setEnabled(false);
                            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams4.setMargins(MARGIN_PIXEL, (int) Math.ceil(mDensity * 8), MARGIN_PIXEL, 0);
                            confirmSurvayLayout.addView(chkBox2,layoutParams4);

                            cbList_confirm.add(chkBox2);

                            // The same two list objects are put on every pass, so after the loop
                            // the map holds the complete lists; the record is added once, after
                            // all options.
                            hmapInfo.put("checkBoxList",cbList);
                            hmapInfo.put("checkBoxList_confirm",cbList_confirm);
                        }
                        mSurveyList.add(hmapInfo);
                        // コンボボックスの場合
                        // 2は選択式のid
                    }else if (survey_type == 2){
                        // 入力画面用のスピナー
                        Spinner surveySelectSPinner = new Spinner(this);
                        // Position 0 is a placeholder with key "". Validation treats an empty key
                        // as no answer, and sending passes the key through as question_id.
                        PairAdapter selectAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
                        selectAdapter.add(new KeyValuePair("","選択してください"));
                        // 設問を選択肢として追加
                        for (int tant = 0; tant < pCount; tant++) {

                            JSONObject obj_q = (JSONObject) qArray.getJSONObject(tant);
                            int questionId = obj_q.getInt("question_id");
                            // 設問文なので空文字対応
                            String questionText = obj_q.optString("question_text", "");

                            // Option keys are question_id as text, so sending uses the id while
                            // the confirm screen shows the option text.
                            selectAdapter.add(new KeyValuePair(String.valueOf(questionId), questionText));

                        }

                        selectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        surveySelectSPinner.setAdapter(selectAdapter);

                        // 端末復帰時の処理
                        if (savedInstanceState != null) {
                            // Restores the position saved under MOVIE_SURVEY_SELECT plus
                            // survey_id; a missing key gives 0, the placeholder.
                            int selected = savedInstanceState.getInt("MOVIE_SURVEY_SELECT" + survey_id);
                            surveySelectSPinner.setSelection(selected);
                        }

                        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams3.setMargins(MARGIN_PIXEL, (int) Math.ceil(mDensity * 4), MARGIN_PIXEL, MARGIN_PIXEL);
                        inputSurvayLayout.addView(surveySelectSPinner, layoutParams3);

                        // 確認画面の選択結果表示
                        TextView surveyConfirmSelect = new TextView(this);
                        // Read-only box on the confirm screen, 40 density units tall, which the
                        // confirm step fills with the chosen option text.
                        surveyConfirmSelect.setBackgroundResource(R.drawable.edit_text_frame_2);
                        int padding = (int) Math.ceil(mDensity * 4);
                        surveyConfirmSelect.setPadding(padding, padding, padding, padding);
                        surveyConfirmSelect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        surveyConfirmSelect.setGravity(Gravity.TOP | Gravity.LEFT);

                        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * mDensity));
                        layoutParams4.setMargins(MARGIN_PIXEL, (int) Math.ceil(mDensity * 4), MARGIN_PIXEL, MARGIN_PIXEL);
                        confirmSurvayLayout.addView(surveyConfirmSelect, layoutParams4);

                        hmapInfo.put("survey_sp", surveySelectSPinner);
                        hmapInfo.put("survey_sp_confirm", surveyConfirmSelect);

                        mSurveyList.add(hmapInfo);
                    }
                }

            } catch (JSONException e){
                // The error dialog's OK button finishes the activity. The break abandons the
                // remaining questions, and blocks already attached stay in place.
                showServerErrorDialog();
                Log.v(TAG, e.getMessage());
                break;
            }
        }
    }

    /**
     * XMLレイアウトのカスタマイズを行う
     *
     */
    private void setLayout(Bundle savedInstanceState, JSONArray partsArray, JSONArray surveyArray) {

        // Preferences supply pre-fill values for handle name, real name, mail address and
        // telephone.
        SharedPreferences pref = SpAppPref.getPref(this);
        pref.edit();

        LayoutInflater inflater = LayoutInflater.from(this);

        try {
            // Parts are handled in server order, so inflated views appear in that order on both
            // screens. Each record has parts_name, use_flg and require_flg, where only the value 1
            // counts as true.
            int partsCount = partsArray.length();

            for (int i = 0; i < partsCount; i++) {

                JSONObject obj = partsArray.getJSONObject(i);
                // 項目名を取得
                String partsName = obj.optString("parts_name", "");
                // 項目が使用するかどうか
                boolean use_flg = ( (1 == obj.optInt("use_flg", 0)) ? true: false);
                // 項目が必須かどうか
                boolean require_flg = ( (1 == obj.optInt("require_flg", 0)) ? true: false);


                // ハンドルネーム
                if("name".equals(partsName)){

                    // Each branch stores the use flag and, only when it is set, inflates the input
                    // and confirm fragments into the custom containers and finds the new views by
                    // id. findViewById returns the first match in the whole content view, so a
                    // part listed twice would resolve to the views of its first copy.
                    mUse_name = use_flg;
                    if(mUse_name){
                        mRequire_name = require_flg;
                        // 入力画面用
                        inflater.inflate(R.layout.input_parts_name,mInputCustomLayout, true);
                        // 確認画面用
                        inflater.inflate(R.layout.confirm_parts_name,mConfirmCustomLayout,true);

                        mNameText = (AutoCompleteTextView) findViewById(R.id.custom_name_edit);
                        // The stored contribution name pre-fills the field when non-empty; the
                        // saved-state value below replaces it on recreation.
                        String contributionName = pref.getString("CONTRIBUTION_NAME","");
                        if(!contributionName.equals("")){
                            mNameText.setText(contributionName);
                        }

                        TextView tt = (TextView)findViewById(R.id.custom_name_label);

                        // Label text switches between the required and optional markers from
                        // require_flg; the other parts follow the same pattern.
                        if(mRequire_name){
                            tt.setText("ハンドルネーム（必須）");
                        }else{
                            tt.setText("ハンドルネーム（任意）");
                        }

                        // 端末復帰時
                        if(savedInstanceState != null){
                            // Saved state wins over preferences; a Bundle without this key gives
                            // null, which shows as empty.
                            String movieNamePref = savedInstanceState.getString("MOVIE_HANDLENAME");
                            mNameText.setText(movieNamePref);
                        }
                    }

                    // 本名の場合
                }else if("real_name".equals(partsName)){
                    mUse_real_name = use_flg;
                    if(mUse_real_name){
                        mRequire_real_name = require_flg;
                        // 入力画面用
                        inflater.inflate(R.layout.input_parts_real_name,mInputCustomLayout, true);
                        // 確認画面用
                        inflater.inflate(R.layout.confirm_parts_real_name,mConfirmCustomLayout, true);

                        mRealNameText = (EditText) findViewById(R.id.custom_real_name_edit);
                        // 本名欄だけユーザー情報の本名から設定
                        String name = pref.getString("USER_NAME", "");
                        if(!name.equals("")){
                            mRealNameText.setText(name);
                        }

                        TextView tt = (TextView)findViewById(R.id.custom_real_name_label);

                        if(mRequire_real_name){
                            tt.setText("本名（必須）");
                        }else{
                            tt.setText("本名（任意）");
                        }

                        // 端末復帰時
                        if(savedInstanceState != null){
                            String moviePref = savedInstanceState.getString("MOVIE_REALNAME");
                            mRealNameText.setText(moviePref);
                        }
                    }
                    // e-mail
                }else if("mailaddress".equals(partsName)){

                    mUse_mailaddress = use_flg;
                    if(mUse_mailaddress){
                        mRequire_mailaddress = require_flg;
                        // 入力画面用
                        inflater.inflate(R.layout.input_parts_mailaddr, mInputCustomLayout, true);
                        // 確認画面用
                        inflater.inflate(R.layout.confirm_parts_mailaddr, mConfirmCustomLayout, true);

                        mMailaddrText = (EditText) findViewById(R.id.custom_mailaddr_edit);
                        // Mail address pre-filled from the MAIL preference when non-empty.
                        String mail = pref.getString("MAIL", "");
                        if(!mail.equals("")){
                            mMailaddrText.setText(mail);
                        }

                        TextView tt = (TextView)findViewById(R.id.custom_mailaddr_label);

                        if(mRequire_mailaddress){
                            tt.setText("メールアドレス（必須）");
                        }else{
                            tt.setText("メールアドレス（任意）");
                        }
                        // 端末復帰時
                        if(savedInstanceState != null){
                            String moviePref = savedInstanceState.getString("MOVIE_MAILADDRESS");
                            mMailaddrText.setText(moviePref);
                        }
                    }
                    // tel
                } else if ("tel".equals(partsName)) {

                    mUse_tel = use_flg;
                    if (mUse_tel) {
                        mRequire_tel = require_flg;
                        // 入力画面用のインフレート
                        inflater.inflate(R.layout.input_parts_tel, mInputCustomLayout, true);
                        // 確認画面用のインフレート
                        inflater.inflate(R.layout.confirm_parts_tel, mConfirmCustomLayout, true);

                        mTelText = (EditText) findViewById(R.id.custom_tel_edit);
                        String tel = pref.getString("TEL", "");
                        if (!tel.equals("")) {
                            mTelText.setText(tel);
                        }

                        TextView tt = (TextView) findViewById(R.id.custom_tel_label);

                        if (mRequire_tel) {
                            tt.setText("電話番号（必須）");
                        } else {
                            tt.setText("電話番号（任意）");
                        }

                    }
                    // 端末復帰時
                    if (mUse_tel && savedInstanceState != null) {
                        // The restore sits after the inflation block but repeats the use check, so
                        // mTelText is touched only once it has been found.
                        String moviePref = savedInstanceState.getString("MOVIE_TEL");
                        mTelText.setText(moviePref);
                    }
                    // 住所
                }else if("photo_place".equals(partsName)){

                    mUse_photo_place = use_flg;
                    if(mUse_photo_place){
                        mRequire_photo_place = require_flg;
                        // 入力画面用のインフレート
                        inflater.inflate(R.layout.input_parts_photo_place, mInputCustomLayout, true);
                        // 確認画面用のインフレート
                        inflater.inflate(R.layout.confirm_parts_photo_place, mConfirmCustomLayout, true);

                        // The part has both a city spinner and a free-text city field; the
                        // prefecture listener shows one and hides the other, depending on whether
                        // a city list exists for the chosen prefecture.
                        mSpinner_pref = (Spinner) findViewById(R.id.custom_photo_pref_sp);
                        mSpinner_city = (Spinner) findViewById(R.id.custom_photo_city_sp);
                        mCityText = (EditText) findViewById(R.id.custom_photo_city_edit);
                        mTownText = (EditText) findViewById(R.id.custom_photo_town_edit);

                        // The prefecture list comes from the application model. When it is empty,
                        // both lists are fetched, and loadCityData builds the spinners later,
                        // selecting PREF_POS rather than any saved position.
                        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                        if (mPrefList == null || mPrefList.size() == 0) {
                            loadPrefData();
                        } else {
                            // With cached lists the spinners are built now. The saved prefecture
                            // is selected and its city adapter set directly, so that when the
                            // listener fires it finds the same adapter, skips setSpinner, and
                            // keeps the city position restored below.
                            initSpinner_area();
                            // 端末復帰時
                            if(savedInstanceState != null){
                                int moviePref = savedInstanceState.getInt("MOVIE_PREF");
                                mSpinner_pref.setSelection(moviePref);
                                if (mCityAdapterMap.containsKey(moviePref)) {
                                    setSpinner(mSpinner_city, mCityAdapterMap.get(moviePref));
                                }
                            }else{
                                mSpinner_pref.setSelection(SpAppPref.PREF_POS);
                            }
                        }

                        TextView tt = (TextView)findViewById(R.id.custom_photo_place_label);
                        // ed is the same view as mCityText; its hint carries the required or
                        // optional marker.
                        EditText ed = (EditText)findViewById(R.id.custom_photo_city_edit);

                        if(mRequire_photo_place){
                            tt.setText("撮影場所（必須）");
                            ed.setHint("市町村（必須）");
                        }else{
                            tt.setText("撮影場所（任意)");
                            ed.setHint("市町村（任意）");
                        }

                        // 端末復帰時
                        if(savedInstanceState != null){
                            // Restores the city position, the free-text city and the town from the
                            // keys onSaveInstanceState wrote.
                            int cityPref = savedInstanceState.getInt("MOVIE_CITY_CODE");
                            mSpinner_city.setSelection(cityPref);
                            String cityText = savedInstanceState.getString("MOVIE_CITY_TEXT");
                            mCityText.setText(cityText);
                            String town = savedInstanceState.getString("MOVIE_TOWN");
                            mTownText.setText(town);
                        }
                    }
                    // 撮影日時
                }else if("shootdate".equals(partsName)){

                    mUse_photo_date = use_flg;
                    if(mUse_photo_date){
                        mRequire_photo_date = require_flg;
                        // 入力画面用のインフレート
                        inflater.inflate(R.layout.input_parts_photo_date, mInputCustomLayout, true);
                        // 確認画面用のインフレート
                        inflater.inflate(R.layout.confirm_parts_photo_date, mConfirmCustomLayout, true);

                        mDatePicker = (DatePicker) findViewById(R.id.takeDatePicker);
                        // Looks up the platform's internal id named "year" and hides that child,
                        // so the picker shows month and day; getYear still supplies the year when
                        // the form is read.
                        int resourceId = Resources.getSystem().getIdentifier("year", "id", "android");
                        mDatePicker.findViewById(resourceId).setVisibility(View.GONE);

                        mTimePicker = (TimePicker) findViewById(R.id.takeTimePicker);
                        // 24-hour mode, so getHour returns 0 to 23 and the formatted time uses
                        // that range.
                        mTimePicker.setIs24HourView(true);

                        TextView tt = (TextView)findViewById(R.id.custom_photo_date_label);

                        if(mRequire_photo_date){
                            tt.setText("撮影日時（必須）");
                        }else{
                            tt.setText("撮影日時（任意）");
                        }

                        // 端末復帰時
                        if(savedInstanceState != null && savedInstanceState.getString("MOVIE_YEAR") != null){
                            // The values come back as strings from onSaveInstanceState, where the
                            // month is stored zero-based, as updateDate expects. Only MOVIE_YEAR
                            // is checked, because onSaveInstanceState always writes all five keys
                            // together.
                            int year = Integer.parseInt(savedInstanceState.getString("MOVIE_YEAR"));
                            int month = Integer.parseInt(savedInstanceState.getString("MOVIE_MONTH"));
                            int day = Integer.parseInt(savedInstanceState.getString("MOVIE_DAY"));
                            mDatePicker.updateDate(year,month,day);
                            int hour = Integer.parseInt(savedInstanceState.getString("MOVIE_HOUR"));
                            setHour(hour);
                            int min = Integer.parseInt(savedInstanceState.getString("MOVIE_MINUTE"));
                            setMinute(min);
                        }
                    }
                    // コメント
                }else if("comment".equals(partsName)){

                    mUse_comment = use_flg;
                    if (mUse_comment) {
                        mRequire_comment = require_flg;
                        // 入力画面用のインフレート
                        inflater.inflate(R.layout.input_parts_comment, mInputCustomLayout, true);
                        // 確認画面用のインフレート
                        inflater.inflate(R.layout.confirm_parts_comment, mConfirmCustomLayout, true);

                        mCommentText = (EditText) findViewById(R.id.custom_comment_edit);

                        TextView tt = (TextView)findViewById(R.id.custom_comment_label);

                        if(mRequire_comment){
                            tt.setText("コメント（必須）");
                        }else{
                            tt.setText("コメント（任意）");
                        }

                    }
                    // 端末復帰時
                    if (mUse_comment && savedInstanceState != null) {
                        String moviePref = savedInstanceState.getString("MOVIE_COMMENT");
                        mCommentText.setText(moviePref);
                    }
                    // 年齢
                 }else if("age".equals(partsName)){

                    mUse_age = use_flg;
                    if(mUse_age){
                        mRequire_age = require_flg;
                        // 入力画面用のインフレート
                        inflater.inflate(R.layout.input_parts_age, mInputCustomLayout, true);
                        // 確認画面用のインフレート
                        inflater.inflate(R.layout.confirm_parts_age, mConfirmCustomLayout, true);

                        mSpinner_age = (Spinner) findViewById(R.id.custom_age_sp);
                        // Builds the age items and preselects the age that AppModel.getAge
                        // reports.
                        initSpinner_age();

                        TextView tt = (TextView)findViewById(R.id.custom_age_label);

                        if(mRequire_age){
                            tt.setText("年齢（必須）");
                        }else{
                            tt.setText("年齢（任意）");
                        }
                        // 端末復帰時
                        if (savedInstanceState != null) {
                            int agePref = savedInstanceState.getInt("MOVIE_AGE");
                            mSpinner_age.setSelection(agePref);
                        }
                    }
                    // 性別
                }else if("sex".equals(partsName)){

                    mUse_gender = use_flg;
                    if(mUse_gender){
                        mRequire_gender = require_flg;
                        // 入力画面用のインフレート
                        inflater.inflate(R.layout.input_parts_gender, mInputCustomLayout, true);
                        // 確認画面用のインフレート
                        inflater.inflate(R.layout.confirm_parts_gender, mConfirmCustomLayout, true);
                        // 性別のスピナーを設定
                        mSpinner_gender = (Spinner) findViewById(R.id.custom_gender_sp);
                        // Builds the gender items and preselects the stored GENDER_KEY, if any.
                        initSpinner_gender();

                        TextView tt = (TextView)findViewById(R.id.custom_gender_label);

                        if(mRequire_gender){
                            tt.setText("性別（必須）");
                        }else{
                            tt.setText("性別（任意）");
                        }
                    }
                    // 端末復帰時
                    if (mUse_gender && savedInstanceState != null) {
                        int genderPref = savedInstanceState.getInt("MOVIE_GENDER");
                        mSpinner_gender.setSelection(genderPref);
                    }
                    // アンケート
                }else if("survey".equals(partsName)){
                    mUse_survey = use_flg;
                    if(mUse_survey){

                        // An enabled survey with no questions is switched off, so
                        // onSaveInstanceState skips it; continue moves on to the next part.
                        if(surveyArray == null || surveyArray.length() == 0 ){
                            mUse_survey = false;
                            continue;
                        }

                        makeSurveyArea(surveyArray, savedInstanceState);
                    }
                }
            }

        } catch(JSONException e){
            // A JSON error stops processing of the remaining parts. Parts already inflated stay,
            // and getLayoutData still shows the confirm button.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * レイアウト情報を取得し、画面へ反映
     */
    private void getLayoutData(Bundle savedInstanceState){

        // Runs the request on the thread pool; onPostExecute then builds views on the main thread
        // with the saved state captured from onCreate.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // サーバー通信を実行する
                HttpManager http = new HttpManager();
                String res = null;
                try {
                    // layout_id is appended as-is. An IOException returns null, so the post step
                    // shows the error dialog, which closes the screen.
                    String url = SpAppURL.CONTRIBUTION_GET_PROGRAM_LAYOUT + "?layout_id=" + mLayoutId;
                    res = http.doGet(url);

                } catch (IOException e) {
                    return null;
                }
                return res;
            }

            @Override
            protected void onPostExecute(String res) {
                // 通信に失敗した場合は、エラーを表示して終了
                if (res == null) {
                    showServerErrorDialog();

                }else {
                    // 通信した結果と共にパースする
                    try {
                        JSONObject jobj = new JSONObject(res);
                        JSONArray partsArray = jobj.getJSONArray("parts");
                        // The response must hold arrays under both "parts" and "survey"; a missing
                        // one throws, shows the error dialog and leaves the confirm button hidden.
                        JSONArray surveyArray = jobj.getJSONArray("survey");

                        if (null != partsArray && partsArray.length() > 0) {
                            setLayout(savedInstanceState, partsArray, surveyArray);
                        }

                        // レイアウトが生成された後に表示する
                        View confirmButton = findViewById(R.id.contribution_confirm_btn);
                        // The confirm button appears only after parsing, so validation never runs
                        // against a form that has not been built.
                        confirmButton.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        Log.v(TAG, e.getMessage());
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor((AsyncTask.THREAD_POOL_EXECUTOR));

    }

    /**
     * Fetches the program's notes by program_id and shows "note" in mProgramNoteText and
     * "size_note" in the size note view; a failed request or a missing key ends in the server
     * error dialog.
     */
    private void getProgramNote() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // サーバー通信を実行する
                HttpManager http = new HttpManager();
                String res = null;
                try {
                    String url = SpAppURL.CONTRIBUTION_GET_PROGRAM_NOTE + "?program_id=" + mProgramId;
                    res = http.doGet(url);

                } catch (IOException e) {
                    return null;
                }
                return res;
            }

            @Override
            protected void onPostExecute(String res) {
                // 通信に失敗した場合は、エラーを表示して終了
                if (res == null) {
                    showServerErrorDialog();

                }else {
                    // 通信した結果と共にパースする
                    try {
                        JSONObject jobj = new JSONObject(res);
                        String note = jobj.getString("note");
                        mProgramNoteText.setText(note);
                        String sizeNote = jobj.getString("size_note");
                        TextView textView = (TextView) findViewById(R.id.contribution_size_note);
                        textView.setText(sizeNote);

                    } catch (JSONException e) {
                        Log.v(TAG, e.getMessage());
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor((AsyncTask.THREAD_POOL_EXECUTOR));
    }

    /**
     * 投稿実行画面の表示
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribution_custom);

        mAnalytics = FirebaseAnalytics.getInstance(this);

        // DisplayUtils supplies the metrics; mWindowWidth and mWindowHeight take the xdpi and ydpi
        // values, not pixel sizes.
        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(this);
        mWindowWidth = (int) displayMetrics.xdpi;
        mWindowHeight = (int) displayMetrics.ydpi;
        mDensity = displayMetrics.density;
        mWidth = displayMetrics.widthPixels;

        mConfirmCheckBox = (CheckBox) findViewById(R.id.contribution_confirm_chk);

        mInputLayout = (LinearLayout) findViewById(R.id.contribution_custom_input_layout);
        mInputCustomLayout = (LinearLayout) findViewById(R.id.contribution_custom_input_base);

        mConfirmLayout = (LinearLayout) findViewById(R.id.contribution_custom_confirm_layout);
        mConfirmCustomLayout = (LinearLayout) findViewById(R.id.contribution_custom_confirm_base);

        mResultLayout = (LinearLayout) findViewById(R.id.contribution_result_layout);

        mProgramNoteText = (TextView) findViewById(R.id.proram_note_text);

        // インテントがない場合はエラーを表示
        Intent intent = getIntent();
        // Both requests start only when an Intent is present. The saved state goes to
        // getLayoutData, because fields can be restored only after the layout has arrived.
        if ( intent != null ) {
            mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
            mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);

            TextView textView = (TextView) findViewById(R.id.contribution_program_label);
            mLayoutId = (String) intent.getStringExtra(INTENT_EXTRA_PROGRAM_LAYOUT_ID);
            textView.setText(mProgramName);
            getLayoutData(savedInstanceState);
            getProgramNote();

        } else {
            showServerErrorDialog();
        }

        // スクロールビューの取得
        mScrollView = (ScrollView) findViewById(R.id.contribution_scrollview);

        // The header back button asks before leaving, like the hardware back key outside the
        // confirm screen.
        final View backButton = findViewById(R.id.btnHeaderBack);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBackAlertDialog();
            }
        });

        // +++ 動画選択ボタンの押下処理定義 +++
        ImageView movie_select = (ImageView) findViewById(R.id.contribution_btn_mov_select);
        // Each media button first moves focus off any text field, then goes through the permission
        // check for its request code, which opens the picker or camera.
        movie_select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                setFocus();
                checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
            }
        });

        // +++ 動画撮影ボタンの押下処理定義 +++
        ImageView movie_take = (ImageView) findViewById(R.id.contribution_btn_mov_take);
        movie_take.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                setFocus();
                checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
            }
        });

        // +++ 画像選択ボタンの押下処理定義 +++
        ImageView pic_select = (ImageView) findViewById(R.id.contribution_btn_pic_select);
        pic_select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                setFocus();
                checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
            }
        });

        // +++ 画像撮影ボタンの押下処理定義 +++
        ImageView pic_take = (ImageView) findViewById(R.id.contribution_btn_pic_take);
        pic_take.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                setFocus();
                checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
            }
        });

        // +++ リセットボタンの押下処理定義 +++
        View reset_btn = findViewById(R.id.contribution_reset_btn);
        // Reset empties every enabled field, the media choice, the survey answers and the
        // acknowledgement box.
        reset_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                clearContributionData();
            }
        });

        // +++ 確認ボタンの押下処理定義 +++
        View confirm_btn = findViewById(R.id.contribution_confirm_btn);
        // Confirm handler: reads every enabled part, collects all validation messages joined by
        // CRLF, and either shows them in one dialog or copies the values to the confirm screen and
        // switches to it.
        confirm_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                StringBuilder alertMsg = new StringBuilder();
                TextView tw;

                String name = "";
                String real_name = "";
                String mailaddress = "";
                String tel = "";
                String prefName = "";
                String cityName = "";
                String townName = "";
                String datetime = "";
                String comment = "";
                String age = "";
                String gender = "";

                // Disabled parts keep "", and their required flags stay false, so the checks below
                // fire only for enabled parts.
                if(mUse_name){
                    name = mNameText.getText().toString();
                }
                if(mUse_real_name){
                    real_name = mRealNameText.getText().toString();
                }
                if(mUse_mailaddress){
                    mailaddress = mMailaddrText.getText().toString();
                }
                if(mUse_tel){
                    tel = mTelText.getText().toString();
                }
                if(mUse_photo_place){
                    KeyValuePair preflp = (KeyValuePair)mSpinner_pref.getSelectedItem();
                    prefName = preflp.getValue();

                    KeyValuePair citylp = (KeyValuePair)mSpinner_city.getSelectedItem();
                    // 市町村スピナー表示中はスピナーから、それ以外はテキスト入力から値を取る
                    if(mSpinner_city.getVisibility() == View.VISIBLE){
                        cityName = citylp.getValue();
                    }else{
                        cityName = mCityText.getText().toString();
                    }

                    townName = mTownText.getText().toString();

                }

                String age_label = "";
                // The age spinner's label is both shown and checked. The blank first entry has
                // label "", so leaving age unset fails the required check.
                if(mUse_age){
                    KeyValuePair agelp = (KeyValuePair)mSpinner_age.getSelectedItem();
                    age_label = agelp.getValue();
                    age = age_label;
                }

                String sex_label = "";
                if(mUse_gender){
                    KeyValuePair genderlp = (KeyValuePair)mSpinner_gender.getSelectedItem();
                    sex_label = genderlp.getValue();
                    gender = sex_label;
                }


                if(mUse_photo_date){

                    // 日付設定：必要によりフォーマットを指定する
                    String year = String.format("%1$02d",mDatePicker.getYear());
                    // DatePicker months are zero-based, hence the +1; "%1$02d" pads to two digits,
                    // e.g. month index 4 becomes "05".
                    String month = String.format("%1$02d",mDatePicker.getMonth() + 1);
                    String day = String.format("%1$02d",mDatePicker.getDayOfMonth());

                    datetime = year +"年" + month + "月" + day + "日　";

                    // 時間設定：必要によりフォーマットを指定する
                    String hour = getHour();
                    String minute = getMinute();

                    // 例だと10時20分
                    datetime += hour + "時" + minute + "分";
                }

                if(mUse_comment){
                    comment = mCommentText.getText().toString();
                }

                // +++ 入力チェック +++

                if ( mMovieFilePath == null || StringUtils.isEmptyTrm(mMovieFilePath) ) {
                    // A null or whitespace-only path means no media was chosen;
                    // clearContributionData sets it to "".
                    alertMsg.append("動画または写真を選択してください。");
                }
                if ( StringUtils.isEmptyTrm(mProgramId) ) {
                    // A CRLF is added only when something is already collected, so the dialog text
                    // never starts with a blank line.
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("番組情報の取得に失敗しました。");
                }

                if(mRequire_name && StringUtils.isEmptyTrm(name)){
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("ハンドルネームを入力してください。");
                }

                if(mRequire_real_name && StringUtils.isEmptyTrm(real_name)){
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("本名を入力してください。");
                }

                if(mRequire_mailaddress && StringUtils.isEmptyTrm(mailaddress)){
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("メールアドレスを入力してください。");
                }else{

                    // The format check runs for any non-empty address, required or not;
                    // AppModel.isValidMailAddress puts its message into emsg[0].
                    String[] emsg = new String[1];

                    if(!"".equals(mailaddress) && !AppModel.isValidMailAddress(mailaddress, emsg)){
                        if ( alertMsg.length() > 0 ) {
                            alertMsg.append("\r\n");
                        }
                        alertMsg.append(emsg[0]);
                    }
                }

                if (mRequire_tel && StringUtils.isEmptyTrm(tel)) {
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("電話番号を入力してください。");
                }else if(!"".equals(tel) && !tel.matches("[0-9-]+")){
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("電話番号は数字またはハイフンで入力してください。");
                }

                // The placeholder city item carries this text. Choosing it gives the "select"
                // message, while an empty free-text city gives the "enter" message below.
                if(mRequire_photo_place && "市町村".equals(cityName)){
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("市町村を選択してください。");
                }

                if(mRequire_photo_place && StringUtils.isEmptyTrm(cityName)){
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("市町村を入力してください。");
                }

                // The placeholder text is cleared so the confirm screen shows only the prefecture
                // and town.
                if("市町村".equals(cityName)){
                    cityName = "";
                }

                if(mRequire_comment && StringUtils.isEmptyTrm(comment)){
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("コメントを入力してください。");
                }

                if(mRequire_age && "".equals(age)){
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("年齢を選択してください。");
                }

                if(mRequire_gender &&"".equals(gender)){
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("性別を選択してください。");
                }

                // Only required questions are checked: free text must be non-blank, check boxes
                // need at least one tick, and a drop-down needs a non-empty option key.
                if (null != mSurveyList && mSurveyList.size() != 0) {
                    int sCount = mSurveyList.size();
                    for (int i = 0; i < sCount; i++) {
                        HashMap<String, Object> sList = new HashMap<String, Object>();
                        sList = mSurveyList.get(i);
                        int t_require_flg = (int)sList.get("require_flg");
                        int t_type = (int)sList.get("survey_type");
                        String t_survey_text = (String)sList.get("survey_text");

                        // 必須の入力チェックを行う
                        if(t_require_flg == 1){
                            if(t_type == 0){
                                EditText t_edit = (EditText)sList.get("editText");
                                String eText = t_edit.getText().toString();
                                if(StringUtils.isEmptyTrm(eText)){
                                    if (alertMsg.length() > 0) {
                                        alertMsg.append("\r\n");
                                    }
                                    alertMsg.append(t_survey_text+ "を入力してください。");
                                }
                            }else{
                                if(t_type == 1){
                                    ArrayList<CheckBox> cbList = AppModel.autoCast(sList.get("checkBoxList"));
                                    // Starts as "nothing ticked" and turns false at the first
                                    // ticked box.
                                    Boolean cbCheck = true;
                                    for (CheckBox box : cbList) {
                                        if (box.isChecked()) {
                                            cbCheck = false;
                                            break;
                                        }
                                    }
                                    if(cbCheck){
                                        if (alertMsg.length() > 0) {
                                            alertMsg.append("\r\n");
                                        }
                                        alertMsg.append(t_survey_text+ "を選択してください。");
                                    }
                                }else{
                                    if(t_type == 2){
                                        Spinner selSpinner = (Spinner) sList.get("survey_sp");
                                        TextView confirmTxt = (TextView) sList.get("survey_sp_confirm");
                                        KeyValuePair spkv = (KeyValuePair)selSpinner.getSelectedItem();
                                        // This sets the confirm text as a side effect; the confirm
                                        // step below sets it again for every drop-down question.
                                        confirmTxt.setText(spkv.getValue());
                                        if("".equals(spkv.getKey()) ||spkv.getKey() == null){
                                            if (alertMsg.length() > 0) {
                                                alertMsg.append("\r\n");
                                            }
                                            alertMsg.append(t_survey_text+ "を選択してください。");
                                        }
                                    }
                                }
                            }
                        }

                    }

                }


                // The acknowledgement box is checked last, so its message ends the list.
                if(!mConfirmCheckBox.isChecked()){
                    if ( alertMsg.length() > 0 ) {
                        alertMsg.append("\r\n");
                    }
                    alertMsg.append("確認チェックボックスにチェックを入れてください。");
                }

                // チェックエラーの場合はエラーメッセージを表示して処理終了
                if ( alertMsg.length() > 0 ) {
                    showInputAlertDialog(alertMsg.toString());
                    return;
                }

                // +++ 確認画面へ +++
                mThumbLayout_confirm.setVisibility(View.VISIBLE);

                // Every check has passed from here on, and the values gathered above are copied
                // into the confirm views that setLayout inflated.
                tw = (TextView)findViewById(R.id.contribution_confirm_program);
                tw.setText(mProgramName);

                if(mUse_name){
                    tw = (TextView)findViewById(R.id.custom_confirm_name);
                    tw.setText(name);
                }

                if(mUse_real_name){
                    tw = (TextView)findViewById(R.id.custom_confirm_real_name);
                    tw.setText(real_name);
                }

                if(mUse_mailaddress){
                    tw = (TextView)findViewById(R.id.custom_confirm_mailaddr);
                    tw.setText(mailaddress);
                }

                if(mUse_tel){
                    tw = (TextView)findViewById(R.id.custom_confirm_tel);
                    tw.setText(tel);
                }

                if(mUse_photo_place){
                    tw = (TextView)findViewById(R.id.custom_confirm_place);
                    // The place is shown as prefecture, city and town joined with no separator.
                    tw.setText(prefName + cityName + townName);
                }

                if(mUse_photo_date){
                    tw = (TextView)findViewById(R.id.custom_confirm_datetime);
                    tw.setText(datetime);
                }

                if(mUse_comment){
                    tw = (TextView)findViewById(R.id.custom_confirm_comment);
                    tw.setText(comment);
                }

                if(mUse_age){
                    tw = (TextView)findViewById(R.id.custom_confirm_age);
                    tw.setText(age_label);
                }
                if(mUse_gender){
                    tw = (TextView)findViewById(R.id.custom_confirm_gender);
                    tw.setText(sex_label);
                }


                // Mirrors the survey answers: text is copied, each confirm box is matched to its
                // input box by the question_id tag, and the option text is shown unless the
                // placeholder is selected.
                if(null != mSurveyList && mSurveyList.size() != 0){
                    int sCount = mSurveyList.size();

                    for (int i = 0; i < sCount; i++){
                        HashMap<String, Object> sList = new HashMap<String, Object>();
                        sList = mSurveyList.get(i);
                        int t_type = (int)sList.get("survey_type");
                        // 自由記述の処理
                        if(t_type == 0){
                            EditText t_edit = (EditText)sList.get("editText");
                            TextView t_confirm = (TextView)sList.get("confirmEditText");
                            t_confirm.setText(t_edit.getText());
                            // 複数選択の処理
                        }else if(t_type == 1){
                            ArrayList<CheckBox> cbList =  AppModel.autoCast(sList.get("checkBoxList"));
                            ArrayList<CheckBox> cbList_confirm = AppModel.autoCast(sList.get("checkBoxList_confirm"));
                            // 入力画面の選択状態を確認画面へ反映
                            for (CheckBox box : cbList) {

                                // Tags hold the Integer question ids set in makeSurveyArea, so
                                // these casts unbox them.
                                int qid = (int)box.getTag();
                                for (CheckBox box1 : cbList_confirm) {
                                    int qid2 = (int)box1.getTag();
                                    if(qid == qid2){
                                        box1.setChecked(box.isChecked());
                                        break;
                                    }
                                }
                            }

                        }else if (t_type == 2){
                            Spinner selSpinner = (Spinner)sList.get("survey_sp");
                            TextView confirmTxt = (TextView)sList.get("survey_sp_confirm");
                            KeyValuePair spkv = (KeyValuePair)selSpinner.getSelectedItem();
                            if(spkv.getKey() == ""){
                                confirmTxt.setText("");
                            }else{
                                confirmTxt.setText(spkv.getValue());
                            }

                        }
                    }
                }

                // ソフトキーボード停止
                if (getCurrentFocus() != null) {
                    // Hides the soft keyboard before switching screens.
                    InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_scoop_input_next", bundle);

                mInputLayout.setVisibility(View.GONE);
                mConfirmLayout.setVisibility(View.VISIBLE);

                // スクロールポジションを先頭へ
                mScrollView.scrollTo(0, 0);
            }
        });

        // +++ 修正ボタンの押下処理定義 +++
        View reedit_btn = findViewById(R.id.contribution_modify_btn);
        // Modify returns to the input screen with every entry and the media choice kept.
        reedit_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_scoop_confirm_edit", bundle);

                mConfirmLayout.setVisibility(View.GONE);
                mInputLayout.setVisibility(View.VISIBLE);
            }
        });

        // +++ 送信ボタンの押下処理定義 +++
        View fix_btn = findViewById(R.id.contribution_fix_btn);
        // Send handler: shows the result screen as a waiting state, re-reads media metadata,
        // builds the JSON payload and starts the two-step upload. Each failure shows the confirm
        // screen again with the send error dialog.
        fix_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_scoop_confirm_next", bundle);

                mConfirmLayout.setVisibility(View.GONE);
                // 完了画面に遷移（結果待ち）
                mResultLayout.setVisibility(View.VISIBLE);

                // 動画や画像が選択されていたか
                if(!StringUtils.isEmptyTrm(mMovieFilePath)){
                    // 動画や画像の情報を取得できたかどうか
                    if(!saveEXIFMovie(1)){
                        // 画面をもとに戻す
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        // エラーダイアログを表示
                        showSendErrorDialog();
                        return;
                    }
                }

                // Keys sent are pg_id, one key per enabled part, the survey answers, the exif1_*
                // metadata, and the stored user id and key; disabled parts are left out.
                JSONObject sendObj = new JSONObject();
                try {
                    // 区分記録用の共通データ
                    sendObj.put("pg_id", mProgramId);
                    if(mUse_name){
                        sendObj.put("name", mNameText.getText().toString());
                    }
                    if(mUse_real_name){
                        sendObj.put("real_name", mRealNameText.getText().toString());
                    }
                    if(mUse_mailaddress){
                        sendObj.put("mailaddress", mMailaddrText.getText().toString());
                    }
                    if(mUse_tel){
                        sendObj.put("tel", mTelText.getText().toString());
                    }
                    if(mUse_photo_place){
                        KeyValuePair lp = (KeyValuePair) mSpinner_pref.getSelectedItem();
                        // The prefecture sends its code. The city sends the spinner key when the
                        // spinner is visible, otherwise the typed name, under the same citycode
                        // key.
                        sendObj.put("prefcode", lp.getKey());

                        if (mSpinner_city.getVisibility() == View.VISIBLE) {
                            lp = (KeyValuePair) mSpinner_city.getSelectedItem();
                            sendObj.put("citycode", lp.getKey());
                        } else {
                            // 市町村スピナーが非表示の場合は入力された市町村名を送る
                            sendObj.put("citycode", mCityText.getText().toString());
                        }
                        sendObj.put("townname", mTownText.getText().toString());
                    }
                    if(mUse_photo_date){

                        // 日付設定：必要によりフォーマットを指定する
                        String year = String.format("%1$02d",mDatePicker.getYear());
                        String month = String.format("%1$02d",mDatePicker.getMonth() + 1);
                        String day = String.format("%1$02d",mDatePicker.getDayOfMonth() );

                        // The server format is year-month-day followed by hh:mm:00, e.g. hour 9
                        // and minute 7 add " 09:07:00".
                        String datetme = year + "-" + month + "-" + day;

                        // 時間設定：必要によりフォーマットを指定する
                        String hour = getHour();
                        String minute = getMinute();

                        datetme += " " + hour + ":" + minute + ":00";

                        sendObj.put("shootdate", datetme);

                    }
                    if(mUse_comment){
                        sendObj.put("comment", mCommentText.getText().toString());
                    }

                    if(mUse_age){
                        KeyValuePair lp = (KeyValuePair)mSpinner_age.getSelectedItem();
                        // Age and gender send keys, not labels; the blank age entry sends "".
                        sendObj.put("age", lp.getKey());
                    }

                    if(mUse_gender){
                        KeyValuePair lp = (KeyValuePair)mSpinner_gender.getSelectedItem();
                        sendObj.put("sex", lp.getKey());
                    }

                    if(null != mSurveyList && mSurveyList.size() != 0){

                        int sCount = mSurveyList.size();

                        // answerArray holds one inner array per question in mSurveyList order: one
                        // object for free text or a drop-down, and one object per ticked box for
                        // check boxes, which may be none.
                        JSONArray answerArray = new JSONArray();

                        // 回答はsurvayListで持っているので取得
                        for(int i = 0; i < sCount; i++){
                            HashMap<String, Object> sList = new HashMap<String, Object>();
                            sList = mSurveyList.get(i);

                            JSONArray ansObject = new JSONArray();

                            int t_id = (Integer)sList.get("survey_id");
                            int t_type = (Integer)sList.get("survey_type");

                            // 自由記述式
                            if(t_type == 0){
                                JSONObject json = new JSONObject();

                                json.put("survey_id",t_id);
                                EditText eText = (EditText)sList.get("editText");
                                // The Editable itself is stored here; JSON serialization writes
                                // its text.
                                json.put("result_text",eText.getText());
                                json.put("question_id","");
                                ansObject.put(json);

                            } else if (t_type == 1){
                                // 複数選択の場合
                                ArrayList<CheckBox> cbList = AppModel.autoCast(sList.get("checkBoxList"));
                                ArrayList<CheckBox> cbList_confirm = AppModel.autoCast(sList.get("checkBoxList_confirm"));
                                // 選択されている項目のデータを作成する
                                for (CheckBox box : cbList) {
                                    if(box.isChecked()){
                                        JSONObject json = new JSONObject();
                                        json.put("survey_id",t_id);
                                        json.put("question_id",(int)box.getTag());
                                        json.put("result_text","");
                                        ansObject.put(json);
                                    }
                                }
                            }else if (t_type == 2){
                                // コンボボックスの場合
                                JSONObject json = new JSONObject();
                                json.put("survey_id",t_id);
                                Spinner sSpinner = (Spinner)sList.get("survey_sp");
                                KeyValuePair kvp = (KeyValuePair) sSpinner.getSelectedItem();

                                // A placeholder selection sends question_id ""; otherwise the
                                // option's id is sent as text.
                                json.put("question_id",kvp.getKey());
                                json.put("result_text","");
                                ansObject.put(json);

                            }
                            // 上記で作成された問答をセットする
                            answerArray.put(ansObject);

                        }
                        sendObj.put("survey", answerArray);
                    }

                    // 動画/画像のEXIF
                    sendObj.put("exif1_date", nvl(movieFileTime, ""));
                    // nvl sends "" for any metadata that was never found.
                    sendObj.put("exif1_latitude", nvl(movieFileLatitude, ""));
                    sendObj.put("exif1_longitude", nvl(movieFileLongitude, ""));
                    sendObj.put("exif1_altitude", nvl(movieFileAltitude, ""));
                    sendObj.put("exif1_model", nvl(movieFileModel, ""));

                    // ユーザー情報
                    SharedPreferences pref = SpAppPref.getPref(ContributionCustomActivity.this);
                    // The user id and key come from preferences and are "" when absent.
                    sendObj.put("rnb_id", pref.getString("USER_ID", ""));
                    sendObj.put("rnb_key", pref.getString("USER_KEY", ""));

                    uploadContributionData(sendObj);


                }catch (JSONException e){

                }


            }
        });

        // +++ 完了ボタンの押下処理定義 +++
        View allclear_btn = findViewById(R.id.contribution_result_btn_exit);
        // Exit goes back to MainActivity; with CLEAR_TOP and SINGLE_TOP an existing instance is
        // reused and the activities above it, this one included, are closed.
        allclear_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // フラグを設定
                Intent intent = new Intent(ContributionCustomActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

            }
        });

        // Thumbnail views are looked up last; they are first used after a media pick or a confirm,
        // and both happen only after onCreate returns.
        mMovieImg = (ImageView) findViewById(R.id.contribution_image);
        mThumbLayout =  (LinearLayout) findViewById(R.id.contribution_thumb_layout);
        mMovieImg_confirm = (ImageView) findViewById(R.id.contribution_confirm_image);
        mThumbLayout_confirm =  (LinearLayout) findViewById(R.id.contribution_confirm_thumb_layout);
    }

    /**
     * 復帰用に入力状態を保存する
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only enabled parts are saved, so state saved before the layout has loaded holds nothing
        // to restore. Spinners save positions, not keys, so restoring relies on the same lists
        // being built again.
        super.onSaveInstanceState(outState);

        if(mUse_name){
            String name = mNameText.getText().toString();
            outState.putString("MOVIE_HANDLENAME", name);
        }

        if(mUse_photo_place){
            int mpref = mSpinner_pref.getSelectedItemPosition();
            outState.putInt("MOVIE_PREF",mpref);
            int mcpref = mSpinner_city.getSelectedItemPosition();
            outState.putInt("MOVIE_CITY_CODE",mcpref);
            String cityText = mCityText.getText().toString();
            outState.putString("MOVIE_CITY_TEXT",cityText);
            String town = mTownText.getText().toString();
            outState.putString("MOVIE_TOWN",town);
        }

        if(mUse_photo_date){

            // 日付設定：必要によりフォーマットを指定する
            String year = String.format("%1$02d",mDatePicker.getYear());
            // The month is stored zero-based, as updateDate in setLayout expects; "%1$02d" on a
            // four-digit year gives its digits unchanged.
            String month = String.format("%1$02d",mDatePicker.getMonth());
            String day = String.format("%1$02d",mDatePicker.getDayOfMonth() );

            // 時間設定：必要によりフォーマットを指定する
            String hour = getHour();
            String minute = getMinute();

            outState.putString("MOVIE_YEAR",year);
            outState.putString("MOVIE_MONTH",month);
            outState.putString("MOVIE_DAY",day);
            outState.putString("MOVIE_HOUR",hour);
            outState.putString("MOVIE_MINUTE",minute);
        }

        if(mUse_real_name){
            String realname = mRealNameText.getText().toString();
            outState.putString("MOVIE_REALNAME",realname);
        }

        if(mUse_tel){
            String tel = mTelText.getText().toString();
            outState.putString("MOVIE_TEL",tel);
        }

        if(mUse_mailaddress){
            String mailaddr = mMailaddrText.getText().toString();
            outState.putString("MOVIE_MAILADDRESS",mailaddr);
        }

        if(mUse_comment){
            String usrcomment = mCommentText.getText().toString();
            outState.putString("MOVIE_COMMENT",usrcomment);
        }

        if(mUse_age){
            int age = mSpinner_age.getSelectedItemPosition();
            outState.putInt("MOVIE_AGE",age);
        }

        if(mUse_gender){
            int gender = mSpinner_gender.getSelectedItemPosition();
            outState.putInt("MOVIE_GENDER",gender);
        }

        // Survey answers are keyed by survey_id for free text and drop-downs and by question_id
        // for each check box, the same keys makeSurveyArea reads.
        if(mUse_survey){
            int sCount = mSurveyList.size();

            for (int i = 0; i < sCount; i++){
                HashMap<String, Object> sList = new HashMap<String, Object>();
                sList = mSurveyList.get(i);
                int t_type = (int)sList.get("survey_type");
                // 自由記述の処理
                if(t_type == 0){
                    EditText t_edit = (EditText)sList.get("editText");
                    outState.putString("MOVIE_SURVEY_TEXT" + sList.get("survey_id"), t_edit.getText().toString());
                    // 複数選択の処理
                }else if(t_type == 1){
                    ArrayList<CheckBox> cbList =  AppModel.autoCast(sList.get("checkBoxList"));
                    // チェックボックスの復帰対応
                    for (CheckBox box : cbList) {
                        if(box.isChecked()) {
                            outState.putInt("MOVIE_SURVEY_CHECK" + box.getTag(), 1);
                        }else{
                            outState.putInt("MOVIE_SURVEY_CHECK" + box.getTag(), 0);
                        }

                    }
                }else if (t_type == 2){
                    Spinner selSpinner = (Spinner)sList.get("survey_sp");
                    int selno = selSpinner.getSelectedItemPosition();
                    outState.putInt("MOVIE_SURVEY_SELECT" + sList.get("survey_id"), selno);
                }
            }

        }

    }

    @Override
    protected void onDestroy() {
        // Removes the location callback so updates stop with the activity.
        stopLocationUpdates();
        super.onDestroy();
    }

    /** 位置情報の更新を停止する */
    private void stopLocationUpdates() {
        // Both are set together by a capture, so before any capture there is nothing to remove.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * サーバエラーダイアログの表示
     */
    private void showServerErrorDialog() {

        // OK is the only button, and it finishes the activity, so any server failure routed here
        // ends the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.msg_network_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {

                finish();
            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * 都道府県リストの取得（サーバー通信）
     */
    private void loadPrefData() {

        // First of two chained requests; the city request starts only after the prefecture list
        // has parsed and been cached in the application model.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // サーバー通信を実行する
                HttpManager http = new HttpManager();
                String res = null;
                try {
                    res = http.doGet(SpAppURL.GET_PREF_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
                return res;
            }

            @Override
            protected void onPostExecute(String res) {
                // 通信した結果と共にパースする
                if ( res == null ) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray data = new JSONArray(res);
                        // 今回利用する都道府県に関する情報のみを抜き出す
                        ArrayList<String[]> tempResult = new ArrayList<>();
                        // JSONで取得してきた全件セット
                        int dlen = data.length();
                        for ( int ii=0; ii<dlen; ii++ ) {
                            JSONObject prefObj = (JSONObject) data.get(ii);
                            String pcode = JSONUtils.optString(prefObj, "prefcode", "");
                            // Rows without a prefcode are dropped; each kept row is {code, name}.
                            if ( ! pcode.equals("") ) {
                                tempResult.add(new String[]{pcode, JSONUtils.optString(prefObj, "prefname", "")});
                            }
                        }

                        // AppModel内に保存しておく
                        ((CustomApplication) getApplicationContext()).getModel().setPrefList(tempResult);

                        // 次に市区町村データを取得
                        loadCityData();

                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor((AsyncTask.THREAD_POOL_EXECUTOR));
    }

    /**
     * 市区町村リストの取得（サーバー通信）
     */
    private void loadCityData() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // サーバー通信を実行する
                HttpManager http = new HttpManager();
                String res = null;
                try {
                    res = http.doGet(SpAppURL.GET_CITY_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
                return res;
            }

            @Override
            protected void onPostExecute(String res) {
                // 通信した結果と共にパースする
                if ( res == null ) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray data = new JSONArray(res);
                        // 都道府県リストから設定していく
                        int dcnt = data.length();
                        // For each prefecture code in PREF_CODE_INFO, every city row is scanned
                        // and kept when its citycode starts with that code, e.g. "13101" belongs
                        // to "13". Rows without a citycode are skipped.
                        for ( String prf : SpAppPref.PREF_CODE_INFO.keySet() ) {
                            // 都道府県ごとの市区町村リストを用意しておく
                            ArrayList<String[]> tempList = new ArrayList<>();
                            for ( int ii=0; ii<dcnt; ii++ ) {
                                JSONObject cityObj = (JSONObject) data.get(ii);
                                String ccode = JSONUtils.optString(cityObj, "citycode", "");
                                if ( ccode.equals("") ) {
                                    continue;
                                }
                                String cname = JSONUtils.optString(cityObj, "cityname", "");
                                // 市区町村コードの先頭2桁で都道府県を判断する
                                if ( prf.equals(ccode.substring(0, 2)) ) {
                                    tempList.add(new String[]{ccode, cname});
                                }
                            }

                            // AppModelのハッシュにセットする（今回対象となるもののみ）
                            ((CustomApplication) getApplicationContext()).getModel().setCityList(prf, tempList);
                        }

                        // すべてのデータを投入し終わったら市区町村を設定する
                        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                        // The spinners are built only if the prefecture list cached by
                        // loadPrefData is non-empty; otherwise the error dialog closes the screen.
                        if (null == mPrefList || mPrefList.size() == 0) {
                            showServerErrorDialog();
                        } else {
                            // initSpinner_area already selects PREF_POS; this selects it again.
                            initSpinner_area();
                            mSpinner_pref.setSelection(SpAppPref.PREF_POS);
                        }

                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor((AsyncTask.THREAD_POOL_EXECUTOR));
    }

    /**
     * カメラの権限をチェックする
     */
    private void checkCameraPermission(int sec) {

        // From API 33 only CAMERA is checked. A MediaStore row is inserted first and its URI
        // passed as EXTRA_OUTPUT, so the camera writes into it and the launcher result only
        // signals success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {


            if (sec == REQUEST_PERMISSION_TAKE_MOVIE) {
                // 許可されている
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                    // The title comes from the clock in milliseconds, so captures made at
                    // different moments get distinct titles.
                    String filename = System.currentTimeMillis() + ".mp4";

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, filename);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

                    mVideoUri_api33_after = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri_api33_after);
                    takeVideoLauncher.launch(intent);

                    // 許可されていない
                } else {
                    // When the user grants the request, onRequestPermissionsResult calls back into
                    // this method, which then takes the granted branch.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_TAKE_MOVIE);
                }
            } else if (sec == REQUEST_PERMISSION_TAKE_PHOTO) {
                // 許可されている
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    String filename = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, filename);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    mImageUri_api33_after = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri_api33_after);
                    takePictureLauncher.launch(intent);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_TAKE_PHOTO);
                }
            }
        } else {
            // 許可されている
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Reached only when camera, write storage and read storage are all granted, as
                // required below API 33.
                if (sec == REQUEST_PERMISSION_TAKE_MOVIE) {
                    // 許可されている（動画の場合）
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // Video capture here gets no output URI; onActivityResult reads the URI from
                    // the result Intent.
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                } else if (sec == REQUEST_PERMISSION_TAKE_PHOTO) {
                    String filename = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, filename);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // Photo capture writes into mImageUri, which onActivityResult reads back.
                    mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                }
                // 許可されていない
            } else {
                // The three permissions are requested in this order, and
                // onRequestPermissionsResult checks results [0] and [1] against that order.
                if (sec == REQUEST_PERMISSION_TAKE_MOVIE) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_TAKE_MOVIE);
                } else if (sec == REQUEST_PERMISSION_TAKE_PHOTO) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_TAKE_PHOTO);
                }
            }
        }
    }


    /**
     * ストレージの権限をチェックする →　Android 13以降（photo pickerが使えない場合を含む）とそれ以前で分岐する
     *
     */
    private void checkStoragePermission(int sec) {
        // From API 33 no storage permission is requested: the Photo Picker opens for the kind
        // asked, or a toast says it is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())){
                if(sec == REQUEST_PERMISSION_SELECT_MOVIE){
                    photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build());
                }else if(sec == REQUEST_PERMISSION_SELECT_PHOTO){
                    photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
                }
            }else{
                Toast.makeText(this,"この端末によるファイル選択(Photo Picker)はご利用できません。",Toast.LENGTH_SHORT).show();
            }
        }else {
            // 許可されている
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (sec == REQUEST_PERMISSION_SELECT_MOVIE) {
                    // 許可されている（動画の場合）
                    pickFilenameFromGalleryMovie();
                } else if (sec == REQUEST_PERMISSION_SELECT_PHOTO) {
                    // 許可されている(写真の場合)
                    pickFilenameFromGalleryPhoto();
                }
                // 許可されていない
            } else {
                if (sec == REQUEST_PERMISSION_SELECT_MOVIE) {
                    // 許可されていない（動画の場合）
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_MOVIE);
                } else if (sec == REQUEST_PERMISSION_SELECT_PHOTO) {
                    // 許可されていない（ギャラリーの場合）
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_PHOTO);
                }
            }
        }
    }

    /**
     * 許可ダイアログの結果処理
     *
     * @param requestCode	リクエストコード
     * @param permissions	パーミッション
     * @param grantResults	許可結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each case proceeds only when the first result is granted; a denial leaves the screen as
        // it was.
        switch (requestCode) {
            case REQUEST_PERMISSION_TAKE_MOVIE:
                // From API 33 only the camera result is needed. Earlier versions need both the
                // first and second results granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // 許可されたのでカメラ呼び出しに進む
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Calls checkCameraPermission again, which now finds CAMERA granted and
                        // launches the capture.
                        checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
                    } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // 許可されたので、カメラのインテント発行
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                    }
                }
                break;
            case REQUEST_PERMISSION_SELECT_MOVIE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 許可されたのでギャラリー呼び出しに進む
                    pickFilenameFromGalleryMovie();
                }
                break;
            case REQUEST_PERMISSION_TAKE_PHOTO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 許可されたのでカメラ呼び出しに進む
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
                    } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // Same steps as the photo branch of checkCameraPermission below API 33:
                        // insert a row into mImageUri, then capture into it.
                        String filename = System.currentTimeMillis() + ".jpg";
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, filename);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        Intent intent = new Intent();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

                        startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                    }
                }
                break;
            case REQUEST_PERMISSION_SELECT_PHOTO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 許可されたのでギャラリー呼び出しに進む
                    pickFilenameFromGalleryPhoto();
                }
                break;
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // GPSをリクエスト
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


                        // Starts high-accuracy updates into the callback set up by the capture
                        // handler; this case then falls through into default, which only breaks.
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    }

                }
            default:
                break;
        }
    }

    /**
     * 入力チェックエラーダイアログの表示
     *
     * @param msg 表示するエラー文字列
     */
    private void showInputAlertDialog(String msg) {

        // OK only dismisses, so the user stays on the input screen to correct the entries.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create();
        builder.show();
    }

    /**
     * 名前のリストを取得（オートコンプリート部分）
     *
     * @return String[] 設定された任意の名前情報
     */
    private String[] getNameList() {

        // Returns the user name and then the contribution name, each only when non-empty, giving
        // two, one or zero entries.
        SharedPreferences pref = SpAppPref.getPref(this);

        String userName = pref.getString("USER_NAME", "");
        String contName = pref.getString("CONTRIBUTION_NAME", "");
        if ( ! userName.equals("") && ! contName.equals("") ) {
            return new String[]{userName, contName};
        } else if ( ! userName.equals("") ) {
            return new String[]{userName};
        } else if ( ! contName.equals("") ) {
            return new String[]{contName};
        }

        return new String[0];
    }


    /**
     * 送信エラーダイアログの表示
     */
    private void showSendErrorDialog() {

        // OK only dismisses; every caller first shows the confirm screen again, so the user can
        // retry sending.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_error);
        builder.setMessage("メッセージの送信に失敗しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Posts the form JSON as a file part named "CT" called contributionData.txt. Success needs a
     * non-empty array whose first object has responseCode "0" and a non-empty recordId, which is
     * passed to uploadMovie; any other outcome shows the confirm screen again with the send error.
     */
    private void uploadContributionData(final JSONObject sendObj) {

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {

                // サーバー通信を実行する
                HttpManager http = new HttpManager();
                String res = null;
                try {
                    String url = SpAppURL.CONTRIBUTION_SEND_CONTRIBUTION;
                    // params[0] is sendObj.toString(), encoded by getBytes() in the platform
                    // default charset, which on Android is UTF-8.
                    res = http.doFileUpload(url, "CT", "contributionData.txt", params[0].getBytes());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
                return res;
            }

            @Override
            protected void onPostExecute(String res) {
                // 通信した結果と共にパースする
                if ( res == null ) {
                    // 画面をもとに戻す
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();

                } else {
                    try {
                        JSONArray data = new JSONArray(res);

                        // 失敗している場合は処理を終了（配列が0で返ってくる）
                        if ( data.length() == 0 ) {
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                        } else {
                            JSONObject rdata = (JSONObject) data.get(0);
                            // responseCode is read as text, and only "0" counts as success.
                            String rcode = JSONUtils.optString(rdata, "responseCode");
                            if ( ! rcode.equals("0") ) {
                                mConfirmLayout.setVisibility(View.VISIBLE);
                                mResultLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                                return;
                            }

                            String rid = JSONUtils.optString(rdata, "recordId");
                            if ( rid.equals("") ) {
                                mConfirmLayout.setVisibility(View.VISIBLE);
                                mResultLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                                return;
                            }

                            // 投稿データが送信できたらrecordIdを付けて動画画像を送信
                            uploadMovie(rid);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                }
            }
        }.executeOnExecutor((AsyncTask.THREAD_POOL_EXECUTOR), sendObj.toString());

    }

    /**
     * 選択された動画/画像を一時ファイルにコピーし、EXIF情報を取得する
     *
     * @return boolean 一時ファイルへのコピーが成功したかどうか
     */
    private boolean saveEXIFMovie(int code) {
        // Copies the chosen media to the cache so its metadata can be read from a local file; only
        // code 1 does any work, and any other value returns false.
        StringBuilder tempFilePathBuilder = new StringBuilder();

        if(code == 1){
            // The temporary name is just the extension, e.g. "default.jpg" gives cacheDir/jpg, so
            // each call overwrites the previous copy.
            tempFilePathBuilder.append(getExtension(mMovieFileName));
            // 一時ファイル保存先
            String tempFilePath = getCacheDir().getAbsolutePath() + "/" + tempFilePathBuilder;

            // 一時ファイルへのコピーが成功したかどうか
            boolean result1 = true;

            InputStream input = null;
            ReadableByteChannel ch = null ;
            FileOutputStream outStream = null;
            FileChannel out = null;
            try {
                // A URI that can no longer be opened makes the send fail before anything is
                // uploaded.
                input = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
            } catch (FileNotFoundException e) {
                Log.d("FileNotFoundException", e.getMessage());
                return false;
            }
            try{
                ch = java.nio.channels.Channels.newChannel(input);
                outStream = new FileOutputStream(tempFilePath);
                out = outStream.getChannel();
                // 4 KB buffer: read fills it, flip exposes the bytes for write, and clear readies
                // it for the next read, until read returns -1 at end of stream.
                ByteBuffer buf = ByteBuffer.allocate(4 * 1024);
                while (ch.read(buf) != -1){
                    buf.flip();
                    out.write(buf);
                    buf.clear();
                }
            } catch (IOException e) {
                result1 = false;
            }finally {
                // 後始末

                if (input != null) {
                    // Every close is attempted even after an earlier failure, and any failing
                    // close also marks the copy as failed.
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.d("input.close-IOE", e.getMessage());
                        result1 = false;
                    }
                }

                if (ch != null) {
                    try {
                        ch.close();
                    } catch (IOException e) {
                        Log.d("ch.close-IOE", e.getMessage());
                        result1 = false;
                    }
                }

                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        Log.d("outStream.close-IOE", e.getMessage());
                        result1 = false;
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.d("out.close-IOE", e.getMessage());
                        result1 = false;
                    }
                }
            }

            // Metadata is read from the local copy, not from the original URI.
            Uri tempFileUri1 = Uri.fromFile(new File(tempFilePath));
            // 動画のEXIF

            if (mIsMovie) {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(getApplicationContext(), tempFileUri1);

                // METADATA_KEY_LOCATION
                String locStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);

                if(locStr != null && ! locStr.equals("")){
                    // 「+緯度+経度/」の形式になる
                    String[] locAry = locStr.split("(?<=\\d)(?=[+\\-])|/");
                    // METADATA_KEY_LOCATION looks like "+35.6586+139.7454/". Splitting before each
                    // sign that follows a digit, and on '/', gives ["+35.6586", "+139.7454"]; a
                    // '-' stays with its value and a leading '+' is dropped.
                    movieFileLatitude  = locAry[0].replace("+", "");
                    movieFileLongitude = locAry[1].replace("+", "");
                }

                // METADATA_KEY_DATE
                String timeStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

                if(timeStr != null && !timeStr.equals("")) {
                    SimpleDateFormat date = null;
                    Date date1 = null;
                    SimpleDateFormat date2 = null;

                    // Parses the retriever's compact UTC date and rewrites it as yyyy-MM-dd
                    // HH:mm:ss in the device's default time zone, since date2 has no zone set. A
                    // parse failure leaves movieFileTime as it was.
                    date = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                    date2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    date.setTimeZone(TimeZone.getTimeZone("UTC"));

                    try {
                        date1 = date.parse(timeStr);
                        if (date1 != null) {
                            movieFileTime = date2.format(date1);

                        } else {
                            movieFileTime = null;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // release is declared to throw IOException, so it needs its own catch.
                try {
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // もし動画でなければ画像としてExifInterfaceでアクセスする
                try {
                    InputStream in2 = getContentResolver().openInputStream(tempFileUri1);
                    if (in2 != null) {
                        ExifInterface exifInterface = null;
                        // From API 24 ExifInterface can read a stream; older versions take the
                        // cache copy's file path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            exifInterface = new ExifInterface(in2);
                        } else {
                            exifInterface = new ExifInterface(tempFileUri1.getPath());
                        }

                        // モデル名
                        String model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
                        // Each value is assigned only when the file has it, so values set at
                        // capture time (clock time, model, location) remain when the file lacks
                        // them.
                        if (model != null) movieFileModel = model;
                        // 撮影日時
                        String date = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        if (date != null) {
                            // EXIF stores dates as yyyy:MM:dd HH:mm:ss; they are rewritten with
                            // dashes in the server format.
                            Date dt = DateUtils.stringToDate(date, "yyyy:MM:dd HH:mm:ss");
                            movieFileTime = DateUtils.dateToString(dt, "yyyy-MM-dd HH:mm:ss");
                        }
                        // 緯度情報
                        String latRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        String lonRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        String lat = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String lon = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String alt = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);

                        // A coordinate needs both its reference letter and its rational triple to
                        // be converted.
                        if (latRef != null && lat != null) {
                            movieFileLatitude = ExifLatitudeToDegrees(latRef, lat);
                        }
                        if (lonRef != null && lon != null) {
                            movieFileLongitude = ExifLongitudeToDegrees(lonRef, lon);
                        }
                        if (alt != null) {
                            movieFileAltitude = ExifAltitudeToDegrees(alt);
                        }
                        in2.close();

                    }
                } catch (IOException e) {
                    e.getStackTrace();
                    Log.e("ExifActivity", e.getMessage());
                }

            }
            // The result reflects only the copy; metadata problems are logged without failing the
            // send.
            return result1;

        }else{
            return false;
        }

    }

    /** 度分秒の有理数文字列をdoubleの度に変えるメソッド **/
    private String ExifHourMinSecToDegrees(String rationalString) {
        // Input is three rationals, degrees, minutes and seconds; e.g. "35/1,39/1,3144/100" gives
        // 35 + 39/60 + 31.44/3600 = 35.6587333. Blank input gives "".
        if ( StringUtils.isEmptyTrm(rationalString) ) {
            return "";
        }
        String[] dms = rationalString.split(",", 0);

        String[] degree = dms[0].split("/", 0);
        String[] minute = dms[1].split("/", 0);
        String[] second = dms[2].split("/", 0);

        return String.valueOf((Integer.parseInt(degree[0]) / (double) Integer.parseInt(degree[1])) +
                (Integer.parseInt(minute[0]) / (double) Integer.parseInt(minute[1]) / 60) +
                (Integer.parseInt(second[0]) / (double) Integer.parseInt(second[1]) / 3600));
    }

    /** 高度（メートル）の計算 **/
    private String ExifAltitudeToDegrees(String rationalString) {
        // One rational in metres, e.g. "1234/10" gives 123.4; blank input gives "".
        if ( StringUtils.isEmptyTrm(rationalString) ) {
            return "";
        }
        String[] val = rationalString.split("/", 0);

        return String.valueOf(Double.parseDouble(val[0]) / Double.parseDouble(val[1]));
    }

    /** 緯度を度に変換する（南緯は負の値） **/
    private String ExifLatitudeToDegrees(String directionRef, String rationalString) {
        if ( StringUtils.isEmptyTrm(directionRef) || StringUtils.isEmptyTrm(rationalString) ) {
            return "";
        }

        // A reference of "S" makes the value negative, e.g. 35.5 becomes -35.5; any other
        // reference keeps the computed text. Blank arguments give "".
        return String.valueOf(directionRef.equals("S") ? -Double.parseDouble(ExifHourMinSecToDegrees(rationalString)) : ExifHourMinSecToDegrees(rationalString));
    }

    /** 経度を度に変換する（西経は負の値） **/
    private String ExifLongitudeToDegrees(String directionRef, String rationalString) {
        if ( StringUtils.isEmptyTrm(directionRef) || StringUtils.isEmptyTrm(rationalString) ) {
            return "";
        }

        // A reference of "W" makes the value negative; any other reference keeps the computed
        // text, and blank arguments give "".
        return String.valueOf(directionRef.equals("W") ? -Double.parseDouble(ExifHourMinSecToDegrees(rationalString)) : ExifHourMinSecToDegrees(rationalString));
    }

    /**
     * Second upload step: copies the media under a name built from recordId, then uploads it as
     * "movie" or "picture" according to mIsMovie. responseCode "0" leads to setCompleted, and any
     * other result shows the confirm screen again with the send error.
     */
    private void uploadMovie(final String rid) {
        // 一時ファイルに保存
        if(!saveTempMovie(rid)){
            // 画面をもとに戻す
            mConfirmLayout.setVisibility(View.VISIBLE);
            mResultLayout.setVisibility(View.GONE);
            // エラーダイアログを表示
            showSendErrorDialog();
            return;
        }

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {

                // サーバー通信を実行する
                HttpManager http = new HttpManager();
                String res = null;
                try {
                    String url = SpAppURL.CONTRIBUTION_UPLOAD_MOV;
                    // params[0] is mMovieFilePathTemp, which saveTempMovie set just before the
                    // task started.
                    res = http.doFileUpload(url, (mIsMovie) ? "movie" : "picture", params[0]);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
                return res;
            }

            @Override
            protected void onPostExecute(String res) {
                // 通信した結果と共にパースする
                if ( res == null ) {
                    // 画面をもとに戻す
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();

                } else {
                    try {
                        JSONArray data = new JSONArray(res);

                        // 失敗している場合は処理を終了（配列が0で返ってくる）
                        if ( data.length() == 0 ) {
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                        } else {
                            JSONObject rdata = (JSONObject) data.get(0);
                            String rcode = JSONUtils.optString(rdata, "responseCode");
                            if ( ! rcode.equals("0") ) {
                                Log.v("RESPONSE", JSONUtils.optString(rdata, "responseCode").toString());
                                mConfirmLayout.setVisibility(View.VISIBLE);
                                mResultLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                                return;
                            }

                            // 完了画面を設定
                            setCompleted();
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                }
            }
        }.executeOnExecutor((AsyncTask.THREAD_POOL_EXECUTOR), mMovieFilePathTemp);

    }

    /**
     * 完了画面の表示設定
     */
    private void setCompleted() {

        // Turns the waiting result screen into the completed state: analytics event, texts and
        // image.
        Bundle bundle = new Bundle();
        mAnalytics.logEvent("ksb_scoop_end", bundle);

        TextView tt = (TextView) findViewById(R.id.contribution_result_top);
        tt.setText(R.string.contribution_end_top_2);

        ImageView iv = (ImageView) findViewById(R.id.contribution_result_state);
        iv.setImageResource(R.drawable.send_complete);

        TextView txt = (TextView) findViewById(R.id.contribution_result_note);
        txt.setText(R.string.contribution_end_2);

        // Inherited call made with type "3" and the program id.
        super.callPointAddApiWithType("3", mProgramId);
        View btn = (View) findViewById(R.id.contribution_result_btn_exit);
        // The exit button appears only now; dispatchKeyEvent swallows keys while the result screen
        // is visible.
        btn.setVisibility(View.VISIBLE);
    }

    /**
     * 一時保存処理（recordIdをファイル名につける）
     *
     * @return boolean ファイルの保存が成功したかどうか
     */
    private boolean saveTempMovie(String rid) {

        // Builds cacheDir/<recordId>.<extension>, e.g. recordId 123 and name default.mp4 give
        // cacheDir/123.mp4, and stores it in mMovieFilePathTemp before copying, so the path is set
        // even if the copy fails.
        StringBuilder tempFilePathBuilder = new StringBuilder();

        boolean result1 = true;

        String movieFileExtension = getExtension(mMovieFileName);

        tempFilePathBuilder.append(getCacheDir().getAbsolutePath());
        tempFilePathBuilder.append("/");
        tempFilePathBuilder.append(rid + "." + movieFileExtension);
        mMovieFilePathTemp = tempFilePathBuilder.toString();

        Uri filePath = Uri.parse(mMovieFilePath);

        // 動画画像が選択された場合、その画像を一時ディレクトリに保存
        InputStream in = null;
        ReadableByteChannel ch = null ;
        FileOutputStream outStream = null;
        FileChannel out = null;

        try {
            in = getContentResolver().openInputStream(filePath);
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
            return false;
        }

        try {

            ch = Channels.newChannel(in);
            outStream = new FileOutputStream(mMovieFilePathTemp);
            out = outStream.getChannel();

            // Same 4 KB channel copy as saveEXIFMovie; any read, write or close failure returns
            // false.
            ByteBuffer buf = ByteBuffer.allocate(4 * 1024);
            while (ch.read(buf) != -1) {
                buf.flip();
                out.write(buf);
                buf.clear();
            }
        } catch (IOException e) {
            result1 = false;
        }finally {
            // 後始末
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    result1 = false;
                }
            }

            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException e) {
                    result1 = false;
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    result1 = false;
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    result1 = false;
                }
            }
        }
        return result1;
    }

    /**
     * 画像選択後の処理
     *
     * @param filePath 選択された画像のUri
     * @param photoMode 撮影した画像かどうか
     */
    private void selectPhoto(Uri filePath, Boolean photoMode) {
        // mIsMovie is set before the null check, so a cancelled pick still marks the selection as
        // a photo.
        mIsMovie = false;

        Cursor cursor = null;

        // A cancelled picker delivers null, which leaves the current media choice in place.
        if(filePath == null){
            return;
        }

        // Queries DISPLAY_NAME and MIME_TYPE. A MIME type found in IMAGE_MAP gives the name
        // "default.<ext>", otherwise the display name is used; only its extension matters later.
        String[] columns  = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};

        cursor = getContentResolver().query(filePath, columns, null,null,null);
        cursor.moveToFirst();

        // 値取得
        int index = cursor.getColumnIndex(columns[0]);
        String mimeType = cursor.getString(cursor.getColumnIndex(columns[1]));

        // The URI is kept as text; saveEXIFMovie and saveTempMovie reopen it through the content
        // resolver.
        mMovieFilePath = filePath.toString();
        if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
            mMovieFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
        } else {
            mMovieFileName = cursor.getString(index);
        }
        cursor.close();

        InputStream input = null;
        Bitmap bmp = null;
        try {
            // The target box is the xdpi/ydpi values minus 60, e.g. 420 dpi gives 360.
            int bmpWidth = mWindowWidth - 60;
            int bmpHeight = mWindowHeight - 60;

            input = getContentResolver().openInputStream(filePath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions. It consumes the stream, so the stream is
            // closed and reopened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            float expansion =  options.outWidth / (float)bmpWidth;
            float expansion2 = options.outHeight / (float)bmpHeight;

            // Subsampling applies only when the image is more than twice the box in both
            // directions. Example: 4000×3000 against 360×360 gives 11.1 and 8.3; the smaller,
            // floored to 8, is the limit, and the loop leaves inSampleSize at the largest power of
            // two not above it, 8.
            if(expansion > 2 && expansion2 > 2){
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                float inSampleSize;
                if(expansion > expansion2){
                    inSampleSize = (int)Math.floor(expansion2);
                }else{
                    inSampleSize = (int)Math.floor(expansion);
                }
                {
                    for(int i = 2;i <= inSampleSize;i *= 2){
                        options2.inSampleSize = i;
                    }
                }

                input.close();
                InputStream input2 = getContentResolver().openInputStream(filePath);
                options2.inJustDecodeBounds = false;

                bmp = BitmapFactory.decodeStream(input2, null, options2);
                input2.close();
            }else{
                input.close();
                input = getContentResolver().openInputStream(filePath);
                bmp = BitmapFactory.decodeStream(input);
                input.close();
            }

            try {
                // On IOException bmp keeps the unrotated bitmap.
                bmp  =BitmapUtils.rotateImageIfRequired(bmp, ContributionCustomActivity.this, filePath);
            } catch (IOException e){
                Log.e(TAG,e.getMessage(),e);
            }
            TextView tt = (TextView) findViewById(R.id.contribution_confirm_txt);
            tt.setText(R.string.contribution_media_photo);

            mMovieImg.setImageBitmap(bmp);
            mMovieImg_confirm.setImageBitmap(bmp);
            mThumbLayout.setVisibility(View.VISIBLE);

            // Metadata from a previous selection is discarded before this one is handled.
            movieFileTime = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude = null;

            // 撮影の場合はEXIF情報取得
            if(photoMode){
                // 撮影時刻：ファイル作成時刻とする（EXIFのデータ書き込みは時間がかかる）
                movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                // モデル名
                movieFileModel = Build.MODEL;

                // Removes any earlier callback before creating a new client and callback, so only
                // the latest capture receives updates.
                stopLocationUpdates();
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                // コールバック
                locationCallback = new LocationCallback() {

                    @Override
                    public void onLocationResult(@NonNull LocationResult locationResult) {

                        // Each update overwrites all three location fields until the callback is
                        // removed.
                        Location location = locationResult.getLastLocation();
                        if (location != null) {
                            // ここで緯度経度を保存
                            movieFileLatitude = String.valueOf(location.getLatitude());
                            movieFileLongitude = String.valueOf(location.getLongitude());
                            movieFileAltitude = String.valueOf(location.getAltitude());

                        }
                    }
                };

                // Without fine location permission the request is made, and
                // onRequestPermissionsResult starts the updates after a grant; otherwise
                // high-accuracy updates start now.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                } else {

                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

                }
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());

        } catch (IOException e) {

            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Handles a chosen or captured video: records its URI and a name for the extension, builds a
     * thumbnail from the sync frame closest to one second, and for captures stamps time, model and
     * location as selectPhoto does.
     */
    private void selectVideo(Uri filePath, Boolean movMode) {
        mIsMovie = true;

        Cursor cursor = null;

        if(filePath == null){
            return;
        }

        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE};

        cursor = getContentResolver().query(filePath, columns, null, null, null);
        cursor.moveToFirst();

        int columnIndexFileName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        int mimeTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        // 値取得
        // The URI the picker returned is kept, because it carries the read grant.
        mMovieFilePath = filePath.toString();
        String mimeType = cursor.getString(mimeTypeIndex);
        // A MIME type found in VIDEO_MAP gives "default.<ext>"; others keep the display name.
        if (MyMimeTypeUtils.VIDEO_MAP.containsKey(mimeType)) {
            mMovieFileName = "default." + MyMimeTypeUtils.VIDEO_MAP.get(mimeType);
        } else {
            mMovieFileName = cursor.getString(columnIndexFileName);
        }
        cursor.close();
        Bitmap bmp = null;

        // 枠に収まるサイズを決定
        int bmpWidth = mWindowWidth - 60;
        int bmpHeight = mWindowHeight - 60;

        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        try {
            mr.setDataSource(getApplicationContext(), Uri.parse(mMovieFilePath));
            // Asks for the sync frame closest to 1,000,000 µs, that is one second into the video.
            bmp = mr.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            int bmpO_width = bmp.getWidth();
            int bmpO_height = bmp.getHeight();

            // The ratio keeps the frame's shape. Example: 1920×1080 in a 360×360 box gives scale
            // 1.78; the frame is landscape, so the height becomes round(360/1.78) = 203 and the
            // width stays 360.
            float scale = (float) bmpO_width / (float) bmpO_height;

            if (bmpO_width > bmpO_height) {
                // サムネイル画像が横長の場合はWIDTHに合わせる
                bmpHeight = Math.round(bmpWidth / scale);
            } else {
                // 縦長の場合はHEIGHTに合わせる
                bmpWidth = Math.round(bmpHeight * scale);
            }

            Matrix matrix = new Matrix();
            // Scales each axis by target over original size, e.g. 360/1920 horizontally; the true
            // filter flag smooths the downscale.
            matrix.postScale((float) bmpWidth / (float) bmpO_width, (float) bmpHeight / (float) bmpO_height);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmpO_width, bmpO_height, matrix, true);
        } catch (IllegalArgumentException ex) {
            // A source the retriever rejects leaves bmp null, so the thumbnail views below are
            // cleared.
            ex.printStackTrace();
        } finally {
            try {
                // release runs in finally, so the retriever is freed on both paths.
                mr.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        TextView tt = (TextView) findViewById(R.id.contribution_confirm_txt);
        tt.setText(R.string.contribution_media_movie);
        mMovieImg.setImageBitmap(bmp);
        mMovieImg_confirm.setImageBitmap(bmp);
        mThumbLayout.setVisibility(View.VISIBLE);

        // Metadata from a previous selection is discarded; a capture refills it below.
        movieFileTime = null;
        movieFileModel = null;
        movieFileLatitude = null;
        movieFileLongitude = null;
        movieFileAltitude = null;

        // 撮影の場合はEXIF情報取得
        if(movMode){
            // 撮影時刻：ファイル作成時刻とする（EXIFのデータ書き込みは時間がかかる）
            movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
            // モデル名
            movieFileModel = Build.MODEL;

            stopLocationUpdates();
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // コールバック
            locationCallback = new LocationCallback() {

                @Override
                public void onLocationResult(@NonNull LocationResult locationResult) {

                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        // ここで緯度経度を保存
                        movieFileLatitude = String.valueOf(location.getLatitude());
                        movieFileLongitude = String.valueOf(location.getLongitude());
                        movieFileAltitude = String.valueOf(location.getAltitude());

                    }
                }
            };

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            } else {

                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

            }
        }
    }

    /**
     * ギャラリーから動画選択
     */
    private void pickFilenameFromGalleryMovie() {
        // Android 10 以降ギャラリー
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the GetContent launcher opens with a video MIME filter.
            mGetMovieContent.launch("video/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_MOVIE);
        }
    }

    /**
     * ギャラリーから画像選択
     */
    private void pickFilenameFromGalleryPhoto() {

        // Android 10 以降ギャラリー
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetPhotoContent.launch("image/*");
        } else {


            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
        }
    }

    /**
     * 動画/画像の選択・撮影後の処理
     */
    // todo:いじるな
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles camera results below API 33 and gallery results below API 29. A photo capture
        // writes into mImageUri, picks and video captures return their URI in data, and the
        // MediaStore DATA column supplies a file path that becomes mMovieFileName.
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode != RESULT_OK){
            return;
        }

        if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE
                || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE
                || requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO
                || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {

            if (resultCode != RESULT_OK) {
                return;
            }

            // 画像撮影時
            Bitmap bitmap = null;
            try {
                // A bitmap that loads shows that mImageUri holds a photo capture.
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageUri);
            } catch (Exception e) {
                // 撮影以外ではmImageUriがnullのことがある
            }

                // dataがnullで画像が空の場合はリターンする
                if (data == null && null != bitmap && bitmap.getByteCount() == 0) {
                    return;
                }

            Cursor cursor = null;
            String[] columns  = {MediaStore.Images.Media.DATA};

            // imageUri starts as the capture target and is replaced by the URI in data when one is
            // returned; mImageUri follows it unless mImageUri is already set and this result is a
            // photo capture.
            Uri imageUri = mImageUri;
                if (data != null && data.getData() != null || bitmap.getByteCount() == 0) {
                // 画像ファイル選択時
                imageUri = data.getData();
                    if (mImageUri == null || requestCode != REQUEST_PICK_FILENAME_TAKE_PHOTO) {
                        mImageUri = imageUri;
                    }

                    cursor = getContentResolver().query(imageUri, columns, null,null,null);
                } else {
                    // 撮影時
                    cursor = getContentResolver().query(mImageUri, columns, null,null,null);
                }

            cursor.moveToFirst();

            // 値取得
            int index = cursor.getColumnIndex(columns[0]);

            // mMovieFilePath is taken from mImageUri on every path, so it points at the picked
            // item or the capture target.
            mMovieFilePath = mImageUri.toString();
            // DATA holds a file path; its extension is used later, and below API 29 the path
            // itself is used to build the video thumbnail.
            mMovieFileName = cursor.getString(index);
            cursor.close();

            Bitmap bmp = null;

            if ((requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE)) {
                // From API 29 the content resolver supplies a thumbnail sized to the xdpi/ydpi
                // box; earlier versions build one from the file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        int bmpO_width = mWindowWidth - 60;
                        int bmpO_height = mWindowHeight - 60;

                        ContentResolver contentResolver = getApplicationContext().getContentResolver();
                        Uri photoUri = Uri.parse(mMovieFilePath);
                        Size requestSize = new Size(bmpO_width, bmpO_height);


                        bmp = contentResolver.loadThumbnail(photoUri, requestSize, null);

                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        bmp = null;
                    }


                } else {
                    bmp = ThumbnailUtils.createVideoThumbnail(mMovieFileName, MediaStore.Video.Thumbnails.MINI_KIND);

                }
                mIsMovie = true;

            } else {

                InputStream input = null;

                try {
                    input = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(input, null, options);
                    // 縦横比
                    float diff_height = (float) options.outHeight / (float) options.outWidth;

                    // 枠に収まる横幅を決定し、比率に応じて高さを計算
                    int bmpO_width = Math.min((int) Math.ceil(mDensity * 240d), mWidth - (int) Math.ceil(mDensity * 20d));
                    // The width is the smaller of 240 density units and the screen width minus 20
                    // units, and the height follows the source ratio. Example: density 3, 1080 px
                    // and a 4000×3000 source give min(720, 1020) = 720 and ceil(720 × 0.75) = 540.
                    int bmpO_height = (int) Math.ceil(bmpO_width * diff_height);
                    // 取り込み際は設定をOFFにする
                    options.inJustDecodeBounds = false;

                    // サイズから倍率を計算
                    if (options.outWidth > bmpO_width) {
                        // Integer division, e.g. 4000/720 = 5. The decoder rounds a sample size
                        // down to a power of two, so this image decodes at a quarter of its size.
                        options.inSampleSize = (int) Math.floor(options.outWidth / bmpO_width);
                        input.close();
                        input = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                        bmp = BitmapFactory.decodeStream(input, null, options);
                        input.close();
                        // A null decode shows the image error dialog and returns before the
                        // thumbnails and metadata are touched.
                        if (bmp == null) {
                            // エラーの場合
                            showImageAlertDialog();
                            return;
                        }
                    } else {
                        // 元画像の大きさで取り込む
                        input.close();
                        bmp = BitmapFactory.decodeFile(mMovieFilePath, options) ;
                        input = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                        bmp = BitmapFactory.decodeStream(input);
                        input.close();
                        if (bmp == null) {
                            showImageAlertDialog();
                            return;
                        }
                    }

                } catch (FileNotFoundException e1) {
                    Log.e(TAG, e1.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                    mIsMovie = false;

            }

            try {
                // Rotation uses imageUri, the URI of the picked or captured item.
                bmp = BitmapUtils.rotateImageIfRequired(bmp, ContributionCustomActivity.this, imageUri);
            } catch (IOException e) {
                Log.e(TAG,e.getMessage(),e);
            }

            mMovieImg.setImageBitmap(bmp);
            mMovieImg_confirm.setImageBitmap(bmp);

            // txt書き換え
            int txtId = (mIsMovie) ? R.string.contribution_media_movie :  R.string.contribution_media_photo;
            TextView tt = (TextView) findViewById(R.id.contribution_confirm_txt);
            tt.setText(txtId);

            mThumbLayout.setVisibility(View.VISIBLE);

            movieFileTime = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude = null;

            // 撮影の場合はEXIF情報取得
            if (requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {

                // 撮影時刻：ファイル作成時刻とする（EXIFのデータ書き込みは時間がかかる）
                movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                // モデル名
                movieFileModel = Build.MODEL;

                // Captures get the same time, model and location stamping as in selectPhoto and
                // selectVideo.
                stopLocationUpdates();
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                // コールバック
                locationCallback = new LocationCallback() {

                    @Override
                    public void onLocationResult(@NonNull LocationResult locationResult) {

                        Location location = locationResult.getLastLocation();
                        if (location != null) {
                            // ここで緯度経度を保存
                            movieFileLatitude = String.valueOf(location.getLatitude());
                            movieFileLongitude = String.valueOf(location.getLongitude());
                            movieFileAltitude = String.valueOf(location.getAltitude());

                        }
                    }
                };

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                } else {

                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

                }
            }


        }
    }

    /**
     * 性別の表示スピナー
     */
    private void initSpinner_gender() {

        // Items come from GenderType, and position 0 is selected first.
        PairAdapter genderAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        genderAdapter.addAll(GenderType.getList());
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_gender.setAdapter(genderAdapter);
        mSpinner_gender.setSelection(0);
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A stored GENDER_KEY replaces the default with the position of the matching item.
        SharedPreferences pref = SpAppPref.getPref(this);
        String genderKey = pref.getString("GENDER_KEY", "");

        if ( ! StringUtils.isEmptyTrm(genderKey) ) {
            KeyValuePair kvp = GenderType.getKeyValuePair(genderKey);
            if (kvp != null) {
                int resIdx = genderAdapter.getPosition(kvp);
                mSpinner_gender.setSelection(resIdx);
            }
        }

    }

    /**
     * 年齢の表示スピナー
     */
    private void initSpinner_age() {

        // Position 0 is a blank entry with key and label "", so an unset age fails the required
        // check and sends "".
        PairAdapter ageAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        ageAdapter.add(new KeyValuePair("", ""));

        int ageIdx = 0;
        int defIdx = 0;

        // Age n sits at position n + 1 because of the blank entry; e.g. age 30 ends with ageIdx
        // 31, which becomes defIdx. An age outside 0 to 125 leaves the blank entry selected.
        int nowAge = AppModel.getAge(this);
        for ( int ii=0; ii<MAX_AGE_SPINNER; ii++ ) {
            String age = String.valueOf(ii);
            ageAdapter.add(new KeyValuePair(age, age + "歳"));

            ageIdx++;

            if ( ii == nowAge ) {
                defIdx = ageIdx;
            }
        }
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_age.setAdapter(ageAdapter);
        mSpinner_age.setSelection(defIdx);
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
     * 都道府県の表示スピナー
     */
    private void initSpinner_area() {

        // 都道府県
        PairAdapter prefAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // Prefecture items follow mPrefList order, with key = code and value = name, so spinner
        // positions match list indexes.
        int dcnt = mPrefList.size();
        for ( int ii=0; ii<dcnt; ii++ ) {
            String[] pref = mPrefList.get(ii);
            prefAdapter.add(new KeyValuePair(pref[0], pref[1]));
        }
        prefAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_pref.setAdapter(prefAdapter);
        // 都道府県選択のリスナーも設定
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // With no adapter stored for this position, the city spinner is hidden and reset and
            // free text is shown. Otherwise the text is cleared and the adapter is swapped in only
            // if it differs, because setSpinner resets the selection to 0.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // その都道府県の市区町村データ一覧が存在しない場合
                if ( ! mCityAdapterMap.containsKey(position) ) {

                    // スピナーを隠す
                    mSpinner_city.setVisibility(View.GONE);
                    mSpinner_city.setSelection(0);

                    // テキスト入力を表示
                    mCityText.setVisibility(View.VISIBLE);
                } else {
                    // データ一覧をセットしていく
                    mCityText.setVisibility(View.GONE);
                    mCityText.setText("");

                    // 今セットされているものと異なる場合のみセットする
                    if ( ! mSpinner_city.getAdapter().equals(mCityAdapterMap.get(position)) ) {
                        setSpinner(mSpinner_city, mCityAdapterMap.get(position));
                    }
                    mSpinner_city.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 市区町村
        for ( Map.Entry<String, Integer> entry : SpAppPref.PREF_CODE_INFO.entrySet() ) {

            // One adapter per PREF_CODE_INFO entry, starting with the placeholder whose text the
            // confirm check looks for; a prefecture with no cached cities still gets an adapter
            // holding only the placeholder.
            PairAdapter cityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
            cityAdapter.add(new KeyValuePair("", "市町村"));

            // AppModelから取得
            ArrayList<String[]> cityInfos = ((CustomApplication) getApplicationContext()).getModel().getCityList(entry.getKey());
            if (null != cityInfos) {
                int pcnt = cityInfos.size();
                for (int jj = 0; jj < pcnt; jj++) {
                    String[] city = cityInfos.get(jj);
                    cityAdapter.add(new KeyValuePair(city[0], city[1]));
                }
            }
            cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

            // エントリのIDに紐づけする
            mCityAdapterMap.put(entry.getValue(),cityAdapter);

        }

        // Starts with the adapter stored under PREF_POS, the default prefecture selected just
        // below.
        setSpinner(mSpinner_city, mCityAdapterMap.get(SpAppPref.PREF_POS));
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selecting PREF_POS makes the listener run, which settles which city input is visible.
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);


    }

    /**
     * スピナーにセットするアイテムを設定して表示を初期化
     *
     * @param spinner Spinner スピナー本体
     * @param adapter PairAdapter セットするアイテムリスト
     */
    private void setSpinner(Spinner spinner, PairAdapter adapter) {

        // Resetting to 0 selects the first item, which for city adapters is the placeholder.
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }


    /**
     * 全ての投稿情報をクリアする
     */
    private void clearContributionData(){

        // Empties the enabled fields; the preference pre-fills from setLayout are not applied
        // again.
        if(mUse_name){
            mNameText.setText("");
        }

        if(mUse_real_name){
            mRealNameText.setText("");
        }

        if(mUse_mailaddress){
            mMailaddrText.setText("");
        }

        if(mUse_tel){
            mTelText.setText("");
        }

        if(mUse_photo_place){
            mCityText.setText("");
            mTownText.setText("");
            mSpinner_pref.setSelection(SpAppPref.PREF_POS);
            mSpinner_city.setSelection(0);

        }

        if(mUse_comment){
            mCommentText.setText("");
        }

        if(mUse_age){
            mSpinner_age.setSelection(0);
        }

        if(mUse_gender){
            mSpinner_gender.setSelection(0);
        }

        // 選択した動画・写真のクリア
        mMovieImg.setImageBitmap(null);
        mThumbLayout.setVisibility(View.GONE);
        // The empty path makes the next confirm report missing media; the metadata fields and the
        // confirm thumbnail keep their values.
        mMovieFilePath = "";

        mConfirmCheckBox.setChecked(false);

        if(mUse_photo_date){
            // Date and time reset to now; Calendar.MONTH is zero-based, as DatePicker expects.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            mDatePicker.updateDate(year,month,day);

            int hour_cal = cal.get(Calendar.HOUR_OF_DAY);
            int min_cal = cal.get(Calendar.MINUTE);
            setHour(hour_cal);
            setMinute(min_cal);
        }

        // Survey answers are cleared: text emptied, boxes unticked, and drop-downs set back to the
        // placeholder.
        if(null != mSurveyList && mSurveyList.size() != 0){
            int sCount = mSurveyList.size();
            for (int i = 0; i < sCount; i++){
                HashMap<String, Object> sList = new HashMap<String, Object>();
                sList = mSurveyList.get(i);
                int t_type = (int)sList.get("survey_type");

                // 自由記述の処理
                if(t_type == 0){
                    EditText t_edit = (EditText)sList.get("editText");
                    t_edit.setText("");
                    // 複数選択の処理
                }else if(t_type == 1){
                    ArrayList<CheckBox> cbList =  AppModel.autoCast(sList.get("checkBoxList"));
                    Boolean cbCheck = true;
                    for (CheckBox box : cbList) {
                        box.setChecked(false);
                    }
                }else if (t_type == 2){
                    Spinner selSpinner = (Spinner)sList.get("survey_sp");
                    selSpinner.setSelection(0);
                }
            }
        }

    }

    /**
     * 画像読み込みエラー
     */
    private void showImageAlertDialog() {

        // Warning only; OK dismisses and the previous media choice stays shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_warning);
        builder.setMessage("画像の読み込みに失敗しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }


    /**
     * 戻ることを確認
     */
    private void showBackAlertDialog() {

        // OK finishes the activity and logs an analytics event only when leaving from the input
        // screen; Cancel dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.contribution_quit_title);
        builder.setMessage(R.string.contribution_quit_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if ( mInputLayout.getVisibility() == View.VISIBLE) {
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("ksb_scoop_input_prev", bundle);
                }
                finish();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * メニューキー操作・ハードウェア戻るキー操作の処理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-down events are intercepted. The menu key is always swallowed, and every key is
        // swallowed while the result screen shows, so back cannot leave during or after sending.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if ( event.getKeyCode() == KeyEvent.KEYCODE_MENU || mResultLayout.getVisibility() == View.VISIBLE ){
                // メニューキーと完了画面でのキー操作を無効に
                return true;
            }
            // Back on the confirm screen returns to input as the modify button does; elsewhere it
            // asks before leaving.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if ( mConfirmLayout.getVisibility() == View.VISIBLE) {
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("ksb_scoop_confirm_prev", bundle);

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

    /**
     * Returns the text after the last dot: "default.mp4" gives "mp4", "a.tar.gz" gives "gz", and a
     * name without a dot comes back whole.
     */
    public String getExtension(String pPath){
        String[] exts = pPath.split("\\.");
        return exts[exts.length -1];
    }



    /** 時間取得 */
    private String getHour(){

        // Two-digit hour from the 24-hour picker, e.g. 9 becomes "09"; getMinute below pads the
        // same way.
        return  String.format("%1$02d",mTimePicker.getHour());
    }

    /** 時間設定 */
    private void setHour(int pHour){

        // Setters used when restoring state and when resetting the form to the current time.
        mTimePicker.setHour(pHour);
    }

    /** 分取得 */
    private String getMinute(){

        return  String.format("%1$02d",mTimePicker.getMinute());
    }

    /** 分設定 */
    private void setMinute(int pMinte){

        mTimePicker.setMinute(pMinte);
    }

    /**
     * フォーカスを解除対象へ移動
     */
    private void setFocus() {

        // タイトルにフォーカスを移動
        if ( mFocusTarget == null ) {
            // Looked up once and cached; moving focus here takes it off any text field before a
            // picker or camera opens.
            mFocusTarget = (TextView) findViewById(R.id.contribution_custom_title);
        }

        mFocusTarget.requestFocus();
    }

    /**
     * Returns def only for null; an empty string passes through unchanged.
     */
    public static String nvl(String source, String def) {
        if ( null == source ) {
            return def;
        }

        return source;
    }
}
