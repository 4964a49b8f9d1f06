/*
 * Loads native content ads through the Google Mobile Ads AdLoader, builds each one into a view
 * tree from JSON layout descriptions given in percentages, queues the results, and shows them one
 * at a time inside a host ViewGroup with fade animations. loadAd issues a request; the loaded
 * callback picks the next layout round-robin, builds and binds the views, appends the ad to mAds
 * and reports to the delegate. show moves the oldest queued ad on screen, hide fades it out and
 * destroys it, and an optional Timer periodically swaps the displayed ad for the next queued one.
 * When the queue is empty, a tick loads a new ad and sets mShowOnLoad so the load callback swaps
 * it in. View changes are posted with runOnUiThread, and impressions and clicks are logged to the
 * shared Analytics service.
 */
package com.privotec.publishingsdk.nativeads;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.NativeAdsDelegate;
import com.privotec.publishingsdk.services.NativeAdsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NativeAdsProvider for the "admob" provider; one instance serves one ad type and owns its queue,
 * displayed ad, loader and refresh timer.
 */
public class AdmobNativeAds implements NativeAdsProvider
{
    private static final String TAG = AdmobNativeAds.class.getSimpleName();
    /**
     * Sent as the "provider" parameter of every event that logAnalytics builds.
     */
    private static final String PROVIDER_NAME = "admob";

    /**
     * Host view that receives each ad's wrapper; when it is null, show still returns true for a
     * non-empty queue but nothing is placed on screen.
     */
    protected ViewGroup mMainLayer;
    protected String mAdType;
    /**
     * Layout descriptions chosen in turn for each loaded ad, using mNextViewIndex as the cursor.
     */
    protected List<JSONObject> mViewJsons;
    protected String mAdKey;
    protected PublishingSDKAppInfo mAppInfo;
    protected NativeAdsDelegate mDelegate;
    /**
     * Set true only at the end of a fade-in and false only at the end of a hide fade-out, so it
     * lags the actual view changes by one animation.
     */
    protected boolean mVisible;
    protected Timer mTimer;
    /**
     * Refresh period in seconds; the constructor's -1 means show starts no timer, since show
     * schedules one only for values above zero.
     */
    protected int mRefreshTime;
    /**
     * Set by a timer tick that found the queue empty, so the next ad that finishes loading is
     * swapped in through refreshAd; show, refreshAd and cancelTimer clear it.
     */
    protected boolean mShowOnLoad;
    /**
     * The ad on screen, already taken out of mAds; null when nothing has been placed or after a
     * hide finishes.
     */
    protected Ad mCurrentAd;
    /**
     * Built ads waiting to be shown, oldest at index 0; loads append to the end and show and
     * refreshAd take from the front.
     */
    protected ArrayList<Ad> mAds;
    /**
     * Built on the first loadAd and reused for later requests; update sets it to null so the next
     * loadAd builds one with the new key and layouts.
     */
    protected AdLoader mAdLoader;
    /**
     * Params of the most recently built ad box; each Ad keeps its own reference in adViewParams,
     * which is what show and refreshAd use.
     */
    protected RelativeLayout.LayoutParams mAdViewParams;
    protected RelativeLayout.LayoutParams mBackgroundViewParams;
    /**
     * Round-robin cursor into mViewJsons; it advances on every loaded ad, including ones later
     * rejected.
     */
    protected int mNextViewIndex;
    /**
     * When true, an ad that loads while mShowOnLoad is set is only queued and not swapped onto the
     * screen.
     */
    protected boolean mIsInBackground;

    private class Rect
    {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * One built ad. adView is the container laid out from the JSON, nested inside
     * nativeContentAdView, which registers the headline, body, image and button views with the
     * SDK; wrapperView is created only at show time and holds the optional background beneath the
     * ad view.
     */
    private class Ad
    {
        protected RelativeLayout wrapperView;
        protected RelativeLayout adView;
        protected NativeContentAdView nativeContentAdView;
        protected TextView headLineView;
        protected TextView bodyView;
        protected Button callToActionView;
        protected ImageView mainImageView;
        protected ImageView backgroundImageView;
        protected ImageView closeButtonView;
        protected RelativeLayout.LayoutParams adViewParams;
        protected RelativeLayout.LayoutParams backgroundViewParams;
    }

