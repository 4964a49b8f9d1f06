// Stand-in for the Chartboost SDK: an interstitial caches only when a run or test queued one for its location; callbacks arrive on the main looper.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Chartboost {
    private static final List<String> sQueued = new ArrayList<String>();
    private static final Set<String> sCached = new HashSet<String>();
    private static ChartboostDelegate sDelegate;
    private static String sShowing;
    private static boolean sStarted;

    /** Nothing caches before the SDK was started with an app id and signature. */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        sStarted = appId != null && appSignature != null;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    /** Run/test hook: the next cache of this location is served. */
    public static void queueInterstitial(String location) {
        sQueued.add(location);
    }

    public static void cacheInterstitial(final String location) {
        // No ad is downloaded, unlike the Chartboost SDK. The outcome depends only on the start
        // state and the queued locations at the time the posted task runs.
        post(new Runnable() {
            @Override
            public void run() {
                if (sStarted && sQueued.remove(location)) {
                    sCached.add(location);
                    sDelegate.didCacheInterstitial(location);
                } else {
                    sDelegate.didFailToLoadInterstitial(location);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return sCached.contains(location);
    }

    public static void showInterstitial(final String location) {
        if (sCached.remove(location)) {
            sShowing = location;
            post(new Runnable() {
                @Override
                public void run() {
                    sDelegate.didDisplayInterstitial(location);
                }
            });
        }
    }

    /** Run/test hook: the user taps the showing interstitial, which opens it and dismisses it. */
    public static void clickInterstitial() {
        final String location = sShowing;
        if (location != null) {
            sShowing = null;
            post(new Runnable() {
                @Override
                public void run() {
                    sDelegate.didClickInterstitial(location);
                    sDelegate.didDismissInterstitial(location);
                }
            });
        }
    }

    /** Dismisses the showing interstitial; false when none is showing. */
    public static boolean onBackPressed() {
        final String location = sShowing;
        if (location == null) {
            return false;
        }
        sShowing = null;
        post(new Runnable() {
            @Override
            public void run() {
                sDelegate.didDismissInterstitial(location);
            }
        });
        return true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
