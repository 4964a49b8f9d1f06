/*
 * Keeps the main activity in a static field shared across the whole process.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;

public class XmlService {
    private static Activity mMainActivity;

    public static void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }
}
