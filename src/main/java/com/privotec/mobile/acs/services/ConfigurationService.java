/*
 * Loads configuration.json from the app's assets when the main activity is set, and answers string
 * lookups from it. isLandscapeOrientation reads the orientation key through get.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ConfigurationService {
    private static final String TAG = ConfigurationService.class.getSimpleName();

    /**
     * Starts empty, so get returns null for every key if the asset is missing or invalid.
     */
    private JSONObject mConfiguration = new JSONObject();
    private Handler mHandler;

    public void setMainActivity(Activity activity) {
        String json = Utils.getStringFromAssetsPath(activity, "configuration.json");
        try {
            // A missing asset keeps the previous object, and invalid JSON is logged and also keeps
            // it.
            if (json != null)
                mConfiguration = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "configuration.json is not valid JSON: " + e.getMessage());
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public String get(String key) {
        // Returns null for an absent key instead of an empty string; non-string values come back
        // as text.
        return mConfiguration.optString(key, null);
    }

    public boolean isLandscapeOrientation() {
        // Only the exact lowercase value "landscape" counts, and an absent key gives false.
        return "landscape".equals(get("orientation"));
    }
}
