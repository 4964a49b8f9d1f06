/*
 * Relays each of the four RewardedAdsDelegate callbacks to a matching private native method on the
 * thread the SDK calls it on, with no thread switch. The activity given to the constructor is kept
 * for the object's life.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;

import com.privotec.publishingsdk.services.RewardedAdsDelegate;

public class AppRewardedAdsDelegate implements RewardedAdsDelegate {
    private final Activity mActivity;

    public AppRewardedAdsDelegate(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void adIsReady() {
        nativeAdIsReady();
    }

    @Override
    public void adIsNotReady() {
        nativeAdIsNotReady();
    }

    @Override
    public void adWillShow() {
        nativeAdWillShow();
    }

    @Override
    public void adDidClose(boolean rewarded) {
        // rewarded passes through unchanged, telling native code whether the closed ad earned its
        // reward.
        nativeAdDidClose(rewarded);
    }

    private native void nativeAdIsReady();
    private native void nativeAdIsNotReady();
    private native void nativeAdWillShow();
    private native void nativeAdDidClose(boolean rewarded);
}
