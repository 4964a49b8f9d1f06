/*
 * Turns one page from the app's assets into an interstitial source. setLocations calls load for
 * each of this source's locations, and load checks on the main looper that the configured page
 * exists, records the location and reports the result. show checks readiness, records the
 * location, creates a WebViewService and opens the page on the UI thread; the service's callbacks
 * come back through the LocationInternalDelegate methods below and are passed on to mDelegate.
 * setDelegate must be called before any load result or callback arrives, since every one of these
 * paths dereferences mDelegate.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Source that shows the page named by its section's "path" (in the app assets) through a new
 * WebViewService each time. A location is loaded when the page exists. The WebViewService reports
 * without location or caller, so those are filled in here before they are passed on.
 */
public class AppShelfImpl extends Source implements LocationInternalDelegate {
    public static final String APPSHELF_SOURCE_NAME = "appshelf";
    private static final String ASSETS_URL = "file:///android_asset/";

    protected PublishingSDKAppInfo mAppInfo;
    protected ConfigurationFetcherHelper mConfiguration;
    protected String mSourceName;
    protected LocationInternalDelegate mDelegate;
    /**
     * Locations whose page check succeeded; load uses the return value of add so that a location
     * already in the set is not reported as loaded again.
     */
    protected Set<String> mLoadedLocations = new HashSet<String>();
    /**
     * Location of the current display, set by show and cleared only in onClosed; the callbacks
     * report this value instead of their location argument.
     */
    protected String mShownLocation;
    /**
     * Replaced by every successful show, so isClosedByBackButton reflects only the latest display.
     */
    protected WebViewService mWebViewService;

    public AppShelfImpl(PublishingSDKAppInfo appInfo, JSONObject config, String sourceName, AppLifeCycleMgr appLifeCycleMgr) {
        super();
        appLifeCycleMgr.register(this);
        mAppInfo = appInfo;
        mSourceName = sourceName;
        // Settings come from the section named by sourceName, so a subclass that passes another
        // name reads its own section.
        mConfiguration = new ConfigurationFetcherHelper(config, sourceName, null);
        mEnabled = true;
    }

    public void setDelegate(LocationInternalDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        super.setLocations(locations);
        // A missing entry for this source's name means nothing is loaded and no result is
        // reported.
        Set<String> sourceLocations = locations.get(mSourceName);
        if (sourceLocations != null) {
            for (String location : sourceLocations) {
                load(location);
            }
        }
    }

    /** Reports the load result on the main looper, a location already loaded only once. */
    protected void load(final String location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Every location of this source reads the same "path" key, so all of them load or
                // fail on the same page.
                String path = mConfiguration.getString("path");
                // A null result from reading the asset counts as a missing page and leads to the
                // failure branch.
                if (path != null && Utils.getStringFromAssetsPath(mAppInfo.getActivity(), path) != null) {
                    if (mLoadedLocations.add(location)) {
                        mDelegate.onLocationLoaded(location, AppShelfImpl.this);
                    }
                } else {
                    // The failure is reported each time and does not remove a location that was
                    // loaded earlier.
                    mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AppShelfImpl.this);
                }
            }
        });
    }

    @Override
    public boolean show(String location) {
        // When the location is not ready, no service is created and mShownLocation keeps its
        // previous value.
        if (!isLocationReady(location)) {
            return false;
        }
        mShownLocation = location;
        // This object is passed as the reporting delegate, so the service's results arrive at the
        // callback methods below.
        mWebViewService = new WebViewService(this, ServiceManager.getWebViewDelegate());
        final Activity activity = mAppInfo.getActivity();
        // The page opens later on the UI thread, so true means the display was scheduled; onShown
        // or onShowFailed report the outcome.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "store" and "openOnNewActivity" (default false) are read from the same section
                // as "path".
                mWebViewService.openWebViewWithUrl(ASSETS_URL + mConfiguration.getString("path"), activity,
                        mConfiguration.getString("store"), mConfiguration.getBool("openOnNewActivity", false));
            }
        });
        return true;
    }

    @Override
    public boolean isLocationReady(String location) {
        return mEnabled && mLoadedLocations.contains(location);
    }

    @Override
    public boolean close() {
        // Closing from code is not supported; this always returns false.
        return false;
    }

    @Override
    public void enable(boolean e) {
        mEnabled = e;
    }

    @Override
    public boolean isClosedByBackButton() {
        // False before the first show, when no service exists yet.
        return mWebViewService != null && mWebViewService.isClosedByBackButton();
    }

    @Override
    public void onLocationLoaded(String location, Object caller) {
        // The caller is replaced with this source so that mDelegate can tell which source
        // reported.
        mDelegate.onLocationLoaded(location, this);
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        mDelegate.onLocationFailed(location, error, this);
    }

    @Override
    public void onShown(String location, Object caller) {
        mDelegate.onShown(mShownLocation, this);
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        mDelegate.onShowFailed(mShownLocation, this);
    }

    @Override
    public void onClosed(String location, Object caller) {
        // The location is copied and cleared before the delegate is called, so a show started from
        // inside the delegate's onClosed keeps its new location.
        String shownLocation = mShownLocation;
        mShownLocation = null;
        mDelegate.onClosed(shownLocation, this);
    }

    @Override
    public void onClicked(String location, Object caller) {
        mDelegate.onClicked(mShownLocation, this);
    }
}
