package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

/**
 * How a location source reports to its owner; caller is the reporting source.
 */
public interface LocationInternalDelegate {
    public void onLocationLoaded(String location, Object caller);
    /**
     * error carries the code LocationMgrImpl passes on to its own delegate.
     */
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller);
    public void onShown(String location, Object caller);
    public void onShowFailed(String location, Object caller);
    /**
     * LocationMgrImpl casts caller to its Source here, so sources must pass themselves.
     */
    public void onClosed(String location, Object caller);
    public void onClicked(String location, Object caller);
}
