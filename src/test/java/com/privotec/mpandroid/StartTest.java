/*
 * Checks that a launched MainActivity, once it has window focus, has started the analytics,
 * banners, location, rewarded-ads and native-ads services, with native ads present only for the
 * group stored in the "nativeAds" preferences.
 */
package com.privotec.mpandroid;

import com.privotec.publishingsdk.core.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void windowFocusStartsTheServicesOfTheShippedConfig() {
        // Both groups run in one test; each launch pauses the app launched before it.
        for (boolean group : new boolean[] {true, false}) {
            MainActivity activity = TestSupport.launch(group);
            ServiceManager sm = ServiceManager.instance();
            assertNotNull(sm.getAnalytics());
            assertNotNull(sm.getBanners());
            assertNotNull(sm.getLocationMgr());
            assertNotNull(sm.getRewardedAds());
            assertTrue(activity.getSharedPreferences("nativeAds", 0).contains("nativeAdsABTest"));
            // The default is the opposite of the group, so a missing or wrong value fails.
            assertEquals(group, activity.getSharedPreferences("nativeAds", 0).getBoolean("nativeAdsABTest", !group));
            if (group) {
                assertNotNull(sm.getNativeAds());
            } else {
                assertNull(sm.getNativeAds());
            }
        }
    }
}
