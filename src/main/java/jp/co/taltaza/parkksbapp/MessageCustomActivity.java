/*
 * Builds a message-submission form whose fields are decided at runtime by a server layout, and
 * walks the user through input, confirmation and result panels held in one screen. onCreate reads
 * the program extras and starts getLayoutData. Its response drives setLayout, which inflates each
 * enabled part, and makeSurveyArea, which builds survey views and records them as maps in
 * mSurveyList. The next button validates the input and copies it to the confirm panel. The send
 * button builds a JSON payload for uploadMessageData, which finishes through setCompleted, or
 * first copies the photo with saveTempPhoto and sends it in uploadPhoto. The mUse_* flags set in
 * setLayout guard later access to part views, because those views exist only when their part was
 * inflated.
 */
package jp.co.taltaza.parkksbapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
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
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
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
import mylib.JSONUtils;
import mylib.MyMimeTypeUtils;
import mylib.NumberUtils;
import mylib.StringUtils;
import mylib.ViewUtils;
import mylib.view.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one of three panels at a time by toggling visibility: input, confirm or result. The base
 * class supplies callPointAddApiWithType, which setCompleted uses once a send succeeds.
 */
public class MessageCustomActivity extends RnbBaseActivity{
	/**
	 * Intent extra keys read in onCreate; the layout id is appended as the layout_id query
	 * parameter when the form layout is fetched.
	 */
	static final String INTENT_EXTRA_PROGRAM_ID = "program_id";			// 番組情報：ProgramID
	static final String INTENT_EXTRA_PROGRAM_NAME = "program_name";		// 番組情報：番組名
	static final String INTENT_EXTRA_PROGRAM_LAYOUT_ID = "layout_id";	// 番組情報：レイアウトID

	static final boolean DEBUG = false; // 開発モード用フラグ
	static final String TAG = "MessageCustomActivity";		// ログ表示用のタグ

	/**
	 * The three panel containers; only one is VISIBLE at a time, and dispatchKeyEvent decides what
	 * the back key does from which one is showing.
	 */
	private LinearLayout mInputLayout;			// 入力エリア
	private LinearLayout mConfirmLayout;		// 確認エリア
	private LinearLayout mResultLayout;			// 完了エリア

	/**
	 * Parent containers that setLayout and makeSurveyArea append views to, so the on-screen order
	 * of parts follows the order of the server's parts array.
	 */
	private LinearLayout mInputCustomLayout;
	private LinearLayout mConfirmCustomLayout;

	/**
	 * Holds DisplayMetrics.xdpi and ydpi truncated to int, which are dots per inch rather than
	 * pixel sizes; selectPhoto divides the image size by these values minus 60 to choose a sample
	 * size.
	 */
	private int mWindowWidth;					// 横方向のdpi
	private int mWindowHeight;					// 縦方向のdpi
	/**
	 * mDensity converts dp to pixels in makeSurveyArea and for the legacy thumbnail; mWidth is the
	 * screen width in pixels and caps that thumbnail width.
	 */
	private float mDensity;
	private int mWidth;

	private AutoCompleteTextView mNameText;			// ハンドルネーム
	private EditText mZipCodeText;					// 郵便番号
	private Spinner mSpinner_pref;					// 都道府県
	private EditText mCityText;						// 市区町村（テキスト入力）
	private Spinner mSpinner_city;					// 市区町村
	private EditText mTownText;						// 町名・番地
	private EditText mRoomText;						// 建物名・部屋番号
	private EditText mRealNameText;					// 本名
	private EditText mTelText;						// 電話番号
	private EditText mMailaddrText;					// メールアドレス
	private EditText mMessageText;					// メッセージ
	private Spinner mSpinner_age;					// 年齢
	private Spinner mSpinner_gender;				// 性別

	private ImageView mPhotoImg;					// 写真用ImageView
	private ImageView mPhotoImg_confirm;			// 確認画面写真用ImageView
	private LinearLayout mThumbLayout;				// 添付ファイル欄

	private ScrollView mScrollView;

	/**
	 * Program id sent as programId and used in the point call; when it is empty the next button
	 * rejects the form.
	 */
	private String mProgranmId;					// 番組ID
	private String mProgramName;				// 番組名
	private String mLayoutId;					// レイアウトID

	/**
	 * Each mUse_* flag is 1 only when the server layout enabled that part; otherwise it stays 0
	 * and the part's view fields stay null, so every read of those views is guarded by its flag.
	 */
	private int mUse_name;			// ハンドルネーム展開要否
	private int mUse_address;		// ご住所展開要否
	private int mUse_real_name;		// 本名展開要否
	private int mUse_tel;			// 電話番号展開要否
	private int mUse_mailaddress;	// メールアドレス展開要否
	private int mUse_message;		// メッセージ展開要否
	private int mUse_photo;			// 写真展開要否
	private int mUse_age;			// 年齢展開要否
	private int mUse_gender;		// 性別展開要否
	private int mUse_survey;		// アンケート展開要否

	/**
	 * Each entry holds survey_id, require_flg, survey_type and survey_text, plus view references
	 * by type: editText and confirmEditText for type 0, checkBoxList and checkBoxList_confirm for
	 * type 1, survey_sp and survey_sp_confirm for type 2.
	 */
	private ArrayList<HashMap<String, Object>> mSurveyList = new ArrayList<>();		//アンケートのリスト

	/**
	 * The mRequire_* flags are copied from require_flg only when the matching part is used, so a
	 * disabled part can never fail a required check.
	 */
	private int mRequire_address;	// ご住所必須フラグ
	private int mRequire_tel;		// 電話番号必須フラグ
	private int mRequire_photo;		// 写真必須フラグ
	private int mRequire_age;		// 年齢必須フラグ
	private int mRequire_gender;	// 性別必須フラグ

	private int mRequire_real_name;		// 本名必須フラグ
	private int mRequire_mailaddress;	// メールアドレス必須フラグ
	private int mRequire_message;		// メッセージ必須フラグ
	private int mRequire_name;			// ハンドルネーム必須
	/**
	 * Found lazily in setFocus the first time the photo button is pressed.
	 */
	private TextView mFocusTarget;
	/**
	 * Entries are {code, name} pairs taken from the application model cache; initSpinner_area
	 * turns them into KeyValuePair items for the prefecture spinner.
	 */
	private ArrayList<String[]> mPrefList = new ArrayList<>();
	private ArrayList<String[]> mCityList = new ArrayList<>();

	/**
	 * mPhotoFilePath is a content Uri string when set by selectPhoto and a filesystem path when
	 * set by onActivityResult; saveTempPhoto picks how to open it by SDK level. An empty or null
	 * path means no photo.
	 */
	private String mPhotoFileName = null;
	private String mPhotoFilePath = null;
	/**
	 * Path of the cache copy written by saveTempPhoto and handed to the photo upload task.
	 */
	private String mPhotoFilePathTemp = null;
	/**
	 * saveBitMap is the decoded preview shown on both panels; bitmap1 is the sampled intermediate
	 * from the legacy path, recycled before it is replaced and again in onDestroy.
	 */
	private Bitmap saveBitMap = null;
	private Bitmap bitmap1;

