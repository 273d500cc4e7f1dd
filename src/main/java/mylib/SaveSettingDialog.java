/*
 * Builds a confirmation dialog saying the settings were saved, and pressing OK finishes the given
 * activity. Given a null activity, no dialog is built and show does nothing.
 */
package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.taltaza.parkksbapp.R;

public class SaveSettingDialog {
    private AlertDialog dialog = null;

    public SaveSettingDialog(final Activity activity) {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the back key can't dismiss it and OK is the only way out, which
        // always finishes the activity.
        builder.setCancelable(false);
        builder.setMessage("設定を保存しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.finish();
            }
        });

        dialog = builder.create();
    }

    public void show() {
        // dialog is not created when no activity was given
        if (dialog != null) {
            dialog.show();
        }
    }
}
