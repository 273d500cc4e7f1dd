/*
 * AppCompat base screen that consumes the menu key's down event before normal dispatch. Every
 * other key event, including the menu key's up event, is dispatched normally.
 */
package jp.co.taltaza.parkksbapp;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* オプションキーのキーイベント無効化 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

}
