/*
 * Registers a notification channel when it is built on API 26 and later, then hands out
 * notification builders tied to that channel, with a channel-less builder on older releases. The
 * caller still has to build and post the notification.
 */
package mylib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import jp.co.taltaza.parkksbapp.R;

public class NotificationHelper extends ContextWrapper {
    public static final String SENSOR_CHANNEL = "sensor";
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE keeps this channel's notifications out of the shade; registering the
            // same id again on each construction updates the existing channel rather than adding
            // one.
            NotificationChannel channel = new NotificationChannel(SENSOR_CHANNEL, "バックグラウンドサービス", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.GREEN);
            getManager().createNotificationChannel(channel);
        }
    }

    /**
     * setAutoCancel removes the notification when it is tapped.
     */
    public Notification.Builder getNotificationStepCount(String title, String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification
                    .Builder(getApplicationContext(), SENSOR_CHANNEL)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getSmallIcon())
                    .setAutoCancel(true);
        }
        return new Notification
                .Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true);
    }

    /**
     * Fetched lazily and cached, so the system service is looked up only once per helper.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private int getSmallIcon() {
        return R.mipmap.ic_push;
    }
}
