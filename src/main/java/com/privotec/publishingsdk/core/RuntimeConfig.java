/*
 * Reads the gld version string once from the top level of the start configuration.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import org.json.JSONObject;

public class RuntimeConfig {
    public static final String GLD_VERSION_KEY = "gldVersion";

    private String mGldVersion;

    public RuntimeConfig(JSONObject configuration) {
        // A null section with no delegate reads the whole object and is not registered, so a later
        // fetched configuration does not change this value.
        mGldVersion = new ConfigurationFetcherHelper(configuration, null, null).getString(GLD_VERSION_KEY);
    }

    public String getGldVersion() {
        return mGldVersion;
    }
}
