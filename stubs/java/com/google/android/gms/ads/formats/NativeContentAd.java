// Stand-in for the AdMob SDK: a native content ad made by a run or test and queued with AdLoader.queueAd.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is concrete and publicly constructible here, while in AdMob it is abstract and only
 * the SDK creates instances.
 */
public class NativeContentAd extends NativeAd {
    private final CharSequence mHeadline;
    private final CharSequence mBody;
    private final CharSequence mCallToAction;
    private final List<NativeAd.Image> mImages = new ArrayList<>();

    public NativeContentAd(String headline, String body, String callToAction, Drawable image) {
        mHeadline = headline;
        mBody = body;
        mCallToAction = callToAction;
        if (image != null) {
            mImages.add(new NativeAd.Image(image));
        }
    }

    public CharSequence getHeadline() {
        return mHeadline;
    }

    public CharSequence getBody() {
        return mBody;
    }

    public CharSequence getCallToAction() {
        return mCallToAction;
    }

    public List<NativeAd.Image> getImages() {
        return mImages;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
