/*
 * Declares one callback that takes a decision point name and the JSON response for it.
 */
package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface AnalyticsDelegate {
    public void onRequestEngagementComplete(String decisionPoint, JSONObject response);
}
