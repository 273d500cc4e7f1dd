/*
 * Activity subclass whose onCreate only forwards to the platform, adding no behavior.
 */
package jp.co.taltaza.parkksbapp;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