	/**
	 * Gives 126 age items, 0 through 125, which follow the blank first item added in
	 * initSpinner_age.
	 */
	private final int MAX_AGE_SPINNER = 126;	// 年齢
	/**
	 * Keyed by the integer values of SpAppPref.PREF_CODE_INFO, which are also used as positions in
	 * the prefecture spinner; each adapter starts with a placeholder whose key is empty and whose
	 * label is 市町村.
	 */
	private Map<Integer, PairAdapter> mCityAdapterMap = new HashMap<>();
	/**
	 * Request code of the legacy ACTION_PICK intent, matched in onActivityResult.
	 */
	final int REQUEST_SELECT_PHOTO = 3;
	private FirebaseAnalytics mAnalytics;

	ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage;
	ActivityResultLauncher<String> mGetPhotoContent;
	{
		photoPickerLauncherImage = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), selected -> {
			selectPhoto(selected);
		});
		mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
				new ActivityResultCallback<Uri>() {
					@Override
					public void onActivityResult(Uri result) {
						selectPhoto(result);
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate CALL");

		setContentView(R.layout.activity_message_custom);

		mAnalytics = FirebaseAnalytics.getInstance(this);

		// Screen metrics are read before any photo can be picked, because selectPhoto and
		// onActivityResult size images from them.
		DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
		mWindowWidth = (int)dm.xdpi;
		mWindowHeight = (int)dm.ydpi;
		mDensity = dm.density;	//解像度
		mWidth = dm.widthPixels;

		mInputLayout = findViewById(R.id.msg_custom_input_layout);
		mInputCustomLayout = findViewById(R.id.msg_custom_input_base);
		mConfirmLayout = findViewById(R.id.msg_custom_confirm_layout);
		mConfirmCustomLayout = findViewById(R.id.msg_custom_confirm_base);
		mResultLayout = findViewById(R.id.msg_result_layout);

		// Intentデータ取得
		Intent intent = getIntent();
		// With no intent the error dialog closes the activity when OK is pressed. Otherwise
		// savedInstanceState is passed to getLayoutData, so restoring state waits until the
		// network layout has arrived and the views exist.
		if(intent != null) {
			mProgranmId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
			mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
			mLayoutId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_LAYOUT_ID);
			TextView textview = findViewById(R.id.msg_program_label);
			textview.setText(mProgramName);

			getLayoutData(savedInstanceState);
		}else{
			showServerErrorDialog();
		}

		// Found after the fetch has started, which is fine because onPostExecute runs on the main
		// thread only after onCreate has returned.
		mScrollView = findViewById(R.id.msg_custom_scrollview);

		// 戻るボタン
		findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showBackAlertDialog();	// 戻るアラートダイアログ
			}
		});

		// クリアボタン
		findViewById(R.id.msg_reset_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewUtils.protect(v);

				clearMessageData();
			}
		});

		// 次へボタン
		findViewById(R.id.msg_confirm_btn).setOnClickListener(new View.OnClickListener() {
			// Reads values only from used parts and leaves the others as empty strings. It
			// collects every error before deciding, so one dialog lists all problems at once
			// instead of stopping at the first.
			public void onClick(View v) {
				ViewUtils.protect(v);

				String name = "";			// ハンドルネーム
				String zipcode = "";		// 郵便番号
				String city = "";			// 市区町村
				String town = "";			// 町名・番地
				String room = "";			// 建物名・部屋番号
				String tel = "";			// 電話番号
				String mailaddr = "";		// メールアドレス
				String comment = "";		// メッセージ
				String age = "";			// 年齢
				String gender = "";			// 性別
				String realname = "";		// 本名

				if(mUse_name == 1) name = mNameText.getText().toString();	// ハンドルネーム
				String pref_code = "";
				if(mUse_address == 1) {
					// The confirm panel shows getValue, the display name, while the send button
					// sends getKey, the code, for the same spinner.
					pref_code = ((KeyValuePair) mSpinner_pref.getSelectedItem()).getValue();
					// The city spinner is visible only for prefectures that have a city adapter;
					// otherwise the free-text city field is shown, and its text is used instead.
					if (mSpinner_city.getVisibility() == View.VISIBLE) {
						city = ((KeyValuePair) mSpinner_city.getSelectedItem()).getValue();
					} else {
						city = mCityText.getText().toString();	// 市区町村
					}
					zipcode = mZipCodeText.getText().toString();	// 郵便番号
					town = mTownText.getText().toString();		// 町名・番地
					room = mRoomText.getText().toString();		// 建物名・部屋番号
				}
				if(mUse_real_name == 1) realname = mRealNameText.getText().toString();	// 本名
				if(mUse_tel == 1) tel = mTelText.getText().toString();					// 電話番号
				if(mUse_mailaddress == 1) mailaddr = mMailaddrText.getText().toString();		// メールアドレス
				if(mUse_message == 1) comment = mMessageText.getText().toString();	// メッセージ
				if(mUse_age == 1) age =((KeyValuePair)mSpinner_age.getSelectedItem()).getValue();						// 年齢
				if(mUse_gender == 1) gender = ((KeyValuePair)mSpinner_gender.getSelectedItem()).getValue();					// 性別

				// flgがたってる場合の必須チェック、フォーマットチェック
				boolean isError = false;
				// Each error line is prefixed with CRLF unless it is the first, so the dialog
				// shows one message per line.
				StringBuilder message = new StringBuilder();
				if(StringUtils.isEmptyTrm(mProgranmId)) {
					isError = true;
					if(message.length() > 0) message.append("\r\n");
					message.append("番組情報の取得に失敗しました。");
				}
				if(mRequire_name == 1 && StringUtils.isEmptyTrm(name)){
					isError = true;
					if(message.length() > 0) message.append("\r\n");
					message.append("ハンドルネームを入力してください。");
				}

				if(mRequire_real_name == 1 ) {
					if(StringUtils.isEmptyTrm(realname)) {
						isError = true;
						if(message.length() > 0) message.append("\r\n");
						message.append("本名を入力してください。");
					}
				}
				if(mRequire_address == 1) {
					if(StringUtils.isEmptyTrm(zipcode)) {
						isError = true;
						if(message.length() > 0) message.append("\r\n");
						message.append("郵便番号を入力してください。");
					}
					if(StringUtils.isEmptyTrm(town)) {
						isError = true;
						if(message.length() > 0) message.append("\r\n");
						message.append("町名・番地を入力してください。");
					}
				}
				// Selecting the spinner placeholder makes city equal to its label 市町村, so a
				// required address with no chosen city fails here. A city text field left blank
				// fails the empty check below.
				if(mRequire_address == 1 && "市町村".equals(city)){
					isError = true;
					if(message.length() > 0) message.append("\r\n");
					message.append("市町村を選択してください。");
				}

				if(mRequire_address == 1 && StringUtils.isEmptyTrm(city)){
					isError = true;
					if(message.length() > 0) message.append("\r\n");
					message.append("市町村を入力してください。");
				}
				// 市町村が未選択の場合は空にする
				if("市町村".equals(city)) {
					city = "";
				}

				// A required empty number fails at once; any non-empty number must contain only
				// digits and hyphens, so 03-1234-5678 passes while +81 or a number with spaces
				// fails.
				if(mRequire_tel == 1 && StringUtils.isEmptyTrm(tel)) {
					isError = true;
					if(message.length() > 0) message.append("\r\n");
					message.append("電話番号を入力してください。");
				} else {
					if ("".equals(tel) == false) {
						if (tel.matches("[0-9-]+") == false) {
							isError = true;
							if(message.length() > 0) message.append("\r\n");
							message.append("電話番号は数字またはハイフンで入力してください。");
						}
					}
				}
				// One-element array used as an out parameter: AppModel.isValidMailAddress writes
				// its error text into slot 0 when it returns false.
				String[] errorMessage = new String[1];
				if(mRequire_mailaddress == 1 && StringUtils.isEmptyTrm(mailaddr)) {
					isError = true;
					if(message.length() > 0) message.append("\r\n");
					message.append("メールアドレスを入力してください。");
				} else {
					if ("".equals(mailaddr) == false) {
						if (AppModel.isValidMailAddress(mailaddr, errorMessage) == false) {
							isError = true;
							if(message.length() > 0) message.append("\r\n");
							message.append(errorMessage[0]);
						}
					}
				}
				if(mRequire_message == 1 && StringUtils.isEmptyTrm(comment)) {
					isError = true;
					if(message.length() > 0) message.append("\r\n");
					message.append("メッセージを入力してください。");
				}
				if(mRequire_age == 1 && "".equals(age)) {
					isError = true;
					if(message.length() > 0) message.append("\r\n");
					message.append("年齢を選択してください。");
				}
				if(mRequire_gender == 1 && "".equals(gender)) {
					isError = true;
					if(message.length() > 0) message.append("\r\n");
					message.append("性別を選択してください。");
				}

				HashMap<String, Object> surveyData;//アンケートのデータ
				// Only surveys with require_flg 1 are checked. A type 2 survey also copies its
				// selected label into the confirm view here, even when other checks fail.
				int size = mSurveyList.size();
				if(mSurveyList != null && mSurveyList.size() != 0) {
					for (int i = 0; i < size; i++) {
						surveyData = new HashMap<>();
						surveyData = mSurveyList.get(i);
						// 必須受け取り
						int require = (int) surveyData.get("require_flg");
						// TYPE受け取り
						int survey_type = (int) surveyData.get("survey_type");
						// アンケートの設問文
						String survey_text = (String) surveyData.get("survey_text");

						if (require == 1) {
							if (survey_type == 0) {//TextBox
								EditText editText = (EditText) surveyData.get("editText");
								String custom_commet = editText.getText().toString();
								// 必須チェック
								if (StringUtils.isEmptyTrm(custom_commet)) {
									isError = true;
									if (message.length() > 0) message.append("\r\n");
									message.append(survey_text + "を入力してください。");
								}
							} else if (survey_type == 1) {//CheckBox
								ArrayList<CheckBox> checkBoxList = (ArrayList<CheckBox>) AppModel.autoCast(surveyData.get("checkBoxList"));
								// 必須チェック
								Boolean isCheck = true;
								for (CheckBox checkBox : checkBoxList) {
									if (checkBox.isChecked()) {
										isCheck = false;
										break;
									}
								}
								// チェックが一つもついてない場合、エラー
								if (isCheck) {
									isError = true;
									if (message.length() > 0) message.append("\r\n");
									message.append(survey_text + "を選択してください。");
								}
							} else if (survey_type == 2) {//Spinner
								Spinner spinner = (Spinner) surveyData.get("survey_sp");
								TextView textView = (TextView) surveyData.get("survey_sp_confirm");
								KeyValuePair pair = (KeyValuePair) spinner.getSelectedItem();
								textView.setText(pair.getValue());
								// An empty key means the first item, the 選択してください placeholder
								// added in makeSurveyArea, is still selected.
								if ("".equals(pair.getKey()) || pair.getKey() == null) {
									isError = true;
									if (message.length() > 0) message.append("\r\n");
									message.append(survey_text + "を選択してください。");
								}
							}
						}
					}
				}

				// The photo check tests the stored path, not the bitmap, so a cleared path of ""
				// counts as no photo.
				if(mRequire_photo == 1 && (mPhotoFilePath == null || mPhotoFilePath.equals(""))){
					isError = true;
					if(message.length() > 0) message.append("\r\n");
					message.append("写真を選択してください。");
				}

				// Returns before any confirm view is touched, so the confirm panel keeps whatever
				// it showed from an earlier pass.
				if(isError){
					// 必須関連のエラーメッセージを表示して、確認画面には遷移しない。
					showInputAlertDialog(message.toString());
					return;
				}

				TextView textview = findViewById(R.id.msg_confirm_program);
				textview.setText(mProgramName);

				// 確認画面表示
				if(mUse_name == 1) {
					textview = findViewById(R.id.custom_confirm_name);
					textview.setText(name);
				}
				if(mUse_address == 1) {
					textview = findViewById(R.id.custom_confirm_zipcode);
					textview.setText(zipcode);
					textview = findViewById(R.id.custom_confirm_area);
					// Joins the prefecture name, city name, town and room with no separators, for
					// example a prefecture name followed directly by a city name and the street
					// text.
					textview.setText(pref_code + city + town + room);	// 住所（都道府県＋市区町村＋町名・番地＋建物名・部屋番号）
				}
				if(mUse_real_name == 1) {
					textview = findViewById(R.id.custom_confirm_real_name);
					textview.setText(realname);
				}
				if(mUse_tel == 1) {
					textview = findViewById(R.id.custom_confirm_tel);
					textview.setText(tel);
				}
				if(mUse_mailaddress == 1) {
					textview = findViewById(R.id.custom_confirm_mailaddr);
					textview.setText(mailaddr);
				}
				if(mUse_message == 1) {
					textview = findViewById(R.id.custom_confirm_message);
					textview.setText(comment);
				}
				if(mUse_age == 1) {
					textview = findViewById(R.id.custom_confirm_age);
					textview.setText(age);
				}
				if(mUse_gender == 1) {
					textview = findViewById(R.id.custom_confirm_gender);
					textview.setText(gender);
				}

				// アンケートの確認表示
				if (mSurveyList != null && mSurveyList.size() != 0) {
					for (int i = 0; i < size; i++) {
						surveyData = new HashMap<>();
						surveyData = mSurveyList.get(i);
						// TYPE受け取り
						int survey_type = (int) surveyData.get("survey_type");

						if (survey_type == 0) {//TextBox
							EditText editText = (EditText) surveyData.get("editText");
							TextView textView = (TextView) surveyData.get("confirmEditText");
							textView.setText(editText.getText());
						} else if (survey_type == 1) {//CheckBox
							ArrayList<CheckBox> checkBoxList = (ArrayList<CheckBox>) AppModel.autoCast(surveyData.get("checkBoxList"));
							ArrayList<CheckBox> confirmCheckBoxList = (ArrayList<CheckBox>) AppModel.autoCast(surveyData.get("checkBoxList_confirm"));
							// Confirm checkboxes are matched to input checkboxes by tag, which
							// holds the question_id, rather than by list position.
							for (CheckBox checkBox1 : checkBoxList) {
								int tag = (int) checkBox1.getTag();
								for (CheckBox checkBox2 : confirmCheckBoxList) {
									int tag2 = (int) checkBox2.getTag();
									if (tag == tag2) {
										checkBox2.setChecked(checkBox1.isChecked());
										break;
									}
								}
							}
						} else if (survey_type == 2) {//Spinner
							Spinner spinner = (Spinner) surveyData.get("survey_sp");
							TextView textView = (TextView) surveyData.get("survey_sp_confirm");
							KeyValuePair pair = (KeyValuePair) spinner.getSelectedItem();
							if (pair.getKey() == "") {
								textView.setText("");
							} else {
								textView.setText(pair.getValue());
							}
						}
					}
				}

				// Shows the same bitmap that was set on the input thumbnail; the confirm image
				// view exists only when the photo part was inflated.
				if(mUse_photo == 1 && mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
					mPhotoImg_confirm.setImageBitmap(saveBitMap);
				}
				// Hides the soft keyboard before the panel switch, since the focused input field
				// is about to become GONE.
				if (getCurrentFocus() != null) {
					// ソフトキーボードを非表示にする
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				Bundle log_bundle = new Bundle();
				mAnalytics.logEvent("ksb_message_input_next", log_bundle);

				// Resets the scroll position so the confirm panel opens at its top.
				mInputLayout.setVisibility(View.GONE);
				mConfirmLayout.setVisibility(View.VISIBLE);
				mScrollView.scrollTo(0,0);
			}
		});

		// 修正ボタン
		findViewById(R.id.msg_modify_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewUtils.protect(v);

				Bundle log_bundle = new Bundle();
				mAnalytics.logEvent("ksb_message_confirm_edit", log_bundle);

				// Returns to input with every entered value kept; nothing is cleared or fetched
				// again.
				mConfirmLayout.setVisibility(View.GONE);
				mInputLayout.setVisibility(View.VISIBLE);
			}
		});

		// 送信ボタン
		findViewById(R.id.msg_fix_btn).setOnClickListener(new View.OnClickListener() {
			// Switches to the result panel before the upload starts, so dispatchKeyEvent ignores
			// keys during the send. Every failure path in the upload callbacks switches back to
			// the confirm panel.
			public void onClick(View v) {
				ViewUtils.protect(v);

				Bundle log_bundle = new Bundle();
				mAnalytics.logEvent("ksb_message_confirm_next", log_bundle);

				mConfirmLayout.setVisibility(View.GONE);
				mResultLayout.setVisibility(View.VISIBLE);

				JSONObject messageData = new JSONObject();					// メッセージ情報JSON
				try {
					messageData.put("programId", mProgranmId);		// 番組ID
					if(mUse_name == 1) messageData.put("name", mNameText.getText().toString());	// ハンドルネーム
					String city_code = "";
					if(mUse_address == 1) {
						messageData.put("zipcode", mZipCodeText.getText().toString());	// 郵便番号
						messageData.put("prefcode", ((KeyValuePair)mSpinner_pref.getSelectedItem()).getKey());	// 都道府県
						// Sends the city spinner's key, or the typed city text when the spinner is
						// hidden; with the placeholder selected the key is empty.
						city_code = mSpinner_city.getVisibility() == View.VISIBLE ? ((KeyValuePair)mSpinner_city.getSelectedItem()).getKey(): mCityText.getText().toString();
						messageData.put("citycode", city_code);	// 市区町村
						// Town and room are sent together in one townname field, concatenated with
						// no separator.
						messageData.put("townname", mTownText.getText().toString() + mRoomText.getText().toString());	// 住所（町名・番地＋建物名・部屋番号）
					}
					if(mUse_real_name == 1) messageData.put("real_name", mRealNameText.getText().toString());	// 本名
					if(mUse_tel == 1) messageData.put("tel", mTelText.getText().toString());					// 電話番号
					if(mUse_mailaddress == 1) messageData.put("mailaddress", mMailaddrText.getText().toString());		// メールアドレス
					if(mUse_message == 1) messageData.put("comment", mMessageText.getText().toString());	// メッセージ
					if(mUse_age == 1) messageData.put("age", ((KeyValuePair) mSpinner_age.getSelectedItem()).getKey());						// 年齢
					if(mUse_gender == 1) messageData.put("sex", ((KeyValuePair) mSpinner_gender.getSelectedItem()).getKey());					// 性別

					// survey is an array with one inner array per survey in mSurveyList order.
					// Text gives one object with an empty question_id; a checkbox survey gives one
					// object per ticked box; a spinner gives its selected key. For example, survey
					// 7 with questions 2 and 5 ticked becomes [{survey_id:7, question_id:2,
					// result_text:""}, {survey_id:7, question_id:5, result_text:""}].
					if (mSurveyList != null && mSurveyList.size() != 0) {
						int size = mSurveyList.size();
						JSONArray survey_arr = new JSONArray();//アンケートのJSON配列
						for (int i = 0; i < size; i++) {
							HashMap<String, Object> surveyData = new HashMap<>();
							JSONArray array = new JSONArray();
							surveyData = mSurveyList.get(i);
							// IDを受け取り
							int survey_id = (int) surveyData.get("survey_id");
							// TYPE受け取り
							int survey_type = (int) surveyData.get("survey_type");

							if (survey_type == 0) {//TextBox
								JSONObject json = new JSONObject();
								json.put("survey_id", survey_id);
								EditText editText = (EditText) surveyData.get("editText");
								json.put("result_text", editText.getText());
								json.put("question_id", "");
								array.put(json);
							} else if (survey_type == 1) {//CheckBox
								ArrayList<CheckBox> checkBoxList = (ArrayList<CheckBox>) AppModel.autoCast(surveyData.get("checkBoxList"));
								ArrayList<CheckBox> confirmCheckBoxList = (ArrayList<CheckBox>) AppModel.autoCast(surveyData.get("checkBoxList_confirm"));
								for (CheckBox checkBox1 : checkBoxList) {
									if (checkBox1.isChecked()) {
										int tag = (int) checkBox1.getTag();
										JSONObject json = new JSONObject();
										json.put("survey_id", survey_id);
										json.put("question_id", tag);
										json.put("result_text", "");
										array.put(json);
									}
								}
							} else if (survey_type == 2) {//Spinner
								JSONObject json = new JSONObject();
								json.put("survey_id", survey_id);
								Spinner spinner = (Spinner) surveyData.get("survey_sp");
								json.put("question_id", ((KeyValuePair) spinner.getSelectedItem()).getKey());
								json.put("result_text", "");
								array.put(json);
							}
							survey_arr.put(array);//アンケートのJSON配列
						}
						messageData.put("survey", survey_arr);
					}

					// use_pic follows only the stored path, and it also decides whether
					// uploadMessageData goes on to upload the photo.
					boolean useImage = false;
					if(mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
						messageData.put("use_pic", "1");
						useImage = true;
					}else{
						messageData.put("use_pic", "0");
					}

					// The user id and key stored in preferences go with every message; if they are
					// missing, empty strings are sent.
					SharedPreferences prefer = SpAppPref.getPref(MessageCustomActivity.this);
					messageData.put("rnb_id", prefer.getString("USER_ID", ""));
					messageData.put("rnb_key", prefer.getString("USER_KEY", ""));

					uploadMessageData(messageData, useImage);
				}catch (JSONException e) {
				}
			}
		});

		// 完了画面の終了ボタン
		findViewById(R.id.msg_result_btn_exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewUtils.protect(v);

				// CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity by removing the
				// activities above it, this one included, instead of starting a new one.
				Intent intent = new Intent(MessageCustomActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
	}

	// サーバーエラーダイアログを表示する
	private void showServerErrorDialog() {
		Log.d(TAG, "showServerErrorDialog CALL");

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.title_error);
		ad.setMessage(R.string.msg_network_ng);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		ad.create().show();
	}

	/**
	 * Walks the server parts in order and inflates input and confirm layouts for each part whose
	 * use_flg is 1, so the order of the array becomes the order on screen. Fields get defaults
	 * from preferences, or from savedInstanceState when the activity is being restored. A
	 * JSONException stops the loop, so later parts are skipped and only a log entry is written.
	 */
	private void setLayout(Bundle savedInstanceState, JSONArray partsData, JSONArray surveyData) {
		Log.d(TAG, "setLayout CALL");
		SharedPreferences pref = SpAppPref.getPref(this);
		SharedPreferences.Editor editor = pref.edit();
		LayoutInflater inflater = LayoutInflater.from(this);

		try {
			int num = partsData.length();
			for (int i = 0; i < num; i++) {
				JSONObject jsonObject = partsData.getJSONObject(i);
				String parts = jsonObject.optString("parts_name","");
				// Missing flags default to 0, which leaves the part disabled and optional.
				int use_flg = jsonObject.optInt("use_flg",0);
				int require_flg = jsonObject.optInt("require_flg",0);
				if("name".equals(parts)){
					mUse_name = use_flg;
					// ハンドルネーム
					if (mUse_name == 1) {
						mRequire_name = require_flg;
						inflater.inflate(R.layout.input_parts_name, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_name, mConfirmCustomLayout, true);
						mNameText = findViewById(R.id.custom_name_edit);
						// The handle name is first filled from preferences, then replaced by the
						// saved value when restoring; the other parts pick one source or the
						// other.
						String settingName = pref.getString("CONTRIBUTION_NAME", "");
						if(!settingName.equals("")) mNameText.setText(settingName);

						TextView textView = findViewById(R.id.custom_name_label);
						if(mRequire_name == 1){
							textView.setText("ハンドルネーム（必須）");
						}else{
							textView.setText("ハンドルネーム（任意）");
						}

						if(savedInstanceState != null){
							mNameText.setText(savedInstanceState.getString("MESSAGE_HANDLENAME"));
						}
					}
				}else if("address".equals(parts)) {
					mUse_address = use_flg;
					// 住所
					if (mUse_address == 1) {
						mRequire_address = require_flg;

						inflater.inflate(R.layout.input_parts_address, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_address, mConfirmCustomLayout, true);
						mZipCodeText = findViewById(R.id.custom_zipcode_edit);
						mSpinner_pref = findViewById(R.id.custom_pref_sp);
						mSpinner_city = findViewById(R.id.custom_city_sp);
						mCityText = findViewById(R.id.custom_city_edit);
						mTownText = findViewById(R.id.custom_town_edit);
						mRoomText = findViewById(R.id.custom_room_edit);
						// Restored text wins over preference defaults; the prefecture and city
						// selections are handled separately below because they depend on the
						// spinner adapters.
						if (savedInstanceState != null) {
							mZipCodeText.setText(savedInstanceState.getString("MESSAGE_ZIPCODE"));
							mTownText.setText(savedInstanceState.getString("MESSAGE_TOWN"));
							mRoomText.setText(savedInstanceState.getString("MESSAGE_ROOM"));
						} else {
							String settingZip = pref.getString("ZIP_CODE", "");
							if (!settingZip.equals("")) {
								mZipCodeText.setText(settingZip);
							}

							String settingTown = pref.getString("TOWN", "");
							if (!settingTown.equals("")) {
								mTownText.setText(settingTown);
							}

							String settingRoom = pref.getString("ROOM", "");
							if (!settingRoom.equals("")) {
								mRoomText.setText(settingRoom);
							}

						}
						// When the application model has no prefecture list yet, loadPrefData and
						// then loadCityData fetch it and build the spinners later. That path fills
						// them from preferences only, so saved spinner positions are not applied
						// there.
						mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
						if (mPrefList == null || mPrefList.size() == 0) {
							// 都道府県リストが未取得の場合はサーバーから取得する
							loadPrefData();
						} else {
							initSpinner_area();

							if (savedInstanceState != null) {
								// Sets the city adapter for the saved prefecture first, then the
								// city and prefecture positions. When the prefecture listener
								// fires later, it sees the same adapter and keeps the restored
								// city position.
								int savedPrefIndex = savedInstanceState.getInt("MESSAGE_PREF");
								if (mCityAdapterMap.containsKey(savedPrefIndex)) {
									setSpinner(mSpinner_city, mCityAdapterMap.get(savedPrefIndex));
								}
								mSpinner_city.setSelection(savedInstanceState.getInt("MESSAGE_CITY_CODE"));
								mSpinner_pref.setSelection(savedPrefIndex);
								mCityText.setText(savedInstanceState.getString("MESSAGE_CITY_TEXT"));

							} else {
								String settingPref = pref.getString("PREF_CODE", "");
								if (!settingPref.equals("")) {
									// The stored prefecture code minus one is used as both map key
									// and spinner position, for example "13" gives position 12,
									// which assumes the list is ordered by code.
									int prefIndex = NumberUtils.parseIntSafely(settingPref, 1) - 1;
									if (mCityAdapterMap.containsKey(prefIndex)) {
										PairAdapter adapter = mCityAdapterMap.get(prefIndex);
										setSpinner(mSpinner_city, adapter);
										String settingCity = pref.getString("CITY_CODE", "");
										if (!settingCity.equals("")) {
											// Finds the stored city by its code key, because
											// adapter positions depend on the server's city list.
											for (int j = 0; j < adapter.getCount(); j++) {
												if (settingCity.equals(adapter.getItem(j).getKey())) {
													mSpinner_city.setSelection(j);
													break;
												}
											}
										}
									} else {
										// キャッシュが存在しない場合はテキスト表示
										String settingCity = pref.getString("CITY", "");
										if (!settingCity.equals("")) {
											mCityText.setText(settingCity);
										}
									}
									mSpinner_pref.setSelection(prefIndex);
								}
							}
						}
						// Labels and hints show whether the address is required; the city and town
						// fields use hints because they have no separate labels.
						TextView textView = findViewById(R.id.custom_address_label);
						TextView textView_zp = findViewById(R.id.custom_zipcode_label);
						EditText editText = findViewById(R.id.custom_city_edit);
						TextView textView_tw = findViewById(R.id.custom_town_edit);
						if (mRequire_address == 1) {
							textView.setText("ご住所（必須）");
							editText.setHint("市町村（必須）");
							textView_zp.setText("郵便番号（必須）");
							textView_tw.setHint("町名・番地（必須）");
						} else {
							textView.setText("ご住所（任意）");
							editText.setHint("市町村（任意）");
							textView_zp.setText("郵便番号（任意）");
							textView_tw.setHint("町名・番地（任意）");
						}
					}
				}else if("real_name".equals(parts)) {
					// 本名
					mUse_real_name = use_flg;
					if (mUse_real_name == 1) {
						mRequire_real_name = require_flg;
						inflater.inflate(R.layout.input_parts_real_name, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_real_name, mConfirmCustomLayout, true);
						mRealNameText = findViewById(R.id.custom_real_name_edit);
						if(savedInstanceState != null){
							mRealNameText.setText(savedInstanceState.getString("MESSAGE_REALNAME"));
						}else{
							String settingName = pref.getString("USER_NAME", "");
							if(!settingName.equals("")) mRealNameText.setText(settingName);
						}

						TextView textView = findViewById(R.id.custom_real_name_label);
						if(mRequire_real_name == 1){
							textView.setText("本名（必須）");
						}else{
							textView.setText("本名（任意）");
						}
					}
				}else if("tel".equals(parts)) {
					// 電話番号
					mUse_tel = use_flg;
					if (mUse_tel == 1) {
						mRequire_tel = require_flg;
						inflater.inflate(R.layout.input_parts_tel, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_tel, mConfirmCustomLayout, true);
						mTelText = findViewById(R.id.custom_tel_edit);
						if(savedInstanceState != null){
							mTelText.setText(savedInstanceState.getString("MESSAGE_TEL"));
						}else{
							String settingTel = pref.getString("TEL", "");
							if(!settingTel.equals("")) mTelText.setText(settingTel);
						}

						TextView textView = findViewById(R.id.custom_tel_label);
						if(mRequire_tel == 1){
							textView.setText("電話番号（必須）");
						}else{
							textView.setText("電話番号（任意）");
						}
					}
				}else if("mailaddress".equals(parts)) {
					// メールアドレス
					mUse_mailaddress = use_flg;
					if (mUse_mailaddress == 1) {
						mRequire_mailaddress = require_flg;
						inflater.inflate(R.layout.input_parts_mailaddr, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_mailaddr, mConfirmCustomLayout, true);
						mMailaddrText = findViewById(R.id.custom_mailaddr_edit);
						if(savedInstanceState != null){
							mMailaddrText.setText(savedInstanceState.getString("MESSAGE_MAILADDRESS"));
						}else{
							String settingMail = pref.getString("MAIL", "");
							if(!settingMail.equals("")) mMailaddrText.setText(settingMail);
						}

						TextView textView = findViewById(R.id.custom_mailaddr_label);
						if(mRequire_mailaddress == 1){
							textView.setText("メールアドレス（必須）");
						}else{
							textView.setText("メールアドレス（任意）");
						}
					}
				}else if("comment".equals(parts)) {
					// メッセージ
					mUse_message = use_flg;
					if (mUse_message == 1) {
						mRequire_message = require_flg;
						inflater.inflate(R.layout.input_parts_message, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_message, mConfirmCustomLayout, true);

						mMessageText = findViewById(R.id.custom_message_edit);
						if(mRequire_message == 1){
							TextView textView = findViewById(R.id.custom_message_label);
							textView.setText("メッセージ（必須）");
						}else{
							TextView textView = findViewById(R.id.custom_message_label);
							textView.setText("メッセージ（任意）");
						}
						if(savedInstanceState != null){
							mMessageText.setText(savedInstanceState.getString("MESSAGE_MESSGE"));
						}else{
							String settingMessage = pref.getString("SAVE_MESSAGE", "");
							if(!settingMessage.equals("")) mMessageText.setText(settingMessage);
						}

						// Saves the current draft under SAVE_MESSAGE, which becomes the message
						// default on later visits; setCompleted and clearMessageData remove it.
						TextView save = findViewById(R.id.msg_save);
						save.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ViewUtils.protect(v);
								String message = mMessageText.getText().toString();
								editor.putString("SAVE_MESSAGE", message);
								editor.apply();
								showSaveMessageDialog();
							}
						});
					}
				}else if("photo".equals(parts)) {
					// 写真
					mUse_photo = use_flg;
					if (mUse_photo == 1) {
						mRequire_photo = require_flg;
						inflater.inflate(R.layout.input_parts_photo, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_photo, mConfirmCustomLayout, true);
						mPhotoImg = findViewById(R.id.custom_image);
						mThumbLayout = findViewById(R.id.custom_thumb_layout);

						ImageView addphoto = findViewById(R.id.custom_btn_photo_select);
						addphoto.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ViewUtils.protect(v);
								setFocus();
								// 写真選択
								checkStoragePermission();
							}
						});

						mPhotoImg_confirm = findViewById(R.id.custom_confirm_photo_image);

						TextView textView = findViewById(R.id.custom_photo_label);
						if(mRequire_photo == 1){
							textView.setText("写真（必須）");
						}else{
							textView.setText("写真（任意）");
						}

						// Restores the photo path and name and decodes the saved path for the
						// thumbnail; saveBitMap changes only when decoding succeeded.
						if(savedInstanceState != null){
							String filename = savedInstanceState.getString("MESSAGE_PHOTO");
							if(!StringUtils.isEmptyTrm(filename)){
								mPhotoFilePath = filename;
								mPhotoFileName = savedInstanceState.getString("MESSAGE_PHOTO_NAME");
								Bitmap photo = BitmapFactory.decodeFile(filename);
								if(photo != null) saveBitMap = photo;
								mPhotoImg.setImageBitmap(photo);
								mThumbLayout.setVisibility(View.VISIBLE);
							}
						}
					}

					if(saveBitMap != null){
						mPhotoImg.setImageBitmap(saveBitMap);
						mThumbLayout.setVisibility(View.VISIBLE);
					}
				}else if("age".equals(parts)) {
					// 年齢
					mUse_age = use_flg;
					if (mUse_age == 1) {
						mRequire_age = require_flg;
						inflater.inflate(R.layout.input_parts_age, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_age, mConfirmCustomLayout, true);
						mSpinner_age = findViewById(R.id.custom_age_sp);
						// initSpinner_age builds the adapter and sets a default; a restored
						// position then overrides that default.
						initSpinner_age();

						TextView textView = findViewById(R.id.custom_age_label);
						if(mRequire_age == 1){
							textView.setText("年齢（必須）");
						}else{
							textView.setText("年齢（任意）");
						}

						if(savedInstanceState != null){
							mSpinner_age.setSelection(savedInstanceState.getInt("MESSAGE_AGE"));
						}
					}
				}else if("sex".equals(parts)) {
					// 性別
					mUse_gender = use_flg;
					if (mUse_gender == 1) {
						mRequire_gender = require_flg;
						inflater.inflate(R.layout.input_parts_gender, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_gender, mConfirmCustomLayout, true);
						mSpinner_gender = findViewById(R.id.custom_gender_sp);
						// initSpinner_gender builds the adapter and preselects from the GENDER_KEY
						// preference; a restored position then overrides it.
						initSpinner_gender();

						TextView textView = findViewById(R.id.custom_gender_label);
						if(mRequire_gender == 1){
							textView.setText("性別（必須）");
						}else{
							textView.setText("性別（任意）");
						}

						if(savedInstanceState != null){
							mSpinner_gender.setSelection(savedInstanceState.getInt("MESSAGE_GENDER"));
						}
					}

				}else if ("survey".equals(parts)) {
					mUse_survey = use_flg;
					//アンケート生成
					if (mUse_survey == 1) {
						// Without survey definitions the flag is set back to 0, so
						// onSaveInstanceState skips surveys.
						if (surveyData != null && surveyData.length() != 0) {
							makeSurveyArea(surveyData, savedInstanceState);
						} else {
							mUse_survey = 0;
						}
					}
				}
			}
		}catch (JSONException e){
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Fetches the layout on a background thread and parses it on the main thread. If either the
	 * parts or the survey key is missing, a JSONException leads to the error dialog. An empty
	 * parts array builds nothing and shows no dialog.
	 */
	private void getLayoutData(Bundle savedInstanceState) {
		Log.d(TAG, "getLayoutData CALL");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// レイアウト情報を取得
				HttpManager manager = new HttpManager();
				String urlStr = SpAppURL.MSG_GET_PROGRAM_LAYOUT + "?layout_id=" + mLayoutId;
				String result = null;
				try {
					result = manager.doGet(urlStr);
				} catch (IOException e) {
					result = null;
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if(result != null) {
					// レイアウト情報の取得
					try {
						JSONObject jsonResults = new JSONObject(result);
						JSONArray parts = jsonResults.getJSONArray("parts");
						JSONArray survey = jsonResults.getJSONArray("survey");

						if(parts != null && parts.length() > 0){
							setLayout(savedInstanceState, parts, survey);
						}

					} catch (JSONException e) {
						Log.v(TAG, e.getMessage());
						showServerErrorDialog();
					}
				} else {
					// サーバーエラーダイアログ
					showServerErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(mUse_name == 1) outState.putString("MESSAGE_HANDLENAME", mNameText.getText().toString());	// ハンドルネーム
		if(mUse_address == 1) {
			outState.putString("MESSAGE_ZIPCODE", mZipCodeText.getText().toString());	// 郵便番号
			// Spinner state is saved as positions, not codes, so restoring depends on the adapters
			// being rebuilt in the same order.
			outState.putInt("MESSAGE_PREF", mSpinner_pref.getSelectedItemPosition());	// 都道府県
			outState.putInt("MESSAGE_CITY_CODE", mSpinner_city.getSelectedItemPosition());	// 市区町村
			outState.putString("MESSAGE_CITY_TEXT", mCityText.getText().toString());	// 市区町村
			outState.putString("MESSAGE_TOWN", mTownText.getText().toString());		// 町名・番地
			outState.putString("MESSAGE_ROOM", mRoomText.getText().toString());		// 建物名・部屋番号
		}
		if(mUse_real_name == 1) outState.putString("MESSAGE_REALNAME", mRealNameText.getText().toString());	// 本名
		if(mUse_tel == 1) outState.putString("MESSAGE_TEL", mTelText.getText().toString());					// 電話番号
		if(mUse_mailaddress == 1) outState.putString("MESSAGE_MAILADDRESS", mMailaddrText.getText().toString());		// メールアドレス
		if(mUse_message == 1) outState.putString("MESSAGE_MESSGE", mMessageText.getText().toString());	// メッセージ
		if(mUse_photo == 1) if(mPhotoFilePath != null)  outState.putString("MESSAGE_PHOTO", mPhotoFilePath);			// 写真(FilePath)
		if(mUse_photo == 1) if(mPhotoFileName != null)  outState.putString("MESSAGE_PHOTO_NAME", mPhotoFileName);
		if(mUse_age == 1) outState.putInt("MESSAGE_AGE", mSpinner_age.getSelectedItemPosition());	// 年齢
		if(mUse_gender == 1) outState.putInt("MESSAGE_GENDER", mSpinner_gender.getSelectedItemPosition());				// 性別
		if(mUse_survey == 1) {
			int size = mSurveyList.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> surveyData = new HashMap<>();
				surveyData = mSurveyList.get(i);
				// TYPE受け取り
				int survey_type = (int) surveyData.get("survey_type");

				if (survey_type == 0) {//TextBox
					EditText editText = (EditText) surveyData.get("editText");
					outState.putString("MESSAGE_SURVEY_TEXT" + surveyData.get("survey_id"), editText.getText().toString());
				} else if (survey_type == 1) {//CheckBox
					ArrayList<CheckBox> checkBoxList = (ArrayList<CheckBox>) AppModel.autoCast(surveyData.get("checkBoxList"));
					for (CheckBox checkBox : checkBoxList) {
						if (checkBox.isChecked()) {
							// Stores 1 for ticked and 0 for unticked; makeSurveyArea ticks a box
							// only when it reads 1, so a missing key means unticked.
							outState.putInt("MESSAGE_SURVEY_CHECK" + checkBox.getTag(), 1);
						} else {
							outState.putInt("MESSAGE_SURVEY_CHECK" + checkBox.getTag(), 0);
						}
					}
				} else if (survey_type == 2) {//Spinner
					Spinner spinner = (Spinner) surveyData.get("survey_sp");
					int positon = spinner.getSelectedItemPosition();
					outState.putInt("MESSAGE_SURVEY_SELECT" + surveyData.get("survey_id"), positon);
				}
			}
		}
	}

	// 性別spinner
	private void initSpinner_gender() {
		// Builds the adapter from GenderType.getList and starts at position 0; the preference
		// lookup below can move the selection to the user's stored gender.
		PairAdapter spinnerArrayAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
		spinnerArrayAdapter.addAll(GenderType.getList());
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_gender.setAdapter(spinnerArrayAdapter);

		mSpinner_gender.setSelection(0);
		mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		SharedPreferences prefer = SpAppPref.getPref(this);
		String gender = prefer.getString("GENDER_KEY", "");
		if(StringUtils.isEmptyTrm(gender) == false){
			KeyValuePair kp = GenderType.getKeyValuePair(gender);
			if(kp != null){
				int p = spinnerArrayAdapter.getPosition(kp);
				mSpinner_gender.setSelection(p);
			}
		}
	}

	// 年齢spinner
	private void initSpinner_age() {
		// Adds a blank item with empty key and value first, then keys "0" to "125" labelled with
		// 歳. The stored age from AppModel.getAge is preselected at age plus one because of the
		// blank item, so age 30 selects position 31. Any age outside 0–125 leaves the blank
		// selected.
		PairAdapter spinnerArrayAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

		// The blank item's empty value is what the next button's required age check looks for.
		spinnerArrayAdapter.add(new KeyValuePair("", ""));
		int age = AppModel.getAge(this);
		int ageIndex = 0;
		for (int i = 0; i < MAX_AGE_SPINNER; i++) {
			String label = String.valueOf(i);
			spinnerArrayAdapter.add(new KeyValuePair(label, label + "歳"));
			if(i == age){
				ageIndex = i + 1;
			}
		}
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_age.setAdapter(spinnerArrayAdapter);

		mSpinner_age.setSelection(ageIndex);
		mSpinner_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	// 都道府県リストをサーバーから取得
	private void loadPrefData() {
		// Caches the prefecture list in the application model, skipping entries with no prefcode,
		// and then chains loadCityData. The spinners are built only after both requests succeed.
		Log.d(TAG, "loadPrefData CALL");

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// 都道府県リストを取得
				HttpManager manager = new HttpManager();
				String result = null;
				try {
					result = manager.doGet(SpAppURL.GET_PREF_LIST);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if(result != null) {
					try {
						JSONArray jsonArray = new JSONArray(result);

						int length = jsonArray.length();
						ArrayList<String[]> list = new ArrayList<>();
						for (int i=0; i<length; i++) {
							JSONObject jsonObject = (JSONObject)jsonArray.get(i);
							String code = JSONUtils.optString(jsonObject, "prefcode", "");
							if(code.equals("")){
								continue;
							}
							String name = JSONUtils.optString(jsonObject, "prefname", "");
							list.add(new String[] { code, name});
						}
						((CustomApplication)getApplicationContext()).getModel().setPrefList(list);	// 都道府県リスト
						loadCityData();
					} catch (JSONException e) {
						showServerErrorDialog();
					}
				} else {
					// サーバーエラーダイアログ
					showServerErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 市区町村リストをサーバーから取得
	private void loadCityData() {
		// Groups cities under every code in SpAppPref.PREF_CODE_INFO by matching the first two
		// characters of each citycode, so a city code starting with 13 goes to prefecture 13. All
		// cities are scanned once per prefecture.
		Log.d(TAG, "loadCityData CALL");

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// 市区町村リストを取得
				HttpManager manager = new HttpManager();
				String result = null;
				try {
					result = manager.doGet(SpAppURL.GET_CITY_LIST);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if(result != null) {
					try {
						JSONArray jsonArray = new JSONArray(result);

						int length = jsonArray.length();
						for(String prefCode : SpAppPref.PREF_CODE_INFO.keySet()){
							ArrayList<String[]> cityList = new ArrayList<>();
							for (int i = 0; i < length; i++) {
								JSONObject jsonObject = (JSONObject) jsonArray.get(i);
								String code = JSONUtils.optString(jsonObject, "citycode", "");
								if (code.equals("")) {
									continue;
								}
								String name = JSONUtils.optString(jsonObject, "cityname", "");
								if(prefCode.equals(code.substring(0,2))){
									cityList.add(new String[]{code, name});
								}
							}
							((CustomApplication)getApplicationContext()).getModel().setCityList(prefCode, cityList);	// 市区町村リスト
						}
						// Reads the list that loadPrefData just cached, then builds the spinners
						// and preselects the stored prefecture and city, as setLayout does when
						// the lists were already cached.
						mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
						if (mPrefList == null || mPrefList.size() == 0) {
							// サーバーエラーダイアログ
							showServerErrorDialog();
						}else{
							initSpinner_area();
							SharedPreferences pref = SpAppPref.getPref(MessageCustomActivity.this);

							String settingPref = pref.getString("PREF_CODE", "");
							if(!settingPref.equals("")){
								int prefIndex = NumberUtils.parseIntSafely(settingPref, 1) - 1;
								if(mCityAdapterMap.containsKey(prefIndex)){
									PairAdapter adapter = mCityAdapterMap.get(prefIndex);
									setSpinner(mSpinner_city, adapter);
									String settingCity = pref.getString("CITY_CODE", "");
									if(!settingCity.equals("")){
										for(int i=0;i<adapter.getCount();i++) {
											if (settingCity.equals(((KeyValuePair) adapter.getItem(i)).getKey())) {
												mSpinner_city.setSelection(i);
												break;
											}
										}
									}
								}else{
									// キャッシュが存在しない場合はテキスト表示
									String settingCity = pref.getString("CITY", "");
									if(!settingCity.equals("")){
										mCityText.setText(settingCity);
									}
								}
							}
						}

					} catch (JSONException e) {
						showServerErrorDialog();
					}
				} else {
					// サーバーエラーダイアログ
					showServerErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * On Android 13 and later the system photo picker is used and no storage permission is
	 * requested. Earlier versions need READ_EXTERNAL_STORAGE, requested with code 0 and continued
	 * in onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {
		Log.d(TAG, "checkStoragePermission CALL");
		// Android Tiramisu以上の場合のパーミッションチェック
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())){
				photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
						.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
			}else {
				Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
			}
		} else { // それ以前のバージョンの場合のパーミッションチェック
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				pickPhotoFromGallery();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(TAG, "onRequestPermissionsResult CALL");

		// Opens the gallery only for request code 0 with the first permission granted; a denial or
		// any other code shows the permission error dialog.
		if(requestCode == 0 && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
			pickPhotoFromGallery();
		} else {
			showPermissionErrorDialog();
		}
	}

	// 必須入力アラートダイアログを表示する
	private void showInputAlertDialog(String mes) {
		// Shows the joined validation messages; the OK button only closes the dialog, leaving the
		// user on the input panel.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(mes);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		ad.create();
		ad.show();
	}

	// パーミッションエラーダイアログを表示する
	private void showPermissionErrorDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.title_error);
		ad.setMessage(R.string.msg_read_permission_ng);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		ad.create().show();
	}

	// 登録済みの本名・ハンドルネームのリストを取得する
	private String[] getNameList() {
		// Returns the real name first and then the handle name, leaving out any that is empty, so
		// the array has 0, 1 or 2 items.
		SharedPreferences pref = SpAppPref.getPref(this);
		String rname = pref.getString("USER_NAME", "");
		String hname = pref.getString("CONTRIBUTION_NAME", "");

		boolean listrname = !rname.equals("");
		boolean listhname = !hname.equals("");
		if(listrname && listhname) {
			return new String[]{rname, hname};
		} else if(listrname) {
			return new String[]{rname};
		} else if(listhname){
			return new String[]{hname};
		} else {
			return new String[]{};
		}
	}

	// ギャラリーを開く
	private void pickPhotoFromGallery() {
		// From Android 10 the GetContent launcher returns a Uri to selectPhoto; older versions use
		// ACTION_PICK, whose result reaches onActivityResult with REQUEST_SELECT_PHOTO.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			mGetPhotoContent.launch("image/*");
		}else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_SELECT_PHOTO);
		}
	}

	/**
	 * Stores the Uri string as the photo path and derives a file name used only for its extension:
	 * "default." plus the mapped extension when the MIME type is in IMAGE_MAP, otherwise the
	 * display name. It reads the bounds first, then reopens the stream for the real decode,
	 * because the first decode has already read it.
	 */
	private void selectPhoto(Uri result) {
		if (result != null) {
			// ファイル名（拡張子取得用）
			String[] mediaColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
			Cursor c = getContentResolver().query(result, mediaColumn, null, null, null);
			c.moveToFirst();
			int index = c.getColumnIndex(mediaColumn[0]);
			String mimeType = c.getString(c.getColumnIndex(mediaColumn[1]));
			String prevFilePath = mPhotoFilePath;
			String prevFileName = mPhotoFileName;
			mPhotoFilePath = result.toString();
			if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
				mPhotoFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
			} else {
				mPhotoFileName = c.getString(index);
			}
			c.close();

			InputStream is = null;
			try {
				is = getContentResolver().openInputStream(result);
				Bitmap bitmap = null;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				// 画像の情報だけを読み取り
				BitmapFactory.decodeStream(is, null, opt);

				// Subsampling applies only when both ratios exceed 2, and the smaller ratio
				// decides. For a 4000×3000 image with xdpi and ydpi of 420, the ratios are
				// 4000/360 ≈ 11.1 and 3000/360 ≈ 8.3. The loop then sets 2, 4 and 8, so
				// inSampleSize is 8 and the decode is about 500×375.
				float rate_w = ((float) opt.outWidth / (float) (mWindowWidth - 60));
				float rate_h = ((float) opt.outHeight / (float) (mWindowHeight - 60));
				if (rate_w > 2.0f && rate_h > 2.0f) {
					BitmapFactory.Options opt2 = new BitmapFactory.Options();
					float rate = rate_w > rate_h ? rate_h : rate_w;
					// 縮小率以下で最大の2のべき乗をサンプルサイズにする
					for (int i = 2; i <= (int) Math.floor(rate); i *= 2) {
						opt2.inSampleSize = i;
					}
					is.close();
					is = getContentResolver().openInputStream(result);
					bitmap = BitmapFactory.decodeStream(is, null, opt2);
				} else {
					is.close();
					is = getContentResolver().openInputStream(result);
					bitmap = BitmapFactory.decodeStream(is);
				}
				// A failed decode keeps the previous photo and preview bitmap.
				if(bitmap == null) {
					mPhotoFilePath = prevFilePath;
					mPhotoFileName = prevFileName;
					showImageAlertDialog();
					return;
				}
				saveBitMap = bitmap;
				// The photo views are null when the photo part was not inflated; then only
				// saveBitMap and the path are updated.
				if(mPhotoImg != null){
					mPhotoImg.setImageBitmap(bitmap);
					mPhotoImg_confirm.setImageBitmap(bitmap);
					mThumbLayout.setVisibility(View.VISIBLE);
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Legacy gallery result: reads the DATA column to get a filesystem path, and that path
		// also serves as the file name whose extension saveTempPhoto uses.
		if (requestCode == REQUEST_SELECT_PHOTO) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}

			Bitmap bitmap = null;
			try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), null);
			} catch (Exception e) {
			}
			if (data == null && bitmap != null && bitmap.getByteCount() == 0) {
				return;
			}

			// アップロードするファイルのPathを取得
			String[] column = {MediaStore.MediaColumns.DATA};
			Cursor c;
			if (data == null && bitmap != null && bitmap.getByteCount() != 0) {
				c = getContentResolver().query(null, column, null, null, null);
			} else {
				Uri result = data.getData();
				c = getContentResolver().query(result, column, null, null, null);
			}
			c.moveToFirst();
			int filePathIndex = c.getColumnIndex(column[0]);
			mPhotoFilePath = c.getString(filePathIndex);
			mPhotoFileName = mPhotoFilePath;
			c.close();

			// サムネイルイメージを作成
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPhotoFilePath, opt);		// 画像の情報だけを読み取り

			// 大きすぎる場合は縮小
			float rate = ((float) opt.outHeight / (float) opt.outWidth);
			int resizeW = (int)Math.ceil(240 * mDensity); // 横幅をPixelに変換
			int resizeWMax = (int)Math.ceil(20 * mDensity);  // 余白をPixelに変換
			resizeW = resizeW > (mWidth - resizeWMax) ? (mWidth - resizeWMax) : resizeW;
			int resizeH = (int)Math.ceil(resizeW * rate);

			opt.inJustDecodeBounds = false;
			if(opt.outWidth > resizeW) {
				opt.inSampleSize = (int) Math.floor((float) opt.outWidth / (float) resizeW);
				// Frees the earlier intermediate before decoding a new one; onDestroy recycles
				// whatever is left.
				if(bitmap1 != null) bitmap1.recycle();
				bitmap1 = BitmapFactory.decodeFile(mPhotoFilePath, opt);
				if(bitmap1 == null) {
					showImageAlertDialog();
					return;
				}
				saveBitMap = Bitmap.createScaledBitmap(bitmap1, resizeW, resizeH, false);
			} else {
				saveBitMap = BitmapFactory.decodeFile(mPhotoFilePath, opt);
				if(saveBitMap == null){
					showImageAlertDialog();
					return;
				}
			}
			try {
				// If the helper throws, the unrotated bitmap stays as the preview.
				saveBitMap = BitmapUtils.rotateImageIfRequired(saveBitMap, this, mPhotoFilePath);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			if(mPhotoImg != null) {
				mPhotoImg.setImageBitmap(saveBitMap);
				mThumbLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	// メッセージ送信エラーダイアログを表示する
	private void showSendErrorDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.title_error);
		ad.setMessage("メッセージの送信に失敗しました。");
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		ad.create().show();
	}

	// メッセージ情報送信
	private void uploadMessageData(JSONObject messageData, boolean use_pic) {
		// リクエスト作成
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				HttpManager manager = new HttpManager();

				// JSON取得のリクエスト送信
				String result = null;
				try {
					result = manager.doFileUpload(SpAppURL.MSG_SEND_MESSAGE,
												"CT", "messageData.txt", params[0].getBytes());

				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if(result == null) {
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);

					// 送信エラーダイアログ
					showSendErrorDialog();
					return;
				}
				// メッセージ情報の取得
				try {
					JSONObject jsonResults = new JSONObject(result);

					if(JSONUtils.optString(jsonResults, "responseCode").equals("0") == false) {
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);

						// 送信エラーダイアログ
						showSendErrorDialog();
						return;
					}

					if(use_pic == true) {
						// 写真アップロード
						String file_id = JSONUtils.optString(jsonResults, "detail");
						if(file_id.equals("")){
							mConfirmLayout.setVisibility(View.VISIBLE);
							mResultLayout.setVisibility(View.GONE);

							// 送信エラーダイアログ
							showSendErrorDialog();
							return;
						}

						uploadPhoto(file_id);
					}else{
						// 完了画面
						setCompleted();
					}

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);

					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);

					// 送信エラーダイアログ
					showSendErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageData.toString());
	}

	/**
	 * Requests points through the base class with type "4" and the program id, fills the result
	 * panel with the completion text and image, and shows the exit button, which is shown nowhere
	 * else in this class.
	 */
	private void setCompleted() {
		// ポイントを付与して完了画面を表示
		super.callPointAddApiWithType("4", mProgranmId);

		Bundle log_bundle = new Bundle();
		mAnalytics.logEvent("ksb_message_end", log_bundle);

		((TextView) findViewById(R.id.msg_result_top)).setText(R.string.msg_end_top2);
		((ImageView) findViewById(R.id.msg_result_state)).setImageResource(R.drawable.send_complete);
		((TextView) findViewById(R.id.msg_result_note)).setText(R.string.msg_end_2);
		findViewById(R.id.msg_result_btn_exit).setVisibility(View.VISIBLE);

		// 臨時メッセージを破棄
		SharedPreferences.Editor ed = SpAppPref.getPref(this).edit();
		ed.remove("SAVE_MESSAGE");
		ed.apply();
	}

	/**
	 * Copies the photo to the cache before uploading it, and fails at once if the copy fails. The
	 * upload response is a JSON array whose first object must have responseCode "0"; an empty
	 * array counts as failure.
	 */
	private void uploadPhoto(String file_id){
		if(saveTempPhoto(file_id) == false){
			mConfirmLayout.setVisibility(View.VISIBLE);
			mResultLayout.setVisibility(View.GONE);

			// 送信エラーダイアログ
			showSendErrorDialog();
			return;
		}
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				HttpManager manager = new HttpManager();

				String result = null;
				try {
					result = manager.doFileUpload(SpAppURL.MSG_UPLOAD_PIC,
												"picture", params[0]);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if(result == null) {
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);

					// 送信エラーダイアログ
					showSendErrorDialog();
					return;
				}

				try {
					JSONArray jsonResults = new JSONArray(result);
					if(jsonResults.length() == 0){
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);

						// 送信エラーダイアログ
						showSendErrorDialog();
						return;
					}

					JSONObject object = (JSONObject)jsonResults.get(0);
					if(JSONUtils.optString(object, "responseCode").equals("0") == false) {
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);

						// 送信エラーダイアログ
						showSendErrorDialog();
						return;
					}

					// 完了画面
					setCompleted();
				} catch (JSONException e) {

					Log.e(TAG, e.getMessage(), e);

					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);

					// 送信エラーダイアログ
					showSendErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPhotoFilePathTemp);
	}

	// 選択した写真をキャッシュディレクトリへコピーする
	private boolean saveTempPhoto(String file_id) {
		// Builds the cache file name from the server file id and the stored extension, so id 123
		// with default.jpg gives 123.jpg in the cache directory. It returns true only when the
		// open, the whole copy and every close succeed.
		boolean result = false;
		InputStream is = null;
		ReadableByteChannel src = null;
		FileOutputStream fos = null;
		FileChannel dest = null;

		String fileName = file_id + "." + getExtension(mPhotoFileName);
		mPhotoFilePathTemp = getCacheDir().getAbsolutePath() + "/" + fileName;
		try {
			File file = null;
			// From Android 10 the path is parsed as a content Uri, matching what selectPhoto
			// stores; earlier versions open it as a filesystem path from onActivityResult.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				is = getContentResolver().openInputStream(Uri.parse(mPhotoFilePath));
			}else {
				file = new File(mPhotoFilePath);
				is = new FileInputStream(file);
			}

			src = Channels.newChannel(is);
			fos = new FileOutputStream(mPhotoFilePathTemp);
			dest = fos.getChannel();

			ByteBuffer buffer = ByteBuffer.allocate(4096);
			// Copies in 4096-byte chunks: flip makes the bytes just read available to write, and
			// clear readies the buffer for the next read.
			while(src.read(buffer) != -1) {
				buffer.flip();
				dest.write(buffer);
				buffer.clear();
			}

			result = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			// クローズに失敗した場合も失敗扱い
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					result = false;
				}
			}
			if (src != null) {
				try {
					src.close();
				} catch (IOException e) {
					result = false;
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					result = false;
				}
			}
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException e) {
					result = false;
				}
			}
		}

		return result;
	}

	public String getExtension(File file) {
		return getExtension(file.getName());
	}

	/**
	 * Returns the text after the last dot: photo.v2.png gives png, a name with no dot is returned
	 * whole, and a trailing dot as in "a." gives "a", because split drops trailing empty strings.
	 * A null name throws NullPointerException.
	 */
	public String getExtension(String fileName) {
		String[] st = fileName.split("\\.");
		return st[st.length - 1];
	}

	/**
	 * Resets every used part to its initial state and removes the saved draft. The photo path
	 * becomes "", which fails a required photo check and sends use_pic 0. The prefecture goes back
	 * to SpAppPref.PREF_POS and the city to the placeholder.
	 */
	private void clearMessageData() {
		Log.d(TAG, "clearMessageData CALL");

		if(mUse_photo == 1) {
			mPhotoImg.setImageBitmap(null);
			mThumbLayout.setVisibility(View.GONE);
			mPhotoFilePath = "";
		}

		if(mUse_name == 1) mNameText.setText("");		// ハンドルネーム
		if(mUse_real_name == 1) mRealNameText.setText("");		// 本名
		if(mUse_tel == 1) mTelText.setText("");		// 電話番号
		if(mUse_mailaddress == 1) mMailaddrText.setText("");		// メールアドレス
		if(mUse_address == 1) {
			mZipCodeText.setText("");	// 郵便番号
			mSpinner_pref.setSelection(SpAppPref.PREF_POS);	// 都道府県
			mSpinner_city.setSelection(0);	// 市区町村
			mCityText.setText("");	// 市区町村
			mTownText.setText("");		// 町名・番地
			mRoomText.setText("");		// 建物名・部屋番号
		}
		if(mUse_message == 1) mMessageText.setText("");		// メッセージ
		if(mUse_age == 1) mSpinner_age.setSelection(0);
		if(mUse_gender == 1) mSpinner_gender.setSelection(0);

		// 臨時メッセージを破棄
		SharedPreferences.Editor ed = SpAppPref.getPref(this).edit();
		ed.remove("SAVE_MESSAGE");
		ed.apply();
		// アンケートの入力をクリアする
		if (mSurveyList == null || mSurveyList.size() == 0) {
		} else {
			int size = mSurveyList.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> surveyData = new HashMap<>();
				surveyData = mSurveyList.get(i);
				// TYPE受け取り
				int survey_type = (int) surveyData.get("survey_type");

				if (survey_type == 0) {//TextBox
					EditText editText = (EditText) surveyData.get("editText");
					editText.setText("");
				} else if (survey_type == 1) {//CheckBox
					ArrayList<CheckBox> checkBoxList = (ArrayList<CheckBox>) AppModel.autoCast(surveyData.get("checkBoxList"));
					Boolean isCheck = true;
					for (CheckBox checkBox1 : checkBoxList) {
						checkBox1.setChecked(false);
					}
				} else if (survey_type == 2) {//Spinner
					// Position 0 is the 選択してください placeholder, so the spinner reads as unanswered
					// again.
					Spinner spinner = (Spinner) surveyData.get("survey_sp");
					spinner.setSelection(0);
				}
			}
		}
	}

	/**
	 * Builds the prefecture adapter from mPrefList and one city adapter for each PREF_CODE_INFO
	 * entry, so every mapped position has an adapter, even one with only the placeholder. The
	 * free-text city field appears only for positions with no entry. Ends by selecting
	 * SpAppPref.PREF_POS with its matching city adapter.
	 */
	private void initSpinner_area() {
		Log.d(TAG, "initSpinner_area CALL");
		PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
		for(int i=0;i<mPrefList.size();i++){
			String[] value = mPrefList.get(i);
			adapter.add(new KeyValuePair(value[0], value[1]));
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_pref.setAdapter(adapter);
		mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(mCityAdapterMap.containsKey(position)){
					mCityText.setVisibility(View.GONE);
					mCityText.setText("");
					// Replaces the adapter only when it differs, because setSpinner resets the
					// selection to 0; this keeps a city position that was restored before the
					// listener fired.
					if(!mSpinner_city.getAdapter().equals( mCityAdapterMap.get(position))){
						setSpinner(mSpinner_city, mCityAdapterMap.get(position));
					}
					mSpinner_city.setVisibility(View.VISIBLE);
				}else{
					// The hidden spinner goes back to the placeholder, so the next button reads
					// the typed text instead.
					mSpinner_city.setVisibility(View.GONE);
					mSpinner_city.setSelection(0);
					mCityText.setVisibility(View.VISIBLE);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {      }
		});

		for(Map.Entry<String, Integer> entry: SpAppPref.PREF_CODE_INFO.entrySet()) {
			PairAdapter city_adapter = new PairAdapter(this, R.layout.rnb_spinner);
			city_adapter.add(new KeyValuePair("", "市町村"));
			ArrayList<String[]> list = ((CustomApplication) getApplicationContext()).getModel().getCityList(entry.getKey());
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					String[] value = list.get(i);
					city_adapter.add(new KeyValuePair(value[0], value[1]));
				}
			}
			city_adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
			mCityAdapterMap.put(entry.getValue(), city_adapter);
		}

		setSpinner(mSpinner_city, mCityAdapterMap.get(SpAppPref.PREF_POS));
		mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mSpinner_pref.setSelection(SpAppPref.PREF_POS);
	}

	/**
	 * Swapping the adapter always resets the selection to 0, the placeholder for city adapters.
	 */
	private void setSpinner(Spinner target, PairAdapter adapter){
		target.setAdapter(adapter);
		target.setSelection(0);
	}

	/**
	 * Shown when a picked image cannot be decoded; the earlier photo state has already been kept
	 * or restored by the caller.
	 */
	private void showImageAlertDialog() {
		Log.d(TAG, "showImageAlertDialog CALL");

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.title_warning);
		ad.setMessage("画像の読み込みに失敗しました。");
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		ad.create().show();
	}

	// 戻るアラートダイアログを表示する
	private void showBackAlertDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.msg_quit_title);
		ad.setMessage(R.string.msg_quit_message);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The input_prev event is logged only when leaving from the input panel; the
				// dialog is also opened from the header back button.
				if(mInputLayout.getVisibility() == View.VISIBLE) {
					Bundle log_bundle = new Bundle();
					mAnalytics.logEvent("ksb_message_input_prev", log_bundle);
				}

				finish();
			}
		});
		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		ad.create().show();
	}

	private void showSaveMessageDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage("メッセージを保存しました。");
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		ad.create().show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent CALL");

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}

			if(mResultLayout.getVisibility() == View.VISIBLE){
				// 発信結果表示中は、キー操作を無視する
				return true;
			}

			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if(mConfirmLayout.getVisibility() == View.VISIBLE){
					Bundle log_bundle = new Bundle();
					mAnalytics.logEvent("ksb_message_confirm_prev", log_bundle);

					mConfirmLayout.setVisibility(View.GONE);
					mInputLayout.setVisibility(View.VISIBLE);
				}else{
					showBackAlertDialog();	// 戻るアラートダイアログ
				}
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Frees the intermediate bitmap from the legacy thumbnail path.
		if(bitmap1 != null) bitmap1.recycle();
		super.onDestroy();
	}

	// アンケートの入力エリアと確認エリアを生成する
	private void makeSurveyArea(JSONArray data, Bundle savedInstanceState) {
		Log.d(TAG, "makeSurveyArea CALL");
		int DataSize = data.length();//mSurveyListDataの数
		LayoutInflater inflater = LayoutInflater.from(this);

		// Margin of 10dp rounded up to pixels, so a density of 3 gives 30.
		int dp_5 = (int) Math.ceil(mDensity * 10);			// 余白
		int color = Color.rgb(240, 248, 255);

		for (int i = 0; i < DataSize; i++) {
			JSONObject jsonObject;
			try {
				jsonObject = data.getJSONObject(i);
				int survey_id = jsonObject.getInt("survey_id");
				int require = jsonObject.optInt("require_flg", 0);
				int survey_type = jsonObject.optInt("survey_type", 0);
				String survey_text = jsonObject.optString("survey_text", "");
				HashMap<String, Object> surveyData = new HashMap<>();
				surveyData.put("survey_id", survey_id);
				surveyData.put("require_flg", require);
				surveyData.put("survey_type", survey_type);
				surveyData.put("survey_text", survey_text);

// 入力エリア
				LinearLayout inputSurvey = new LinearLayout(this);
// 確認エリア
				LinearLayout confirmSurvey = new LinearLayout(this);

				inputSurvey.setOrientation(LinearLayout.VERTICAL);
				inputSurvey.setBackgroundColor(color);
				confirmSurvey.setOrientation(LinearLayout.VERTICAL);
				confirmSurvey.setBackgroundColor(color);

				LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				param1.setMargins(dp_5, dp_5, dp_5, 0);

				if (survey_type == 0) {//TextBox
					mInputCustomLayout.addView(inputSurvey, param1);
					mConfirmCustomLayout.addView(confirmSurvey, param1);

// 入力エリア
// タイトル
					TextView title1 = new TextView(this);
					title1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					title1.setTextColor(Color.rgb(51, 51, 51));
					String textdata = "";
					if (require == 1) {
						textdata = survey_text + "（必須）";
					} else {
						textdata = survey_text + "（任意）";
					}

					title1.setText(textdata);
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					param2.setMargins(dp_5, (int) Math.ceil(mDensity * 8), dp_5, 0);
					title1.setLayoutParams(param2);

					inputSurvey.addView(title1);

// エディットテキスト
					final EditText editText = new EditText(this);
					editText.setInputType(131073);
					editText.setBackgroundResource(R.drawable.edit_text_frame);
					editText.setPadding((int) Math.ceil(mDensity * 4), (int) Math.ceil(mDensity * 4), (int) Math.ceil(mDensity * 4), (int) Math.ceil(mDensity * 4));
					editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					editText.setGravity(Gravity.TOP);

					LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (mDensity * 120));
					param3.setMargins(dp_5, (int) Math.ceil(mDensity * 4), dp_5, 0);

					editText.setLayoutParams(param3);

					inputSurvey.addView(editText);

					// Restores the text saved under MESSAGE_SURVEY_TEXT plus the survey_id.
					if (savedInstanceState != null) {
						editText.setText(savedInstanceState.getString("MESSAGE_SURVEY_TEXT" + survey_id));
					}

// 確認エリア
// タイトル
					TextView title2 = new TextView(this);
					title2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					title2.setTextColor(Color.rgb(51, 51, 51));
					title2.setText(survey_text);
					LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					param4.setMargins(dp_5, (int) Math.ceil(mDensity * 8), dp_5, 0);

					confirmSurvey.addView(title2, param4);

// エディットテキスト
					final TextView confirmEditText = new TextView(this);
					confirmEditText.setBackgroundResource(R.drawable.edit_text_frame_2);
					confirmEditText.setPadding((int) Math.ceil(mDensity * 4), (int) Math.ceil(mDensity * 4), (int) Math.ceil(mDensity * 4), (int) Math.ceil(mDensity * 4));
					confirmEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					confirmEditText.setGravity(Gravity.TOP | Gravity.LEFT);

					LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (mDensity * 120));
					param5.setMargins(dp_5, (int) Math.ceil(mDensity * 4), dp_5, 0);
					confirmSurvey.addView(confirmEditText, param5);

					surveyData.put("editText", editText);
					surveyData.put("confirmEditText", confirmEditText);
					mSurveyList.add(surveyData);

				} else {
					// The question list arrives as a JSON string inside the object and is parsed
					// separately; the literal text "null" is treated as having no questions.
					String question = jsonObject.optString("question");
					if (question != null && !"null".equals(question)) {
						JSONArray question_object = new JSONArray(question);

						if (question_object.length() == 0) {
						} else {
							int num = question_object.length();

							mInputCustomLayout.addView(inputSurvey, param1);
							mConfirmCustomLayout.addView(confirmSurvey, param1);

// 入力エリア
// タイトル
							TextView title1 = new TextView(this);
							title1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							title1.setTextColor(Color.rgb(51, 51, 51));
							String textdata = "";
							if (require == 1) {
								textdata = survey_text + "（必須）";
							} else {
								textdata = survey_text + "（任意）";
							}
							title1.setText(textdata);
							LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							param2.setMargins(dp_5, (int) Math.ceil(mDensity * 8), dp_5, 0);
							inputSurvey.addView(title1, param2);

// 確認エリア
// タイトル
							TextView title2 = new TextView(this);
							title2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							title2.setTextColor(Color.rgb(51, 51, 51));
							title2.setText(survey_text);
							LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							param4.setMargins(dp_5, (int) Math.ceil(mDensity * 8), dp_5, 0);
							confirmSurvey.addView(title2, param4);
							if (survey_type == 1) {
								final ArrayList<CheckBox> checkBoxList = new ArrayList<>();
								final ArrayList<CheckBox> checkBoxList_confirm = new ArrayList<>();
								for (int k = 0; k < num; k++) {
									JSONObject object = question_object.getJSONObject(k);
									String question_text = object.optString("question_text", "");
									int question_id = object.getInt("question_id");
									final CheckBox checkBox = new CheckBox(this);
									checkBox.setText(question_text);
									checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
									// The tag holds the question_id and serves three uses:
									// matching confirm boxes, the saved-state key and the
									// question_id in the payload.
									checkBox.setTag(question_id);
									if (savedInstanceState != null) {
										if (savedInstanceState.getInt("MESSAGE_SURVEY_CHECK" + checkBox.getTag(), 0) == 1) {
											checkBox.setChecked(true);
										}
									}
									LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									param5.setMargins(dp_5, (int) Math.ceil(mDensity * 8), dp_5, 0);
									inputSurvey.addView(checkBox, param5);
									checkBoxList.add(checkBox);

									final CheckBox checkBox_confirm_item = new CheckBox(this);
									checkBox_confirm_item.setText(question_text);
									checkBox_confirm_item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
									checkBox_confirm_item.setTag(question_id);
									// Confirm checkboxes are disabled so they only display the
									// ticks copied from the input boxes.
									checkBox_confirm_item.setEnabled(false);

									LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									param6.setMargins(dp_5, (int) Math.ceil(mDensity * 8), dp_5, 0);
									confirmSurvey.addView(checkBox_confirm_item, param6);
									checkBoxList_confirm.add(checkBox_confirm_item);

									surveyData.put("checkBoxList", checkBoxList);
									surveyData.put("checkBoxList_confirm", checkBoxList_confirm);
								}
								mSurveyList.add(surveyData);
							} else if (survey_type == 2) {
								final Spinner spinner = new Spinner(this);
								// SpinnerAdapterを生成する
								PairAdapter spinnerArrayAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
								// The placeholder has an empty key, which the required check
								// treats as unanswered and which is sent as the question_id if it
								// is still selected.
								spinnerArrayAdapter.add(new KeyValuePair("", "選択してください"));
								for (int k = 0; k < num; k++) {
									JSONObject object = question_object.getJSONObject(k);
									int question_id = object.getInt("question_id");
									String question_text = object.optString("question_text", "");
									// Each option's key is the question_id as text, which the send
									// button puts in the payload.
									spinnerArrayAdapter.add(new KeyValuePair(String.valueOf(question_id), question_text));
								}
								spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner.setAdapter(spinnerArrayAdapter);
								if (savedInstanceState != null) {
									spinner.setSelection(savedInstanceState.getInt("MESSAGE_SURVEY_SELECT" + survey_id));
								}
								LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								param5.setMargins(dp_5, (int) Math.ceil(mDensity * 4), dp_5, dp_5);

								inputSurvey.addView(spinner, param5);

								final TextView confirmSpinner = new TextView(this);
								confirmSpinner.setBackgroundResource(R.drawable.edit_text_frame_2);
								confirmSpinner.setPadding((int) Math.ceil(mDensity * 4), (int) Math.ceil(mDensity * 4), (int) Math.ceil(mDensity * 4), (int) Math.ceil(mDensity * 4));
								confirmSpinner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
								confirmSpinner.setGravity(Gravity.TOP | Gravity.LEFT);

								// The confirm label is a fixed 40dp high and gets the selected
								// option's label when the next button is pressed.
								LinearLayout.LayoutParams param7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (mDensity * 40));
								param7.setMargins(dp_5, (int) Math.ceil(mDensity * 4), dp_5, dp_5);
								confirmSurvey.addView(confirmSpinner, param7);

								surveyData.put("survey_sp", spinner);
								surveyData.put("survey_sp_confirm", confirmSpinner);
								mSurveyList.add(surveyData);
							}
						}
					}
				}
			} catch (JSONException e) {
				showServerErrorDialog();
				Log.v(TAG, e.getMessage());
				return;
			}
		}
	}

/**
 * Moves focus to the title view before the picker opens; the view is looked up once and then
 * reused.
 */
private void setFocus() {
	if(mFocusTarget == null)
		mFocusTarget = findViewById(R.id.message_custom_title);
	mFocusTarget.requestFocus();
}


}
