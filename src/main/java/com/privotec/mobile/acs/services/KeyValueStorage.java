/*
 * Singleton that only stores the activity handed to setMainActivity; no storage operations are
 * defined here.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;

import com.google.inject.Singleton;

@Singleton
public class KeyValueStorage {
    private Activity mMainActivity;

    public void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }
}
