/*
 * Builds three AlertDialogs that differ only in their title and message string resources, and each
 * can be closed only through its OK button. The methods create the dialog but do not show it, so
 * the caller must call show() on the result. No state is shared between calls.
 */
package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.taltaza.parkksbapp.R;

/**
 * 送信後のダイアログ
 */
public class CompleteSendDialog {

    /**
     * Returns a new dialog on each call, built on the Activity passed in, so that Activity should
     * still be alive when the dialog is shown.
     */
    public static AlertDialog ContributionCompleteDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.contribution_dialog_title);
        // With cancelable set to false, the back key and touches outside do not close the dialog,
        // so OK is the only way out.
        builder.setCancelable(false);
        builder.setMessage(R.string.contribution_dialog_message);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    // The listener does nothing, and the dialog is closed by the platform's
                    // default button handling after the click.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }

    public static AlertDialog MessageCompleteDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.msg_dialog_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.msg_dialog_message);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }

    public static AlertDialog PrizeCompleteDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.prize_dialog_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.prize_dialog_message);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }
}
