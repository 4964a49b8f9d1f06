/*
 * Combines a promotion page source with a Chartboost fallback behind one Source, so callers see a
 * single location delegate. The constructor makes this object the delegate of both inner sources,
 * and their callbacks are re-sent to the outer delegate with this wrapper as caller. Per-location
 * response flags, built by setLocations, decide when a load or failure is reported and which inner
 * source shows or answers a query. Locations with no flags are handled by Chartboost alone, while
 * flagged ones try the promotion page first and then Chartboost. Until setLocations runs, every
 * location is treated as Chartboost-only.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PPWithCBFallback extends Source implements LocationInternalDelegate{
    private ChartboostImpl mChartboost;
    private PromotionPageImpl mPromotionPage;
    /**
     * Outer delegate; every event reaches it with this wrapper, not the inner source, as caller.
     */
    private LocationInternalDelegate mDelegate;
    private PublishingSDKAppInfo mAppInfo;

    /**
     * Keyed by promotion page location. The first flag says whether the promotion page has
     * reported a load or failure since it last showed there, and the second says the same for
     * Chartboost. A missing key marks a Chartboost-only location.
     */
    private Map<String,Pair<Boolean,Boolean>> mResponseForLocation = new HashMap<String,Pair<Boolean,Boolean>>();
    /**
     * Copied from the inner source in onClosed and cleared at the start of each show.
     */
    private boolean mClosedByBackButton;
    private Map<String, Set<String>> mLocations;

    public PPWithCBFallback(PublishingSDKAppInfo appInfo,LocationInternalDelegate delegate,ChartboostImpl chartboost,PromotionPageImpl promotionPage){
        super();
        mAppInfo = appInfo;
        mPromotionPage = promotionPage;
        mChartboost = chartboost;
        mDelegate = delegate;
        mClosedByBackButton = false;
        // Both inner sources must report to this wrapper, or the flag bookkeeping below never
        // runs.
        mPromotionPage.setDelegate(this);
        mChartboost.setDelegate(this);
    }

    @Override
    public void onLocationLoaded(String location, Object caller) {
        Pair<Boolean,Boolean> response = mResponseForLocation.get(location);
        if(response == null){
            // Chartboost-only location, so the load is passed straight on.
            mDelegate.onLocationLoaded(location,this);
        }
        else{
            boolean ppResponse = response.first;
            boolean cbResponse = response.second;
            // A promotion page load is reported at once, whatever Chartboost has said.
            if(caller.equals(mPromotionPage)){
                ppResponse = true;
                mDelegate.onLocationLoaded(location,this);
            }

            if(caller.equals(mChartboost)){
                cbResponse = true;
                // A Chartboost load is reported only once the promotion page has answered and
                // isn't ready; if it hasn't answered, nothing is sent and its later callback
                // decides. Example: with flags (false,false), Chartboost loads, (false,true) is
                // stored and nothing is sent; a promotion page failure then sees second true and
                // reports a load if Chartboost is ready.
                if(ppResponse) {
                    if (!mPromotionPage.isLocationReady(location)) {
                        mDelegate.onLocationLoaded(location, this);
                    }
                }
            }

            mResponseForLocation.put(location,new Pair<Boolean, Boolean>(ppResponse,cbResponse));
        }

    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        Pair<Boolean,Boolean> response = mResponseForLocation.get(location);

        // Session-reset error: the promotion page flag goes back to false so the location waits on
        // it again, the Chartboost flag is kept, and the failure is forwarded either way.
        if(error.getCode() == PublishingSDKErrors.PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION.getCode()) {
            //this is after session reset, we want to drop promoPage and restart the locs as only cbLocs.
            if (response != null) {
                mResponseForLocation.put(location, new Pair<Boolean, Boolean>(false, response.second));
            }

            mDelegate.onLocationFailed(location, error, this);
        }
        else if(response == null || error.getCode() == PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR.getCode() ||
                error.getCode() == PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR.getCode()){
            // Untracked locations and the two already-used errors are forwarded without touching
            // the flags.
            mDelegate.onLocationFailed(location,error,this);
        }
        else{
            boolean ppResponse = response.first;
            boolean cbResponse = response.second;

            // Each failing source marks itself answered, and once both have, the outcome depends
            // on the other source's readiness. Example: with flags (false,false), Chartboost fails
            // and (false,true) is stored with no call; the promotion page then fails, finds second
            // true and Chartboost not ready, reports failure and stores (true,true).
            if(caller.equals(mPromotionPage)){
                ppResponse = true;
                if(cbResponse){
                    if(mChartboost.isLocationReady(location)){
                        mDelegate.onLocationLoaded(location,this);
                    }
                    else {
                        mDelegate.onLocationFailed(location, error, this);
                    }
                }
            }

            if(caller.equals(mChartboost)){
                cbResponse = true;
                if(ppResponse){
                    if(mPromotionPage.isLocationReady(location)){
                        mDelegate.onLocationLoaded(location,this);
                    }
                    else {
                        mDelegate.onLocationFailed(location, error, this);
                    }
                }

            }

            // Flags are written back as a new Pair because a Pair's fields are final.
            mResponseForLocation.put(location,new Pair<Boolean, Boolean>(ppResponse,cbResponse));
        }


    }

    @Override
    public void onShown(String location, Object caller) {
        // Show, show-failure and click events are passed through unchanged apart from the caller.
        mDelegate.onShown(location,this);
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        mDelegate.onShowFailed(location,this);
    }

    @Override
    public void onClosed(String location, Object caller) {
        // Only a Source caller can report how it was closed; otherwise the previous value stays.
        if(caller instanceof Source) {
            mClosedByBackButton = ((Source)caller).isClosedByBackButton();
        }

        // Forwarded after the flag is captured, so the delegate sees the updated
        // isClosedByBackButton on this wrapper.
        mDelegate.onClosed(location,this);
    }

    @Override
    public void onClicked(String location, Object caller) {
        mDelegate.onClicked(location,this);
    }

    @Override
    public boolean show(String location){
        // Reset so a back-button close from an earlier show is not reported for this one.
        mClosedByBackButton = false;
        boolean retVal = false;
        Pair<Boolean,Boolean> response = mResponseForLocation.get(location);

        if(response == null){
            retVal = mChartboost.show(location);
        }
        else{
            // The promotion page gets the first chance, and Chartboost is tried only if it
            // declines.
            retVal = mPromotionPage.show(location);
            boolean ppResponse = response.first;
            boolean cbResponse = response.second;

            if(retVal == false){
                retVal = mChartboost.show(location);
                if(retVal){
                    // The source that showed has its flag cleared, so its next load or failure
                    // report for this location is awaited again.
                    cbResponse = false;
                }
            }
            else{
                ppResponse = false;
            }

            mResponseForLocation.put(location,new Pair<Boolean, Boolean>(ppResponse,cbResponse));
        }
        return retVal;
    }

    @Override
    public boolean isLocationReady(String location) {
        boolean retVal = false;
        Pair<Boolean,Boolean> response = mResponseForLocation.get(location);

        if(response == null){
            retVal = mChartboost.isLocationReady(location);
        }
        else{
            // A ready promotion page wins. Otherwise Chartboost counts only after the promotion
            // page has answered; while first is false the result stays false even if Chartboost is
            // ready.
            if(mPromotionPage.isLocationReady(location) == true){
                retVal = true;
            }
            else{
                if(response.first == true){
                    retVal = mChartboost.isLocationReady(location);
                }
            }
        }

        return retVal;
    }

    @Override
    public boolean close() {
        // Always reports that nothing was closed; neither inner source is asked.
        return false;
    }

    @Override
    public void enable(boolean e) {
        // Both inner sources are switched together.
        mChartboost.enable(e);
        mPromotionPage.enable(e);
    }

    @Override
    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }

    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        mLocations = locations;
        // Old flags are dropped, so locations missing from the new map become Chartboost-only.
        mResponseForLocation.clear();
        mPromotionPage.setLocations(locations);

        // Both keys must be present: a missing promotionPage set fails in the loop, and a missing
        // chartboost set fails at contains once there is any promotion page location.
        Set<String> cbLoc = locations.get("chartboost");
        Set<String> ppLoc = locations.get("promotionPage");

        // Every promotion page location is added to the Chartboost set so Chartboost can load it
        // as a fallback, and it starts with both flags false.
        for(String location : ppLoc){
            if(!cbLoc.contains(location)){
                cbLoc.add(location);
            }
            mResponseForLocation.put(location,new Pair<Boolean, Boolean>(false,false));
        }

        // Chartboost gets a map holding only its own key, while the promotion page received the
        // whole map above.
        Map<String, Set<String>> cbLocMap = new HashMap<String, Set<String>>();
        cbLocMap.put("chartboost",cbLoc);
        mChartboost.setLocations(cbLocMap);
    }

    @Override
    public int getFirstDisplayAtSession(String location) {
        // Flagged locations read the promotion page's counters, others read Chartboost's.
        Pair<Boolean,Boolean> response = mResponseForLocation.get(location);
        if(response == null){
            return mChartboost.getFirstDisplayAtSession(location);
        }
        return mPromotionPage.getFirstDisplayAtSession(location);
    }

    @Override
    public int getTotalNumOfAppearancesInSession(String location) {
        Pair<Boolean,Boolean> response = mResponseForLocation.get(location);
        if(response == null){
            return mChartboost.getTotalNumOfAppearancesInSession(location);
        }
        return mPromotionPage.getTotalNumOfAppearancesInSession(location);
    }

    @Override
    public int getConfiguredNumOfAppearancesInSession(String location) {
        Pair<Boolean,Boolean> response = mResponseForLocation.get(location);
        if(response == null){
            return mChartboost.getConfiguredNumOfAppearancesInSession(null);
        }
        return mPromotionPage.getConfiguredNumOfAppearancesInSession(null);
    }

    @Override
    public void setFirstDisplayAtSession(int firstDisplayAtSession,String source) {
        // source is either a source key, which picks that inner source directly, or a location
        // name routed like the getters: flagged to the promotion page, unflagged to Chartboost.
        // The inner source receives null as its source.
        if(source.equals("chartboost")) {
            mChartboost.setFirstDisplayAtSession(firstDisplayAtSession, null);
        }
        else if(source.equals("promotionPage")){
            mPromotionPage.setFirstDisplayAtSession(firstDisplayAtSession,null);
        }
        else{
            Pair<Boolean,Boolean> response = mResponseForLocation.get(source);
            if(response == null){
                mChartboost.setFirstDisplayAtSession(firstDisplayAtSession, null);
            }
            else{
                mPromotionPage.setFirstDisplayAtSession(firstDisplayAtSession,null);
            }
        }

    }

    @Override
    public void setConfiguredNumOfAppearancesInSession(
            int configuredNumOfAppearancesInSession,String source) {
        // Same key-or-location routing as setFirstDisplayAtSession.
        if(source.equals("chartboost")) {
            mChartboost.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
        }
        else if(source.equals("promotionPage")){
            mPromotionPage.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
        }
        else{
            Pair<Boolean,Boolean> response = mResponseForLocation.get(source);
            if(response == null){
                mChartboost.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
            }
            else{
                mPromotionPage.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
            }
        }

    }

    @Override
    public void resetTotalNumOfAppearancesInSession(String source) {
        // Same routing, so only one inner source's count is reset per call.
        if(source.equals("chartboost")) {
            mChartboost.resetTotalNumOfAppearancesInSession(null);
        }
        else if(source.equals("promotionPage")){
            mPromotionPage.resetTotalNumOfAppearancesInSession(null);
        }
        else{
            Pair<Boolean,Boolean> response = mResponseForLocation.get(source);
            if(response == null){
                mChartboost.resetTotalNumOfAppearancesInSession(null);
            }
            else{
                mPromotionPage.resetTotalNumOfAppearancesInSession(null);
            }
        }

    }

    @Override
    public void incrementTotalNumOfAppearancesInSession(String source) {
        // Same routing; a name that is neither key nor flagged location, such as "xyz", increments
        // Chartboost's count.
        if(source.equals("chartboost")) {
            mChartboost.incrementTotalNumOfAppearancesInSession(null);
        }
        else if(source.equals("promotionPage")){
            mPromotionPage.incrementTotalNumOfAppearancesInSession(null);
        }
        else{
            Pair<Boolean,Boolean> response = mResponseForLocation.get(source);
            if(response == null){
                mChartboost.incrementTotalNumOfAppearancesInSession(null);
            }
            else{
                mPromotionPage.incrementTotalNumOfAppearancesInSession(null);
            }
        }

    }
}
