package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

public interface Analytics {
    /**
     * An event goes to the agents enabled for any type in the mask, bit 1L << AnalyticsType.ordinal().
     */
    public enum AnalyticsType {
        /**
         * Ordinals give the mask bits, so reordering or inserting constants changes what existing
         * masks select.
         */
        AT_GAME,
        AT_PSDK
    }

    /**
     * types is a mask of AnalyticsType bits; both types is (1L << 0) | (1L << 1) = 3.
     */
    public boolean logEvent(long types, String eventName, JSONObject params, boolean timed);
    public boolean endLogEvent(String eventName, JSONObject params);
    public boolean requestEngagement(String decisionPoint, JSONObject params);
    public void reportAttributionEvent(Map<String, String> installData);
    public String getCustomerUserId();
}
