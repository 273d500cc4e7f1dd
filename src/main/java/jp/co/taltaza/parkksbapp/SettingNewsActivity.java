/*
 * Lets the user pick the news source from the entries of AppModel.NEWS_LINK_INFO and stores the
 * chosen key under "NEWS_LINK" in the SpAppPref preferences. On creation the spinner is filled and
 * preselected from the saved key. The OK button saves the selection, removes "GetNewsDate" and
 * then shows SaveSettingDialog, while the header back button closes the screen without saving.
 */
package jp.co.taltaza.parkksbapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

import mylib.SaveSettingDialog;
import mylib.ViewUtils;

public class SettingNewsActivity extends BaseAppCompatActivity {
    final static boolean DEBUG = false;
    final static String TAG = "SettingNewsActivity";

    // ニュース取得元のスピナー
    private Spinner mSpinner_newsLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_news);

        // ニュースのリンクを選ぶスピナー定義
        initSpinner_newsLink();
        // 設定完了ボタン
        findViewById(R.id.setting_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // The preference is written before the dialog is created, so the choice is stored
                // even if the dialog is dismissed.
                update_setting();
                SaveSettingDialog dlg = new SaveSettingDialog(SettingNewsActivity.this);
                dlg.show();
            }
        });
        // ヘッダのバックボタン
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here discards any spinner change, since the preference is only written
                // by the OK button.
                SettingNewsActivity.this.finish();
            }
        });
    }

    /***
     * ニュースの取得元を設定するスピナー
     */
    private void initSpinner_newsLink() {
        PairAdapter adapter = new PairAdapter(SettingNewsActivity.this, android.R.layout.simple_spinner_item);
        SharedPreferences pref = SpAppPref.getPref(SettingNewsActivity.this);
        // "0" is used when nothing has been saved yet; if no key matches, index stays 0 and the
        // first entry is shown.
        String strpref = pref.getString("NEWS_LINK", "0");
        int index = 0; // スピナーの選択場所を初期値は先頭
        // i counts adapter positions in the map's iteration order, so the matched index is the
        // spinner position of that key.
        int i = 0;
        for (Map.Entry<String, String> entry : AppModel.NEWS_LINK_INFO.entrySet()) {
            adapter.add(new KeyValuePair(entry.getKey(), entry.getValue()));
            // Preference から得られた保存データと一致するならその位置とする
            if (strpref.equals(entry.getKey())) {
                index = i;
            }
            ++i;
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_newsLink = (Spinner) findViewById(R.id.setting_news_link_sp);
        mSpinner_newsLink.setAdapter(adapter);
        // The handlers do nothing; the selection is only read when OK is pressed.
        mSpinner_newsLink.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selection is set after the adapter is attached, so index refers to a filled list.
        mSpinner_newsLink.setSelection(index);
    }

    private void update_setting() {
        Map<String, String> pref = new HashMap<>();
        // The adapter holds only KeyValuePair items, so the cast gets the key of the chosen entry.
        pref.put("NEWS_LINK",
                ((KeyValuePair) mSpinner_newsLink.getSelectedItem()).getKey());
        // 選択内容を保存する
        SharedPreferences.Editor editor = SpAppPref.getPref(SettingNewsActivity.this).edit();
        editor.putString("NEWS_LINK", pref.get("NEWS_LINK").toString());
        // リンク設定を保存したらニュース取得日も消す
        editor.remove("GetNewsDate");
        // commit writes synchronously, so the new values are stored before the dialog appears.
        editor.commit();

    }

}
