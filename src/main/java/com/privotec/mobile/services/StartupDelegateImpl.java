/*
 * Supplies the SDK's startup configuration by parsing psdk/config.json from the activity's assets
 * on each call.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.StartupDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupDelegateImpl implements StartupDelegate {
    private static final String TAG = StartupDelegateImpl.class.getSimpleName();

    private final Activity mActivity;

    public StartupDelegateImpl(Activity activity) {
        mActivity = activity;
    }

    @Override
    public JSONObject getConfiguration() {
        String json = Utils.getStringFromAssetsPath(mActivity, "psdk/config.json");
        try {
            // Returns null both when the asset cannot be read and when it is not valid JSON. Only
            // the second case is logged, so a caller sees the same result either way.
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "psdk/config.json is not valid JSON: " + e.getMessage());
            return null;
        }
    }
}
