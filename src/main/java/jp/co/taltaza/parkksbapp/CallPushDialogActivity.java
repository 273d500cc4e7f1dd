/*
 * Shows a non-cancelable dialog asking whether to watch video in the app. Yes restarts the app
 * from SplashActivity in a fresh task and passes the received target along. No closes the task
 * and, at most once per calendar day, posts a point-add request; the day is tracked in the
 * pushTapDate preference. The request runs on a background thread and its result is discarded.
 */
package jp.co.taltaza.parkksbapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import mylib.HttpManager;

@SuppressWarnings({"Convert2Lambda", "ResultOfMethodCallIgnored"})
public class CallPushDialogActivity extends AppCompatActivity {

    static final String INTENT_EXTRA_KEY_TARGET = "target";
    private             String mTarget          = null;

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        final Intent intent = getIntent();

        // This is null when the launching intent has no target extra, and it is forwarded
        // unchanged.
        mTarget = intent.getStringExtra( INTENT_EXTRA_KEY_TARGET );

        final AlertDialog.Builder builder = new AlertDialog.Builder( this );
        // Back presses and outside taps are ignored, so the screen ends only through one of the
        // two buttons.
        builder.setCancelable( false );
        builder.setTitle( "動画配信" );
        builder.setMessage( "StationPlusアプリで動画を視聴しますか？" );
        builder.setPositiveButton(R.string.youtube_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(CallPushDialogActivity.this, SplashActivity.class);
                // Clearing the task discards this dialog screen and anything stacked with it, so
                // SplashActivity becomes the new root; pushTap is passed as true.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("target", mTarget);
                intent.putExtra("pushTap", true);
                startActivity(intent);
                finish();
            }
        } );
        builder.setNegativeButton(R.string.youtube_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                addPushPoint();
                // Also removes the task from recents, leaving nothing of this screen behind.
                finishAndRemoveTask();
            }
        } );

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * ポイント加算処理
     */
    private void addPushPoint() {
        Context context = CustomApplication.getInstance();
        SharedPreferences pref = SpAppPref.getPref( context );
        String pushTapDate = pref.getString( "pushTapDate", "" );
        //今日の日付を取得して比較する
        Date                                               now          = new Date();
        // Fixing the locale makes the stored string and the fresh one come out in the same form,
        // so they compare equal on the same day.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format       = new SimpleDateFormat( "yyyyMMdd", Locale.US );
        String                                             strNowDate   = format.format( now );
        //pref未登録 つまりアプリへの移動が初めて
        if ( pushTapDate.equals( "" ) ) {
            callPointAddApiWithType( "10", "" );
            SharedPreferences.Editor edit = pref.edit();
            edit.putString( "pushTapDate", strNowDate );
            edit.apply();
        } else if ( !pushTapDate.equals( strNowDate ) ) {
            callPointAddApiWithType( "10", "" );
            SharedPreferences.Editor edit = pref.edit();
            edit.putString( "pushTapDate", format.format( now ) );
            edit.apply();
        }
    }

    /**
     * URLとパラメータを渡してAPI通信を行う
     *
     * @param type ポイント加算種別
     * @param k_id 対象ID（空の場合は送信しない）
     */
    private void callPointAddApiWithType( final String type, final String k_id ) {
        // uuid is sent even when empty, while an empty user name or k_id is left out of the form.
        Context context = CustomApplication.getInstance();
        final SharedPreferences pref = SpAppPref.getPref( context );
        final String user_id = pref.getString( "USER_ID", "" );
        final String user_name = pref.getString( "POINT_USER_NAME", "" );

        final HashMap< String, String > postParams = new HashMap<>();
        postParams.put( "uuid", user_id );
        postParams.put( "type", type );

        if ( !"".equals( user_name ) ) {
            postParams.put( "user_name", user_name );
        }
        if ( !"".equals( k_id ) ) {
            postParams.put( "k_id", k_id );
        }

        new AsyncTask< Void, Void, String >() {
            @Override
            protected String doInBackground( Void... params ) {
                final HttpManager httpManager = new HttpManager();
                String            result      = null;

                // An IOException leaves the result null, and onPostExecute ignores the result
                // either way, so failures produce no visible effect.
                try {
                    result = httpManager.doPost( SpAppURL.URL_POINT_ADD, postParams, "UTF-8" );
                } catch ( IOException ignored ) {
                }
                return result;
            }

            @Override
            protected void onPostExecute( final String result ) {
            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }
}
