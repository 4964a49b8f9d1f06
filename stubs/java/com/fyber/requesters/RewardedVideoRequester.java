// Stand-in for the Fyber SDK: rewarded video requester; an ad is available only once per queueAd(context), else not available.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.AdFormat;
import com.fyber.ads.videos.RewardedVideoActivity;

import java.util.ArrayList;
import java.util.List;

public class RewardedVideoRequester {
    private static final List<Context> sQueuedAds = new ArrayList<>();

    private final RequestCallback mCallback;

    private RewardedVideoRequester(RequestCallback callback) {
        mCallback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    /** The next request made with this context finds an ad. */
    public static synchronized void queueAd(Context context) {
        sQueuedAds.add(context);
    }

    private static synchronized boolean takeAd(Context context) {
        return sQueuedAds.remove(context);
    }

    /**
     * The flag is ignored here; in the Fyber SDK it decides whether the user is notified when a
     * video finishes.
     */
    public RewardedVideoRequester notifyUserOnCompletion(boolean notifyUser) {
        return this;
    }

    public void request(final Context context) {
        final boolean available = takeAd(context);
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
