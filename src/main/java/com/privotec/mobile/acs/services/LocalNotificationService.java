/*
 * Singleton that keeps the main activity and a receiver class, and can clear every notification
 * this app has posted.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.google.inject.Singleton;

@Singleton
public class LocalNotificationService {
    private Activity mMainActivity;
    private Class<?> mReceiverClass;

    public void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }

    public void setLocalNotificationReceiverClass(Class<?> receiverClass) {
        mReceiverClass = receiverClass;
    }

    /**
     * setMainActivity must run first; with no activity, the system-service lookup throws
     * NullPointerException.
     */
    public void removeAllNotification() {
        NotificationManager manager = (NotificationManager) mMainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
