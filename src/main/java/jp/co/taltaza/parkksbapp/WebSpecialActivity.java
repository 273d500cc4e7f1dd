/*
 * Reuses WebActivity's screen and stores the URL passed in the INTENT_ACTION_EXTRA_URL extra. It
 * adds a back part to the contents frame, and both its back text and the close icon call onClose.
 * onClose picks the next screen from stored settings and then finishes this one.
 */
package jp.co.taltaza.parkksbapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class WebSpecialActivity extends WebActivity {
    private String mFirstUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mFirstUrl = intent.getStringExtra("INTENT_ACTION_EXTRA_URL");
        }
        FrameLayout mainContents = (FrameLayout)findViewById(R.id.contents_frame); // メインコンテンツ
        getLayoutInflater().inflate(R.layout.inc_parts_back, mainContents);
        TextView webBack = (TextView)findViewById(R.id.web_back);
        webBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
    }

     /**
      * Only the exact value "1" counts as set up; a missing preference reads as empty and leads to
      * SettingFirstActivity. setFlags replaces any other flags with no-animation, and finish
      * removes this screen from the back stack.
      */
     void onClose() {
         SharedPreferences pref = SpAppPref.getPref(this);
         String isFirstSetting = pref.getString("HAS_FIRST_SETTING", "");
         Intent intent;
         if (isFirstSetting.equals("1")) {
             intent = new Intent(this, MainActivity.class);
             intent.putExtra("from_specific", true);
         } else {
             intent = new Intent(this, SettingFirstActivity.class);
         }
         intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         startActivity(intent);
         finish();
    }
}
