package com.privotec.publishingsdk.core;

import android.content.Intent;

/**
 * Base for everything registered with AppLifeCycleMgr; subclasses override only the callbacks
 * they need.
 */
public abstract class AppLifeCycleDelegate {
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
    }

    public void onPaused() {
    }

    public void onStop() {
    }

    /**
     * Return true to take the back press; AppLifeCycleMgr then asks no later delegate.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
