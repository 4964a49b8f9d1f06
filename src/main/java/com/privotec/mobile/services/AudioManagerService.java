/*
 * Singleton that only stores the activity passed to setMainActivity; nothing else is defined here.
 */
package com.privotec.mobile.services;

import android.app.Activity;

import com.google.inject.Singleton;

@Singleton
public class AudioManagerService {
    private Activity mMainActivity;

    public void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }
}
