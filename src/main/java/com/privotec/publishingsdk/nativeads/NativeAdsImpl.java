/*
 * Builds and manages one AdmobNativeAds handler per ad type from the "nativeAds" section of the
 * configuration. configure reads each adTypes entry, loads its view layouts from the asset files
 * listed in "paths", and creates or updates the handler for that type. It runs in the constructor
 * and again whenever the configuration fetcher reports back. The public NativeAds methods look the
 * type up in mAdTypes and forward to its handler, giving false or doing nothing for unknown types.
 * onPaused stops the refresh timers of visible ads and records their types in mPausedTypes, and
 * onResume restarts those timers.
 */
package com.privotec.publishingsdk.nativeads;

import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.NativeAds;
import com.privotec.publishingsdk.services.NativeAdsDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdsImpl extends AppLifeCycleDelegate implements NativeAds, ConfigurationFetcherDelegate {

    /**
     * Keys of the configuration JSON; configure reads only adTypes, adKey, type, paths and
     * refreshTime, and the AD_TYPE and TYPE keys name the same "type" field.
     */
    public static final String NATIVE_ADS_SERVICE_KEY = "nativeAds";
    public static final String NATIVE_ADS_SERVICE_PATHS_KEY = "paths";
    public static final String NATIVE_ADS_SERVICE_PATH_KEY = "path";
    public static final String NATIVE_ADS_SERVICE_VIEWS_KEY = "views";
    public static final String NATIVE_ADS_SERVICE_ADKEY_KEY = "adKey";
    public static final String NATIVE_ADS_SERVICE_AD_TYPE_KEY = "type";
    public static final String NATIVE_ADS_SERVICE_TYPE_KEY = "type";
    public static final String NATIVE_ADS_SERVICE_STRING_KEY = "string";
    public static final String NATIVE_ADS_SERVICE_FONT_KEY = "font";
    public static final String NATIVE_ADS_SERVICE_TEXT_COLOR_KEY = "textColor";
    public static final String NATIVE_ADS_SERVICE_COLOR_KEY = "color";
    public static final String NATIVE_ADS_SERVICE_HEIGHT_KEY = "height";
    public static final String NATIVE_ADS_SERVICE_WIDTH_KEY = "width";
    public static final String NATIVE_ADS_SERVICE_X_KEY = "x";
    public static final String NATIVE_ADS_SERVICE_Y_KEY = "y";
    public static final String NATIVE_ADS_SERVICE_ASPECT_RATIO_KEY = "keepAspectRatio";
    public static final String NATIVE_ADS_SERVICE_AD_REFRESH_TIME_KEY = "refreshTime";

    public static final String NATIVE_ADS_SERVICE_ALPHA_KEY = "alpha";

    public static final String NATIVE_ADS_SERVICE_AD_TYPES_KEY = "adTypes";
    public static final String NATIVE_ADS_SERVICE_BG_IMAGE_TYPE = "background";
    public static final String NATIVE_ADS_SERVICE_BUTTON_TYPE = "button";
    public static final String NATIVE_ADS_SERVICE_TEXT_TYPE = "text";
    public static final String NATIVE_ADS_SERVICE_CLOSE_TYPE = "close";
    public static final String NATIVE_ADS_SERVICE_MAIN_IMAGE_TYPE = "mainImage";
    public static final String NATIVE_ADS_SERVICE_BODY_TYPE = "body";
    public static final String NATIVE_ADS_SERVICE_HEADLINE_TYPE = "headline";

    public static final String NATIVE_ADS_ANALYTICS_KEY_SESSION_ID = "sessionId";
    public static final String NATIVE_ADS_ANALYTICS_KEY_SESSION_INDEX = "sessionIndex";

    public static final String NATIVE_ADS_ANALYTICS_EVENT_NAME_IMPRESSION = "native ads impression";
    public static final String NATIVE_ADS_ANALYTICS_EVENT_NAME_CLICK = "native ads click";

    public static final String NATIVE_ADS_ANALYTICS_KEY_PROVIDER = "provider";

    private final String TAG = NativeAdsImpl.class.getSimpleName();

    protected PublishingSDKAppInfo mAppInfo;
    protected NativeAdsDelegate mDelegate;
    protected ViewGroup mMainLayer;
    protected ConfigurationFetcherHelper mConfiguration;
    /**
     * Keyed by each entry's "type" string; an entry repeating a type updates the existing handler
     * instead of replacing it, and this class never removes a handler.
     */
    protected Map<String, AdmobNativeAds> mAdTypes;
    protected boolean mIsInBackground;
    /**
     * Types that were visible when onPaused ran; onResume restarts only these.
     */
    protected List<String> mPausedTypes;

    public NativeAdsImpl (PublishingSDKAppInfo appInfo, JSONObject configuration, NativeAdsDelegate delegate, ViewGroup layout, AppLifeCycleMgr appLifeCycleMgr){
        // The manager receives this object before the fields below are set; configure is called
        // last because it reads mAppInfo, mDelegate, mMainLayer and mAdTypes.
        appLifeCycleMgr.register(this);
        mIsInBackground = false;
        mAppInfo = appInfo;
        mConfiguration = new ConfigurationFetcherHelper(configuration,NATIVE_ADS_SERVICE_KEY,this);
        mDelegate = delegate;
        mAdTypes = new HashMap<>();
        mPausedTypes = new ArrayList<>();
        mMainLayer = layout;
        configure();
    }

    protected void configure (){
        // Given adTypes
        // [{"adKey":"k","type":"banner","paths":["a.json","b.json"],"refreshTime":30}], both asset
        // files are read; if only a.json parses, the views list holds one object and a "banner"
        // handler is built with it and a refresh time of 30. A null or empty array leaves the map
        // as it was.
        JSONArray adTypesJsonArray = mConfiguration.getJSONArray(NATIVE_ADS_SERVICE_AD_TYPES_KEY);
        if (adTypesJsonArray != null && adTypesJsonArray.length() > 0){
            for (int i = 0; i < adTypesJsonArray.length(); i++){
                JSONObject adTypeJsonObject = adTypesJsonArray.optJSONObject(i);
                if (adTypeJsonObject != null){
                    String adKey = adTypeJsonObject.optString(NATIVE_ADS_SERVICE_ADKEY_KEY, null);
                    String adType = adTypeJsonObject.optString(NATIVE_ADS_SERVICE_TYPE_KEY, null);
                    JSONArray pathsJsonArray = adTypeJsonObject.optJSONArray(NATIVE_ADS_SERVICE_PATHS_KEY);
                    if (pathsJsonArray != null){
                        ArrayList<JSONObject> viewsJsonArray = new ArrayList<>();
                        for (int j = 0; j < pathsJsonArray.length(); j++){
                            String adPath = pathsJsonArray.optString(j);
                            // Each path names an asset file read as text through the activity; a
                            // null result or text that is not a JSON object skips just that path,
                            // so the views keep the order of the paths that did load.
                            String adResource = Utils.getStringFromAssetsPath(mAppInfo.getActivity(),adPath);
                            if (adResource != null){
                                try {
                                    JSONObject adJsonObject = new JSONObject(adResource);
                                    if (adJsonObject != null){
                                        viewsJsonArray.add(adJsonObject);
                                    }
                                } catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        // A missing field reads as null, so an entry without "type" or "adKey"
                        // creates no ad type.
                        if (adType != null && mAdTypes.containsKey(adType)){
                            mAdTypes.get(adType).update(adKey,viewsJsonArray);
                        } else if (adKey != null && adType != null && !viewsJsonArray.isEmpty()){
                            AdmobNativeAds nativeAds = new AdmobNativeAds(adKey,adType,viewsJsonArray,mAppInfo,mDelegate,mMainLayer);
                            // optInt falls back to -1 when refreshTime is absent or cannot be read
                            // as a number, so setRefreshTime is called only for positive values; 0
                            // or -5 leave the handler as constructed.
                            int refreshTime = adTypeJsonObject.optInt(NATIVE_ADS_SERVICE_AD_REFRESH_TIME_KEY,-1);
                            if (refreshTime > 0){
                                nativeAds.setRefreshTime(refreshTime);
                            }
                            mAdTypes.put(adType,nativeAds);
                        } else{
                            Log.e(TAG,"could not create view for adType since it did not contain all required parameters");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationFetched(boolean success) {
        // The success flag is ignored: configure runs on every fetch report and reads the
        // fetcher's current data, updating existing types and adding new ones.
        configure();
    }

    @Override
    public boolean isVisible(String adType){
        // The lookup methods below share this rule: an adType with no handler gives false or no
        // action, so a type the configuration lacks raises no error.
        AdmobNativeAds admobNativeAds = mAdTypes.get(adType);
        return (admobNativeAds != null) ? admobNativeAds.isVisible() : false;
    }

    @Override
    public boolean isReady(String adType) {
        AdmobNativeAds admobNativeAds = mAdTypes.get(adType);
        return (admobNativeAds != null) ? admobNativeAds.isReady() : false;
    }

    @Override
    public void cacheAd(String adType) {
        AdmobNativeAds admobNativeAds = mAdTypes.get(adType);
        if (admobNativeAds != null){
            admobNativeAds.loadAd();
        }
    }

    @Override
    public boolean show(String adType) {
        AdmobNativeAds admobNativeAds = mAdTypes.get(adType);
        return (admobNativeAds != null) ? admobNativeAds.show() : false;
    }

    @Override
    public boolean hide(String adType) {
        AdmobNativeAds admobNativeAds = mAdTypes.get(adType);
        return (admobNativeAds != null) ? admobNativeAds.hide(true) : false;
    }

    @Override
    public void setDelegate(String adType, NativeAdsDelegate delegate) {
        AdmobNativeAds admobNativeAds = mAdTypes.get(adType);
        if (admobNativeAds != null){
            admobNativeAds.setDelegate(delegate);
        } else{
            Log.e(TAG, "attempted to set delegate for adType - " + adType + " but it does not exists. native ad service might not work properly.");
        }
    }

    @Override
    public void onPaused() {
        mIsInBackground = true;
        // Only visible types are paused; hidden ones are neither stopped here nor queued for
        // resume.
        for (String adType : mAdTypes.keySet()){
            AdmobNativeAds admobNativeAds = mAdTypes.get(adType);
            if (admobNativeAds.isVisible()){
                admobNativeAds.setIsInBackground(true);
                admobNativeAds.cancelTimer();
                // onResume reschedules the types queued here and then clears the list.
                mPausedTypes.add(adType);
            }
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        mIsInBackground = false;
        // Only types queued by onPaused are revisited, and a queued type no longer in the map is
        // skipped.
        for (String adType : mPausedTypes){
            AdmobNativeAds admobNativeAds = mAdTypes.get(adType);
            if (admobNativeAds != null){
                admobNativeAds.setIsInBackground(false);
                // A type without refresh (refreshTime 0 or below) gets no timer, as in show().
                if (admobNativeAds.mRefreshTime > 0){
                    admobNativeAds.scheduleRefreshTimer();
                }
            }
        }
        mPausedTypes.clear();
    }
}
