/*
 * Adapts the native ads service's "interstitial" ad type to the location-based Source interface.
 * It registers itself as that type's delegate and stays disabled if the service is missing.
 * setLocations records new locations and asks the service to cache an ad for each one. The
 * service's ready and failed callbacks are reported to every recorded location through the
 * location delegate. A successful show remembers its location so that shown, closed and pause
 * events refer to it; after a failure the cache request is retried on a Timer after 30 seconds.
 */
package com.privotec.publishingsdk.monetization.nativeads;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.NativeAds;
import com.privotec.publishingsdk.services.NativeAdsDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NativeAdsInterstitialImpl extends Source implements
        NativeAdsDelegate {

    private final static String TAG = NativeAdsInterstitialImpl.class
            .getSimpleName();
    protected NativeAds mNativeAds;
    protected String mShownLocation;
    protected LocationInternalDelegate mDelegate;
    /**
     * Holds no duplicates; "sessionStart" is kept first.
     */
    protected List<String> mLocations;
    /**
     * One flag shared by every location; isLocationReady ignores its argument.
     */
    protected boolean mAdReady;
    protected Timer mTimer;
    public final static String NATIVE_AD_INTERSTITIAL_SOURCE_NAME = "interstitial";

    public NativeAdsInterstitialImpl(LocationInternalDelegate delegate, AppLifeCycleMgr appLifeCycleMgr) {
        super();
        appLifeCycleMgr.register(this);
        mLocations = new ArrayList<String>();
        mDelegate = delegate;
        mNativeAds = ServiceManager.instance().getNativeAds();
        if(mNativeAds != null) {
            mNativeAds.setDelegate(NATIVE_AD_INTERSTITIAL_SOURCE_NAME, this);
            mEnabled = true;
        } else {
            Log.e(TAG,"native ads service does not exists - source will not be active");
            mEnabled = false;
        }
    }

    @Override
    public boolean show(String location) {
        if (mNativeAds != null && mEnabled) {
            if (mNativeAds
                    .show(NATIVE_AD_INTERSTITIAL_SOURCE_NAME)) {
                mShownLocation = location;
                return true;
            }
        }

        return false;
    }

    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        Set<String> nativeAdsLocations = locations.get("nativeAds");
        if (nativeAdsLocations != null) {
            String camp;
            Iterator<String> i = nativeAdsLocations.iterator();
            while (i.hasNext()) {
                camp = i.next();
                if (mLocations.contains(camp)) {
                    continue;
                }
                if (mNativeAds != null) {
                    mNativeAds
                            .cacheAd(NATIVE_AD_INTERSTITIAL_SOURCE_NAME);
                }
                //this is the camp active by default
                if (camp.equals("sessionStart")) {
                    mLocations.add(0, camp);
                } else {
                    mLocations.add(camp);
                }
            }
        }
        super.setLocations(locations);
    }

    @Override
    public boolean isLocationReady(String location) {
        return mAdReady;
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public void enable(boolean enabled) {
        // Disabling goes through onAdFailed, which reports every location failed and also
        // schedules a cache retry.
        mEnabled = enabled;
        if (!mEnabled) {
            onAdFailed(NATIVE_AD_INTERSTITIAL_SOURCE_NAME);
        }
    }


    @Override
    public boolean isClosedByBackButton() {
        return false;
    }

    @Override
    public void onAdReady(String adType) {
        Iterator<String> i = mLocations.iterator();
        while (i.hasNext()) {
            String location = i.next();
            mDelegate.onLocationLoaded(location, this);
        }
        mAdReady = true;
    }
    @Override
    public void onAdFailed(String adType) {
        Iterator<String> i = mLocations.iterator();
        while (i.hasNext()) {
            String location = i.next();
            mDelegate.onLocationFailed(location,
                    PublishingSDKErrors.PSDK_CORE_BASE_ERROR,
                    this);
        }
        mAdReady = false;

        //scheduling interstitial ad
        if (mNativeAds != null)
            scheduleCacheAd(adType, 30000);
    }

    @Override
    public void onShown(String adType) {
        mDelegate.onShown(mShownLocation, this);
        mDelegate.onLocationFailed(mShownLocation,
                PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
        mAdReady = false;
    }

    @Override
    public void onClosed(String adType) {
        mDelegate.onClosed(mShownLocation, this);
        
        if (mNativeAds != null)
            mNativeAds.cacheAd(NATIVE_AD_INTERSTITIAL_SOURCE_NAME);
        mShownLocation = null;
    }

    /**
     * Cancels any pending retry, so at most one is ever queued. The task runs on the Timer's own
     * background thread; 30000 ms is 30 seconds.
     */
    protected void scheduleCacheAd(String adType, long ms) {
        if (mTimer != null)
            mTimer.cancel();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (mNativeAds != null)
                                    mNativeAds.cacheAd(adType);
                            }
                        },
                ms
        );
    }

    @Override
    public void onPaused() {
        if (mShownLocation != null) {
            if (mNativeAds != null) {
                mNativeAds.hide(NATIVE_AD_INTERSTITIAL_SOURCE_NAME);
            }
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;

        }
    }
}
