/*
 * Holds the single current instance of the SDK and the services built from a JSON configuration.
 * The static setters store delegates and layouts first; start() then asks the StartupDelegate for
 * the configuration and builds the core helpers (app info, lifecycle manager, time manager,
 * runtime config, analytics). It also builds each optional service whose key is present, with
 * banners also needing a layout and native ads a prior request. Finally, if a URL is configured,
 * it starts a background fetch of the remote configuration, whose result
 * ConfigurationFetcherHelper hands on the main thread to every helper registered with a delegate.
 * Other code reaches the services afterwards through instance() and the getters.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.banners.BannersImpl;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.monetization.LocationMgrImpl;
import com.privotec.publishingsdk.nativeads.NativeAdsImpl;
import com.privotec.publishingsdk.rewardedads.RewardedAdsImpl;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.NativeAds;
import com.privotec.publishingsdk.services.NativeAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAds;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.StartupDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;
import com.privotec.publishingsdk.socialgame.SocialGameServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK: start() builds every service the configuration names, and the static
 * setters hand it the delegates and layouts before that.
 */
public class ServiceManager {
    private static final String TAG = ServiceManager.class.getSimpleName();

    /**
     * Key of the top-level configuration entry that holds the remote configuration URL.
     */
    public static final String CONFIGURATION_URL_KEY = "configurationUrl";

    /**
     * Replaced on every start(); stays null until the first start.
     */
    private static ServiceManager mInstance;
    /**
     * Static, so it applies to every log call; the default VERBOSE lets all SDK lines through.
     */
    private static int mLogLevel = Log.VERBOSE;

    /**
     * These are static so they can be set before start() creates the instance, and a later start
     * reads them again.
     */
    private static ViewGroup mBannersLayout;
    private static BannersDelegate mBannersDelegate;
    /**
     * Set by setNativeAdsDelegateAndLayout and cleared once init has read it.
     */
    private static boolean mNativeAdsRequested;
    private static NativeAdsDelegate mNativeAdsDelegate;
    private static ViewGroup mNativeAdsLayout;
    private static RewardedAdsDelegate mRewardedAdsDelegate;
    private static SocialGameDelegate mSocialGameDelegate;
    private static WebViewDelegate mWebViewDelegate;
    private static LocationMgrDelegate mLocationMgrDelegate;

    /**
     * Kept so that setLanguage can tell whether the language really changed and the next fetch
     * sends it.
     */
    private String mLanguage;
    private String mConfigurationUrl;
    private PublishingSDKAppInfo mAppInfo;
    private AppLifeCycleMgr mAppLifeCycleMgr;
    private PsdkTimeManager mPsdkTimeManager;
    private RuntimeConfig mRuntimeConfig;
    private AnalyticsImpl mAnalytics;
    private Banners mBanners;
    private NativeAds mNativeAds;
    private RewardedAds mRewardedAds;
    private SocialGameService mSocialGameService;
    private LocationMgr mLocationMgr;

    public static ServiceManager instance() {
        return mInstance;
    }

    /**
     * The instance is kept before the services are built, since some of them reach the services
     * built before them through instance().
     */
    public static ServiceManager start(Activity activity, StartupDelegate startupDelegate, String language) {
        // The new instance replaces any earlier one; the earlier services are not stopped here.
        ServiceManager serviceManager = new ServiceManager();
        mInstance = serviceManager;
        JSONObject configuration = startupDelegate.getConfiguration();
        // A null configuration becomes an empty object, so only the core helpers and analytics are
        // built and no fetch starts.
        serviceManager.init(activity, configuration != null ? configuration : new JSONObject(), language);
        return serviceManager;
    }

    private void init(Activity activity, JSONObject configuration, String language) {
        mLanguage = language;
        // Must come before the services are built; otherwise helpers from an earlier start would
        // be cleared along with the new ones, or would keep receiving fetched configurations.
        ConfigurationFetcherHelper.clearFetchers();

        mAppInfo = new PublishingSDKAppInfo(activity);
        mAppLifeCycleMgr = new AppLifeCycleMgr(mAppInfo);
        mPsdkTimeManager = new PsdkTimeManager(mAppInfo, mAppLifeCycleMgr);
        mRuntimeConfig = new RuntimeConfig(configuration);
        mAnalytics = new AnalyticsImpl(mAppInfo, configuration, mAppLifeCycleMgr);

        // Banners need both the configuration key and a layout from setBannersDelegateAndLayout
        // called before start().
        if (configuration.has(BannersImpl.BANNERS_KEY) && mBannersLayout != null) {
            mBanners = new BannersImpl(mAppInfo, configuration, mBannersDelegate, mBannersLayout, mAppLifeCycleMgr);
        }
        // Native ads are built only when setNativeAdsDelegateAndLayout was called since the last
        // start.
        if (configuration.has(NativeAdsImpl.NATIVE_ADS_SERVICE_KEY) && mNativeAdsRequested) {
            mNativeAds = new NativeAdsImpl(mAppInfo, configuration, mNativeAdsDelegate, mNativeAdsLayout, mAppLifeCycleMgr);
        }
        // Native ads are asked for anew before each start.
        mNativeAdsRequested = false;
        // Rewarded ads, social game and locations need only their configuration key; their
        // delegates may still be null.
        if (configuration.has("rewardedAds")) {
            mRewardedAds = new RewardedAdsImpl(mAppInfo, configuration, mRewardedAdsDelegate, mAppLifeCycleMgr);
        }
        if (configuration.has("socialGame")) {
            mSocialGameService = new SocialGameServiceImpl(mAppInfo, mSocialGameDelegate);
        }
        if (configuration.has("locations")) {
            mLocationMgr = new LocationMgrImpl(mAppInfo, configuration, mLocationMgrDelegate, mAppLifeCycleMgr);
        }
        log(Log.DEBUG, TAG, "started - banners " + (mBanners != null) + ", native ads " + (mNativeAds != null)
                + ", rewarded ads " + (mRewardedAds != null) + ", social game " + (mSocialGameService != null)
                + ", locations " + (mLocationMgr != null));

        // Null when the key is absent, which fetchConfiguration treats as nothing to fetch.
        mConfigurationUrl = configuration.optString(CONFIGURATION_URL_KEY, null);
        // Runs after every service is built, so each helper registered with a delegate is in the
        // list before a fetched configuration can arrive.
        fetchConfiguration();
    }

