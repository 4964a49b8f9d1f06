/*
 * Keeps at most one AdView at a time. show checks for a non-empty ad key and, on the UI thread,
 * creates and loads a view only if none exists; hide removes and destroys the view. The listener
 * compares its own view with mAdView, so late callbacks from a removed view change nothing. The ad
 * key and layout flags are read from the banners section each time they are needed, and pause and
 * resume reach only the current view.
 */
package com.privotec.publishingsdk.banners;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import org.json.JSONObject;

/**
 * AdMob banner in the layout given to ServiceManager, at its top or bottom. Each show loads a
 * new AdView with the current ad key; hide removes it.
 */
public class BannersImpl extends AppLifeCycleDelegate implements Banners, ConfigurationFetcherDelegate {
    private static final String TAG = BannersImpl.class.getSimpleName();

    public static final String BANNERS_KEY = "banners";
    public static final String BANNERS_AD_KEY = "adKey";
    public static final String BANNERS_ALIGN_TO_TOP_KEY = "alignToTop";
    public static final String BANNERS_BLOCKING_VIEW_KEY = "blockingView";
    public static final String BANNERS_SCALE_SCENE_KEY = "scaleScene";

    protected PublishingSDKAppInfo mAppInfo;
    protected BannersDelegate mDelegate;
    protected ViewGroup mLayout;
    protected ConfigurationFetcherHelper mConfiguration;
    protected AdView mAdView;
    /**
     * Set by the current view's first successful load and cleared only by hide.
     */
    protected boolean mShown;

    public BannersImpl(PublishingSDKAppInfo appInfo, JSONObject configuration, BannersDelegate delegate, ViewGroup layout, AppLifeCycleMgr appLifeCycleMgr) {
        mAppInfo = appInfo;
        mDelegate = delegate;
        mLayout = layout;
        mShown = false;
        mConfiguration = new ConfigurationFetcherHelper(configuration, BANNERS_KEY, this);
        appLifeCycleMgr.register(this);
    }

    @Override
    public boolean show() {
        // Returns false without posting anything when the ad key is missing or empty. True means a
        // load was scheduled or a view already exists, not that a banner is visible.
        if (!isActive()) {
            ServiceManager.log(Log.ERROR, TAG, "banners have no ad key - will not show.");
            return false;
        }
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This check runs on the UI thread, so several shows queued before the first
                // runnable runs still create only one view.
                if (mAdView == null) {
                    loadAdView();
                }
            }
        });
        return true;
    }

    private void loadAdView() {
        final AdView adView = new AdView(mAppInfo.getActivity());
        // Stored before loading starts, so the listener's identity check matches this view.
        mAdView = adView;
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(mConfiguration.getString(BANNERS_AD_KEY));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Callbacks of a banner that was hidden meanwhile are ignored.
                if (adView == mAdView && !mShown) {
                    // A later onAdLoaded from the same view does not report shown a second time.
                    mShown = true;
                    ServiceManager.log(Log.DEBUG, TAG, "banner shown");
                    mDelegate.onBannerShown();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failure after the banner has shown is ignored and leaves the view in place. A
                // failure before that removes the view, so the next show starts a new one.
                if (adView == mAdView && !mShown) {
                    ServiceManager.log(Log.DEBUG, TAG, "banner failed to load - " + errorCode);
                    removeAdView();
                    mDelegate.onBannerFailed();
                }
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the banner at the top or bottom edge according to alignToTop, centred
        // horizontally; these rules take effect when mLayout is a RelativeLayout.
        params.addRule(isAlignedToTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mLayout.addView(adView, params);
        // The view is added to the layout before the request starts, so it sits there while the ad
        // loads.
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Expects a non-null mAdView and leaves both the field and the layout empty.
     */
    private void removeAdView() {
        mLayout.removeView(mAdView);
        mAdView.destroy();
        mAdView = null;
    }

    @Override
    public void hide() {
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding with no view does nothing. Removing a view that is still loading voids
                // its pending callbacks, because mAdView no longer matches it.
                if (mAdView != null) {
                    removeAdView();
                    // onBannerHidden is sent only when onBannerShown was sent for the current
                    // view.
                    if (mShown) {
                        mShown = false;
                        mDelegate.onBannerHidden();
                    }
                }
            }
        });
    }

    @Override
    public boolean isShown() {
        // Reads the flag without switching threads, so it can still be true while a hide waits in
        // the UI-thread queue.
        return mShown;
    }

    @Override
    public boolean isBlockingViewNeeded() {
        // Defaults to false when the key is absent, as do alignToTop and scaleScene.
        return mConfiguration.getBool(BANNERS_BLOCKING_VIEW_KEY, false);
    }

    /**
     * The banner's height in pixels.
     */
    @Override
    public float getAdHeight() {
        // Gives the standard banner height converted for this activity's screen density, whether
        // or not a banner is shown; for example, 50 dp is 150 pixels at density 3.
        return AdSize.BANNER.getHeightInPixels(mAppInfo.getActivity());
    }

    @Override
    public boolean isActive() {
        String adKey = mConfiguration.getString(BANNERS_AD_KEY);
        // An empty string counts the same as a missing key.
        return adKey != null && !adKey.isEmpty();
    }

    @Override
    public boolean isAlignedToTop() {
        return mConfiguration.getBool(BANNERS_ALIGN_TO_TOP_KEY, false);
    }

    @Override
    public boolean shouldScaleScene() {
        return mConfiguration.getBool(BANNERS_SCALE_SCENE_KEY, false);
    }

    /**
     * A new ad key applies from the next show.
     */
    @Override
    public void onConfigurationFetched(boolean success) {
        // Only notifies the delegate, whatever the value of success, and a banner already on
        // screen keeps the key it was loaded with.
        mDelegate.onBannerConfigurationUpdate();
    }

    @Override
    public void onPaused() {
        if (mAdView != null) {
            // Does nothing when no view exists, and the same holds for resume.
            mAdView.pause();
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}
