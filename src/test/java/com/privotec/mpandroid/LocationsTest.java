/*
 * Robolectric tests that launch MainActivity, drive the location manager through show and
 * isLocationReady, and compare the callbacks and engine calls that reach the game with an expected
 * trace. calls() turns the captured output since the previous look into a compact string such as
 * "Shown(levelStart);Closed(levelStart);" and resets the capture, so each assertion covers only
 * what happened after the last one. Sources such as Chartboost interstitials and native ads are
 * filled by queueing ads before the launch, and app shelf web views are driven through their
 * WebViewClient and links.
 */
package com.privotec.mpandroid;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.chartboost.sdk.Chartboost;
import com.deltadna.android.sdk.DDNA;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.appshelf.AppShelfImpl;
import com.privotec.publishingsdk.monetization.appshelf.WebViewActivity;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PPWithCBFallback;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.services.LocationMgr;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.privotec.mpandroid.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The interstitial locations as the game reaches them: the location manager, its sources and the app shelf. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    /**
     * Set by start to the location manager of that launch.
     */
    LocationMgr lm;

    MainActivity start(boolean nativeAds) {
        // Capturing before the launch lets the first calls() include the launch's own location
        // callbacks.
        captureOut();
        MainActivity a = launch(nativeAds);
        lm = ServiceManager.instance().getLocationMgr();
        return a;
    }

    /** The game's location and app shelf calls and the engine's, since the last look. */
    static String calls() {
        // The first pattern keeps only lines starting with "game: Loc", "game: Act", "engine: s"
        // or "engine: p"; the second strips the class and its nativeOn or on prefix, and the
        // engine prefix. For example, "game: X.nativeOnLocationLoaded(moreGames)" becomes
        // "LocationLoaded(moreGames);".
        String s = out().replaceAll("(?m)^(?!game: (Loc|Act)|engine: [sp]).*\n", "").replaceAll("game: \\w+\\.(nativeOn|on)|engine: ", "");
        captureOut();
        return s.replace('\n', ';');
    }

    /**
     * Checks the children of a view before the view itself, so the first match found in
     * depth-first order wins. For example, a search of the decor view for View.class returns its
     * first leaf rather than the decor view.
     */
    static <T extends View> T find(View v, Class<T> c) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) {
                return t;
            }
        }
        return c.isInstance(v) ? c.cast(v) : null;
    }

    /**
     * Returns null once no web view is left in the window, which tests use to confirm a shelf
     * closed.
     */
    static WebView web(android.app.Activity a) {
        return find(a.getWindow().getDecorView(), WebView.class);
    }

    static WebViewClient client(WebView w) {
        return shadowOf(w).getWebViewClient();
    }

    static void assertSized(WebView w) {
        // The shelf must load its bundled page with numeric width and height and the SDK version
        // in the query, and without file access from file URLs.
        assertTrue(shadowOf(w).getLastLoadedUrl().matches("file:///android_asset/psdk/appshelf/index.html\\?width=\\d+&height=\\d+&psdk_version=3.4.99"));
        assertFalse(w.getSettings().getAllowFileAccessFromFileURLs());
    }

    static void idleFor(int s) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test
    public void startReportsEachSourceAfterASessionResetBeforeAnyResponse() {
        start(false);
        // Launching without native ads reports sessionStart as failed with 1003 and then loaded,
        // levelStart as failed with 1000, sessionStart loaded again and moreGames loaded.
        assertEquals("LocationFailed(sessionStart, 1003);LocationLoaded(sessionStart);LocationFailed(levelStart, 1000);"
                + "LocationLoaded(sessionStart);LocationLoaded(moreGames);", calls());
        assertTrue(lm.isLocationReady("sessionStart") && lm.isLocationReady("moreGames"));
        for (String notReady : new String[] {"levelStart", "levelEnd", "unknown"}) {
            assertFalse(lm.isLocationReady(notReady) || lm.show(notReady));
        }
        // Idling adds no callbacks, so the launch trace above is complete.
        idle();
        assertEquals("", calls());
    }

    @Test
    public void pageAndChartboostCountPerSourceAndStartOverEachSession() {
        for (int i = 0; i < 3; i++) {
            // Three interstitials are queued, so the one left over after two shows shows that the
            // location stopped being ready and was not left without ads.
            Chartboost.queueInterstitial("levelStart");
        }
        MainActivity a = start(false);
        calls();
        assertTrue(lm.show("sessionStart"));
        idle();
        WebView w = web(a);
        client(w).onPageFinished(w, "");
        // Once shown, sessionStart is no longer ready within this session.
        assertFalse(lm.isLocationReady("sessionStart"));
        client(w).shouldOverrideUrlLoading(w, "privotec://appshelf?close=1");
        idle();
        assertTrue(lm.show("levelStart"));
        idle();
        // The first levelStart interstitial is closed with the back button, and the second one is
        // closed by a click.
        a.onBackPressed();
        idle();
        assertTrue(lm.show("levelStart"));
        idle();
        Chartboost.clickInterstitial();
        idle();
        String shownAndClosed = "Shown(levelStart);LocationFailed(levelStart, 1002);LocationLoaded(levelStart);Closed(levelStart);setState(";
        // The back button close reports setState(0), and the click close and the shelf link close
        // report setState(1).
        assertEquals("Shown(sessionStart);LocationFailed(sessionStart, 1001);Closed(sessionStart);setState(1);"
                + shownAndClosed + "0);" + shownAndClosed + "1);", calls());
        assertTrue(Chartboost.hasInterstitial("levelStart"));
        assertFalse(lm.isLocationReady("levelStart"));
        a.onPause();
        // A pause longer than 300 s starts a new session, and the session reset restores both
        // locations.
        idleFor(301);
        a.onResume();
        idle();
        assertEquals("LocationFailed(sessionStart, 1003);LocationLoaded(sessionStart);", calls());
        assertTrue(lm.show("levelStart") && lm.show("sessionStart"));
    }

    @Test
    public void promotionLocationFallsBackToChartboostWhenThePageFails() throws Exception {
        start(false);
        ServiceManager sm = ServiceManager.instance();
        JSONObject c = new JSONObject("{chartboost:{appId:a,appSignature:s},promotionPage:{path:none.html}}");
        PPWithCBFallback source = new PPWithCBFallback(sm.getAppInfo(), (LocationInternalDelegate) lm,
                new ChartboostImpl(sm.getAppInfo(), c, sm.getAppLifeCycleMgr()), new PromotionPageImpl(sm.getAppInfo(), c, sm.getAppLifeCycleMgr()));
        Map<String, Set<String>> locations = new HashMap<>();
        locations.put("promotionPage", Collections.singleton("p"));
        locations.put("chartboost", new HashSet<>());
        Chartboost.queueInterstitial("p");
        calls();
        source.setLocations(locations);
        idle();
        assertTrue(source.isLocationReady("p") && source.show("p"));
        idle();
        // After loading and showing, the trace reports p as failed twice, with 1002 and then 1000.
        assertEquals("LocationLoaded(p);Shown(p);LocationFailed(p, 1002);LocationFailed(p, 1000);", calls());
    }

    @Test
    public void nativeInterstitialLoadsShowsClosesAndHidesOnPause() {
        for (int i = 0; i < 3; i++) {
            AdLoader.queueAd(new NativeContentAd("h", "b", "go", new ColorDrawable(0xffff0000)));
        }
        MainActivity a = start(true);
        assertTrue(calls().contains("LocationLoaded(levelEnd)"));
        assertTrue(lm.show("levelEnd"));
        idleFor(1);
        ViewGroup ad = (ViewGroup) find(a.getWindow().getDecorView(), NativeContentAdView.class).getChildAt(0);
        // Clicking the ad view's last child closes the interstitial.
        ad.getChildAt(ad.getChildCount() - 1).performClick();
        idleFor(1);
        assertTrue(lm.show("levelEnd"));
        idleFor(1);
        // The pause closes the second native interstitial, which is still showing.
        a.onPause();
        idleFor(1);
        // Each close reports setState(1), and the location loads again from the next queued ad.
        String shownAndClosed = "Shown(levelEnd);LocationFailed(levelEnd, 1000);Closed(levelEnd);setState(1);LocationLoaded(levelEnd);";
        assertEquals(shownAndClosed + shownAndClosed, calls());
    }

    @Test
    public void nativeInterstitialCachesAgainThirtySecondsAfterAFailure() throws Exception {
        start(true);
        long failedAt = System.nanoTime();
        assertTrue(calls().contains("LocationFailed(levelEnd, 1000)"));
        AdLoader.queueAd(new NativeContentAd("h", "b", "go", new ColorDrawable(0xffff0000)));
        // Polls on the real clock for up to 40 s, because the retry is timed on wall time rather
        // than on looper time.
        while (!lm.isLocationReady("levelEnd") && System.nanoTime() - failedAt < 40_000_000_000L) {
            Thread.sleep(200);
            idle();
        }
        assertTrue(lm.isLocationReady("levelEnd"));
        // The ad queued right after the failure is not used until more than 29 s have passed.
        assertTrue(System.nanoTime() - failedAt > 29_000_000_000L);
    }

    @Test
    public void appShelfInTheActivityOrItsOwnOpensWithItsSizeAndServesItsLinks() throws Exception {
        startServer();
        // A served config and /collect answer let the SDK start, so shelf events can be checked in
        // REQUESTS at the end.
        ANSWERS.put("/config", "200 " + Utils.getStringFromAssetsPath(RuntimeEnvironment.getApplication(), "psdk/config.json"));
        ANSWERS.put("/collect", "200 {}");
        try {
            DDNA.inst().stopSDK();
        } catch (Exception e) {
        }
        MainActivity a = start(false);
        calls();
        assertTrue(lm.show("moreGames"));
        idle();
        WebView w = web(a);
        assertSized(w);
        assertFalse(w.getSettings().getAllowUniversalAccessFromFileURLs());
        client(w).onPageFinished(w, "");
        // Each link is consumed, including an unknown one and a sound path that leaves the shelf
        // folder.
        for (String link : new String[] {"startAnimationEnded", "playSound?soundFile=sounds/click.wav", "playSound?soundFile=../x.wav",
                "unknown", "analytics?event_name=Shelf%20Event&k=v"}) {
            assertTrue(client(w).shouldOverrideUrlLoading(w, "privotec://" + link));
        }
        // Reflection reads the web view's key listener from View's listener holder, so a back key
        // can reach the shelf directly.
        View.OnKeyListener key = ReflectionHelpers.getField(ReflectionHelpers.getField(w, "mListenerInfo"), "mOnKeyListener");
        key.onKey(w, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(web(a));
        // Only the click sound is played; the "../x.wav" request produces no playEffect.
        assertEquals("Shown(moreGames);AppshelfStartAnimationEnded();playEffect(/android_asset/psdk/appshelf/sounds/click.wav);"
                + "Closed(moreGames);setState(0);", calls());

        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = "com.example.game";
        installed.activityInfo.name = "Main";
        // Makes com.example.game resolve as an installed launcher app.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), installed);
        String[] links = {"id=com.example.game&link=x", "id=other&link=https%3A%2F%2Fexample.com%2Fgame", "id=other"};
        // An installed id opens that app, a link opens the decoded URL, and an id alone opens the
        // market page.
        String[] opened = {"component=com.example.game/Main", "https://example.com/game", "market://details?id=other"};
        for (int i = 0; i < 3; i++) {
            lm.show("moreGames");
            idle();
            client(web(a)).shouldOverrideUrlLoading(web(a), "privotec://appshelf?" + links[i]);
            idle();
            assertTrue(shadowOf(a).getNextStartedActivity().toUri(0).contains(opened[i]));
        }
        // Each link closes the shelf with setState(1).
        assertEquals("Closed(moreGames);setState(1);Closed(moreGames);setState(1);Closed(moreGames);setState(1);", calls());

        // the same shelf in its own activity
        ServiceManager sm = ServiceManager.instance();
        // The same page with openOnNewActivity set opens in WebViewActivity instead of the game's
        // window.
        AppShelfImpl shelf = new AppShelfImpl(sm.getAppInfo(), new JSONObject("{appshelf:{path:'psdk/appshelf/index.html',openOnNewActivity:true}}"),
                "appshelf", sm.getAppLifeCycleMgr());
        shelf.setDelegate((LocationInternalDelegate) lm);
        shelf.setLocations(Collections.singletonMap("appshelf", Collections.singleton("moreGames")));
        idle();
        assertTrue(shelf.show("moreGames"));
        idle();
        // Builds the activity from the intent the shelf started, so the test hosts the shelf as it
        // would be shown.
        WebViewActivity shown = Robolectric.buildActivity(WebViewActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        w = web(shown);
        assertSized(w);
        client(w).onPageFinished(w, "");
        for (String link : new String[] {"startAnimationEnded", "analytics?event_name=Own%20Activity", "playSound?soundFile=../x.wav", "playSound?soundFile=sounds/click.wav"}) {
            client(w).shouldOverrideUrlLoading(w, "privotec://" + link);
        }
        shown.onBackPressed();
        idle();
        assertTrue(shown.isFinishing());
        assertTrue(calls().startsWith("LocationLoaded(moreGames);Shown(moreGames);AppshelfStartAnimationEnded();"
                + "playEffect(/android_asset/psdk/appshelf/sounds/click.wav);Closed(moreGames);"));
        // Waits up to about 5 s for the SDK to start, then uploads so the shelf events reach
        // REQUESTS.
        for (int i = 0; i < 100 && !DDNA.inst().started(); i++) {
            Thread.sleep(50);
            idle();
        }
        DDNA.inst().upload();
        // Clearing answers here stops the served config from reaching a later launch.
        ANSWERS.clear();
        for (String event : new String[] {"Shelf Event", "Own Activity", "AppShelf Closed", "Application Shelf - Open App"}) {
            assertTrue(event, REQUESTS.toString().contains("\"eventName\":\"" + event));
        }
    }
}
