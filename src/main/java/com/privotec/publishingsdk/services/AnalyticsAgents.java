/*
 * Declares the analytics calls the SDK makes: event logging and ending of timed events, record
 * sync, lifecycle hooks, configuration updates, session control, engagement requests and
 * attribution reporting.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import java.util.Map;

import org.json.JSONObject;

public interface AnalyticsAgents {
    public void syncSendRecords();
    public boolean logEvent(String eventName, JSONObject parameters, boolean isTimedEvent);
    public boolean endTimedEvent(String eventName, JSONObject parameters);
    public void onConfigurationFetched(Map<String, Object> configurationProperties);
    public void onPaused();
    public void onStop();
    public void onStart();
    public void onResume(AppLifeCycleResumeState resumeState);
    /**
     * getAnalyticsServices and setAnalyticsServices exchange the same boolean array form.
     */
    public boolean[] getAnalyticsServices();
    public void setAnalyticsServices(boolean[] analyticsServices);
    public String getFlurryAPIKey();
    public String getCustomerUserId();
    public void startNewSession();
    public boolean isFlurrySessionActive();
    public boolean requestEngagement(String decisionPoint, JSONObject parameters);
    public void reportAttributionEvent(Map<String, String> installData);
}
