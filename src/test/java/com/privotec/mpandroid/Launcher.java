/*
 * Launches MainActivity once through Robolectric and prints the native-ads group and the class of
 * each service that ServiceManager created, or "none" for a service it did not create.
 */
package com.privotec.mpandroid;

import android.os.Looper;

import com.privotec.publishingsdk.core.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts MainActivity through create, start, resume and window focus, then
 * prints what started. Run with `mvn test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Runs the work the launch posted, so services created by posted tasks appear in the
        // printout.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceManager sm = ServiceManager.instance();
        System.out.println("started: " + activity.getClass().getName());
        // Prints false both when the group is false and when no group was stored.
        System.out.println("native-ads group: " + activity.getSharedPreferences("nativeAds", 0).getBoolean("nativeAdsABTest", false));
        System.out.println("analytics: " + name(sm.getAnalytics()));
        System.out.println("banners: " + name(sm.getBanners()));
        System.out.println("native ads: " + name(sm.getNativeAds()));
        System.out.println("rewarded ads: " + name(sm.getRewardedAds()));
        System.out.println("social game: " + name(sm.getSocialGameService()));
        System.out.println("location manager: " + name(sm.getLocationMgr()));
    }

    private static String name(Object service) {
        // Prints the simple class name, which shows which implementation was chosen for each
        // service.
        return service == null ? "none" : service.getClass().getSimpleName();
    }
}
