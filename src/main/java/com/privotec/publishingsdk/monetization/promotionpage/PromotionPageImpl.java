/*
 * Uses the app shelf page of the "promotionPage" section. show drops a location from the loaded
 * set once a display starts, and onShown reports the location as used after the normal shown
 * report. When any resume state other than ALCRS_RESUME arrives, onResume resets "sessionStart"
 * and loads it again.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.monetization.appshelf.AppShelfImpl;

import java.util.Set;

import org.json.JSONObject;

/**
 * The promotion page: an app shelf page from the "promotionPage" section that each location shows
 * once. Only "sessionStart" is loaded again, at the start of every new session.
 */
public class PromotionPageImpl extends AppShelfImpl {
    public static final String PROMOTION_PAGE_SOURCE_NAME = "promotionPage";
    private static final String SESSION_START_LOCATION = "sessionStart";

    public PromotionPageImpl(PublishingSDKAppInfo appInfo, JSONObject config, AppLifeCycleMgr appLifeCycleMgr) {
        super(appInfo, config, PROMOTION_PAGE_SOURCE_NAME, appLifeCycleMgr);
    }

    @Override
    public boolean show(String location) {
        if (super.show(location)) {
            // After removal, isLocationReady is false and a second show returns false; a later
            // load can report the location again because add succeeds.
            mLoadedLocations.remove(location);
            return true;
        }
        return false;
    }

    @Override
    public void onShown(String location, Object caller) {
        String shownLocation = mShownLocation;
        super.onShown(location, caller);
        // Sent after the shown report, with the location captured before it rather than the
        // callback's argument.
        mDelegate.onLocationFailed(shownLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        Set<String> locations = mLocations.get(PROMOTION_PAGE_SOURCE_NAME);
        // Any state other than ALCRS_RESUME counts as a new session; the location is reset only
        // when this source lists it.
        if (appLifeCycleResumeState != AppLifeCycleResumeState.ALCRS_RESUME && locations != null
                && locations.contains(SESSION_START_LOCATION)) {
            // Removal comes first so that load's add succeeds; the delegate then sees the reset
            // error before the new loaded report.
            mLoadedLocations.remove(SESSION_START_LOCATION);
            mDelegate.onLocationFailed(SESSION_START_LOCATION,
                    PublishingSDKErrors.PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION, this);
            load(SESSION_START_LOCATION);
        }
    }
}
