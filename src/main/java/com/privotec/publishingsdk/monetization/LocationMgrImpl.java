/*
 * Routes requests to show named locations to the ad and promotion sources listed in the
 * "locations" configuration section, where each key is a source name and each value an array of
 * location names. The constructor builds one source for each known name (promotionPage and
 * chartboost share a single fallback source), gives every source the full location map, and sets a
 * first session and a per-session show limit for each source name. show and isLocationReady both
 * go through findSource, which compares the session number from AppLifeCycleMgr and each source's
 * count of shows in this session; onResume clears those counts when a new session or a restart
 * begins. The sources report back through the LocationInternalDelegate methods, and most of these
 * are passed on to the game's delegate.
 */
package com.privotec.publishingsdk.monetization;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.appshelf.AppShelfImpl;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;
import com.privotec.publishingsdk.monetization.nativeads.NativeAdsInterstitialImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PPWithCBFallback;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the sources named in the "locations" section and shows each location through the first
 * source that is ready and within its frequency settings for the current session.
 */
public class LocationMgrImpl extends AppLifeCycleDelegate implements LocationMgr, LocationInternalDelegate {
    private static final String TAG = LocationMgrImpl.class.getSimpleName();
    private static final String LOCATIONS_KEY = "locations";
    /**
     * Used both as a key in the locations section and as the key of the native ads source.
     */
    private static final String NATIVE_ADS_SOURCE_NAME = "nativeAds";

    private LocationMgrDelegate mDelegate;
    private AppLifeCycleMgr mAppLifeCycleMgr;
    /** Source name to source; "promotionPage" and "chartboost" share one PPWithCBFallback. */
    private Map<String, Source> mSources = new LinkedHashMap<String, Source>();
    /**
     * Maps a source name to the location names it serves; names with no known source stay here but
     * never get a source.
     */
    private Map<String, Set<String>> mLocations = new LinkedHashMap<String, Set<String>>();
    /**
     * The source that most recently reported a close; read only by isClosedByBackButton.
     */
    private Source mLastClosedSource;

    public LocationMgrImpl(PublishingSDKAppInfo appInfo, JSONObject config, LocationMgrDelegate delegate, AppLifeCycleMgr appLifeCycleMgr) {
        // Registered first, so lifecycle resumes reach this manager and reset the session counts.
        appLifeCycleMgr.register(this);
        mDelegate = delegate;
        mAppLifeCycleMgr = appLifeCycleMgr;

        JSONObject locationsJson = config.optJSONObject(LOCATIONS_KEY);
        Iterator<String> names = locationsJson.keys();
        while (names.hasNext()) {
            String name = names.next();
            Set<String> locations = new HashSet<String>();
            // A value that is not an array gives an empty set, and duplicate location names
            // collapse into one.
            JSONArray locationsArray = locationsJson.optJSONArray(name);
            for (int i = 0; locationsArray != null && i < locationsArray.length(); i++) {
                locations.add(locationsArray.optString(i));
            }
            mLocations.put(name, locations);
        }

        // Only names present as keys get a source, so sources without configured locations are
        // never built.
        if (mLocations.containsKey(NATIVE_ADS_SOURCE_NAME)) {
            mSources.put(NATIVE_ADS_SOURCE_NAME, new NativeAdsInterstitialImpl(this, appLifeCycleMgr));
        }
        if (mLocations.containsKey(PromotionPageImpl.PROMOTION_PAGE_SOURCE_NAME) || mLocations.containsKey(ChartboostImpl.CHARTBOOST_SOURCE_NAME)) {
            // PPWithCBFallback reads both location sets.
            mLocations.putIfAbsent(PromotionPageImpl.PROMOTION_PAGE_SOURCE_NAME, new HashSet<String>());
            mLocations.putIfAbsent(ChartboostImpl.CHARTBOOST_SOURCE_NAME, new HashSet<String>());
            // Built with both the Chartboost and the promotion page source, which is why both
            // names map to this single object.
            Source ppWithCB = new PPWithCBFallback(appInfo, this, new ChartboostImpl(appInfo, config, appLifeCycleMgr),
                    new PromotionPageImpl(appInfo, config, appLifeCycleMgr));
            mSources.put(PromotionPageImpl.PROMOTION_PAGE_SOURCE_NAME, ppWithCB);
            mSources.put(ChartboostImpl.CHARTBOOST_SOURCE_NAME, ppWithCB);
        }
        if (mLocations.containsKey(AppShelfImpl.APPSHELF_SOURCE_NAME)) {
            AppShelfImpl appShelf = new AppShelfImpl(appInfo, config, AppShelfImpl.APPSHELF_SOURCE_NAME, appLifeCycleMgr);
            appShelf.setDelegate(this);
            mSources.put(AppShelfImpl.APPSHELF_SOURCE_NAME, appShelf);
        }

        // The LinkedHashSet removes the duplicate shared source, so each source receives the
        // location map only once.
        for (Source source : new LinkedHashSet<Source>(mSources.values())) {
            source.setLocations(mLocations);
        }
        // This loop runs per name and not per source, so the shared source is given separate
        // settings under promotionPage and under chartboost.
        for (Map.Entry<String, Source> entry : mSources.entrySet()) {
            // Built with no delegate, so a later fetched configuration does not change these
            // limits.
            ConfigurationFetcherHelper section = new ConfigurationFetcherHelper(config, entry.getKey(), null);
            // The default of 0 allows every session, since session numbers start at 1; with
            // firstDisplayAtSession set to 3, sessions 1 and 2 show nothing from this source.
            entry.getValue().setFirstDisplayAtSession(section.getInt("firstDisplayAtSession", 0), entry.getKey());
            // The default of Integer.MAX_VALUE in effect removes the per-session limit.
            entry.getValue().setConfiguredNumOfAppearancesInSession(section.getInt("numOfAppearancesInSession", Integer.MAX_VALUE), entry.getKey());
        }
    }

