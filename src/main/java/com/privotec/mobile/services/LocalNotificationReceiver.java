/*
 * Turns a broadcast into a posted notification whose tap reopens the main activity with the
 * notification's id, message and extra parameters. Both the notification id and the PendingIntent
 * request code come from the uid's hash, so each uid maps to one notification slot.
 * setMainActivity must run before any broadcast arrives, because the tap target is that activity's
 * class.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Objects;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "local_notifications";
    private static final String NOTIFICATION_ID = "notification_id";
    private static final String NOTIFICATION_MESSAGE = "notification_message";
    private static final String EXTRA_PARAMS = "extra_params";

    /**
     * Static so that the receiver instance the system creates for each broadcast can reach it.
     */
    private static Activity mMainActivity;

    public static void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String uid = intent.getStringExtra(NOTIFICATION_ID);
        String message = intent.getStringExtra(NOTIFICATION_MESSAGE);
        // Objects.hashCode gives 0 for a null uid, so every notification without a uid shares slot
        // 0 and replaces the previous one.
        int id = Objects.hashCode(uid);

        // a tap brings the game back with the extras its handleNotification reads
        Intent tapIntent = new Intent(context, mMainActivity.getClass());
        // SINGLE_TOP hands the intent to an existing top instance through onNewIntent instead of
        // stacking a new one.
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tapIntent.putExtra(NOTIFICATION_ID, uid);
        tapIntent.putExtra(NOTIFICATION_MESSAGE, message);
        tapIntent.putExtra(EXTRA_PARAMS, intent.getStringExtra(EXTRA_PARAMS));
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
        // request code, so a reused uid carries the latest message. IMMUTABLE stops the recipient
        // from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O onward. Creating one that already exists only updates
            // its name, so repeating this on every broadcast keeps one channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(appName)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
