/*
 * Exposes the Flurry API key; ServiceManager returns its analytics object under this interface.
 */
package com.privotec.publishingsdk.core;

public interface AnalyticsExt {
    public String getFlurryAPIKey();
}