    /** The first source that serves the location, is ready and may still show in this session. */
    private Source findSource(String location) {
        // Read once per lookup; it goes up only on a new session or a restart, not on a plain
        // resume.
        int sessionNumber = mAppLifeCycleMgr.getSessionNumber();
        // Candidates keep the insertion order of mSources (nativeAds, then the shared
        // promotion/Chartboost source, then appShelf), and the shared source appears only once.
        Set<Source> candidates = new LinkedHashSet<Source>();
        for (Map.Entry<String, Source> entry : mSources.entrySet()) {
            // Never null here, because every key in mSources was also given a set in mLocations.
            if (mLocations.get(entry.getKey()).contains(location)) {
                candidates.add(entry.getValue());
            }
        }
        for (Source source : candidates) {
            // With a limit of 2 and a count of 2 this source is skipped and the next candidate is
            // tried; if none qualifies the result is null.
            if (source.isLocationReady(location)
                    && sessionNumber >= source.getFirstDisplayAtSession(location)
                    && source.getTotalNumOfAppearancesInSession(location) < source.getConfiguredNumOfAppearancesInSession(location)) {
                return source;
            }
        }
        return null;
    }

    @Override
    public boolean show(String location) {
        Source source = findSource(location);
        // The count rises only when the source reports that it showed, so a failed show does not
        // use up the session limit.
        if (source != null && source.show(location)) {
            source.incrementTotalNumOfAppearancesInSession(location);
            return true;
        }
        // Reached both when no source qualifies and when the chosen source fails to show.
        ServiceManager.log(Log.DEBUG, TAG, "location not shown: " + location);
        return false;
    }

    @Override
    public boolean isLocationReady(String location) {
        // Runs the same checks as show, so true means show would pick a source; that source can
        // still fail to show.
        return findSource(location) != null;
    }

    @Override
    public boolean isClosedByBackButton() {
        // False until some source has reported a close.
        return mLastClosedSource != null && mLastClosedSource.isClosedByBackButton();
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        // Counts are reset for new sessions and restarts only; for the shared source both of its
        // names are reset.
        if (appLifeCycleResumeState != AppLifeCycleResumeState.ALCRS_RESUME) {
            for (Map.Entry<String, Source> entry : mSources.entrySet()) {
                entry.getValue().resetTotalNumOfAppearancesInSession(entry.getKey());
            }
        }
    }

    @Override
    public void onLocationLoaded(String location, Object caller) {
        if (mDelegate != null) {
            // Events are dropped when no location delegate was set before start().
            mDelegate.onLocationLoaded(location);
        }
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        if (mDelegate != null) {
            // The game receives only the numeric code, for example 1001 for
            // PSDK_PROMOTION_PAGE_USED_ERROR.
            mDelegate.onLocationFailed(location, error.getCode());
        }
    }

    @Override
    public void onShown(String location, Object caller) {
        if (mDelegate != null) {
            mDelegate.onShown(location);
        }
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        // A failed show is only logged, and the game's delegate is not told about it.
        ServiceManager.log(Log.ERROR, TAG, "show failed: " + location);
    }

    @Override
    public void onClosed(String location, Object caller) {
        // The caller must be one of this manager's Source objects, or the cast throws.
        mLastClosedSource = (Source) caller;
        if (mDelegate != null) {
            mDelegate.onClosed(location);
        }
    }

    @Override
    public void onClicked(String location, Object caller) {
        // Clicks are only logged and are not passed on to the game's delegate.
        ServiceManager.log(Log.DEBUG, TAG, "clicked: " + location);
    }
}
