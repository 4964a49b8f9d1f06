// Replacement for the DeltaDNA analytics SDK: a finished network request and its parsed JSON answer.
package com.deltadna.android.sdk.net;

import org.json.JSONObject;

public class DDNANetReq {
    private final JSONObject mJsonObject;

    public DDNANetReq(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }

    /** The answer, or null when the request failed. */
    public JSONObject jsonObject() {
        return mJsonObject;
    }
}
