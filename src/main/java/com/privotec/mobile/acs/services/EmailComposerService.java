/*
 * Singleton holding the main activity and a TakeScreenShotInterface, each replaced by its own
 * setter on every call.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;

import com.google.inject.Singleton;

@Singleton
public class EmailComposerService {
    private Activity mMainActivity;
    private TakeScreenShotInterface mScreenShotInterface;

    public void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }

    public void setScreenShotInterface(TakeScreenShotInterface screenShotInterface) {
        mScreenShotInterface = screenShotInterface;
    }
}
