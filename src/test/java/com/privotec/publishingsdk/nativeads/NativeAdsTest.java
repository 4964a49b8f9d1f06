/*
 * Tests the native-ads service with ads queued on AdLoader: caching, showing in the main layer
 * with a fade, closing, and reporting impressions and clicks to DeltaDNA through the loopback
 * server. It also checks configuration updates after a language change, refresh and pause
 * handling, and failures from incomplete ads or layouts. Each shown ad sits in a wrapper added to
 * the main layer; the wrapper's last child holds the ad's layout as its first child. The delegate
 * records each callback, so a test can compare the order of calls.
 */
package com.privotec.publishingsdk.nativeads;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.deltadna.android.sdk.DDNA;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mpandroid.TestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.NativeAdsDelegate;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {
    final List<String> mCalls = new ArrayList<>();
    /**
     * Every delegate call appends its method name, in call order.
     */
    final NativeAdsDelegate mDelegate = (NativeAdsDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {NativeAdsDelegate.class}, (p, m, a) -> mCalls.add(m.getName()));
    NativeAdsImpl mAds;
    ViewGroup mLayer;

    void launch(String type) {
        TestSupport.launch(true);
        mAds = (NativeAdsImpl) ServiceManager.instance().getNativeAds();
        mAds.setDelegate(type, mDelegate);
        // Shown ads are added to this layer as children.
        mLayer = mAds.mMainLayer;
    }

    /**
     * Advances the main looper by one second of simulated time, so fades and delayed posts finish.
     */
    static void fade() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void serve(String headline, boolean image) {
        // Without an image the drawable is null; with one it is opaque red.
        AdLoader.queueAd(new NativeContentAd(headline, "Body", "Install", image ? new ColorDrawable(0xFFFF0000) : null));
    }

    /** The texts and view kinds of the shown ad's layout, in order. */
    String shown() {
        // The newest wrapper is the layer's last child; its last child holds the ad's layout at
        // index 0. Text views add their text, other views their class name, each followed by a
        // comma.
        ViewGroup w = (ViewGroup) mLayer.getChildAt(mLayer.getChildCount() - 1);
        ViewGroup ad = (ViewGroup) ((ViewGroup) w.getChildAt(w.getChildCount() - 1)).getChildAt(0);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ad.getChildCount(); i++) {
            View v = ad.getChildAt(i);
            s.append(v instanceof TextView ? ((TextView) v).getText() : v.getClass().getSimpleName()).append(',');
        }
        return s.toString();
    }

    @Test
    public void servedAdIsBuiltFromItsLayoutShownLoggedAndClosedByItsCloseView() throws Exception {
        TestSupport.startServer();
        // The remote configuration keeps the shipped deltaDNA section, so events are uploaded to
        // the loopback server.
        String ddna = new JSONObject(Utils.getStringFromAssetsPath(RuntimeEnvironment.getApplication(), "psdk/config.json")).getString("deltaDNA");
        TestSupport.ANSWERS.put("/config", "200 {deltaDNA:" + ddna + "}");
        launch("interstitial");
        // The entity in the headline is shown as a space, giving "Head line".
        serve("Head&nbsp;line", true);
        mAds.cacheAd("interstitial");
        TestSupport.idle();
        assertTrue(mAds.isReady("interstitial"));
        assertTrue(mAds.show("interstitial"));
        fade();
        // Showing consumes the cached ad, so the type is visible but no longer ready.
        assertTrue(mAds.isVisible("interstitial") && !mAds.isReady("interstitial"));
        ViewGroup wrapper = (ViewGroup) mLayer.getChildAt(mLayer.getChildCount() - 1);
        assertEquals(1f, wrapper.getAlpha(), 0f);
        // The wrapper starts with an image view; the ad's box is its second child.
        assertTrue(wrapper.getChildAt(0) instanceof ImageView);
        assertEquals("View,Ad,Head line,ImageView,Body,Install,ImageView,", shown());
        ViewGroup ad = (ViewGroup) ((ViewGroup) wrapper.getChildAt(1)).getChildAt(0);
        // Child 5 is the "Install" text, clicked first; child 6, the last image view, then closes
        // the ad.
        ad.getChildAt(5).performClick();
        ad.getChildAt(6).performClick();
        fade();
        // After the fade the wrapper is gone from the layer.
        assertEquals(-1, mLayer.indexOfChild(wrapper));
        assertFalse(mAds.isVisible("interstitial"));
        assertEquals(Arrays.asList("onAdReady", "onShown", "onClosed"), mCalls);
        String sent = "", shown = "\"interstitial native ads impression\"", clicked = "\"interstitial native ads click\"";
        // Polls up to 50 times, 100 ms apart, uploading each time, until both the impression and
        // the click have reached the server.
        for (int i = 0; i < 50 && !(sent.contains(shown) && sent.contains(clicked)); i++) {
            Thread.sleep(100);
            TestSupport.idle();
            DDNA.inst().upload();
            sent = TestSupport.REQUESTS.toString();
        }
        // Cleared so that later tests don't get this configuration.
        TestSupport.ANSWERS.clear();
        assertTrue(sent.contains(shown) && sent.contains(clicked) && sent.contains("\"provider\":\"admob\""));
    }

    @Test
    public void languageChangeFetchesTheConfigurationThatUpdatesBannersAndAdTypes() throws Exception {
        TestSupport.startServer();
        launch("banners");
        TestSupport.captureOut();
        TestSupport.ANSWERS.put("/config", "200 {banners:{adKey:'b2',alignToTop:true},"
                + "nativeAds:{adTypes:[{type:'banners',adKey:'n2',paths:['psdk/nativeads/interstitial.json']}]}}");
        PSDKBannersServiceWrapper w = new PSDKBannersServiceWrapper();
        // Changing the language fetches the configuration again with lang=fr.
        w.setLanguage("fr");
        AdmobNativeAds banners = mAds.mAdTypes.get("banners");
        // Waits until the banners type has taken adKey n2 and the request with the language has
        // been made.
        for (int i = 0; i < 50 && !(banners.mAdKey.equals("n2") && TestSupport.REQUESTS.toString().contains("/config?lang=fr")); i++) {
            Thread.sleep(100);
            TestSupport.idle();
        }
        TestSupport.ANSWERS.clear();
        // alignToTop comes from the fetched banners section.
        assertTrue(w.isAlignedToTop());
        assertTrue(TestSupport.out().contains("game: PSDKBannersServiceDelegateJni.onBannerConfigurationUpdate()"));
        serve("ad", true);
        mAds.cacheAd("banners");
        TestSupport.idle();
        mAds.show("banners");
        fade();
        mAds.hide("banners");
        // The banners type now uses the interstitial layout from the new paths, which begins with
        // View and Ad.
        assertTrue(shown().startsWith("View,Ad,"));
    }

    @Test
    public void refreshTimerSwapsTheShownAd() throws Exception {
        launch("banners");
        AdmobNativeAds banners = mAds.mAdTypes.get("banners");
        // A refresh time of 1, with the 1500 ms wait below, lets the refresh timer run while the
        // first ad is shown.
        banners.setRefreshTime(1);
        serve("first", true);
        mAds.cacheAd("banners");
        TestSupport.idle();
        mAds.show("banners");
        fade();
        Thread.sleep(1500);
        assertFalse(banners.mShowOnLoad);
        serve("second", true);
        mAds.cacheAd("banners");
        // Waits up to 50 rounds for the refresh to put the second ad in place of the first.
        for (int i = 0; i < 50 && !shown().contains("second"); i++) {
            Thread.sleep(100);
            fade();
        }
        mAds.hide("banners");
        // The banners layout has no close view and no "Ad" label.
        assertEquals("View,ImageView,second,Body,Install,", shown());
    }

    @Test
    public void pauseAndResumeStopAndRestartTheRefreshOfAShownAd() {
        launch("banners");
        AdmobNativeAds banners = mAds.mAdTypes.get("banners");
        serve("first", true);
        mAds.cacheAd("banners");
        TestSupport.idle();
        mAds.show("banners");
        fade();
        // Showing starts the refresh timer; a pause clears it and marks the ads as in the
        // background, and a resume restarts it.
        assertNotNull(banners.mTimer);
        ServiceManager.instance().getAppLifeCycleMgr().onPaused();
        assertTrue(banners.mTimer == null && banners.mIsInBackground);
        ServiceManager.instance().getAppLifeCycleMgr().onResume();
        assertTrue(banners.mTimer != null && !banners.mIsInBackground);
        mAds.hide("banners");
        fade();
        ServiceManager.instance().getAppLifeCycleMgr().onPaused();
        ServiceManager.instance().getAppLifeCycleMgr().onResume();
        // Once hidden, a pause and resume start no timer.
        assertNull(banners.mTimer);
    }

    @Test
    public void failuresAndIncompleteAdsOrLayouts() throws Exception {
        launch("banners");
        // An ad without an image, one without a headline and no ad at all each fail, giving three
        // onAdFailed calls.
        for (String headline : new String[] {"no image", null, "no fill"}) {
            if (!"no fill".equals(headline)) {
                serve(headline, headline == null);
            }
            mAds.cacheAd("banners");
            TestSupport.idle();
        }
        assertFalse(mAds.isReady("banners"));
        // The first two layouts lack a headline or a main image, so those loads fail; the last two
        // load even with an unknown view type, a missing image path or a narrower width. The calls
        // then read five failures followed by two onAdReady.
        AdmobNativeAds ads = new AdmobNativeAds("key", "test", Arrays.asList(
                new JSONObject("{width:100,height:10,views:[{type:'mainImage'},{type:'body'}]}"),
                new JSONObject("{width:100,height:10,views:[{type:'headline'}]}"),
                new JSONObject("{width:100,height:10,views:[{type:'headline'},{type:'mainImage'},{type:'odd'},{path:'none.png'}]}"),
                new JSONObject("{width:50,height:10,views:[{type:'headline'},{type:'mainImage'}]}")),
                ServiceManager.instance().getAppInfo(), mDelegate, mLayer);
        for (int i = 0; i < 4; i++) {
            serve("ad", true);
            ads.loadAd();
            TestSupport.idle();
            assertEquals(i >= 2, ads.isReady());
        }
        assertEquals(Arrays.asList("onAdFailed", "onAdFailed", "onAdFailed", "onAdFailed", "onAdFailed", "onAdReady", "onAdReady"), mCalls);
        int layers = mLayer.getChildCount();
        ads.show();
        // A second show of an ad already shown adds no second wrapper.
        ads.show();
        fade();
        assertTrue(mLayer.getChildCount() == layers + 1 && ads.isReady());
        // Only the headline and main image views appear.
        assertEquals("ad,ImageView,", shown());
        ViewGroup box = (ViewGroup) ((ViewGroup) mLayer.getChildAt(layers)).getChildAt(0);
        // The ad's layout gets the same width as the box around it.
        assertEquals(box.getLayoutParams().width, ((ViewGroup) box.getChildAt(0)).getChildAt(0).getLayoutParams().width);
        ads.hide(true);
        // The layout path can't be read, so the type is dropped and no ad types remain.
        JSONObject missing = new JSONObject("{nativeAds:{adTypes:[{type:'missing',adKey:'k',paths:['none.json']}]}}");
        assertTrue(new NativeAdsImpl(ServiceManager.instance().getAppInfo(), missing, mDelegate, mLayer,
                ServiceManager.instance().getAppLifeCycleMgr()).mAdTypes.isEmpty());
    }
}
