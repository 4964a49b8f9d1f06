/*
 * Bridges rewarded videos from the Fyber SDK: it starts the SDK, requests videos and launches the
 * video activity when one is ready. init reads the app id, an optional security token and a
 * request code from the configuration. It then builds a FyberDelegate, whose isReady and
 * getAndResetIntent back isAdReady and showAd, and schedules the first request ten seconds later.
 * When no security token is configured, network ids are copied into static fields, and the static
 * returnConfigs methods turn these into maps. requestAd uses mRequestInProgress so only one
 * request is posted at a time, and both requesting and showing run on the UI thread.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.FyberLogger;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FyberBridge extends AdsProviderBridgeImpl {

    /**
     * Used as the activity request code when the configuration gives no requestCode.
     */
    private static final int DEFAULT_REQUEST_CODE = 1000;
    /**
     * Static network ids shared by every instance, written only by updateLocalFyberConfig and read
     * by the returnConfigs methods; they stay null until an init without a security token runs.
     */
    private static String mAdColonyAppId;
    private static String mAdColonyZoneId;
    private static String mUnityAdsZoneId;
    private static String mUnityAdsGameId;
    private static String mVungleApplicationId;
    private static String mFlurryAPIKey;
    private static String mFlurryVideoSpace;
    private static String mInMobiRewardedVideoPropertyId;
    private static String mHyprMxDistributorId;
    private static String mHyprMxPropertyId;

    private FyberDelegate mFyberDelegate;
    private Fyber.Settings mFyberService;
    private Activity mActivity;
    private int mRequestCode;
    /**
     * Boxed flag set before a request is posted and cleared on the UI thread after it is issued;
     * requestAd unboxes it and init sets it, so init must run first.
     */
    private Boolean mRequestInProgress;
    private AdsProviderDelegate mAdsProviderDelegate;

    /**
     * Each returnConfigs method returns an empty map unless every id it needs is non-null, so a
     * partly configured network gets no settings at all.
     */
    public static Map<String, Object> returnConfigsAdColony(){
        HashMap<String, Object> rv = new HashMap<>(2);
        if(null == mAdColonyAppId || null == mAdColonyZoneId){
            return rv;
        }

        rv.put("app.id", mAdColonyAppId);
        rv.put("zone.ids.rewarded.video", mAdColonyZoneId);

        return rv;
    }

    public static Map<String, Object> returnConfigsUnityAds(){
        HashMap<String, Object> rv = new HashMap<>(2);
        if(null == mUnityAdsZoneId || null == mUnityAdsGameId){
            return rv;
        }

        rv.put("game.id.key", mUnityAdsGameId);
        rv.put("zone.id.rewarded.video", mUnityAdsZoneId);

        return rv;
    }


    public static Map<String, Object> returnConfigsVungle(){
        HashMap<String, Object> rv = new HashMap<>(1);

        if(null == mVungleApplicationId){
            return rv;
        }
        rv.put("app.id", mVungleApplicationId);

        return rv;
    }

    public static Map<String, Object> returnConfigsFlurry(){
        HashMap<String, Object> rv = new HashMap<>(2);

        if(null == mFlurryAPIKey || null == mFlurryVideoSpace){
            return rv;
        }
        rv.put("api.key", mFlurryAPIKey);
        rv.put("ad.name.space", mFlurryVideoSpace);

        return rv;
    }

    public static Map<String, Object> returnConfigsInMobi(){
        HashMap<String, Object> rv = new HashMap<>(1);

        if(null == mInMobiRewardedVideoPropertyId){
            return rv;
        }
        rv.put("propertyId-rv", mInMobiRewardedVideoPropertyId);

        return rv;
    }


    public static Map<String, Object> returnConfigsHyperMx(){
        HashMap<String, Object> rv = new HashMap<>(2);

        if(null == mHyprMxDistributorId || null == mHyprMxPropertyId){
            return rv;
        }
        rv.put("distributorId", mHyprMxDistributorId);
        rv.put("propertyId", mHyprMxPropertyId);

        return rv;
    }

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper configuration, Activity activity) {
        // Reset first so the delayed requestAd at the end of init finds it set.
        mRequestInProgress = false;

        String fyberAppId = configuration.getString("fyberAppId");

        String securityToken = configuration.getString("fyberClientSecurityToken");

        mActivity = activity;

        FyberLogger.enableLogging(true);

        // An empty token counts as missing: the network ids are copied into the static fields and
        // null is passed to withSecurityToken.
        if(null == securityToken || securityToken.isEmpty()){
            updateLocalFyberConfig(configuration);
        }

        Fyber service = Fyber.with(fyberAppId, mActivity);
        if (null == securityToken || securityToken.isEmpty()) {
            securityToken = null;
        }
        mFyberService = service.withSecurityToken(securityToken).start();

        mRequestCode = DEFAULT_REQUEST_CODE;

        // A numeric string such as "2001" replaces the default 1000; a non-numeric one makes
        // Integer.parseInt throw NumberFormatException, ending init before the delegate is set.
        String fyberRequestCode = configuration.getString("requestCode");

        if (fyberRequestCode != null && !fyberRequestCode.isEmpty()) {
            mRequestCode = Integer.parseInt(fyberRequestCode);
        }


        mAdsProviderDelegate = delegate;
        mFyberDelegate = new FyberDelegate(delegate, mRequestCode, this);
        // mProviderDelegate is inherited from AdsProviderBridgeImpl and is set to the same
        // FyberDelegate used for readiness and intents.
        mProviderDelegate = mFyberDelegate;

        // The first video request waits 10000 ms on a Timer thread.
        requestAd(10000);
    }

    private void updateLocalFyberConfig(ConfigurationFetcherHelper configuration) {
        mAdColonyAppId = configuration.getString("adColonyApplicationId");
        mAdColonyZoneId = configuration.getString("adColonyZoneId");

        mUnityAdsGameId = configuration.getString("unityAdsGameId");
        mUnityAdsZoneId = configuration.getString("unityAdsZoneId");

        mVungleApplicationId = configuration.getString("vungleApplicationId");

        // The API key comes from the analytics service rather than this configuration, and it
        // keeps its previous value when getAnalyticsExt returns null.
        AnalyticsExt analytics = ServiceManager.instance().getAnalyticsExt();
        if(null != analytics) {
            mFlurryAPIKey = analytics.getFlurryAPIKey();
        }
        mFlurryVideoSpace = configuration.getString("flurryVideoSpace");

        mInMobiRewardedVideoPropertyId = configuration.getString("inMobiRewardedVideoPropertyId");

        mHyprMxPropertyId = configuration.getString("hyprMxPropertyId");
        mHyprMxDistributorId = configuration.getString("hyprMxDistributorId");
    }

    @Override
    public boolean isAdReady() {
        return mFyberDelegate.isReady();
    }

    @Override
    public boolean internalIsAdReady() {
        return isAdReady();
    }


    @Override
    public boolean showAd() {
        boolean rv = false;
        // Readiness here is judged by whether the delegate hands back an intent; true is returned
        // as soon as the launch is posted, before the activity has started.
        final Intent intent = mFyberDelegate.getAndResetIntent();
        if(null != intent){
            rv = true;
            mActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    System.out.println("fyber, showAd");
                    // adWillShow is reported on the UI thread just before the video activity
                    // starts under mRequestCode.
                    mAdsProviderDelegate.adWillShow(getName());
                    mActivity.startActivityForResult(intent, mRequestCode);
                }
            });
        }


        return rv;
    }

    /**
     * Lifecycle events are ignored by this provider.
     */
    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public String getName() {
        return "Fyber";
    }

    /**
     * A delay of 0 requests right away; any other value schedules the request on a new Timer,
     * whose thread ends once the request is made.
     */
    public void requestAd(int delay) {
        if(delay == 0){
            requestAd();
        } else {
            Timer requestTimer = new Timer();
            requestTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requestTimer.cancel();
                    requestAd();
                }
            }, delay);
        }
    }

    private void requestAd(){
        // The unlocked check is a fast path; it is repeated inside the lock so two timer threads
        // cannot both set the flag and post two requests.
        if(false == mRequestInProgress){
            synchronized (this){
                if(mRequestInProgress){
                    return;
                }
                mRequestInProgress = true;
            }
            mActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    System.out.println("fyber, request ad");
                    RewardedVideoRequester.create(mFyberDelegate).notifyUserOnCompletion(false).request(mActivity);
                    System.out.println("fyber, request ad done");
                    // Cleared once the request call returns on the UI thread, so the next
                    // requestAd can post another request.
                    mRequestInProgress = false;
                }
            });
        }
    }
}
