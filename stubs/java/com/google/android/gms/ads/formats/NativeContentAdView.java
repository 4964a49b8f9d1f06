// Stand-in for the AdMob SDK: the native content ad's view; a tap on a registered asset view opens the ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

public class NativeContentAdView extends FrameLayout {
    private final List<View> mAssetViews = new ArrayList<>();

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
        mAssetViews.add(view);
    }

    public void setBodyView(View view) {
        mAssetViews.add(view);
    }

    public void setCallToActionView(View view) {
        mAssetViews.add(view);
    }

    public void setImageView(View view) {
        mAssetViews.add(view);
    }

    public void setNativeAd(final NativeAd ad) {
        View.OnClickListener opener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdListener listener = ad.getAdListener();
                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        };
        for (View view : mAssetViews) {
            view.setOnClickListener(opener);
        }
    }

    /** Releases the ad: its asset views no longer open it. */
    public void destroy() {
        for (View view : mAssetViews) {
            view.setOnClickListener(null);
        }
        mAssetViews.clear();
    }
}
