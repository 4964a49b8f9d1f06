/*
 * Robolectric tests of how PSDKBannersServiceWrapper shows and hides a banner, or instead the
 * native ad cached for "banners", and reports each change to the game. Expected outcomes are read
 * from the game's onBannerShown and onBannerHidden lines in the captured output, filtered by
 * reports. fade idles the looper long enough for native ad transitions to finish. The last test
 * checks the native-ads group stored at first launch and a setting that forces native ads on.
 */
package com.privotec.mpandroid;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.NativeAds;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannersTest {
    /**
     * Common prefix of the game's banner report lines; reports and the expected strings append
     * Shown or Hidden to it.
     */
    static final String GAME = "game: PSDKBannersServiceDelegateJni.onBanner";

    /**
     * One second of looper time, which the tests give each native ad show, hide or swap before
     * checking it.
     */
    static void fade() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void queueNativeAd() {
        // Queues a native content ad for the next native ad load.
        AdLoader.queueAd(new NativeContentAd("head", "body", "go", new ColorDrawable(0xFF00FF00)));
    }

    static String reports() {
        // In multiline mode, removes each line that does not begin with the prefix followed by
        // Shown or Hidden. For example, "x\n" + GAME + "Shown()\n" leaves only the Shown line.
        return TestSupport.out().replaceAll("(?m)^(?!" + GAME + "(Shown|Hidden)).*\n", "");
    }

    @Test
    public void gameShowsAndHidesTheBannerOrTheReadyNativeAd() {
        PSDKBannersServiceWrapper w = null;
        // Both native-ads groups must behave the same when no native ad is cached; capturing after
        // each launch resets what reports() sees.
        for (boolean group : new boolean[] {false, true}) {
            w = TestSupport.launch(group).mBannerService;
            TestSupport.captureOut();
            AdView.queueFill();
            assertTrue(w.show());
            TestSupport.idle();
            assertTrue(ServiceManager.instance().getBanners().isShown());
            w.hide();
            assertFalse(ServiceManager.instance().getBanners().isShown());
            assertEquals(GAME + "Shown()\n" + GAME + "Hidden()\n", reports());
        }
        // Flags and height are read from the wrapper of the second launch.
        assertTrue(w.isBlockingViewNeeded() && w.isActive() && !w.isAlignedToTop() && !w.shouldScaleScene());
        // The height must be 50 times the screen density, within half a pixel.
        assertEquals(50 * w.getDensity(), w.getAdHeight(), 0.5f);
        NativeAds n = ServiceManager.instance().getNativeAds();
        queueNativeAd();
        n.cacheAd("banners");
        TestSupport.idle();
        assertTrue(w.show());
        fade();
        // With a native ad cached, show displays it instead of the banner.
        assertTrue(n.isVisible("banners") && !ServiceManager.instance().getBanners().isShown());
        w.hide();
        fade();
        assertFalse(n.isVisible("banners"));
        // The two reports from the second loop round are still in the capture, so four lines are
        // expected.
        assertEquals(GAME + "Shown()\n" + GAME + "Hidden()\n" + GAME + "Shown()\n" + GAME + "Hidden()\n", reports());
    }

    @Test
    public void nativeAdSwapsWithTheShownBannerWithoutHiddenReport() {
        PSDKBannersServiceWrapper w = TestSupport.launch(true).mBannerService;
        Banners b = ServiceManager.instance().getBanners();
        NativeAds n = ServiceManager.instance().getNativeAds();
        TestSupport.captureOut();
        AdView.queueFill();
        queueNativeAd();
        // A banner fill and a native ad are both queued, and the native ad is the one shown.
        w.show();
        fade();
        assertTrue(n.isVisible("banners") && !b.isShown());
        AdView.queueFill();
        // Caching again with a new banner fill swaps the banner back in.
        n.cacheAd("banners");
        fade();
        assertTrue(b.isShown() && !n.isVisible("banners"));
        // Every swap reports Shown and none reports Hidden.
        assertEquals(GAME + "Shown()\n" + GAME + "Shown()\n" + GAME + "Shown()\n",
                reports());
    }

    @Test
    public void firstLaunchStoresTheGroupAndTheConfigSwitchForcesNativeAds() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The first launch stores the group in the "nativeAds" preferences, and native ads exist
        // exactly when the group is true.
        boolean group = a.getSharedPreferences("nativeAds", 0).getBoolean("nativeAdsABTest", false);
        assertTrue(a.getSharedPreferences("nativeAds", 0).contains("nativeAdsABTest"));
        assertEquals(group, ServiceManager.instance().getNativeAds() != null);
        a.getSharedPreferences("nativeAds", 0).edit().putBoolean("nativeAdsABTest", false).commit();
        // The setting forces native ads on for a launch whose stored group is false, and the
        // stored false is left unchanged.
        TestSupport.WithSettings.SETTINGS.put("disableNativeAdsABTesting", "yes");
        Robolectric.buildActivity(TestSupport.WithSettings.class).setup().windowFocusChanged(true).get();
        TestSupport.WithSettings.SETTINGS.clear();
        assertNotNull(ServiceManager.instance().getNativeAds());
        assertFalse(a.getSharedPreferences("nativeAds", 0).getBoolean("nativeAdsABTest", true));
    }
}
