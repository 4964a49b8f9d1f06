// Replacement for the DeltaDNA analytics SDK: builds the parameters of an event.
package com.deltadna.android.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder {
    private static final String TAG = EventBuilder.class.getSimpleName();

    private final JSONObject mParams = new JSONObject();

    public EventBuilder() {
    }

    public EventBuilder addParam(String key, Object value) {
        try {
            mParams.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "parameter " + key + " not added. Exception - " + e.getMessage());
        }
        return this;
    }

    JSONObject params() {
        return mParams;
    }
}
