/*
 * Runs a three-step form that sends a listener message, with an optional photo, to the program
 * named by the intent extras. The steps are an input panel, a confirm panel and a result panel
 * inside one scroll view, and their visibility is the state that the buttons, the back key and the
 * upload callbacks switch between. If the application model already holds the prefecture list,
 * onCreate builds the spinners and fills the fields at once. Otherwise loadPrefData and then
 * loadCityData fetch the lists and do the same setup. Confirming validates the input and copies it
 * to the confirm views. Sending posts the JSON through uploadMessageData; when a photo is chosen,
 * the server's file code names a cache copy that uploadPhoto sends, and setCompleted runs only
 * after every upload in the chain succeeds.
 */
package jp.co.taltaza.parkksbapp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class MessageActivity extends RnbBaseActivity
{
	/**
	 * Log tag for the error logging in the network, photo and copy code.
	 */
	static final String TAG = "MessageActivity";
	static final boolean DEBUG = false;

	/** 番組IDを指定するIntent 拡張データ用のキー */
	static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
	/**
	 * Intent extra key for the program name, which is shown in the header label and on the confirm
	 * panel.
	 */
	static final String INTENT_EXTRA_PROGRAM_NAME = "program_name";

	/**
	 * Number of real age entries, 0 through 125; initSpinner_age puts a blank entry in front of
	 * them, so the age adapter holds 127 items.
	 */
	final private int MAX_AGE_SPINNER = 126;

	/**
	 * Logs the step-change events (input next, confirm edit or next, back, end) used across the
	 * form.
	 */
	private FirebaseAnalytics mAnalytics;

	private ScrollView mScrollView;
	private Spinner mSpinner_pref;
	private Spinner mSpinner_city;
	private Spinner mSpinner_age;
	private Spinner mSpinner_gender;
	private EditText mTelText;
	private EditText mMailaddrText;
	private AutoCompleteTextView mNameText;
	private AutoCompleteTextView mRealNameText;
	private EditText mZipCodeText;
	private EditText mTownText;
	private EditText mRoomText;
	private EditText mCityText;
	private EditText mMessageText;

	private ImageView mPhotoImg;
	private ImageView mPhotoImg_confirm;
	private LinearLayout mThumbLayout;
	private LinearLayout mThumbLayout_confirm;

	/**
	 * The input, confirm and result panels are switched by visibility; dispatchKeyEvent reads them
	 * to decide what the back key does.
	 */
	private LinearLayout mInputLayout;
	private LinearLayout mConfirmLayout;
	private LinearLayout mResultLayout;

    /**
     * Screen density, used by onActivityResult to turn the 240dp and 20dp sizes into pixels.
     */
    private float mDensity;
	private int mWidth;
    /**
     * Holds the horizontal dots-per-inch figure from DisplayMetrics.xdpi, not a pixel width;
     * selectPhoto uses it as the scale reference for downsampling.
     */
    private int mWindowWidth;
    /**
     * Holds DisplayMetrics.ydpi in the same way, for the height ratio in selectPhoto.
     */
    private int mWindowHeight;

	/**
	 * Request code for the ACTION_PICK gallery intent used below API 29; onActivityResult handles
	 * only this code.
	 */
	final int REQUEST_SELECT_PHOTO = 3;
	/**
	 * Pairs of {prefcode, prefname}, in server order; spinner position i of the prefecture spinner
	 * is entry i.
	 */
	private ArrayList<String[]> mPrefList = new ArrayList<>();

	private String mProgramId;
	private String mProgramName;
	/**
	 * Used only for its extension when the cache copy is named; set to "default.<ext>" from the
	 * MIME type, to the provider display name, or to the file path.
	 */
	private String mPhotoFileName = null;
	/**
	 * Null or "" means no photo. From selectPhoto it is a content URI string; from
	 * onActivityResult it is a filesystem path, and saveTempPhoto opens it to match by API level.
	 */
	private String mPhotoFilePath = null;
	/**
	 * Cache copy named after the server file code; written by saveTempPhoto before uploadPhoto
	 * starts its task.
	 */
	private String mPhotoFilePathTemp = null;
	/**
	 * Holds the full-size decode made in onActivityResult; it is recycled before the next decode
	 * and in onDestroy. selectPhoto uses a local variable of the same name instead.
	 */
	private Bitmap bitmap1;
	private Bitmap saveBitMap = null;
	/**
	 * Maps a prefecture spinner position to that prefecture's city adapter, keyed by the Integer
	 * values of SpAppPref.PREF_CODE_INFO. Positions with no entry get a free-text city field
	 * instead of the city spinner.
	 */
	private Map<Integer, PairAdapter> mCityAdapterMap = new HashMap<>();

	@SuppressWarnings("MissingPermission")
	@Override
	protected void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		setContentView(R.layout.activity_message);

		mAnalytics = FirebaseAnalytics.getInstance(this);

		DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(this);
		// xdpi and ydpi are kept as whole numbers here; for example 420.0 becomes 420.
		mWindowWidth = (int)displayMetrics.xdpi;
		mWindowHeight = (int)displayMetrics.ydpi;
		mDensity = displayMetrics.density;
		mWidth = displayMetrics.widthPixels;

		Intent intent = getIntent();
		final Bundle savedInstanceState = savedState;
		// Without an intent the error dialog is shown and its OK button finishes the activity; the
		// remaining setup still runs behind it.
		if(intent != null) {
			mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
			mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
			((TextView) findViewById(R.id.msg_program_label)).setText(mProgramName);
		} else {
			showServerErrorDialog();
		}

		// 入力部の要素を定義
		mScrollView = (ScrollView)findViewById(R.id.msg_scrollview);
		mRealNameText = (AutoCompleteTextView)findViewById(R.id.msg_real_name_edit);
		mNameText = (AutoCompleteTextView)findViewById(R.id.msg_name_edit);
		mZipCodeText = (EditText)findViewById(R.id.msg_zipcode_edit);
		mCityText = (EditText)findViewById(R.id.msg_city_edit);
		mTownText = (EditText)findViewById(R.id.msg_town_edit);
		mRoomText = (EditText)findViewById(R.id.msg_room_edit);
		mMessageText = (EditText)findViewById(R.id.msg_message_edit);
		mTelText = (EditText)findViewById(R.id.msg_tel_edit);
		mMailaddrText = (EditText)findViewById(R.id.msg_mailaddr_edit);
		mInputLayout = (LinearLayout)findViewById(R.id.msg_input_layout);
		mConfirmLayout = (LinearLayout)findViewById(R.id.msg_confirm_layout);
		mResultLayout = (LinearLayout)findViewById(R.id.msg_result_layout);

		// 入力部のボタンを定義
		findViewById(R.id.msg_reset_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewUtils.protect(view);
				// The spinners exist only after initSpinner_area has run, so while the lists are
				// still loading from the network this button does nothing.
				if (mSpinner_pref == null) {
					return;
				}
				clearMessageData();
			}
		});

		findViewById(R.id.msg_confirm_btn).setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				ViewUtils.protect(view);
				if (mSpinner_pref == null) {
					return;
				}
				/* 値を取得 */
				String handlename = mNameText.getText().toString();
				String real_name = mRealNameText.getText().toString();
				String zipcode = mZipCodeText.getText().toString();
				// Spinner items are KeyValuePair: the value is the display name shown on the
				// confirm panel, and the key is the code sent by the send button.
				String prefname = ((KeyValuePair)mSpinner_pref.getSelectedItem()).getValue();
				String cityname;
				// The city spinner is visible only for prefectures that have an entry in
				// mCityAdapterMap; for the others the typed city name is used.
				if(mSpinner_city.getVisibility() == View.VISIBLE) {
					cityname = ((KeyValuePair) mSpinner_city.getSelectedItem()).getValue();
				} else {
					cityname = mCityText.getText().toString();
				}
				String townname = mTownText.getText().toString();
				String room = mRoomText.getText().toString();
				String tel = mTelText.getText().toString();
				String mailaddr = mMailaddrText.getText().toString();
				String age = ((KeyValuePair)mSpinner_age.getSelectedItem()).getValue();
				String gender = ((KeyValuePair)mSpinner_gender.getSelectedItem()).getValue();
				String message = mMessageText.getText().toString();

				/* 正しく入力されているかチェック */
				StringBuilder sb = new StringBuilder();

				// 番組IDは入力されているか
				if ( StringUtils.isEmptyTrm( mProgramId) ) {
					if(sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append("番組名を選択してください。");
				}

				// ハンドルネームは入力されているか
				if( StringUtils.isEmptyTrm( handlename ) ) {
					if(sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append("ハンドルネームを入力してください。");
				}

				// 電話番号は正しいか
				if( !StringUtils.isEmptyTrm( tel ) && ! tel.matches("[0-9-]+")) {
					if(sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append("電話番号は数字またはハイフンで入力してください。");
				}

				// メールアドレスが正しいか
				String[] errmsgReturn = new String[1];
				if(!StringUtils.isEmptyTrm(mailaddr) && !AppModel.isValidMailAddress(mailaddr, errmsgReturn)) {
					if(sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(errmsgReturn[0]);
				}
                // The address is required. An empty value gets this message and a non-empty
                // invalid value gets the validator's message, so the two never both appear.
                if(StringUtils.isEmptyTrm(mailaddr)) {
                    if(sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("メールアドレスを入力してください。");
                }

				if(StringUtils.isEmptyTrm(message)) {
					if(sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append("メッセージを入力してください。");
				}

				// 年齢は選択したか
				if(StringUtils.isEmptyTrm(age)) {
					if(sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append("年齢を選択してください。");
				}

				// 性別は選択したか
				if(StringUtils.isEmptyTrm(gender)) {
					if(sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append("性別を選択してください。");
				}

				// On any error the dialog is shown and the form stays on the input panel.
				if(sb.length() > 0) {
					showInputAlertDialog(sb.toString());
					return;
				}

				// 値をセットる
				((TextView)findViewById(R.id.msg_confirm_program)).setText(mProgramName);
				((TextView)findViewById(R.id.msg_confirm_real_name)).setText(real_name);
				((TextView)findViewById(R.id.msg_confirm_name)).setText(handlename);
				((TextView)findViewById(R.id.msg_confirm_zipcode)).setText(zipcode); // 郵便番号
				((TextView)findViewById(R.id.msg_confirm_area)).setText(prefname + cityname + townname + room); // 住所
				((TextView)findViewById(R.id.msg_confirm_tel)).setText(tel);
				((TextView)findViewById(R.id.msg_confirm_mailaddr)).setText(mailaddr);
				((TextView)findViewById(R.id.msg_confirm_age)).setText(age);
				((TextView)findViewById(R.id.msg_confirm_gender)).setText(gender);
				((TextView)findViewById(R.id.msg_confirm_message)).setText(message);

				// The confirm thumbnail appears only when a photo path is set; the image itself
				// was already put into mPhotoImg_confirm when the photo was picked.
				if(mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
					// 画像が選択されればサムネイルを表示する
					mThumbLayout_confirm.setVisibility(View.VISIBLE);
				}
				// Hides the soft keyboard before the panels switch; getCurrentFocus is null when
				// no view has focus.
				if(getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				Bundle appEvent = new Bundle();
				mAnalytics.logEvent("ksb_message_input_next", appEvent);
				mInputLayout.setVisibility(View.GONE);
				mConfirmLayout.setVisibility(View.VISIBLE);
				// Scrolls back to the top so the confirm panel starts at its first field.
				mScrollView.scrollTo(0,0);
			}
		});

		// 確認部の表示・非表示、要素、ボタンを定義
		findViewById(R.id.msg_modify_btn).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ViewUtils.protect(view);
				Bundle appEvent = new Bundle();
				mAnalytics.logEvent("ksb_message_confirm_edit", appEvent);
				// Going back to edit keeps every input as it was.
				mConfirmLayout.setVisibility(View.GONE);
				mInputLayout.setVisibility(View.VISIBLE);
			}
		});

		// 確認部のフィールドを定義
		findViewById(R.id.msg_fix_btn).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ViewUtils.protect(view);
				Bundle appEvent = new Bundle();
				mAnalytics.logEvent("ksb_message_confirm_next", appEvent);
				// The result panel appears at once as a waiting state; the upload callbacks switch
				// back to the confirm panel on failure, and dispatchKeyEvent swallows keys while
				// it is shown.
				mConfirmLayout.setVisibility(View.GONE);
				mResultLayout.setVisibility(View.VISIBLE);
				JSONObject messageData = new JSONObject();
				boolean use_pic = false;

				try {
					messageData.put("programId", mProgramId);
					messageData.put("real_name",mRealNameText.getText().toString());
					messageData.put("name", mNameText.getText().toString());
					messageData.put("zipcode",mZipCodeText.getText().toString());
					// The send uses spinner keys (codes), while the confirm panel showed the
					// names.
					messageData.put("prefcode",((KeyValuePair)mSpinner_pref.getSelectedItem()).getKey());
					if(mSpinner_city.getVisibility() == View.VISIBLE) {
						messageData.put("citycode", ((KeyValuePair) mSpinner_city.getSelectedItem()).getKey());
					} else {
						// With no city spinner, the typed city name is sent under the citycode
						// field.
						messageData.put("citycode", mCityText.getText().toString());
					}
					// Town and room are sent as one joined string, matching the address shown on
					// the confirm panel.
					messageData.put("townname", mTownText.getText().toString() + mRoomText.getText().toString());
					messageData.put("tel",mTelText.getText().toString());
					messageData.put("age",((KeyValuePair)mSpinner_age.getSelectedItem()).getKey());
					messageData.put("sex",((KeyValuePair)mSpinner_gender.getSelectedItem()).getKey());
					messageData.put("mailaddress",mMailaddrText.getText().toString());
					messageData.put("comment", mMessageText.getText().toString());
					// use_pic decides whether uploadMessageData follows the message with a photo
					// upload.
					if(mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
						messageData.put("use_pic", "1");
						use_pic = true;
					}
					else
						messageData.put("use_pic", "0");

					// User ID and key come from the app preferences and default to "" when they
					// are absent.
					SharedPreferences pref = SpAppPref.getPref(MessageActivity.this);
					messageData.put("rnb_id", pref.getString("USER_ID", ""));
					messageData.put("rnb_key", pref.getString("USER_KEY", ""));

					uploadMessageData(messageData, use_pic);
				} catch (JSONException e) {
				}
			}
		});

		findViewById(R.id.msg_result_btn_exit).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ViewUtils.protect(view);
				// CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity and removes this
				// activity from the back stack.
				Intent intent = new Intent(MessageActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		// ヘッダの戻るボタンをクリックした時の処理
		findViewById(R.id.btnHeaderBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The header back button always asks for confirmation, unlike the hardware back
				// key on the confirm panel.
				showBackAlertDialog();
			}
		});


		// When the model has no cached prefecture list, the network path takes over the whole
		// setup, and the early return skips the rest of onCreate.
		mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
		if (mPrefList == null || mPrefList.size() == 0)
		{
			loadPrefData();
			return;
		}
		// Must run before the prefill block, which reads mCityAdapterMap and the spinners it
		// creates.
		initSpinner_area();
		initSpinner_gender();
		initSpinner_age();

		{
			final SharedPreferences pref = SpAppPref.getPref(this);
			final SharedPreferences.Editor editor = pref.edit();
			// A restored state takes priority over the stored profile; the spinner positions were
			// written by onSaveInstanceState.
			if(savedInstanceState != null)
			{
				mRealNameText.setText(savedInstanceState.getString("MESSAGE_REALNAME"));
				mNameText.setText(savedInstanceState.getString("MESSAGE_HANDLENAME"));
				mZipCodeText.setText( savedInstanceState.getString("MESSAGE_ZIPCODE"));
				mSpinner_pref.setSelection(savedInstanceState.getInt("MESSAGE_PREF"));
				mSpinner_city.setSelection(savedInstanceState.getInt("MESSAGE_CITY_CODE"));
				mCityText.setText(savedInstanceState.getString("MESSAGE_CITY_TEXT"));
				mTownText.setText( savedInstanceState.getString("MESSAGE_TOWN"));
				mRoomText.setText(savedInstanceState.getString("MESSAGE_ROOM"));
				mMailaddrText.setText(savedInstanceState.getString("MESSAGE_MAILADDRESS"));
				mSpinner_age.setSelection(savedInstanceState.getInt("MESSAGE_AGE"));
				mSpinner_gender.setSelection(savedInstanceState.getInt("MESSAGE_GENDER"));
			}else
			{
				// With no saved state the form is filled from the stored profile, and fields whose
				// stored value is empty are left as they are.
				String tmp = pref.getString("CONTRIBUTION_NAME", "");
				mNameText.setText(tmp);
				tmp = pref.getString("USER_NAME", "");
				mRealNameText.setText(tmp);
				tmp = pref.getString("ZIP_CODE", "");
				if(!tmp.equals("")) {
					mZipCodeText.setText(tmp);
				}
				tmp = pref.getString("PREF_CODE", "");
				if(!tmp.equals("")) {
					// PREF_CODE is turned into a spinner position by subtracting 1: "13" gives 12,
					// and a non-numeric value falls back to 1, which gives 0.
					int spinnerPos = NumberUtils.parseIntSafely(tmp, 1) - 1;
					// If that prefecture has city data, its adapter is installed and the stored
					// CITY_CODE is selected; otherwise the stored city name goes into the
					// free-text field.
					if(mCityAdapterMap.containsKey(spinnerPos)) {
						PairAdapter adapter = mCityAdapterMap.get(spinnerPos);
						setSpinner(mSpinner_city, adapter);
						tmp = pref.getString("CITY_CODE", "");
						if (!tmp.equals("")) {
							// Linear search by key; when nothing matches, the city spinner stays
							// on the "市町村" placeholder at index 0.
							for(int i = 0; i < adapter.getCount(); i++) {
								if(tmp.equals(adapter.getItem(i).getKey())) {
									mSpinner_city.setSelection(i);
									break;
								}
							}
						}
					} else {
						tmp = pref.getString("CITY", "");
						if (!tmp.equals("")) {
							mCityText.setText(tmp);
						}
					}
					// The prefecture is selected after the city adapter is installed. The
					// prefecture listener replaces the adapter only when it differs, so the chosen
					// city survives.
					mSpinner_pref.setSelection(spinnerPos);
				}
				tmp = pref.getString("TOWN", "");
				if(!tmp.equals("")) {
					mTownText.setText(tmp);
				}
				tmp = pref.getString("ROOM", "");
				if(!tmp.equals("")) {
					mRoomText.setText(tmp);
				}
				tmp = pref.getString("MAIL", "");
				if(!tmp.equals("")) {
					mMailaddrText.setText(tmp);
				}
				tmp = pref.getString("TEL", "");
				if(!tmp.equals("")) {
					mTelText.setText(tmp);
				}
				// Restores a draft saved earlier with the save button.
				tmp = pref.getString("SAVE_MESSAGE", "");
				if (!tmp.equals("")) {
					mMessageText.setText(tmp);
				}
			}
			// メッセージの保存ボタン
			final TextView save = (TextView)findViewById(R.id.msg_save);
			save.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ViewUtils.protect(view);
					String message = mMessageText.getText().toString();
					editor.putString("SAVE_MESSAGE", message);
					editor.apply();

					showSaveMessageDialog();
				}
			});

			mPhotoImg = (ImageView)findViewById(R.id.msg_image);
			mThumbLayout = (LinearLayout)findViewById(R.id.msg_thumb_layout);
			((ImageView)findViewById(R.id.msg_btn_photo_select)).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ViewUtils.protect(view);
					// Moves focus onto the title view before the picker opens.
					setFocus();
					checkStoragePermission();
				}
			});

			if(saveBitMap != null){
				mPhotoImg.setImageBitmap(saveBitMap);
				mPhotoImg_confirm.setImageBitmap(saveBitMap);
				mThumbLayout.setVisibility(View.VISIBLE);
			}

			mPhotoImg_confirm = (ImageView)findViewById(R.id.msg_confirm_photo_image);
			mThumbLayout_confirm = (LinearLayout)findViewById(R.id.msg_confirm_photo_thumb_layout);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Spinner positions are saved only once the spinners exist, because before the network
		// load finishes mSpinner_pref is still null.
		outState.putString("MESSAGE_REALNAME", mRealNameText.getText().toString());
		outState.putString("MESSAGE_HANDLENAME", mNameText.getText().toString());
		outState.putString("MESSAGE_ZIPCODE", mZipCodeText.getText().toString());
		outState.putString("MESSAGE_CITY_TEXT", mCityText.getText().toString());
		outState.putString("MESSAGE_TOWN", mTownText.getText().toString());
		outState.putString("MESSAGE_ROOM", mRoomText.getText().toString());
		outState.putString("MESSAGE_MESSGE", mMessageText.getText().toString());
		outState.putString("MESSAGE_TEL", mTelText.getText().toString());
		outState.putString("MESSAGE_MAILADDRESS", mMailaddrText.getText().toString());
		if (mSpinner_pref != null) {
			outState.putInt("MESSAGE_PREF", mSpinner_pref.getSelectedItemPosition());
			outState.putInt("MESSAGE_CITY_CODE", mSpinner_city.getSelectedItemPosition());
			outState.putInt("MESSAGE_AGE", mSpinner_age.getSelectedItemPosition());
			outState.putInt("MESSAGE_GENDER", mSpinner_gender.getSelectedItemPosition());
		}
	}

	/**
	 * Shared by the missing-intent, network and parse failure paths; pressing OK closes the
	 * activity.
	 */
	private void showServerErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
	 * Fetches the prefecture list in the background. An IOException becomes a null result, which
	 * onPostExecute shows as the server error dialog.
	 */
	private void loadPrefData() {
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				HttpManager httpManager = new HttpManager();
				String resultText = null;
				try {
					resultText = httpManager.doGet(SpAppURL.GET_PREF_LIST);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					resultText = null;
				}
				return resultText;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					showServerErrorDialog();
					return;
				}
				try {
					JSONArray jsonArray = new JSONArray(result);
					ArrayList<String[]> list = new ArrayList<>();
					// Entries with an empty prefcode are skipped; the rest are kept in server
					// order, which fixes the spinner positions.
					for (int i = 0, len_i = jsonArray.length(); i < len_i; i++) {
						JSONObject jobj = (JSONObject)jsonArray.get(i);
						String prefcode = JSONUtils.optString(jobj,"prefcode", "");
						if (prefcode.equals("")) {
							continue;
						}
						String prefname = JSONUtils.optString(jobj, "prefname", "");
						list.add(new String[] {prefcode, prefname});
					}
					((CustomApplication) getApplicationContext()).getModel().setPrefList(list);
					// The city request starts only after the prefecture list has parsed, so the
					// two loads run one after the other.
					loadCityData();
				} catch (JSONException e) {
					showServerErrorDialog();
				}
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fetches every city in one request and splits the list by prefecture before building the
	 * form.
	 */
	private void loadCityData() {
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				HttpManager httpManager = new HttpManager();
				String resultText = null;
				try {
					resultText = httpManager.doGet(SpAppURL.GET_CITY_LIST);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					resultText = null;
				}
				return resultText;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					showServerErrorDialog();
					return;
				}
				try {
					JSONArray jsonArray = new JSONArray(result);
					// For each prefecture key, the whole city array is scanned and cities whose
					// code starts with that key are kept; for example citycode "13101" goes under
					// key "13". The work grows as keys times cities.
					for (String key : SpAppPref.PREF_CODE_INFO.keySet()) {
						ArrayList<String[]> list = new ArrayList<>();
						for (int j = 0, len_j = jsonArray.length(); j < len_j; j++) {
							JSONObject jobj = (JSONObject)jsonArray.get(j);
							String citycode = JSONUtils.optString(jobj,"citycode", "");
							if (citycode.equals("")) {
								continue;
							}
							String cityname = JSONUtils.optString(jobj, "cityname", "");
							if (key.equals(citycode.substring(0,2))) {
								list.add(new String[]{citycode, cityname});
							}
						}
						((CustomApplication) getApplicationContext()).getModel().setCityList(key, list);
					}

					// Reads back the list that loadPrefData just stored; an empty list means no
					// prefecture had a code.
					mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
					if (mPrefList == null || mPrefList.size() == 0)
					{
						showServerErrorDialog();
						return;
					}
					// Same spinner setup as the cached path in onCreate.
					initSpinner_area();
					initSpinner_gender();
					initSpinner_age();

					// Handle-name suggestions come from getNameList, and the dropdown opens as
					// soon as the field gains focus.
					String[] nameList = getNameList();
					ArrayAdapter<String> adapter = new ArrayAdapter<>(MessageActivity.this, R.layout.name_list, nameList);
					mNameText.setAdapter(adapter);
					mNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean b) {
							if(b) {
								mNameText.showDropDown();
							}
						}
					});

					{
						// Fills the fields from the stored profile in the same way as the
						// no-saved-state branch of onCreate, starting from the zip code.
						final SharedPreferences pref = SpAppPref.getPref(MessageActivity.this);
						final SharedPreferences.Editor editor = pref.edit();

                        String tmp = pref.getString("ZIP_CODE", "");
                        if(!tmp.equals("")) {
                            mZipCodeText.setText(tmp);
                        }
                        tmp = pref.getString("PREF_CODE", "");
                        if(!tmp.equals("")) {
                            // Same position rule as in onCreate: PREF_CODE "13" selects position
                            // 12.
                            int spinnerPos = NumberUtils.parseIntSafely(tmp, 1) - 1;
                            if(mCityAdapterMap.containsKey(spinnerPos)) {
                                PairAdapter adapter2 = mCityAdapterMap.get(spinnerPos);
                                setSpinner(mSpinner_city, adapter2);
                                tmp = pref.getString("CITY_CODE", "");
                                if (!tmp.equals("")) {
                                    for(int i = 0; i < adapter2.getCount(); i++) {
                                        if(tmp.equals(adapter2.getItem(i).getKey())) {
                                            mSpinner_city.setSelection(i);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                tmp = pref.getString("CITY", "");
                                if (!tmp.equals("")) {
                                    mCityText.setText(tmp);
                                }
                            }
                            mSpinner_pref.setSelection(spinnerPos);
                        }
                        tmp = pref.getString("TOWN", "");
                        if(!tmp.equals("")) {
                            mTownText.setText(tmp);
                        }
                        tmp = pref.getString("ROOM", "");
                        if(!tmp.equals("")) {
                            mRoomText.setText(tmp);
                        }
                        tmp = pref.getString("MAIL", "");
                        if(!tmp.equals("")) {
                            mMailaddrText.setText(tmp);
                        }
                        tmp = pref.getString("TEL", "");
                        if(!tmp.equals("")) {
                            mTelText.setText(tmp);
                        }
                        tmp = pref.getString("SAVE_MESSAGE", "");
                        if (!tmp.equals("")) {
                            mMessageText.setText(tmp);
                        }

						// メッセージの保存ボタン
						final TextView save = (TextView)findViewById(R.id.msg_save);
						// Same draft-save handler as in onCreate, bound here because onCreate
						// returned before reaching it.
						save.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								ViewUtils.protect(view);
								String message = mMessageText.getText().toString();
								editor.putString("SAVE_MESSAGE", message);
								editor.apply();

								showSaveMessageDialog();
							}
						});

						// The photo views are looked up here too, since on this path onCreate
						// never reached its own lookups.
						mPhotoImg = (ImageView)findViewById(R.id.msg_image);
						mThumbLayout = (LinearLayout)findViewById(R.id.msg_thumb_layout);
						((ImageView)findViewById(R.id.msg_btn_photo_select)).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								ViewUtils.protect(view);
								setFocus();
								checkStoragePermission();
							}
						});

						mPhotoImg_confirm = (ImageView)findViewById(R.id.msg_confirm_photo_image);
						mThumbLayout_confirm = (LinearLayout)findViewById(R.id.msg_confirm_photo_thumb_layout);
					}

				} catch (JSONException e) {
					showServerErrorDialog();
				}
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * API 33 and above use the system photo picker, which needs no storage permission. Older
	 * versions check READ_EXTERNAL_STORAGE and, if it is missing, ask for it with request code 0.
	 */
	private void checkStoragePermission() {
		if(Build.VERSION.SDK_INT >= 33) {
			// When the picker is not available, a toast is shown and nothing is opened.
			if(ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
				photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
						.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
						.build());
			} else {
				Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。"
						, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				pickPhotoFromGallery();
			}
			else {
				// The answer arrives in onRequestPermissionsResult, which opens the gallery only
				// for code 0.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Storage
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if(requestCode == 0 && grantResults.length>0){
				pickPhotoFromGallery();
			}
			else {
				showPermissionErrorDialog();
			}
		}
		else {
			showPermissionErrorDialog();
		}
	}

	/**
	 * Informational dialog; OK only closes it, leaving the form as it was.
	 */
	private void showInputAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}

	private void showPermissionErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error);
		builder.setMessage(R.string.msg_read_permission_ng);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.create().show();
	}

	/**
	 * Returns the non-empty names among the real name and the handle name; when both are empty the
	 * array is empty and no suggestions appear.
	 */
	private String[] getNameList() {
		final SharedPreferences pref = SpAppPref.getPref(this);
		String userName = pref.getString("USER_NAME", "");
		String contributionName = pref.getString("CONTRIBUTION_NAME", "");

		if(!userName.equals("") && !contributionName.equals("")) {
			return new String[] { userName, contributionName };
		} else if(!userName.equals("")) {
			return new String[] { userName };
		} else if(!contributionName.equals("")) {
			return new String[] { contributionName };
		}
		return new String[] {};
	}

	/**
	 * Registered as a field initializer so registration happens before the activity starts, as
	 * registerForActivityResult requires. A cancel gives a null URI, which selectPhoto ignores.
	 */
	ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
			uri -> selectPhoto(uri));

	/**
	 * GetContent result for API 29 to 32; it follows the same URI route through selectPhoto.
	 */
	ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
		@Override
		public void onActivityResult(Uri result) {
			selectPhoto(result);
		}
	});

	/**
	 * API 29 and above go through URIs (selectPhoto), and older versions go through ACTION_PICK
	 * and a file path (onActivityResult). saveTempPhoto splits on the same Q threshold to reopen
	 * the photo.
	 */
	private void pickPhotoFromGallery()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			mGetPhotoContent.launch("image/*");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_SELECT_PHOTO);
		}
	}

	/**
	 * Records the chosen photo's URI and a name carrying its extension, then decodes a preview
	 * that is downsampled when the image is large compared with the screen.
	 */
	private void selectPhoto (Uri uri) {
		Cursor cursor = null;
		BitmapFactory.Options options = null;
		float sizeW, sizeH;
		if (uri == null) {
			return;
		}
		// Only the display name and MIME type are read; the MIME type takes priority for the
		// extension.
		String[] columns = { MediaStore.Images.ImageColumns.DISPLAY_NAME,
				MediaStore.Images.ImageColumns.MIME_TYPE };
		ContentResolver resolver = getContentResolver();
		cursor = resolver.query(uri, columns, null,
				null, null);
		cursor.moveToFirst();
		int index = cursor.getColumnIndex(columns[0]);
		String mimeType = cursor.getString(cursor.getColumnIndex(columns[1]));
		mPhotoFilePath = uri.toString();
		// A known MIME type gives the name "default.<ext>", so saveTempPhoto gets a usable
		// extension even when the display name has none.
		if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
			mPhotoFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
		} else {
			mPhotoFileName = cursor.getString(index);
		}
		cursor.close();
		try {
			InputStream is = getContentResolver().openInputStream(uri);

			// The bounds-only pass reads the dimensions without allocating pixels, but it uses up
			// the stream, so the stream is reopened for the real decode.
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			// Ratios of image size to dpi minus 60. For example, a 3000×4000 image with xdpi and
			// ydpi of 420 gives 3000/360 = 8.33 and 4000/360 = 11.1.
			sizeW = (float)options.outWidth / (float)(mWindowWidth - 60);
			sizeH = (float)options.outHeight / (float)(mWindowHeight - 60);
			Bitmap bitmap1 = null;
			Log.i("Debug Test", "size:" + sizeW + ", " + sizeH);
			// Downsampling happens only when both ratios are above 2; otherwise the image is
			// decoded at full size.
			if(sizeW > 2.0f && sizeH > 2.0f) {
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				//縮小率
				int samplingFlg = 2;
				// inSampleSize becomes the largest power of two not above the floored smaller
				// ratio: 8.33 floors to 8, the loop sets 2, 4, 8 and stops at 16, giving 8. A
				// ratio of 2.5 gives 2.
				float minSize = (sizeW > sizeH)?sizeH:sizeW;
				minSize = (float)Math.floor(minSize);
				while (samplingFlg <= minSize) {
					options2.inSampleSize = samplingFlg;
					samplingFlg *= 2;
				}

				is.close();
				is = getContentResolver().openInputStream(uri);
				try {
					bitmap1 = BitmapFactory.decodeStream(is, null, options2);
				} finally {
					is.close();
				}
			}
			else {
				is.close();
				is = getContentResolver().openInputStream(uri);
				try {
					bitmap1 = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			}

			try {
				// BitmapUtils may return a replacement bitmap; on IOException the unrotated bitmap
				// is kept.
				bitmap1 = BitmapUtils.rotateImageIfRequired(bitmap1, this, uri);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			// Only the input thumbnail layout is shown here; the confirm thumbnail layout is shown
			// by the confirm button.
			mPhotoImg.setImageBitmap(bitmap1);
			mPhotoImg_confirm.setImageBitmap(bitmap1);
			mThumbLayout.setVisibility(View.VISIBLE);
		} catch (IOException e) {
			// A read failure is only logged, with no dialog shown.
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the ACTION_PICK result from pickPhotoFromGallery below API 29 is handled here.
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;

		switch (requestCode) {
		case REQUEST_SELECT_PHOTO:
			if (resultCode != Activity.RESULT_OK) return;

			try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), null);
			} catch (Exception e) {

			}

			if(data == null && (bitmap != null && bitmap.getByteCount() == 0)) {
				return;
			}
			String[] columns = {
					MediaStore.Images.ImageColumns.DATA,
			};
			Cursor cursor = null;
			if(data == null && bitmap.getByteCount() != 0) {
				cursor = getContentResolver().query(null, columns, null, null, null);
			}
			else {
				// The picked content URI is resolved through the DATA column to a filesystem path,
				// which serves as both path and name, since only its extension is needed later.
				Uri uri = data.getData();
				cursor = getContentResolver().query(uri, columns, null, null, null);
			}
			cursor.moveToFirst();
			mPhotoFilePath = cursor.getString(cursor.getColumnIndex(columns[0]));
			mPhotoFileName = mPhotoFilePath;
			cursor.close();

			// The bounds-only decode gives the dimensions used for the target size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPhotoFilePath, options);
			// The target width is 240dp in pixels, capped at the screen width minus 20dp, and the
			// height keeps the aspect ratio. With density 3 and a width of 1080: 720 stays under
			// 1020, and a 4000×3000 image gives 720×540.
			float imgRatio = (float) options.outHeight / (float) options.outWidth;
			int ratioWidth = (int) Math.ceil(mDensity * 240);
			int maxWidth = mWidth - (int) Math.ceil(mDensity * 20);
			if (ratioWidth > maxWidth) {
				ratioWidth = maxWidth;
			}

			int ratioHeight = (int) Math.ceil((float) ratioWidth * imgRatio);

			options.inJustDecodeBounds = false;
			if(options.outWidth > ratioWidth) {
				// Integer division gives the sample size: 4000/720 = 5. The decoder rounds
				// non-power-of-two values down, so 5 acts as 4.
				options.inSampleSize = (int) Math.floor(options.outWidth / ratioWidth);

				// The previous full-size decode is recycled before the field is reused.
				if(bitmap1 != null)
				{
					bitmap1.recycle();
					bitmap1 = null;
				}
				bitmap1 = BitmapFactory.decodeFile(mPhotoFilePath, options);
				if(bitmap1 != null) {
					// Scaled to exactly the target size, without filtering.
					saveBitMap = Bitmap.createScaledBitmap(bitmap1, ratioWidth, ratioHeight, false);
				}
				else {
					showImageAlertDialog();
					return;
				}
			} else {
				// An image no wider than the target is decoded unscaled.
				saveBitMap = BitmapFactory.decodeFile(mPhotoFilePath, options);
				if(saveBitMap == null) {
					showImageAlertDialog();
					return;
				}
			}

			try {
				// Same rotation step as in selectPhoto, this time using the file path overload.
				saveBitMap = BitmapUtils.rotateImageIfRequired(saveBitMap, this, mPhotoFilePath);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			mPhotoImg.setImageBitmap(saveBitMap);
			mPhotoImg_confirm.setImageBitmap(saveBitMap);
			mThumbLayout.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Only reports the failure; each caller has already switched back to the confirm panel so the
	 * user can retry.
	 */
	private void showSendErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error);
		builder.setMessage("メッセージの送信に失敗しました。");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Posts the JSON text as an upload part named "CT" with the file name messageData.txt. A reply
	 * with responseCode "0" counts as success, and with a photo the "detail" field must carry the
	 * file code.
	 */
	private void uploadMessageData(JSONObject messageData, boolean use_pic) {
		AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				HttpManager httpManager = new HttpManager();
				String resultMessage = null;
				try {
					// String.getBytes() uses the platform default charset, which is UTF-8 on
					// Android.
					resultMessage = httpManager.doFileUpload(SpAppURL.MSG_SEND_MESSAGE,
							"CT", "messageData.txt", params[0].getBytes());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					resultMessage = null;
				}
				return resultMessage;
			}

			@Override
			protected void onPostExecute(String result) {
				// A null result means the request threw an IOException.
				if (result == null) {
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
					return;
				}
				try {
					JSONObject responseJson = new JSONObject(result);
					// Any responseCode other than "0", including a missing one, is treated as a
					// send failure.
					if (!JSONUtils.optString(responseJson, "responseCode").equals("0")) {
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
					// An empty file code means the photo cannot be linked to the message, so the
					// send is treated as failed.
					if (use_pic) {
						String fileCode = JSONUtils.optString(responseJson, "detail");
						if (fileCode.equals("")) {
							mConfirmLayout.setVisibility(View.VISIBLE);
							mResultLayout.setVisibility(View.GONE);
							showSendErrorDialog();
							return;
						}
						uploadPhoto(fileCode);
					} else {
						setCompleted();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
				}
			}
		};
		// The JSON is passed as a string parameter, so doInBackground never touches the
		// JSONObject.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageData.toString());
	}

	/**
	 * Runs only after every upload has succeeded. It calls the base-class point API with type "4"
	 * and the program ID, turns the result panel into its completed form and deletes the draft
	 * that has now been sent.
	 */
	private void setCompleted() {
		super.callPointAddApiWithType("4", mProgramId);
		Bundle appEvent = new Bundle();
		mAnalytics.logEvent("ksb_message_end", appEvent);
		((TextView)findViewById(R.id.msg_result_top)).setText(R.string.msg_end_top2);
		((ImageView)findViewById(R.id.msg_result_state)).setImageResource(R.drawable.send_complete);
		((TextView)findViewById(R.id.msg_result_note)).setText(R.string.msg_end_2);
		// The exit button appears here, on completion.
		findViewById(R.id.msg_result_btn_exit).setVisibility(View.VISIBLE);

		final SharedPreferences.Editor editor = SpAppPref.getPref(MessageActivity.this).edit();
		editor.remove("SAVE_MESSAGE");
		editor.apply();
	}

	/**
	 * The photo is first copied to a cache file named after the server's file code, then uploaded
	 * as the "picture" part; if the copy fails, the task never starts.
	 */
	private void uploadPhoto(String fileCode) {
		if (!saveTempPhoto(fileCode)) {
			mConfirmLayout.setVisibility(View.VISIBLE);
			mResultLayout.setVisibility(View.GONE);
			showSendErrorDialog();
			return;
		}
		AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				HttpManager httpManager = new HttpManager();
				String resultMessage = null;
				try {
					resultMessage = httpManager.doFileUpload(SpAppURL.MSG_UPLOAD_PIC,
							"picture", params[0]);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					resultMessage = null;
				}
				return resultMessage;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
					return;
				}
				try {
					// The photo reply is a JSON array, and only the responseCode of its first
					// element is checked.
					JSONArray jsonArray = new JSONArray(result);
					if (jsonArray.length() == 0) {
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
					JSONObject jsonObject = (JSONObject)jsonArray.get(0);
					if (!JSONUtils.optString(jsonObject,"responseCode").equals("0")) {
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
					setCompleted();
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
				}
			}
		};
		// mPhotoFilePathTemp was set by the saveTempPhoto call at the top of this method.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPhotoFilePathTemp);
	}

	/**
	 * Copies the chosen photo into the cache directory. It returns false if opening or copying
	 * fails, and also when a close fails after the copy has finished.
	 */
	private boolean saveTempPhoto(String fileCode) {

		// 入力ストリーム
		InputStream is = null;
		// 入力チャネル
		ReadableByteChannel inCh = null;
		// 出力ストリ－ム
		FileOutputStream os = null;
		// 出力チャネル
		FileChannel outCh = null;

		// ファイル２つを用意する。
		String ext = getExtension(mPhotoFileName);
		// Builds cacheDir/<fileCode>.<ext>; for fileCode "A12" and the name "default.jpg" this
		// gives ".../cache/A12.jpg".
		StringBuilder sb = new StringBuilder();
		mPhotoFilePathTemp = sb.append(getCacheDir().getAbsolutePath()).append("/").append(fileCode + "." + ext).toString();

		boolean isCopyOk= true;
		// ファイルコピー
		try
		{
			// 入力ストリーム,出力ストリ－ム
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				is = getContentResolver().openInputStream(Uri.parse(mPhotoFilePath));
			} else {
				is = new FileInputStream(mPhotoFilePath);
			}

			// channel
			inCh = Channels.newChannel(is);
			os = new FileOutputStream(mPhotoFilePathTemp);
			outCh = os.getChannel();
			// Buffer
			ByteBuffer buf = ByteBuffer.allocate(4096);
			// Reads until -1. flip prepares the filled part of the buffer for writing and clear
			// empties it for the next read. Calling them through Buffer binds to the methods every
			// Java runtime has.
			while ((inCh.read(buf)) != -1) {
				((Buffer) buf).flip();
				outCh.write(buf);
				((Buffer) buf).clear();
			}
		} catch (FileNotFoundException e) {
			// The early returns skip the final isCopyOk, but the finally block still closes
			// whatever was opened.
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// finally ブロックでクローズして、
			// コンストラクタ実行中の例外時のリソース解放もれを回避します。
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					// A close failure marks the copy as failed even though every byte was written.
					isCopyOk= false;
				}
				is= null;

			}
			if ( inCh != null )
			{

				try
				{
					inCh.close();
				}
				catch (IOException e)
				{
					isCopyOk= false;
				}
				inCh= null;

			}
			if (os != null)
			{

				try
				{
					os.close();
				}
				catch (IOException e)
				{
					isCopyOk= false;
				}
				os= null;

			}
			if (outCh != null)
			{

				try
				{
					outCh.close();
				}
				catch (IOException e)
				{
					isCopyOk= false;
				}
				outCh= null;
			}
		}
		// 正常終了したかどうか
		return isCopyOk;

	}

	/**
	 * Works only on the name, so directories in the path never affect the result.
	 */
	public String getExtension(File file)
	{
		return getExtension(file.getName());
	}

	/**
	 * Returns the last dot-separated part: "photo.jpeg" gives "jpeg", ".jpg" gives "jpg", "IMG"
	 * with no dot gives "IMG", and "a." gives "a", because split drops trailing empty parts.
	 */
	public String getExtension(String fileName)
	{
		String[] temp = fileName.split("\\.");
		return temp[temp.length-1];
	}

	/**
	 * Resets every input and the photo and removes the saved draft. Setting mPhotoFilePath to ""
	 * counts as no photo for both the confirm and send checks.
	 */
	private void clearMessageData() {
		mRealNameText.setText("");
		mPhotoImg.setImageBitmap(null);
		mThumbLayout.setVisibility(View.GONE);
		mPhotoImg_confirm.setImageBitmap(null);
		mThumbLayout_confirm.setVisibility(View.GONE);
		mPhotoFilePath = "";
		mNameText.setText("");
		mTelText.setText("");
		mMailaddrText.setText("");
		mZipCodeText.setText("");
		// Selecting the default prefecture fires its listener, which reinstalls that prefecture's
		// city adapter or shows the free-text field.
		mSpinner_pref.setSelection(SpAppPref.PREF_POS);
		mSpinner_city.setSelection(0);
		mSpinner_age.setSelection(0);
		mSpinner_gender.setSelection(0);
		mCityText.setText("");
		mTownText.setText("");
		mRoomText.setText("");
		mMessageText.setText("");

		final SharedPreferences.Editor editor = SpAppPref.getPref(MessageActivity.this).edit();
		editor.remove("SAVE_MESSAGE");
		editor.apply();
	}

	/**
	 * Builds the prefecture adapter in mPrefList order and one city adapter per entry in
	 * PREF_CODE_INFO, then selects the default prefecture.
	 */
	private void initSpinner_area() {
		PairAdapter adapter;
		adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
		for (int i = 0; i < mPrefList.size(); i++) {
			String[] item = mPrefList.get(i);
			adapter.add(new KeyValuePair(item[0], item[1]));
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_pref = (Spinner)findViewById(R.id.msg_pref_sp);
		mSpinner_pref.setAdapter(adapter);

		mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Shows either the city spinner or the free-text field. The adapter is replaced
				// only when it differs from the current one, so a city already chosen for the same
				// prefecture is kept.
				if(mCityAdapterMap.containsKey(i)) {
					mCityText.setVisibility(View.GONE);
					mCityText.setText("");
					if(!mSpinner_city.getAdapter().equals(mCityAdapterMap.get(i))) {
						setSpinner(mSpinner_city, mCityAdapterMap.get(i));
					}
					mSpinner_city.setVisibility(View.VISIBLE);
				} else {
					mSpinner_city.setVisibility(View.GONE);
					// The hidden spinner is reset to index 0 so that a stale selection is never
					// read.
					mSpinner_city.setSelection(0);
					mCityText.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{}
		});
		// Each entry adds an adapter under its Integer value (a spinner position), filled from the
		// model's city list for its key; a missing list leaves only the placeholder.
		Iterator<Map.Entry<String, Integer>> nameEntries = SpAppPref.PREF_CODE_INFO.entrySet().iterator();
		while (nameEntries.hasNext()) {
			Map.Entry<String, Integer> entry = nameEntries.next();
			PairAdapter adapter2 = new PairAdapter(this, R.layout.rnb_spinner);
			// The placeholder has an empty key, and the form does not check the city, so an
			// unchanged spinner sends an empty citycode.
			adapter2.add(new KeyValuePair("", "市町村"));
			ArrayList<String[]> list = ((CustomApplication)getApplicationContext()).getModel().getCityList(entry.getKey());
			if(list != null) {
				for (int i = 0; i < list.size(); i++) {
					String[] item = list.get(i);
					adapter2.add(new KeyValuePair(item[0], item[1]));
				}
			}
			adapter2.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
			mCityAdapterMap.put(entry.getValue(), adapter2);
		}
		PairAdapter firstAdapter = mCityAdapterMap.get(SpAppPref.PREF_POS);
		mSpinner_city = (Spinner)findViewById(R.id.msg_city_sp);
		setSpinner(mSpinner_city, firstAdapter);

		mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{}
		});
		// The listener fires after this call, and it sets the city field's visibility for the
		// default prefecture.
		mSpinner_pref.setSelection(SpAppPref.PREF_POS);
	}

	/**
	 * Uses the GenderType entries and preselects the stored GENDER_KEY; with no stored key, or a
	 * key GenderType cannot find, the first entry stays selected.
	 */
	private void initSpinner_gender() {
		PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
		adapter.addAll(GenderType.getList());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_gender = (Spinner) findViewById(R.id.msg_gender_sp);
		mSpinner_gender.setAdapter(adapter);
		mSpinner_gender.setSelection(0);
		mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});

		SharedPreferences pref = SpAppPref.getPref(this);
		String genderKey = pref.getString("GENDER_KEY", "");
		if(!StringUtils.isEmptyTrm(genderKey)) {
			KeyValuePair value = GenderType.getKeyValuePair(genderKey);
			if(value != null) {
				int selectNum = adapter.getPosition(value);
				mSpinner_gender.setSelection(selectNum);
			}
		}

	}

	/**
	 * Ages 0 to 125 sit at positions 1 to 126 behind a blank entry with an empty key, which fails
	 * validation. The stored age is preselected, so myAge 30 selects index 31, and an age outside
	 * 0 to 125 leaves the blank selected.
	 */
	private void initSpinner_age() {
		int defaultIndex = 0;
		PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
		adapter.add(new KeyValuePair("", ""));
		int myAge = AppModel.getAge(this);
		for(int i = 0; i < MAX_AGE_SPINNER; i++) {
			String age = String.valueOf(i);
			adapter.add(new KeyValuePair(age, age + "歳"));
			if(i == myAge) {
				defaultIndex = i + 1;	//先頭が空欄分増えるため
			}
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_age = (Spinner) findViewById(R.id.msg_age_sp);
		mSpinner_age.setAdapter(adapter);
		mSpinner_age.setSelection(defaultIndex);
		mSpinner_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});
	}

	/**
	 * Resets to index 0, which for city adapters is the "市町村" placeholder.
	 */
	private void setSpinner(Spinner spinner, PairAdapter adapter) {
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
	}

	/**
	 * Shown when a bitmap cannot be decoded from the file path in onActivityResult; the preview
	 * stays as it was.
	 */
	private void showImageAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_warning);
		builder.setMessage("画像の読み込みに失敗しました。");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.create().show();
	}

	/**
	 * OK logs the input-back event only when the input panel is showing, then closes the activity;
	 * Cancel keeps the user on the form.
	 */
	private void showBackAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.msg_quit_title);
		builder.setMessage(R.string.msg_quit_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mInputLayout.getVisibility() == View.VISIBLE) {
					Bundle appEvent = new Bundle();
					mAnalytics.logEvent("ksb_message_input_prev", appEvent);
				}
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void showSaveMessageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("メッセージを保存しました。");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Only key-down events are handled. The menu key is swallowed, and while the result panel is
	 * up every key is swallowed, so the user cannot leave during an upload.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		//ここにアクティビティでのキー処理を記述
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			} else if (mResultLayout.getVisibility() == View.VISIBLE) {
				// ローディングレイヤ表示中は何もしない
				return true;
			}
			// Back on the confirm panel returns to input without a dialog; on the input panel it
			// asks before leaving.
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				if (mConfirmLayout.getVisibility() == View.VISIBLE) {
					Bundle appEvent = new Bundle();
					mAnalytics.logEvent("ksb_message_confirm_prev", appEvent);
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

	@Override
	protected void onDestroy() {
		// Frees the full-size decode held from onActivityResult before the activity goes away.
		if(bitmap1 != null) {
			bitmap1.recycle();
			bitmap1 = null;
		}
		super.onDestroy();
	}

	private void showNoProgramAlertDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error);
		builder.setMessage("投稿先に選べる番組がありません。");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Looks up the title view on first use and caches it in mFocusTarget.
	 */
	private void setFocus() {
		if (mFocusTarget == null) {
			mFocusTarget = (TextView)findViewById(R.id.message_title);
		}
		mFocusTarget.requestFocus();
	}

	private TextView mFocusTarget;
}
