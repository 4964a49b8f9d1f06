/*
 * Implements the SDK's LocationMgrDelegate by forwarding each location event, with its location
 * string and error code where given, to a native counterpart. onClosed also calls onAppshelfClosed
 * on the Cocos2dx activity through its UI thread. setMainActivity must therefore have been called
 * before any onClosed arrives.
 */
package com.privotec.mobile.acs.services;

import com.privotec.publishingsdk.services.LocationMgrDelegate;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LocationMgrServiceBridge implements LocationMgrDelegate {
    private Cocos2dxActivity mMainActivity;

    public void setMainActivity(Cocos2dxActivity activity) {
        mMainActivity = activity;
    }

    @Override
    public void onLocationLoaded(String location) {
        nativeOnLocationLoaded(location);
    }

    @Override
    public void onLocationFailed(String location, int errorCode) {
        nativeOnLocationFailed(location, errorCode);
    }

    @Override
    public void onShown(String location) {
        nativeOnShown(location);
    }

    @Override
    public void onClosed(String location) {
        // Native code hears of the close first. runOnUiThread runs the activity callback at once
        // when already on the UI thread, and otherwise queues it.
        nativeOnClosed(location);
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainActivity.onAppshelfClosed();
            }
        });
    }

    private native void nativeOnLocationLoaded(String location);
    private native void nativeOnLocationFailed(String location, int errorCode);
    private native void nativeOnShown(String location);
    private native void nativeOnClosed(String location);
}
