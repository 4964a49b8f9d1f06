/*
 * Declares native notificationTapped, which receives the notification's uid, body, extra
 * parameters and an application state.
 */
package com.privotec.mobile.acs.services;

public class LocalNotificationCallback {
    public native void notificationTapped(String uid, String body, String extraParams, int applicationState);
}
