/*
 * Starts Chartboost with the "appId" and "appSignature" of the "chartboost" section and installs a
 * ChartboostDelegate that turns Chartboost's interstitial callbacks into LocationInternalDelegate
 * calls carrying this source. setLocations requests caching for each location, isLocationReady
 * asks Chartboost whether one is cached, and show records the location before displaying it.
 * onBackPressed forwards the back button to Chartboost while a display is open and records whether
 * Chartboost closed it. setDelegate must be called before Chartboost reports anything, since each
 * callback dereferences mDelegate.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Source over Chartboost interstitials: caches every "chartboost" location, and after each display
 * reports the location as used and caches it again.
 */
public class ChartboostImpl extends Source {
    private static final String TAG = ChartboostImpl.class.getSimpleName();
    public static final String CHARTBOOST_SOURCE_NAME = "chartboost";

    private LocationInternalDelegate mDelegate;
    private String mShownLocation;
    /**
     * Set only in onBackPressed, when Chartboost handles the press, and reset by every show.
     */
    private boolean mClosedByBackButton;

    public ChartboostImpl(PublishingSDKAppInfo appInfo, JSONObject config, AppLifeCycleMgr appLifeCycleMgr) {
        super();
        appLifeCycleMgr.register(this);
        ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(config, CHARTBOOST_SOURCE_NAME, null);
        Chartboost.startWithAppId(appInfo.getActivity(), configuration.getString("appId"), configuration.getString("appSignature"));
        // The delegate is set through a static call, so it belongs to the Chartboost SDK as a
        // whole rather than to this instance.
        Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public void didCacheInterstitial(String location) {
                // Called for every cached interstitial, including the new cache requested after
                // each display.
                mDelegate.onLocationLoaded(location, ChartboostImpl.this);
            }

            @Override
            public void didFailToLoadInterstitial(String location) {
                ServiceManager.log(Log.DEBUG, TAG, "no interstitial for location: " + location);
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
            }

            @Override
            public void didDisplayInterstitial(String location) {
                mDelegate.onShown(location, ChartboostImpl.this);
                // The order is fixed: onShown first, then the "used" error, then a new cache
                // request whose success arrives later through didCacheInterstitial.
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR, ChartboostImpl.this);
                Chartboost.cacheInterstitial(location);
            }

            @Override
            public void didDismissInterstitial(String location) {
                // Cleared before the delegate is told, so later back presses are no longer passed
                // to Chartboost.
                mShownLocation = null;
                mDelegate.onClosed(location, ChartboostImpl.this);
            }

            @Override
            public void didClickInterstitial(String location) {
                mDelegate.onClicked(location, ChartboostImpl.this);
            }
        });
        mEnabled = true;
    }

    public void setDelegate(LocationInternalDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        super.setLocations(locations);
        Set<String> cbLocations = locations.get(CHARTBOOST_SOURCE_NAME);
        if (cbLocations != null) {
            for (String location : cbLocations) {
                Chartboost.cacheInterstitial(location);
            }
        }
    }

    @Override
    public boolean show(String location) {
        if (!isLocationReady(location)) {
            return false;
        }
        // Reset here so that a back-button close from an earlier display does not carry over.
        mClosedByBackButton = false;
        mShownLocation = location;
        Chartboost.showInterstitial(location);
        return true;
    }

    @Override
    public boolean isLocationReady(String location) {
        // With the source disabled, a cached interstitial still counts as not ready.
        return mEnabled && Chartboost.hasInterstitial(location);
    }

    @Override
    public boolean close() {
        // Always false; closing from code is not supported.
        return false;
    }

    @Override
    public void enable(boolean e) {
        mEnabled = e;
    }

    @Override
    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }

    @Override
    public boolean onBackPressed() {
        // Chartboost is asked only while a display is open, and true is returned only when it
        // handled the press.
        if (mShownLocation != null && Chartboost.onBackPressed()) {
            mClosedByBackButton = true;
            return true;
        }
        return false;
    }
}
