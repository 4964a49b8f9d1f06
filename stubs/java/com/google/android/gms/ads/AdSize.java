// Stand-in for the AdMob SDK: banner sizes in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);

    private final int mHeight;

    /**
     * This stub takes a height only. AdMob's AdSize takes a width and a height, and BANNER is 320
     * by 50.
     */
    public AdSize(int height) {
        mHeight = height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(mHeight * context.getResources().getDisplayMetrics().density);
    }
}
