/*
 * Declares callbacks keyed by location name for loaded, failed with an integer error code, shown
 * and closed.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgrDelegate {
    public void onLocationLoaded(String location);
    public void onLocationFailed(String location, int errorCode);
    public void onShown(String location);
    public void onClosed(String location);
}
