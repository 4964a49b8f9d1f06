/*
 * Base for a rewarded-ads provider: subclasses implement init, readiness, showing and getName. As
 * a lifecycle delegate it passes activity results on to mProviderDelegate.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.Intent;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

/**
 * A rewarded-ads provider. Activity results reach the provider's own delegate, which reads the
 * outcome of a shown ad.
 */
public abstract class AdsProviderBridgeImpl extends AppLifeCycleDelegate {
    /**
     * Null until a subclass assigns it; activity results that arrive before then are dropped.
     */
    protected AppLifeCycleDelegate mProviderDelegate;

    public abstract void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper configuration, Activity activity);

    public abstract boolean isAdReady();

    public abstract boolean internalIsAdReady();

    public abstract boolean showAd();

    public abstract String getName();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mProviderDelegate != null) {
            mProviderDelegate.onActivityResult(requestCode, resultCode, data);
        }
    }
}
