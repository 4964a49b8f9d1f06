/*
 * Singleton that keeps the main activity and switches a given window into sticky immersive
 * full-screen mode.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import com.google.inject.Singleton;

@Singleton
public class UtilsService {
    private Activity mMainActivity;

    public void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }

    public void hideSystemUI(Window window) {
        // Hides the status and navigation bars while laying content out as if they were shown, so
        // it does not jump. IMMERSIVE_STICKY lets a swipe reveal the bars briefly before they hide
        // again.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
