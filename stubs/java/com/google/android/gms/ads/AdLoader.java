// Stand-in for the AdMob SDK: native content ad loader; serves only ads queued with queueAd(), else "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.LinkedList;

public class AdLoader {
    private static final LinkedList<NativeContentAd> sQueuedAds = new LinkedList<>();

    private NativeContentAd.OnContentAdLoadedListener mContentAdListener;
    private AdListener mAdListener;

    private AdLoader(Builder builder) {
        mContentAdListener = builder.mContentAdListener;
        mAdListener = builder.mAdListener;
    }

    /** Queues one native ad for the next loadAd of any loader (first in, first out). */
    public static void queueAd(NativeContentAd ad) {
        synchronized (sQueuedAds) {
            sQueuedAds.add(ad);
        }
    }

    /**
     * The request is ignored here, while AdMob sends its targeting with the load.
     */
    public void loadAd(AdRequest request) {
        final NativeContentAd ad;
        synchronized (sQueuedAds) {
            ad = sQueuedAds.poll();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ad != null) {
                    ad.setAdListener(mAdListener);
                    if (mContentAdListener != null) {
                        mContentAdListener.onContentAdLoaded(ad);
                    }
                } else if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public static class Builder {
        private NativeContentAd.OnContentAdLoadedListener mContentAdListener;
        private AdListener mAdListener;

        /**
         * Both arguments are ignored here; AdMob loads ads for the given ad unit id.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            mContentAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        /**
         * Dropped here; AdMob applies these options to the ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
