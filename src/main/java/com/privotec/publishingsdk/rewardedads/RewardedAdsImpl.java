/*
 * Serves the RewardedAds calls through one provider, a FyberBridge. The constructor registers the
 * provider with the lifecycle manager so it gets lifecycle events, then calls init with this
 * object as its AdsProviderDelegate and the "rewardedAds" section. Readiness and show calls go to
 * the provider, and its callbacks reach the RewardedAdsDelegate without the provider name.
 */
package com.privotec.publishingsdk.rewardedads;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.RewardedAds;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;

import org.json.JSONObject;

/**
 * Rewarded video over the "rewardedAds" section, served by Fyber.
 */
public class RewardedAdsImpl extends AppLifeCycleDelegate implements RewardedAds, AdsProviderDelegate {
    private static final String REWARDED_ADS_SERVICE_KEY = "rewardedAds";

    private RewardedAdsDelegate mDelegate;
    private AdsProviderBridgeImpl mProvider;

    public RewardedAdsImpl(PublishingSDKAppInfo appInfo, JSONObject config, RewardedAdsDelegate delegate, AppLifeCycleMgr appLifeCycleMgr) {
        mDelegate = delegate;
        mProvider = new FyberBridge();
        // Registered before init, so the provider is already receiving lifecycle events while it
        // initializes.
        appLifeCycleMgr.register(mProvider);
        mProvider.init(this, new ConfigurationFetcherHelper(config, REWARDED_ADS_SERVICE_KEY, null), appInfo.getActivity());
    }

    @Override
    public boolean isAdReady() {
        return mProvider.isAdReady();
    }

    @Override
    public boolean showAd() {
        return mProvider.showAd();
    }

    @Override
    public void adIsReady(String name) {
        // The provider name is dropped, since only one provider is in use.
        mDelegate.adIsReady();
    }

    @Override
    public void adIsNotReady(String name) {
        mDelegate.adIsNotReady();
    }

    @Override
    public void adWillShow(String name) {
        mDelegate.adWillShow();
    }

    @Override
    public void adDidClose(String name, boolean rewarded) {
        mDelegate.adDidClose(rewarded);
    }
}
