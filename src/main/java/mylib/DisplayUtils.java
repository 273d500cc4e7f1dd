package mylib;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 画面サイズ。
 */
public class DisplayUtils {

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
