package com.privotec.publishingsdk.rewardedads;

import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.ads.videos.RewardedVideoActivity;
import com.fyber.requesters.RequestCallback;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;

/**
 * Fyber's request callback: keeps the intent of a ready video, reads the result of a shown one for
 * its request code, and requests the next ad.
 */
public class FyberDelegate extends AppLifeCycleDelegate implements RequestCallback {
    /**
     * 10 seconds between requests after no ad was available.
     */
    private static final int RETRY_DELAY_MS = 10000;

    private AdsProviderDelegate mDelegate;
    private int mRequestCode;
    private FyberBridge mBridge;
    private Intent mIntent;

    public FyberDelegate(AdsProviderDelegate delegate, int requestCode, FyberBridge bridge) {
        mDelegate = delegate;
        mRequestCode = requestCode;
        mBridge = bridge;
    }

    /**
     * Synchronized, since mIntent is set from the provider callback and read on the show path.
     */
    public synchronized boolean isReady() {
        return mIntent != null;
    }

    /**
     * Each intent is handed out once; isReady stays false until the next onAdAvailable.
     */
    public synchronized Intent getAndResetIntent() {
        Intent intent = mIntent;
        mIntent = null;
        return intent;
    }

    @Override
    public void onAdAvailable(Intent intent) {
        synchronized (this) {
            mIntent = intent;
        }
        mDelegate.adIsReady(mBridge.getName());
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        mDelegate.adIsNotReady(mBridge.getName());
        // Retries after RETRY_DELAY_MS, so an empty inventory is asked again every 10 seconds.
        mBridge.requestAd(RETRY_DELAY_MS);
    }

    /** Only a video watched to the end is rewarded; an aborted one or an error closes without. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes belong to other users of activity results.
        if (requestCode != mRequestCode) {
            return;
        }
        // Null data gives a null status, which closes without reward.
        String status = data != null ? data.getStringExtra(RewardedVideoActivity.ENGAGEMENT_STATUS) : null;
        mDelegate.adDidClose(mBridge.getName(), RewardedVideoActivity.REQUEST_STATUS_PARAMETER_FINISHED_VALUE.equals(status));
        // The next ad is requested at once after every close.
        mBridge.requestAd(0);
    }
}