    /**
     * Only stores configuration; nothing is requested here, so loadAd must complete at least once
     * before show can succeed.
     */
    public AdmobNativeAds(String adKey, String adType,
                          List<JSONObject> viewJsons, PublishingSDKAppInfo info, NativeAdsDelegate delegate, ViewGroup mainLayer)
    {
        mAdKey = adKey;
        mAppInfo = info;
        mDelegate = delegate;
        mAdType = adType;
        mViewJsons = viewJsons;
        mAds = new ArrayList<>();
        mRefreshTime = -1;
        mShowOnLoad = false;
        mNextViewIndex = 0;
        mMainLayer = mainLayer;
    }

    /**
     * Does nothing; the loader is built lazily by loadAd.
     */
    @Override
    public void init() {

    }

    /**
     * Returns false only when nothing is visible and the queue is empty. It returns true when
     * already visible, when mMainLayer is null, and when the placement is merely posted to the UI
     * thread. Clearing mShowOnLoad stops a pending timer-triggered load from also swapping ads in.
     */
    @Override
    public boolean show()
    {
        boolean result = true;

        if (!mVisible) {
            if (mAds.isEmpty())
            {
                Log.e(TAG, "native ad - " + mAdType + " called to show but is not loaded. Will not display anything.");
                result = false;
            }
            else
            {
                mShowOnLoad = false;

                // The mTimer check keeps repeated show calls from starting a second timer; the
                // timer is started before the ad is even placed.
                if (mRefreshTime > 0 && mTimer == null) {
                    scheduleRefreshTimer();
                }

                if (mMainLayer != null) {
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Showing takes the oldest queued ad off the queue, so each loaded ad
                            // is displayed at most once. The wrapper starts fully transparent and
                            // then fades in. A show whose ad is already placed, or whose queue
                            // is empty by now, places nothing.
                            if (mCurrentAd != null || mAds.isEmpty()) {
                                return;
                            }
                            mCurrentAd = mAds.remove(0);
                            mCurrentAd.wrapperView = new RelativeLayout(mAppInfo.getActivity());
                            mCurrentAd.wrapperView.setAlpha(0);
                            // The wrapper fills the host, and the ad box and background are
                            // positioned inside it by their margins, which were computed from the
                            // screen size.
                            mMainLayer.addView(mCurrentAd.wrapperView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            // The background is added before the ad view so it is drawn beneath
                            // it.
                            if (mCurrentAd.backgroundImageView != null && mCurrentAd.backgroundViewParams != null)
                            {
                                mCurrentAd.wrapperView.addView(mCurrentAd.backgroundImageView, mCurrentAd.backgroundViewParams);
                            }
                            mCurrentAd.wrapperView.addView(mCurrentAd.nativeContentAdView, mCurrentAd.adViewParams);
                            mCurrentAd.wrapperView.animate().alpha(1.0f).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // mVisible becomes true only when the fade-in ends. Until
                                    // then, a second show() call passes the !mVisible check but
                                    // places nothing, and hide() does nothing.
                                    mVisible = true;
                                    mDelegate.onShown(mAdType);
                                    logAnalytics(mAdType + " native ads impression");
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });


                        }
                    });
                }
            }
        }

        return result;
    }

    /**
     * Replaces the displayed ad with the oldest queued one: fades the wrapper out, tears it down,
     * builds a new wrapper for the next ad and fades that in. It does nothing unless an ad is
     * currently placed. Unlike show, it does not call onShown, but it does log an impression for
     * the new ad.
     */
    protected void refreshAd() {
        mShowOnLoad = false;

        if (mCurrentAd != null && mMainLayer != null && mCurrentAd.wrapperView != null) {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "refreshing ad.");

                    mCurrentAd.wrapperView.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Children are detached from the old wrapper before the wrapper leaves
                            // the host, and the old NativeContentAdView is destroyed because it
                            // will not be shown again.
                            mCurrentAd.wrapperView.removeAllViews();
                            mMainLayer.removeView(mCurrentAd.wrapperView);
                            mCurrentAd.nativeContentAdView.destroy();
                            mCurrentAd = mAds.remove(0);
                            mCurrentAd.wrapperView = new RelativeLayout(mAppInfo.getActivity());
                            mCurrentAd.wrapperView.setAlpha(0);
                            mMainLayer.addView(mCurrentAd.wrapperView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            if (mCurrentAd.backgroundImageView != null && mCurrentAd.backgroundViewParams != null)
                            {
                                mCurrentAd.wrapperView.addView(mCurrentAd.backgroundImageView, mCurrentAd.backgroundViewParams);
                            }
                            mCurrentAd.wrapperView.addView(mCurrentAd.nativeContentAdView, mCurrentAd.adViewParams);
                            // This fade-in has no listener of its own, so mVisible and the
                            // delegate are not touched by a refresh.
                            mCurrentAd.wrapperView.animate().alpha(1.0f);
                            logAnalytics(mAdType + " native ads impression");
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });

                }
            });
        }
    }

    /**
     * Always returns true, and does nothing unless mVisible is set. The close button passes false,
     * which leaves the timer running; later ticks then find no current ad, so refreshAd places
     * nothing, although an empty queue still triggers a load.
     */
    @Override
    public boolean hide(final boolean cancelTimer) {
        //remove view from anchor.

        if (mVisible) {
            if (cancelTimer) {
                cancelTimer();
            }
            if (mMainLayer != null && mCurrentAd.wrapperView != null) {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurrentAd != null) {
                            mCurrentAd.wrapperView.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // The torn-down ad is destroyed rather than requeued; only
                                    // after this do mCurrentAd and mVisible reset, and then
                                    // onClosed is sent.
                                    mCurrentAd.wrapperView.removeAllViews();
                                    mMainLayer.removeView(mCurrentAd.wrapperView);
                                    mCurrentAd.nativeContentAdView.destroy();
                                    mCurrentAd = null;
                                    mVisible = false;
                                    mDelegate.onClosed(mAdType);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                        }
                    }
                });
            }
        }

        return  true;
    }

    /**
     * Each call sends one new request on the shared loader; the result arrives later through the
     * content-ad callback or the AdListener, and every failure path in those callbacks except a
     * null layout entry reports onAdFailed.
     */
    @Override
    public void loadAd()
    {
        Log.v(TAG, "sent request to load admob native ad");

        if (mAdLoader == null) {
            mAdLoader = new AdLoader.Builder(mAppInfo.getActivity(), mAdKey)
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                        // With no layouts, the loaded ad is dropped and reported as failed.
                        if (mViewJsons != null && !mViewJsons.isEmpty()) {
                            JSONObject viewJson = null;

                            // Round-robin example with 3 layouts: the cursor goes 0, 1, 2; at 3 it
                            // resets to 0 and picks layout 0, and the increment below leaves it at
                            // 1.
                            if (mNextViewIndex < mViewJsons.size()) {
                                viewJson = mViewJsons.get(mNextViewIndex);
                            } else {
                                viewJson = mViewJsons.get(mNextViewIndex = 0);
                            }

                            mNextViewIndex++;

                            // A null entry in the layout list drops this ad without notifying the
                            // delegate.
                            if (viewJson == null) {
                                Log.e(TAG, "native ad does not contain a view json. will not load ad.");
                            } else {
                                //load font
                                String fontPath = viewJson.optString("font");
                                Typeface typeface = null;
                                if (fontPath != null && !fontPath.isEmpty()) {
                                    typeface = Typeface.createFromAsset(mAppInfo.getActivity().getAssets(), fontPath);
                                }

                                // getRealMetrics gives the full display size, including areas
                                // under the system bars, on API 17 and later; older versions fall
                                // back to getMetrics.
                                DisplayMetrics metrics = new DisplayMetrics();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                                } else {
                                    mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                }

                                //create ad view
                                Ad currentAd = new Ad();
                                currentAd.adView = new RelativeLayout(mAppInfo.getActivity());

                                // The ad box is sized and placed in percent of the screen, with 0
                                // as the default for a missing key. For example, on 1080x1920 with
                                // width 80, height 25, x 10 and y 70, this gives 864x480 at left
                                // 108 and top 1344.
                                mAdViewParams = new RelativeLayout.LayoutParams((int) (metrics.widthPixels * (viewJson.optInt("width", 0) * .01)), (int) (metrics.heightPixels * (viewJson.optInt("height", 0) * .01)));
                                mAdViewParams.leftMargin = (int) (metrics.widthPixels * (viewJson.optInt("x", 0) * .01));
                                mAdViewParams.topMargin = (int) (metrics.heightPixels * (viewJson.optInt("y", 0) * .01));
                                currentAd.adViewParams = mAdViewParams;

                                JSONArray views = viewJson.optJSONArray("views");
                                if (views != null && views.length() > 0) {
                                    for (int i = 0; i < views.length(); i++) {
                                        JSONObject view = views.optJSONObject(i);
                                        if (view != null) {
                                            // Child views are measured in percent of the ad box,
                                            // with size defaulting to 100 (the whole box) and
                                            // position to 0. For example, in an 864x480 box, width
                                            // 50, height 20, x 50 and y 80 give 432x96 at left 432
                                            // and top 384.
                                            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams((int) (mAdViewParams.width * (view.optInt("width", 100) * .01)), (int) (mAdViewParams.height * (view.optInt("height", 100) * .01)));
                                            viewParams.leftMargin = (int) (mAdViewParams.width * (view.optInt("x", 0) * .01));
                                            viewParams.topMargin = (int) (mAdViewParams.height * (view.optInt("y", 0) * .01));

                                            //create image
                                            Drawable dImage = null;
                                            // The image is loaded from the app assets; if loading
                                            // fails, the error is logged and the view is still
                                            // built without it.
                                            String path = view.optString("path");
                                            if (path != null && !path.isEmpty()) {
                                                dImage = Utils.getDrawableFromAssetsPath(mAppInfo.getActivity(), path);
                                                if (dImage == null) {
                                                    Log.e(TAG, "failed to load image from path - " + path);
                                                }
                                            }

                                            String textColor = view.optString("textColor");
                                            String color = view.optString("color");
                                            // Alpha defaults to 1.0 and is used only by the plain
                                            // colour views in the untyped branch below.
                                            float alpha = (float) view.optDouble("alpha", 1.0);

                                            //make sure it is a valid type
                                            String type = view.optString("type");
                                            if (type != null && !type.isEmpty()) {
                                                // The headline starts bold, black, size 50 and
                                                // single-line; a JSON font then replaces that
                                                // typeface, and a textColor that Color.parseColor
                                                // cannot read throws IllegalArgumentException out of
                                                // this callback.
                                                if (type.equals("headline")) {
                                                    currentAd.headLineView = new AutoResizeTextView(mAppInfo.getActivity());
                                                    currentAd.headLineView.setTypeface(currentAd.headLineView.getTypeface(), Typeface.BOLD);
                                                    currentAd.headLineView.setAlpha(1);
                                                    currentAd.headLineView.setTextColor(Color.BLACK);
                                                    currentAd.headLineView.setTextSize(50f);
                                                    currentAd.headLineView.setMaxLines(1);
                                                    currentAd.headLineView.setGravity(Gravity.LEFT);

                                                    if (typeface != null) {
                                                        currentAd.headLineView.setTypeface(typeface);
                                                    }

                                                    if (textColor != null && !textColor.isEmpty()) {
                                                        currentAd.headLineView.setTextColor(Color.parseColor(textColor));
                                                    }

                                                    currentAd.adView.addView(currentAd.headLineView, viewParams);
                                                } else if (type.equals("body")) {
                                                    // The body view defaults to black text and allows
                                                    // two lines; its text is filled later from the ad's
                                                    // body, if one is returned.
                                                    currentAd.bodyView = new AutoResizeTextView(mAppInfo.getActivity());

                                                    if (typeface != null) {
                                                        currentAd.bodyView.setTypeface(typeface);
                                                    }

                                                    currentAd.bodyView.setTextColor(Color.BLACK);

                                                    if (textColor != null && !textColor.isEmpty()) {
                                                        currentAd.bodyView.setTextColor(Color.parseColor(textColor));
                                                    }

                                                    currentAd.bodyView.setAlpha(1);
                                                    currentAd.bodyView.setMaxLines(2);

                                                    currentAd.adView.addView(currentAd.bodyView, viewParams);
                                                } else if (type.equals("mainImage")) {
                                                    // The drawable comes later from the ad's first
                                                    // image; keepAspectRatio chooses FIT_CENTER over the
                                                    // default FIT_XY stretch.
                                                    currentAd.mainImageView = new ImageView(mAppInfo.getActivity());
                                                    currentAd.mainImageView.setScaleType(view.optBoolean("keepAspectRatio", false) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
                                                    currentAd.adView.addView(currentAd.mainImageView, viewParams);
                                                } else if (type.equals("button")) {
                                                    // The button's image from "path" becomes its
                                                    // background, and its label is filled later from the
                                                    // ad's call-to-action text.
                                                    currentAd.callToActionView = new AutoResizeButtonView(mAppInfo.getActivity());
                                                    currentAd.callToActionView.setGravity(Gravity.CENTER);

                                                    if (dImage != null) {
                                                        currentAd.callToActionView.setBackground(dImage);
                                                    }

                                                    if (typeface != null) {
                                                        currentAd.callToActionView.setTypeface(typeface);
                                                    }

                                                    if (textColor != null && !textColor.isEmpty()) {
                                                        currentAd.callToActionView.setTextColor(Color.parseColor(textColor));
                                                    }

                                                    currentAd.callToActionView.setTextSize(50f);
                                                    currentAd.callToActionView.setMaxLines(1);

                                                    currentAd.adView.addView(currentAd.callToActionView, viewParams);
                                                } else if (type.equals("close")) {
                                                    // Clicking the close image hides the ad but passes
                                                    // false, so the refresh timer is not cancelled.
                                                    currentAd.closeButtonView = new ImageView(mAppInfo.getActivity());
                                                    currentAd.closeButtonView.setScaleType(view.optBoolean("keepAspectRatio", false) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
                                                    currentAd.closeButtonView.setClickable(true);
                                                    currentAd.closeButtonView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            hide(false);
                                                        }
                                                    });

                                                    if (path != null && dImage != null) {
                                                        currentAd.closeButtonView.setImageDrawable(dImage);
                                                    }

                                                    currentAd.adView.addView(currentAd.closeButtonView, viewParams);
                                                } else if (type.equals("text")) {
                                                    // Static text taken from the JSON "string" key, with
                                                    // a fallback message when the key is missing.
                                                    TextView textView = new TextView(mAppInfo.getActivity());
                                                    textView.setText(view.optString("string", "This text was not intiated correctly."));

                                                    if (typeface != null) {
                                                        textView.setTypeface(typeface);
                                                    }

                                                    currentAd.adView.addView(textView, viewParams);
                                                } else if (type.equals("background")) {
                                                    if (dImage != null) {
                                                        currentAd.backgroundImageView = new ImageView(mAppInfo.getActivity());
                                                        currentAd.backgroundImageView.setImageDrawable(dImage);
                                                        currentAd.backgroundImageView.setScaleType(view.optBoolean("keepAspectRatio", false) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);

                                                        // Background params are screen-relative like the ad
                                                        // box, and each ad keeps its own, as it keeps its box.
                                                        mBackgroundViewParams = new RelativeLayout.LayoutParams((int) (metrics.widthPixels * (view.optInt("width", 0) * .01)), (int) (metrics.heightPixels * (view.optInt("height", 0) * .01)));
                                                        mBackgroundViewParams.leftMargin = (int) (metrics.widthPixels * (view.optInt("x", 0) * .01));
                                                        mBackgroundViewParams.topMargin = (int) (metrics.heightPixels * (view.optInt("y", 0) * .01));
                                                        currentAd.backgroundViewParams = mBackgroundViewParams;
                                                    }
                                                } else {
                                                    Log.e(TAG, "cannot identify type - " + type + ". view will not be created.");
                                                }
                                            } else {
                                                // Untyped entries become an image if one loaded,
                                                // otherwise a solid colour with the given alpha if
                                                // "color" is set, and nothing at all if neither is
                                                // present.
                                                if (dImage != null) {
                                                    ImageView imageView = new ImageView(mAppInfo.getActivity());
                                                    imageView.setImageDrawable(dImage);
                                                    imageView.setScaleType(view.optBoolean("keepAspectRatio", false) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
                                                    currentAd.adView.addView(imageView, viewParams);
                                                } else if (color != null && !color.isEmpty()) {
                                                    View v = new View(mAppInfo.getActivity());
                                                    v.setBackgroundColor(Color.parseColor(color));
                                                    v.setAlpha(alpha);
                                                    currentAd.adView.addView(v, viewParams);
                                                }
                                            }
                                        }
                                    }
                                }

                                // An ad is kept only if its layout defined both a headline and a
                                // main image, because the fields below are filled from those two
                                // views. Body, button, close and background are optional. Else the
                                // delegate is told it failed.
                                if (currentAd == null || currentAd.adView == null || currentAd.headLineView == null || currentAd.mainImageView == null) {
                                    Log.e(TAG, "ad loaded but required elements do not appear in view json. will not continue to load ad for it.");
                                    mDelegate.onAdFailed(mAdType);
                                } else {
                                    // The SDK view that wraps adView; the text and image views are
                                    // registered on it before setNativeAd so the SDK can track
                                    // them.
                                    currentAd.nativeContentAdView = new NativeContentAdView(mAppInfo.getActivity());

                                    // Only the first returned image is used. If the image or the
                                    // headline is missing, the built views are discarded and the
                                    // load is reported as failed.
                                    if (nativeContentAd.getImages() != null && nativeContentAd.getImages().size() > 0) {
                                        currentAd.mainImageView.setImageDrawable(nativeContentAd.getImages().get(0).getDrawable());
                                        currentAd.nativeContentAdView.setImageView(currentAd.mainImageView);

                                        if (nativeContentAd.getHeadline() != null) {
                                            // Any "&nbsp;" entity in the returned text is shown as
                                            // a plain space.
                                            currentAd.headLineView.setText(nativeContentAd.getHeadline().toString().replace("&nbsp;", " "));
                                            currentAd.nativeContentAdView .setHeadlineView(currentAd.headLineView );

                                            if (currentAd.bodyView != null && nativeContentAd.getBody() != null) {
                                                currentAd.bodyView.setText(nativeContentAd.getBody().toString().replace("&nbsp;", " "));
                                                currentAd.nativeContentAdView.setBodyView(currentAd.bodyView);
                                            }

                                            if (currentAd.callToActionView != null && nativeContentAd.getCallToAction() != null) {
                                                // Body and call-to-action are bound only when both
                                                // the layout defined the view and the ad returned
                                                // the text; otherwise the view stays empty and
                                                // unregistered.
                                                currentAd.callToActionView.setText(nativeContentAd.getCallToAction());
                                                currentAd.nativeContentAdView.setCallToActionView(currentAd.callToActionView);
                                            }

                                            // adView fills the NativeContentAdView, so the JSON
                                            // box size comes from adViewParams, which show applies
                                            // to the NativeContentAdView.
                                            currentAd.nativeContentAdView.addView(currentAd.adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                            currentAd.nativeContentAdView.setNativeAd(nativeContentAd);

                                            // The ad is queued at the tail and onAdReady fires for
                                            // each ad added, so the delegate may receive several
                                            // ready calls before any show.
                                            mAds.add(currentAd);

                                            Log.v(TAG, "ad is ready for type - " + mAdType);
                                            mDelegate.onAdReady(mAdType);

                                            // mShowOnLoad is set by a timer tick that found the
                                            // queue empty; refreshAd then swaps this ad in, but
                                            // only if one is currently displayed.
                                            if (mShowOnLoad && !mIsInBackground) {
                                                refreshAd();
                                            }
                                        } else {
                                            Log.e(TAG, "admob has not returned a headline for adType - " + mAdType + ". will not load ad.");
                                            mDelegate.onAdFailed(mAdType);
                                        }
                                    } else {
                                        Log.e(TAG, "admob has not returned an image for adType - " + mAdType + ". will not load ad.");
                                        mDelegate.onAdFailed(mAdType);
                                    }
                                }
                            }
                        } else {
                            Log.e(TAG, "no view json for adType - " + mAdType + ". will not load ad.");
                            mDelegate.onAdFailed(mAdType);
                        }
                    }
                })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.v(TAG, "ad failed to load for type - " + mAdType);
                            mDelegate.onAdFailed(mAdType);
                        }

                        @Override
                        public void onAdOpened() {
                            logAnalytics(mAdType + " native ads click");
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().setReturnUrlsForImageAssets(false).build())
                    .build();
        }

        // A fresh AdRequest is built for every call.
        mAdLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The stored key and layouts are replaced, and the loader is dropped, when any value is null,
     * the key differs, or the layout lists' string forms differ. Identical inputs keep the
     * existing loader. Ads already queued were built from the old layouts and stay queued.
     */
    @Override
    public void update(String adKey, List<JSONObject> viewJsons) {
        String prevAdKey = mAdKey;
        List<JSONObject> prevViewJson = mViewJsons;

        if (prevAdKey == null || prevViewJson == null || adKey == null || viewJsons == null
                || !prevAdKey.equals(adKey) || !prevViewJson.toString().equals(viewJsons.toString())) {
            mAdKey = adKey;
            mViewJsons = viewJsons;
            mAdLoader = null;
        }
    }

    @Override
    public void setDelegate(NativeAdsDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Counts only queued ads; the ad on screen is not included.
     */
    @Override
    public boolean isReady() {
        return !mAds.isEmpty();
    }

    /**
     * Read only when the timer is scheduled, so a change does not affect a timer that is already
     * running; values of 0 or less mean show starts no timer.
     */
    @Override
    public void setRefreshTime(int seconds) {
        mRefreshTime = seconds;
    }

    /**
     * Period and first delay are both mRefreshTime seconds. For example, 30 gives 30000 ms. Tasks
     * run on the Timer's thread and hand their work to the UI thread, which owns the queue.
     */
    public void scheduleRefreshTimer()
    {
        TimerTask repeatedTask = new TimerTask() {
            public void run() {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick with queued ads swaps the next one in; with an empty queue, it
                        // requests a load and marks it to be shown on arrival.
                        if (!mAds.isEmpty()) {
                            refreshAd();
                        } else {
                            mShowOnLoad = true;
                            loadAd();
                        }
                    }
                });
            }
        };

        mTimer = new Timer();

        // The period is in milliseconds; Timer.schedule throws IllegalArgumentException for a
        // period of zero or less, which can only happen if this is called directly with such a
        // refresh time, since show calls it only for positive values.
        mTimer.schedule(repeatedTask, mRefreshTime * 1000, mRefreshTime * 1000);
    }

    /**
     * Stops further ticks and also clears mShowOnLoad, so an ad that finishes a tick-triggered
     * load is only queued and not swapped in.
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mShowOnLoad = false;
    }

    /**
     * Sends nothing when no Analytics service is registered; otherwise the event carries the
     * provider name and the current session number.
     */
    protected void logAnalytics(String eventName)
    {
        Analytics analytics = ServiceManager.instance().getAnalytics();
        if (analytics != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("provider", PROVIDER_NAME);
                obj.put("sessionIndex", ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
                analytics.logEvent(1L, eventName, obj, false);
            } catch (JSONException e) {
                Log.e(TAG, "failed to create parameters for " + eventName + " events - it will not be sent. Exception - " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Read only by the load callback, to decide whether a newly loaded ad may be swapped in while
     * mShowOnLoad is set.
     */
    public void setIsInBackground(boolean isInBackground) {
        mIsInBackground = isInBackground;
    }

}
