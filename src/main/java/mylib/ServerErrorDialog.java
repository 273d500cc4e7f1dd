package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.taltaza.parkksbapp.R;

/**
 * サーバーに接続できなかったときのダイアログ。
 */
public class ServerErrorDialog {

    private final AlertDialog dialog;

    private ServerErrorDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.msg_network_ng_2);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        this.dialog = builder.create();
    }

    public static ServerErrorDialog createServerErrorDialog(Activity activity) {
        return new ServerErrorDialog(activity);
    }

    public void show() {
        this.dialog.show();
    }
}
