/*
 * Shows a warning dialog for an SSL error that a WebView reports through its SslErrorHandler, and
 * makes every way out of the dialog refuse the page. The constructor builds the dialog and show()
 * displays it. The OK button, the "no" button and a cancel by back press all call cancel() on the
 * stored handler, so the load never proceeds.
 */
package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

public class SslAlertDialog {
    
    private SslErrorHandler handler = null;
    
    private AlertDialog dialog = null;
    
    public SslAlertDialog(SslErrorHandler handler, Activity activity){
        
        // With either argument null the constructor stops here and both fields stay null.
        if(handler == null || activity == null){
            return;
        }
        
        this.handler = handler;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("ssl証明書が正しくありません。ページを開けません。");
        
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SslAlertDialog.this.handler.cancel();
            }
        });
        
        builder.setNegativeButton("no", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SslAlertDialog.this.handler.cancel();
            }
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                SslAlertDialog.this.handler.cancel();
            }
        });
        
        this.dialog = builder.create();
    }
    
    public void show(){
        this.dialog.show();
    }
}