    /**
     * Reads the remote configuration off the main thread; a JSON object answer is handed to the
     * services on the main thread.
     */
    private void fetchConfiguration() {
        if (mConfigurationUrl == null || mConfigurationUrl.isEmpty()) {
            return;
        }
        // Captured now so a later language change does not alter the URL of this request.
        final String language = mLanguage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // A URL with no query gets "?lang=en" appended and one that already has a
                    // query gets "&lang=en"; a null language sends an empty lang value.
                    String url = mConfigurationUrl + (mConfigurationUrl.contains("?") ? "&" : "?")
                            + "lang=" + (language != null ? URLEncoder.encode(language, "UTF-8") : "");
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // A 15-second limit on connecting and another on reading, so a stalled server
                    // ends this thread with an IOException instead of blocking it.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // Any status other than 200 ends the fetch without retrying; the finally block
                    // still disconnects.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        log(Log.ERROR, TAG, "configuration fetch failed - status " + connection.getResponseCode());
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    // Reads the whole body into memory in 4 KB chunks before parsing.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    // The answer must be a JSON object; an array or invalid text throws a
                    // JSONException, which is logged and changes nothing.
                    final JSONObject fetched = new JSONObject(out.toString("UTF-8"));
                    // Posted to the main looper, so helpers and their delegates are updated on the
                    // main thread and not on this worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            log(Log.DEBUG, TAG, "configuration fetched");
                            ConfigurationFetcherHelper.onConfigurationFetched(fetched);
                        }
                    });
                } catch (IOException | JSONException e) {
                    log(Log.ERROR, TAG, "configuration fetch failed - " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * The SDK's own log lines go out only at or above the level set by setLogLevel.
     */
    public static void log(int priority, String tag, String message) {
        // Android priorities rise from VERBOSE to ASSERT, so with the level at WARN a DEBUG line
        // is dropped and an ERROR line is printed.
        if (priority >= mLogLevel) {
            Log.println(priority, tag, message);
        }
    }

    /**
     * Changes a static field, so the level applies to the whole SDK and not only to this instance.
     */
    public void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    public int getLogLevel() {
        return mLogLevel;
    }

    /**
     * A changed language fetches the remote configuration again.
     */
    public void setLanguage(String language) {
        // Null or an unchanged language does nothing; each real change starts a new fetch thread.
        if (language != null && !language.equals(mLanguage)) {
            mLanguage = language;
            fetchConfiguration();
        }
    }

    /**
     * Takes effect only if called before start(), because init reads these fields.
     */
    public static void setBannersDelegateAndLayout(ViewGroup layout, BannersDelegate delegate) {
        mBannersLayout = layout;
        mBannersDelegate = delegate;
    }

    public static void setNativeAdsDelegateAndLayout(NativeAdsDelegate delegate, ViewGroup layout) {
        // Marks native ads as requested for the next start(); init clears the flag again.
        mNativeAdsRequested = true;
        mNativeAdsDelegate = delegate;
        mNativeAdsLayout = layout;
    }

    public static void setRewardedAdsDelegate(RewardedAdsDelegate delegate) {
        mRewardedAdsDelegate = delegate;
    }

    public static void setSocialGameDelegate(SocialGameDelegate delegate) {
        mSocialGameDelegate = delegate;
    }

    public static void setWebViewDelegate(WebViewDelegate delegate) {
        mWebViewDelegate = delegate;
    }

    /**
     * Static, so the delegate can be read even before an instance exists.
     */
    public static WebViewDelegate getWebViewDelegate() {
        return mWebViewDelegate;
    }

    public static void setLocationMgrDelegate(LocationMgrDelegate delegate) {
        mLocationMgrDelegate = delegate;
    }

    public PublishingSDKAppInfo getAppInfo() {
        return mAppInfo;
    }

    public AppLifeCycleMgr getAppLifeCycleMgr() {
        return mAppLifeCycleMgr;
    }

    public PsdkTimeManager getPsdkTimeManager() {
        return mPsdkTimeManager;
    }

    public RuntimeConfig getRuntimeConfig() {
        return mRuntimeConfig;
    }

    /**
     * The same analytics object is returned under both interfaces.
     */
    public Analytics getAnalytics() {
        return mAnalytics;
    }

    public AnalyticsExt getAnalyticsExt() {
        return mAnalytics;
    }

    /**
     * Null when start() did not build this service; the other optional getters behave the same
     * way.
     */
    public Banners getBanners() {
        return mBanners;
    }

    public NativeAds getNativeAds() {
        return mNativeAds;
    }

    public RewardedAds getRewardedAds() {
        return mRewardedAds;
    }

    public SocialGameService getSocialGameService() {
        return mSocialGameService;
    }

    public LocationMgr getLocationMgr() {
        return mLocationMgr;
    }
}
