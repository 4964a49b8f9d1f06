/*
 * Holds the state that every interstitial source shares: the enabled flag that subclasses read in
 * isLocationReady, the map of locations per source handed in through setLocations, and one set of
 * session counters. Subclasses supply the display behaviour through the abstract members, and
 * callers read and update the counters through the getters and setters.
 */
package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;

import java.util.Map;
import java.util.Set;

/**
 * One provider of interstitial locations. The frequency settings and the appearance count are
 * kept once per source, so the location argument of those members is not used here.
 */
public abstract class Source extends AppLifeCycleDelegate {
    protected boolean mEnabled;
    protected Map<String, Set<String>> mLocations;
    private int mFirstDisplayAtSession = 0;
    /**
     * Starts at Integer.MAX_VALUE rather than 0, so until a configured value is set the stored
     * limit is the largest int.
     */
    private int mConfiguredNumOfAppearancesInSession = Integer.MAX_VALUE;
    private int mTotalNumOfAppearancesInSession = 0;

    /**
     * Returns false when the location cannot be shown; the implementations in this document check
     * isLocationReady first and return false before touching any state.
     */
    public abstract boolean show(String location);

    public abstract boolean isLocationReady(String location);

    public abstract boolean close();

    public abstract void enable(boolean e);

    public abstract boolean isClosedByBackButton();

    public void setLocations(Map<String, Set<String>> locations) {
        // Stored as given, not copied; each subclass looks up only the entry keyed by its own
        // source name.
        mLocations = locations;
    }

    public int getFirstDisplayAtSession(String location) {
        return mFirstDisplayAtSession;
    }

    public int getTotalNumOfAppearancesInSession(String location) {
        return mTotalNumOfAppearancesInSession;
    }

    public int getConfiguredNumOfAppearancesInSession(String location) {
        return mConfiguredNumOfAppearancesInSession;
    }

    public void setFirstDisplayAtSession(int firstDisplayAtSession, String location) {
        mFirstDisplayAtSession = firstDisplayAtSession;
    }

    public void setConfiguredNumOfAppearancesInSession(int configuredNumOfAppearancesInSession, String location) {
        mConfiguredNumOfAppearancesInSession = configuredNumOfAppearancesInSession;
    }

    public void resetTotalNumOfAppearancesInSession(String location) {
        mTotalNumOfAppearancesInSession = 0;
    }

    public void incrementTotalNumOfAppearancesInSession(String location) {
        mTotalNumOfAppearancesInSession++;
    }
}
