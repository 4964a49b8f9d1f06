/*
 * Robolectric tests that launch MainActivity against canned HTTP answers and check which analytics
 * events the DDNA SDK uploads. TestSupport's ANSWERS maps request paths to the status and body to
 * serve, and REQUESTS holds the requests received; reset and clear prepare and empty these around
 * each test. A test launches, waits through waitFor for the SDK or a request, and then reads the
 * uploaded events back through sent and params, which keep forcing uploads until enough matching
 * events appear. serve builds the /config answer from the bundled config asset, and laterLaunch
 * uses it to reach a launch where reporting starts at once.
 */
package com.privotec.mpandroid;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.deltadna.android.sdk.DDNA;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.privotec.mpandroid.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * ANSWERS, REQUESTS and the DDNA instance outlive a single test, so reset and clear bracket each
 * one.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Before
    public void reset() throws Exception {
        // Every test gets a running server, and a 200 answer for /collect lets the SDK's uploads
        // succeed.
        startServer();
        ANSWERS.put("/collect", "200 {}");
        try {
            // The catch ignores any exception from stopping, so the server and answers set above
            // still serve the test.
            DDNA.inst().stopSDK();
        } catch (Exception e) {
        }
    }

    @After
    public void clear() {
        // Dropping the answers keeps a /config served here from reaching the next test's launch.
        ANSWERS.clear();
    }

    /**
     * Polls up to 100 times, 50 ms apart, and idles the main looper after each sleep so posted
     * callbacks can change the condition; this allows about 5 s. The final assert fails the test
     * if the condition is still false, and a condition that is already true returns without
     * sleeping.
     */
    public static void waitFor(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(c.getAsBoolean());
    }

    /** The collected events of this test's user with that name, once at least n have arrived. */
    static List<JSONObject> sent(String name, int n) throws Exception {
        // Rounds run at most 100 times, and the first round does not sleep. Each round forces an
        // upload and then rebuilds the list from all of REQUESTS, so an event seen in an earlier
        // round is not counted twice. After the rounds the list may still hold fewer than n
        // events, and callers check its size.
        List<JSONObject> l = new ArrayList<>();
        for (int t = 0; t < 100 && l.size() < n; t++) {
            Thread.sleep(t > 0 ? 50 : 0);
            DDNA.inst().upload();
            l.clear();
            for (String r : REQUESTS) {
                // A /collect entry's body follows the 8-character path and one separator, so
                // substring(9) yields the JSON; any other request contributes no events.
                JSONArray a = r.startsWith("/collect") ? new JSONObject(r.substring(9)).getJSONArray("eventList") : new JSONArray();
                for (int i = 0; i < a.length(); i++) {
                    // Matching on the current userID keeps out events from the users of earlier
                    // launches and tests.
                    if (a.getJSONObject(i).getString("eventName").equals(name) && a.getJSONObject(i).getString("userID").equals(DDNA.inst().userID())) {
                        l.add(a.getJSONObject(i));
                    }
                }
            }
        }
        return l;
    }

    static JSONObject params(String name) throws Exception {
        // When no event arrived, l.get(-1) throws and fails the test; otherwise the newest
        // matching event's parameters are returned.
        List<JSONObject> l = sent(name, 1);
        return l.get(l.size() - 1).getJSONObject("eventParams");
    }

    static void serve(String key) throws Exception {
        // The bundled asset is the base config, and the deltaDNA key and flushRate are overwritten
        // on it.
        JSONObject config = new JSONObject(Utils.getStringFromAssetsPath(RuntimeEnvironment.getApplication(), "psdk/config.json"));
        config.getJSONObject("deltaDNA").put("key", key).put("flushRate", 600);
        // Adds a native ad type keyed "fetched", which the first test caches to show that fetched
        // ad types take effect; org.json accepts the unquoted keys.
        config.getJSONObject("nativeAds").getJSONArray("adTypes").put(new JSONObject("{type:fetched,adKey:f,paths:['psdk/nativeads/banner.json']}"));
        ANSWERS.put("/config", "200 " + config);
    }

    /** A first launch that wins the lottery (activateUsers 100) keeps the key; the next launch starts at once. */
    static MainActivity laterLaunch() throws Exception {
        serve("dev-environment-key");
        launch(false);
        waitFor(() -> DDNA.inst().started());
        // With /config gone, the second launch can start only from what the first one stored.
        ANSWERS.remove("/config");
        // Stopping makes launch(true) start the SDK again, and the assert after it runs without
        // waiting, so the start has to happen during the launch.
        DDNA.inst().stopSDK();
        MainActivity a = launch(true);
        assertTrue(DDNA.inst().started());
        return a;
    }

    @Test
    public void firstSessionStoresEventsUntilTheFetchedConfigurationStartsReporting() throws Exception {
        // Captures output from this point, so out() below sees only this test's lines.
        captureOut();
        MainActivity a = launch(true);
        // The config request goes out, but no /config answer exists yet, so the SDK must stay
        // stopped while the events are stored.
        waitFor(() -> REQUESTS.toString().contains("/config?lang="));
        assertFalse(DDNA.inst().started());
        serve("dev-environment-key");
        // Changing the language makes a new request with lang=fr, which this time gets the config
        // served above.
        a.mBannerService.setLanguage("fr");
        waitFor(() -> DDNA.inst().started() && REQUESTS.contains("/config?lang=fr\n"));
        // Exactly one Device Info arrives for this user, so the event stored before the start is
        // uploaded once.
        assertEquals(1, sent("Device Info", 1).size());
        assertTrue(out().contains("game: PSDKBannersServiceDelegateJni.onBannerConfigurationUpdate()"));
        a.onPause();
        a.onResume();
        // The pause and resume produce one gameStarted event.
        assertEquals(1, sent("gameStarted", 1).size());
        AdLoader.queueAd(new NativeContentAd("h", "b", "go", new ColorDrawable(0xffff0000)));
        // The "fetched" type that serve added can be cached like any other type.
        ServiceManager.instance().getNativeAds().cacheAd("fetched");
        idle();
        assertTrue(ServiceManager.instance().getNativeAds().isReady("fetched"));
        ANSWERS.remove("/config");
        DDNA.inst().stopSDK();
        launch(false);
        assertTrue(DDNA.inst().started());
        // A relaunch started from the stored key adds a second Device Info for the same user.
        assertEquals(2, sent("Device Info", 2).size());
    }

    @Test
    public void fetchedKeyChangeStopsReportingForGood() throws Exception {
        laterLaunch();
        // A config with a different key is fetched after the language change, and reporting is
        // expected to stop.
        serve("other-key");
        ServiceManager.instance().setLanguage("de");
        waitFor(() -> !DDNA.inst().started());
        // After the stop, logEvent returns false instead of queueing the event.
        assertFalse(ServiceManager.instance().getAnalytics().logEvent(3, "x", null, false));
        ANSWERS.remove("/config");
        launch(false);
        // Even a relaunch without a served config stays stopped, so the stop outlives the process
        // state.
        assertFalse(DDNA.inst().started());
    }

    @Test
    public void eventsOfTheGameTheNativeAdsAndTheAppShelfArrive() throws Exception {
        MainActivity a = laterLaunch();
        ServiceManager sm = ServiceManager.instance();
        a.displayMuteAlert("t", "m", "OK", "help", "never");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AdLoader.queueAd(new NativeContentAd("h", "b", "go", new ColorDrawable(0xffff0000)));
        sm.getNativeAds().cacheAd("banners");
        idle();
        sm.getNativeAds().show("banners");
        // Two seconds of looper time let the native ad show before it is searched for as the
        // layout's last child.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup ad = (ViewGroup) a.getRelativeLayout().getChildAt(a.getRelativeLayout().getChildCount() - 1);
        clickable(ad).performClick();
        sm.getLocationMgr().show("moreGames");
        idle();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        WebView w = (WebView) decor.getChildAt(decor.getChildCount() - 1);
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "privotec://analytics?event_name=shelfTap&n=1");
        // Ninety seconds of looper time pass while the shelf is open, before the close link.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(90));
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "privotec://appshelf?close=1&scroll=2&skinType=s");
        assertEquals("Phone", params("Device Info").get("Device Idiom"));
        assertEquals("OK", params("Mute Alert").get("Button"));
        assertEquals("admob", params("banners native ads impression").get("provider"));
        assertTrue(params("banners native ads click").has("sessionIndex"));
        assertEquals("1", params("shelfTap").get("n"));
        assertEquals("2", params("AppShelf Closed").get("Scroll"));
        JSONObject p = params("Application Shelf Usage / Duration");
        assertTrue(p.has("eventDuration"));
        // The asserted duration floor of 1.5 comes from the looper time idled above.
        assertTrue(Float.parseFloat(p.getString("gameDuration")) >= 1.5f);
        assertEquals("1.0.0", p.get("gldVersion"));
        assertEquals("2.1.0", p.get("ttsdkVersion"));
        assertTrue(p.has("psdkVersion") && p.has("appVersion"));
    }

    /**
     * Searches depth first for the first view that has a click listener. A group that has a
     * listener itself is returned without visiting its children, and the method returns null when
     * nothing below has a listener. For example, a layout whose second child holds the only
     * listener returns that child.
     */
    static View clickable(View v) {
        for (int i = 0; v instanceof ViewGroup && !v.hasOnClickListeners() && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i));
            if (c != null) {
                return c;
            }
        }
        return v.hasOnClickListeners() ? v : null;
    }

    @Test
    public void lifecycleTimedEventsAndAttributionAreSent() throws Exception {
        MainActivity a = laterLaunch();
        ServiceManager sm = ServiceManager.instance();
        // A timed logEvent returns true; endLogEvent returns false for a name that was never
        // started as timed.
        assertTrue(sm.getAnalytics().logEvent(1, "levelPlay", null, true));
        assertFalse(sm.getAnalytics().endLogEvent("neverStarted", null));
        sm.getAnalytics().logEvent(1, "levelDone", null, true);
        // The German default locale uses a decimal comma, so the match at eventDuration checks
        // that the duration is still written as digits, a dot and three decimals.
        Locale.setDefault(Locale.GERMANY);
        assertTrue(sm.getAnalytics().endLogEvent("levelDone", null));
        a.onPause();
        // Pausing and stopping send gameEnded, and its session id is kept for comparison after the
        // resumes.
        a.onStop();
        String session = sent("gameEnded", 1).get(0).getString("sessionID");
        assertTrue(sent("levelPlay", 1).get(0).getJSONObject("eventParams").has("gldVersion"));
        assertEquals(1, sent("levelDone", 1).size());
        assertTrue(params("levelDone").getString("eventDuration").matches("\\d+\\.\\d{3}"));
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(10));
        a.onResume();
        // A 10-second pause resumes into the same session.
        assertEquals(session, sent("gameStarted", 1).get(0).getString("sessionID"));
        a.onPause();
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMinutes(10));
        a.onResume();
        // A 10-minute pause gives the second gameStarted a new session id.
        assertNotEquals(session, sent("gameStarted", 2).get(1).getString("sessionID"));
        sm.getAnalytics().reportAttributionEvent(Map.of("media_source", "fb", "is_fb", "true"));
        // media_source "fb" becomes the channel "FB", and the string "true" of is_fb becomes a
        // boolean.
        assertEquals("FB", params("appsFlyerAttribution").get("acquisitionChannel"));
        assertEquals(true, params("appsFlyerAttribution").get("afAttrIsFacebook"));
    }
}
