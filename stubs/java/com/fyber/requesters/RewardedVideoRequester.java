// Stand-in for the Fyber SDK: rewarded video requester; an ad is available only once per queueAd(), else not available.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.AdFormat;
import com.fyber.ads.videos.RewardedVideoActivity;

public class RewardedVideoRequester {
    private static int sQueuedAds = 0;
    private static int sRequestCount = 0;

    private final RequestCallback mCallback;

    private RewardedVideoRequester(RequestCallback callback) {
        mCallback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    /** The next request (of any requester) finds an ad. */
    public static synchronized void queueAd() {
        sQueuedAds++;
    }

    public static synchronized int getRequestCount() {
        return sRequestCount;
    }

    private static synchronized boolean takeAd() {
        sRequestCount++;
        if (sQueuedAds > 0) {
            sQueuedAds--;
            return true;
        }
        return false;
    }

    public RewardedVideoRequester notifyUserOnCompletion(boolean notifyUser) {
        return this;
    }

    public void request(final Context context) {
        final boolean available = takeAd();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (available) {
                    mCallback.onAdAvailable(new Intent(context, RewardedVideoActivity.class));
                } else {
                    mCallback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
                }
            }
        });
    }
}
