/*
 * Builds at most one deltaDNA agent from the deltaDNA section of the configuration, records
 * whether this is the first launch after install, and registers for lifecycle callbacks. A logged
 * event reaches only agents whose per-type flags match a bit in the caller's mask. Ending timed
 * events, engagement requests, attribution, lifecycle calls and fetched configuration go to every
 * agent. The id and key getters return the first non-null value any agent offers, in list order.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the analytics agents and hands each event to the agents enabled for its types, together
 * with the lifecycle and the fetched configuration.
 */
public class AnalyticsImpl extends AppLifeCycleDelegate implements Analytics, AnalyticsExt, AnalyticsDelegate, ConfigurationFetcherDelegate {
    private static final String TAG = AnalyticsImpl.class.getSimpleName();

    /**
     * Configuration section whose presence creates the agent and is passed to it again after each
     * fetch.
     */
    public static final String DELTA_DNA_KEY = "deltaDNA";
    /**
     * Property added to the agent's map; it is true only on the first construction after install.
     */
    public static final String FIRST_SESSION_AFTER_INSTALL_KEY = "isFirstSessionAfterInstall";
    /**
     * LocalStorage flag written on every construction; while it is absent, the session counts as
     * the first.
     */
    private static final String LAUNCHED_BEFORE_KEY = "psdkLaunchedBefore";

    protected List<AnalyticsAgents> mAgents;
    protected ConfigurationFetcherHelper mConfiguration;

    public AnalyticsImpl(PublishingSDKAppInfo appInfo, JSONObject configuration, AppLifeCycleMgr appLifeCycleMgr) {
        mAgents = new ArrayList<>();
        // Passes null where BannersImpl passes its section key, and passes this as the
        // ConfigurationFetcherDelegate that later receives onConfigurationFetched.
        mConfiguration = new ConfigurationFetcherHelper(configuration, null, this);

        LocalStorage localStorage = new LocalStorage(appInfo.getActivity());
        // The flag is read before it is written, so the first construction after install reads
        // false and reports true, and every later one reports false.
        boolean firstSessionAfterInstall = !localStorage.getBoolean(LAUNCHED_BEFORE_KEY, false);
        localStorage.setBoolean(LAUNCHED_BEFORE_KEY, true);

        JSONObject deltaDNAConfiguration = mConfiguration.getJSONObject(DELTA_DNA_KEY);
        if (deltaDNAConfiguration != null) {
            Map<String, Object> properties = toMap(deltaDNAConfiguration);
            // Copies the section into a mutable map and adds the first-session flag; a configured
            // key with the same name is overwritten.
            properties.put(FIRST_SESSION_AFTER_INSTALL_KEY, firstSessionAfterInstall);
            DeltaDNAAgent deltaDNAAgent = new DeltaDNAAgent(appInfo, properties, this);
            // Entry n enables the agent for the AnalyticsType with ordinal n, and both entries are
            // true here.
            deltaDNAAgent.setAnalyticsServices(new boolean[] {true, true});
            mAgents.add(deltaDNAAgent);
        }
        // Registering last means every lifecycle callback iterates a fully built agent list.
        appLifeCycleMgr.register(this);
    }

    /**
     * Makes a shallow copy: nested objects and arrays stay as JSONObject or JSONArray values, and
     * JSON null stays as JSONObject.NULL.
     */
    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.opt(key));
        }
        return map;
    }

    /**
     * An agent qualifies when any type bit set in types is also true in its flags. For example,
     * types 0b10 with flags {true, false} gives false, and with {false, true} gives true.
     */
    private boolean isAgentEnabled(AnalyticsAgents agent, long types) {
        boolean[] services = agent.getAnalyticsServices();
        for (AnalyticsType type : AnalyticsType.values()) {
            if ((types & (1L << type.ordinal())) != 0 && services[type.ordinal()]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean logEvent(long types, String eventName, JSONObject params, boolean timed) {
        if (params == null) {
            params = new JSONObject();
        }
        boolean logged = false;
        for (AnalyticsAgents agent : mAgents) {
            if (isAgentEnabled(agent, types)) {
                logged |= agent.logEvent(eventName, params, timed);
            }
        }
        return logged;
    }

    @Override
    public boolean endLogEvent(String eventName, JSONObject params) {
        if (params == null) {
            params = new JSONObject();
        }
        boolean logged = false;
        for (AnalyticsAgents agent : mAgents) {
            logged |= agent.endTimedEvent(eventName, params);
        }
        return logged;
    }

    @Override
    public boolean requestEngagement(String decisionPoint, JSONObject params) {
        if (params == null) {
            params = new JSONObject();
        }
        boolean requested = false;
        for (AnalyticsAgents agent : mAgents) {
            requested |= agent.requestEngagement(decisionPoint, params);
        }
        return requested;
    }

    @Override
    public void onRequestEngagementComplete(String decisionPoint, JSONObject response) {
        ServiceManager.log(Log.DEBUG, TAG, "engagement for " + decisionPoint + " - " + response);
    }

    @Override
    public void reportAttributionEvent(Map<String, String> installData) {
        for (AnalyticsAgents agent : mAgents) {
            agent.reportAttributionEvent(installData);
        }
    }

    @Override
    public String getCustomerUserId() {
        for (AnalyticsAgents agent : mAgents) {
            String userId = agent.getCustomerUserId();
            if (userId != null) {
                return userId;
            }
        }
        return null;
    }

    @Override
    public String getFlurryAPIKey() {
        for (AnalyticsAgents agent : mAgents) {
            String key = agent.getFlurryAPIKey();
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    @Override
    public void onConfigurationFetched(boolean success) {
        JSONObject deltaDNAConfiguration = mConfiguration.getJSONObject(DELTA_DNA_KEY);
        if (deltaDNAConfiguration != null) {
            for (AnalyticsAgents agent : mAgents) {
                agent.onConfigurationFetched(toMap(deltaDNAConfiguration));
            }
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        for (AnalyticsAgents agent : mAgents) {
            agent.onResume(appLifeCycleResumeState);
        }
    }

    @Override
    public void onPaused() {
        for (AnalyticsAgents agent : mAgents) {
            agent.onPaused();
        }
    }

    @Override
    public void onStop() {
        for (AnalyticsAgents agent : mAgents) {
            agent.onStop();
        }
    }
}
