// Stand-in for the AdMob SDK: banner view; a load succeeds only after queueFill(), else "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static int sQueuedFills = 0;

    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    /** The next banner load (of any AdView) succeeds. */
    public static synchronized void queueFill() {
        sQueuedFills++;
    }

    private static synchronized boolean takeFill() {
        if (sQueuedFills > 0) {
            sQueuedFills--;
            return true;
        }
        return false;
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Nothing checks the size or ad unit id here; AdMob's loadAd throws IllegalStateException when
     * either is unset.
     */
    public void loadAd(AdRequest request) {
        final boolean filled = takeFill();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener == null) {
                    return;
                }
                if (filled) {
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mAdListener = null;
    }
}
