/*
 * Declares one callback that reports whether fetching the configuration succeeded.
 */
package com.privotec.publishingsdk.services;

public interface ConfigurationFetcherDelegate {
    public void onConfigurationFetched(boolean success);
}
