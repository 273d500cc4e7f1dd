/*
 * Keeps the FCM token in preferences and, for a registered user, posts it with the user's push
 * settings to the REG_PUSH_TOKEN API. Only a reply that parses as JSON makes it save the sent
 * status and receive window. For each data message it checks whether the app process is in the
 * foreground and takes the next notification ID from preferences. It then reads title and url from
 * the JSON in the data entry and the text from the message entry. Finally it either opens the ask
 * dialog or posts a notification on the current channel. The url and isForGround fields are
 * overwritten on every message, so they only hold the latest message's values.
 */
package jp.co.taltaza.parkksbapp;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.setting.ServiceMng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives FCM token changes and data messages. Each message becomes one notification that opens
 * SplashActivity when tapped; one with a target that arrives while the app is in the foreground asks
 * with CallPushDialogActivity instead.
 */
public class SpAppMessagingService extends FirebaseMessagingService {
    static final String TAG = "SpAppMessagingService";
    static final boolean DEBUG = false;
    /**
     * Target of the most recent message, taken from the data JSON; empty when the message has
     * none.
     */
    private String url;
    /**
     * Recomputed at the start of every onMessageReceived; it stays false unless a process with
     * this package name reports foreground importance.
     */
    private boolean isForGround = false;

    /**
     * ユーザーがトリガーで登録するトークンをキャッチします。
     * @param token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        //トークンを設定する
        SharedPreferences sp = SpAppPref.getPref(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(SpAppPref.SP_KEY_PUSH_TOKEN, token);
        // The token is committed synchronously before any network work, so it is kept even when
        // the user is unregistered or the post fails.
        ed.commit();

        //ユーザー登録済みならサーバー側のトークンを更新
        String userId = sp.getString(SpAppPref.SP_KEY_USER_ID, "");
        // An empty USER_ID means no registered user; the token then stays local only.
        if(!userId.equals("")){
            //PHPに送信する

            // API URL
            final String UPDATE_API_URL = SpAppURL.REG_PUSH_TOKEN;

            //送る値のMapを生成
            HashMap<String,String> mParams = new HashMap<>();
            mParams.put("user_id", userId);
            mParams.put("user_key", sp.getString(SpAppPref.SP_KEY_USER_KEY, ""));
            // Status defaults to 1 when nothing was saved; the same value is written back after a
            // successful update.
            String status = sp.getString(SpAppPref.SP_KEY_PUSH_STATUS,"1");
            String cityCode = sp.getString(SpAppPref.SP_KEY_PUSH_CITY_CODE,"3310000");//地域コード

            JSONObject param = new JSONObject();
            try {
                param.put("token", token);
                param.put("status", status);  // プッシュ通知設定
                param.put("rcvstart", "00:00");     // プッシュ通知受信開始時刻
                param.put("rcvend", "24:00");       // プッシュ通知受信終了時刻
                param.put("citycode", cityCode);
                // Each asaichi day flag defaults to true and the time to 0 when unset, so a user
                // who never changed them sends every day switched on.
                param.put("asaichi_push",sp.getBoolean(SpAppPref.SP_KEY_PUSH_TEIJI, true));
                param.put("asaichi_sun",sp.getBoolean(SpAppPref.SP_KEY_TEIJI_SUN, true));
                param.put("asaichi_mon",sp.getBoolean(SpAppPref.SP_KEY_TEIJI_MON, true));
                param.put("asaichi_tue",sp.getBoolean(SpAppPref.SP_KEY_TEIJI_TUE, true));
                param.put("asaichi_wed",sp.getBoolean(SpAppPref.SP_KEY_TEIJI_WED, true));
                param.put("asaichi_thu",sp.getBoolean(SpAppPref.SP_KEY_TEIJI_THU, true));
                param.put("asaichi_fri",sp.getBoolean(SpAppPref.SP_KEY_TEIJI_FRI, true));
                param.put("asaichi_sat",sp.getBoolean(SpAppPref.SP_KEY_TEIJI_SAT, true));
                param.put("asaichi_time",sp.getInt(SpAppPref.SP_KEY_TEIJI_TIME, 0));
                //サービス設定のJSONを追加する
                ServiceMng.putJson(param,sp);
            } catch (JSONException e) {
                // A JSON failure is only printed; the request still goes out with whatever fields
                // were added before it.
                e.printStackTrace();
            }
            // The settings travel as one JSON string in the data form field, beside user_id and
            // user_key.
            mParams.put("data", param.toString());

            final HttpManager manager = new HttpManager();

            // doPost returns the response body directly, so this thread waits for the server's
            // answer or an IOException.
            try {
                //FCMトークンの登録を行う
                String data = manager.doPost(UPDATE_API_URL, mParams, "UTF-8");

                if (data != null) {
                    try {
                        // The parsed object is discarded; parsing only checks that the reply is a
                        // JSON object, and any other body skips the saving below.
                        new JSONObject(data);

                        //SPにこの時点での値を保存する
                        SharedPreferences.Editor edit2 = sp.edit();
                        // Saving only after a JSON reply means a failed update leaves the
                        // previously stored status and times in place.
                        edit2.putString(SpAppPref.SP_KEY_PUSH_STATUS, status);
                        edit2.putString(SpAppPref.SP_KEY_PUSH_START_TIME, "00:00");
                        edit2.putString(SpAppPref.SP_KEY_PUSH_END_TIME, "24:00");
                        edit2.commit();

                    } catch (final JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }

            } catch (final IOException e) {
                // Network errors are logged and dropped; nothing here retries the update.
                Log.e(TAG, e.getMessage(), e);
            }


        }

    }

    /**
     * プッシュ通知を受け取ります
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        {
            // Reset first because the field otherwise keeps its value from the previous message.
            isForGround = false;
            Context context = this.getApplicationContext();
            ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo pi : procInfo) {
                // Any process with this package name at foreground importance counts; later
                // iterations can set the flag but never clear it.
                if (pi.processName.equals(getPackageName()) &&
                        pi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForGround = true;
                }
            }
        }

        SharedPreferences sp = SpAppPref.getPref(this);

        // IDs run from 2 to 99; 1 is the step service's foreground notification. A stored 99
        // becomes 100 and wraps to 2. A reused ID replaces any notification still showing under it.
        int notificationId = sp.getInt(SpAppPref.SP_KEY_LAST_NOTIFICATION_ID, 1); // 最後に使用した通知ID
        // With nothing stored, the default 1 makes the first ID 2.
        notificationId++; // 通知IDをインクリメント
        if (notificationId >= 100) {
            notificationId = 2;
        }
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(SpAppPref.SP_KEY_LAST_NOTIFICATION_ID, notificationId); // 通知ID保存
        // Saved before the message is handled, so an ID is used up even when the dialog path
        // returns early.
        ed.commit();

        // JSONデータ
        JSONObject data2 = new JSONObject();
        // A missing or unparsable "data" entry leaves data2 empty. The notification is still
        // posted, using the "message" text.
        try {
            String json = data.get("data");
            if (json != null) {
                data2 = new JSONObject(json);
            }
        } catch (JSONException e) {
            // 処理なし
        }

        // mess stays null when the message entry is absent; the builder below substitutes empty
        // text.
        String mess;
        // JSONからtitleを取得
        String title = JSONUtils.optString(data2, "title", "");
        // メッセージ本文を取得
        mess = data.get("message");
        // JSONからurlを取得
        this.url = JSONUtils.optString(data2, "url", "");

        // In the foreground a message with a target asks with CallPushDialogActivity in place of a notification.
        if (isForGround && url != null && url.length() > 1) {
            // A url of two or more characters counts as a target, so empty and one-character
            // values fall through to a normal notification; the same test guards the target extra
            // further down.
            Intent ask = new Intent(this, CallPushDialogActivity.class);
            // NEW_TASK is needed because a Service is not an activity context.
            ask.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ask.putExtra(CallPushDialogActivity.INTENT_EXTRA_KEY_TARGET, url);
            startActivity(ask);
            return;
        }

        // Of the three channel IDs, the first two are deleted whenever they still exist, and only
        // the third receives notifications.
        String channelIdOld = getString(R.string.channel_id_old);
        String channelIdNew = getString(R.string.channel_id_new);
        String channelId = getString(R.string.channel_id_new2);

        // 旧Channelを削除し、Channelが未作成の場合は作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager manager = getSystemService(NotificationManager.class);

            NotificationChannel channelOld = manager.getNotificationChannel(channelIdOld);
            NotificationChannel channelNew = manager.getNotificationChannel(channelIdNew);

            if (channelOld != null) {
                manager.deleteNotificationChannel(channelIdOld);
            }
            if (channelNew != null) {
                manager.deleteNotificationChannel(channelIdNew);
            }

            // Created only once; later messages reuse the channel as it stands.
            if (manager.getNotificationChannel(channelId)==null) {
                String name =  getString(R.string.channel_name);
                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setDescription(description);
                mChannel.setShowBadge(true); //未読件数表示
                manager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder builder;
        // Below API 26 there are no channels, so the builder is created without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, channelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder
                .setSmallIcon(R.mipmap.ic_push)
                .setContentTitle((title == null) ? "" : title)
                .setContentText((mess != null) ? mess : "")
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);

        builder.setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.bg_ic_push));
        // Messages longer than 18 characters get BigTextStyle so the full text can be expanded; a
        // 19-character message expands, while an 18-character one shows only as content text.
        if (mess != null) {
            if (mess.length() > 18) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mess));
            }
        }

        Intent intent = new Intent(this, SplashActivity.class);
        // With CLEAR_TOP, if SplashActivity already runs in the task, the activities above it are
        // cleared before it receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Marks the launch as a notification tap, reusing the preference key name as the extra
        // key.
        intent.putExtra(SpAppPref.SP_KEY_PUSH_TAP, true);
        if (url != null && url.length() > 1) {
            intent.putExtra("target", this.url);
        }
        // The notification ID doubles as the request code. Otherwise PendingIntents that differ
        // only in extras would match, and FLAG_UPDATE_CURRENT would give every earlier
        // notification the newest target. FLAG_IMMUTABLE is required for PendingIntents on API 31
        // and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // Posting under the same ID that served as the request code keeps each shown notification
        // paired with its own tap action.
        manager.notify(notificationId, builder.build());
    }



}
