/*
 * Robolectric tests that drive the rewarded-ads service and its Fyber bridge through a launched
 * MainActivity, judging what the game is told by the lines captured from System.out. An ad queued
 * with RewardedVideoRequester.queueAd is handed to the next request. The first test waits for the
 * app's own request, shows the ad and feeds a result back through ShadowActivity. The other two
 * build fresh bridges with init, each reporting to the service manager's rewarded-ads service, to
 * check configuration, request codes and close results.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.requesters.RewardedVideoRequester;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.FyberBridge;
import com.privotec.publishingsdk.services.RewardedAds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import static com.fyber.ads.videos.RewardedVideoActivity.ENGAGEMENT_STATUS;
import static com.fyber.ads.videos.RewardedVideoActivity.REQUEST_STATUS_PARAMETER_ABORTED_VALUE;
import static com.fyber.ads.videos.RewardedVideoActivity.REQUEST_STATUS_PARAMETER_FINISHED_VALUE;
import static com.privotec.mpandroid.TestSupport.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {
    /**
     * Prefix of the game's callback lines; a suffix names the call, so GAME + "IsReady()" matches
     * the line "game: AppRewardedAdsDelegate.nativeAdIsReady()".
     */
    private static final String GAME = "game: AppRewardedAdsDelegate.nativeAd";

    @Test
    public void firstAdAfterTenSecondsIsShownOnceItsResultReachesTheGameAndNoAdIsAskedAgain() throws Exception {
        // Taken before the launch so the elapsed time counts from the app's start; the check below
        // then proves that no ad is ready before 10000 ms.
        long start = System.currentTimeMillis();
        MainActivity activity = TestSupport.launch(false);
        RewardedAds ads = ServiceManager.instance().getRewardedAds();
        RewardedVideoRequester.queueAd(activity);
        TestSupport.captureOut();
        // Polls every 20 ms and idles the main looper so posted callbacks run; the 20000 ms cap
        // ends the loop if no ad comes, and the assertions then fail.
        while (!ads.isAdReady() && System.currentTimeMillis() - start < 20000) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertTrue(out().contains(GAME + "IsReady()"));
        assertTrue(ads.showAd());
        // The first show used the only ready ad, so a second show at once has nothing to play.
        assertFalse(ads.showAd());
        assertTrue(out().contains(GAME + "WillShow()"));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult shown = shadow.getNextStartedActivityForResult();
        // The app's bridge starts the ad with request code 1000; the second test shows that a
        // configured requestCode replaces it.
        assertEquals(1000, shown.requestCode);
        // A finished engagement status makes the game hear DidClose(true); the third test shows
        // that an aborted one gives DidClose(false).
        shadow.receiveResult(shown.intent, Activity.RESULT_OK, new Intent().putExtra(ENGAGEMENT_STATUS, REQUEST_STATUS_PARAMETER_FINISHED_VALUE));
        assertTrue(out().contains(GAME + "DidClose(true)"));
        // Lets the request that follows the close run before the next ad is queued.
        TestSupport.idle();
        // The next ad is asked for at once; none is available, so it is asked for again later.
        long noAd = System.currentTimeMillis();
        // Queued only after that request found nothing, so only a later retry can take it.
        RewardedVideoRequester.queueAd(activity);
        while (!ads.isAdReady() && System.currentTimeMillis() - noAd < 20000) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        // Requiring at least 9000 ms shows the retry comes about as late as the first request did,
        // not at once.
        assertTrue(ads.isAdReady() && System.currentTimeMillis() - noAd >= 9000);
    }

    @Test
    public void initStartsFyberWithTheTokenAndTakesIdsOnlyWithoutIt() throws Exception {
        MainActivity activity = TestSupport.launch(false);
        // An empty token counts as none: Fyber starts with a null token, the AdColony configs stay
        // empty and the Unity map takes the game and zone ids.
        init(activity, "{fyberAppId:a,fyberClientSecurityToken:'',adColonyApplicationId:c,unityAdsGameId:g,unityAdsZoneId:z}");
        assertEquals("a", Fyber.getStartedAppId());
        assertNull(Fyber.getStartedSecurityToken());
        assertTrue(FyberBridge.returnConfigsAdColony().isEmpty());
        Map<String, Object> unity = Map.of("game.id.key", "g", "zone.id.rewarded.video", "z");
        assertEquals(unity, FyberBridge.returnConfigsUnityAds());

        // With a token, the Unity ids x and y are not taken: the map still holds g and z from the
        // first init.
        FyberBridge bridge = init(activity, "{fyberClientSecurityToken:t,requestCode:7,unityAdsGameId:x,unityAdsZoneId:y}");
        assertEquals("t", Fyber.getStartedSecurityToken());
        assertEquals(unity, FyberBridge.returnConfigsUnityAds());
        RewardedVideoRequester.queueAd(activity);
        // The ad queued just before is given to this request once the looper idles.
        bridge.requestAd(0);
        TestSupport.idle();
        assertTrue(bridge.showAd());
        // The configured requestCode 7 replaces the code 1000 the app otherwise uses.
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void noAdOtherRequestCodeAbortedViewAndBadRequestCode() throws Exception {
        MainActivity activity = TestSupport.launch(false);
        FyberBridge bridge = init(activity, "{}");
        TestSupport.captureOut();
        // Nothing is queued, so the request finds no ad and the game hears IsNotReady().
        bridge.requestAd(0);
        TestSupport.idle();
        assertFalse(bridge.isAdReady());
        assertTrue(out().contains(GAME + "IsNotReady()"));

        ShadowActivity shadow = shadowOf(activity);
        // A request code that is not the bridge's is ignored, so no close reaches the game, even
        // with null data.
        shadow.callOnActivityResult(1001, Activity.RESULT_OK, null);
        assertFalse(out().contains("DidClose"));
        shadow.callOnActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra(ENGAGEMENT_STATUS, REQUEST_STATUS_PARAMETER_ABORTED_VALUE));
        assertTrue(out().contains(GAME + "DidClose(false)"));

        // requestCode is parsed as an integer, so a non-numeric value makes init throw.
        assertThrows(NumberFormatException.class, () -> init(activity, "{requestCode:x}"));
    }

    /**
     * Each call builds a new bridge that reports to the same rewarded-ads service the game is
     * watching; the JSON is read leniently, so keys and strings may be unquoted.
     */
    private static FyberBridge init(Activity activity, String json) throws Exception {
        FyberBridge bridge = new FyberBridge();
        AdsProviderDelegate delegate = (AdsProviderDelegate) ServiceManager.instance().getRewardedAds();
        bridge.init(delegate, new ConfigurationFetcherHelper(new JSONObject(json), null, null), activity);
        return bridge;
    }
}
