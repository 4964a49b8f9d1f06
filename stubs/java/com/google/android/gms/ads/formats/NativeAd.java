// Stand-in for the AdMob SDK: base of native ads; remembers the loader's listener to report a click as "opened".
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

public abstract class NativeAd {
    private AdListener mAdListener;

    /** Set by the loader that served this ad. */
    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    AdListener getAdListener() {
        return mAdListener;
    }

    public static class Image {
        private final Drawable mDrawable;

        public Image(Drawable drawable) {
            mDrawable = drawable;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }
    }
}
