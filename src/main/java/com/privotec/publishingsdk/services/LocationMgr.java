/*
 * Declares showing an ad location by name, querying whether it is ready, and a back-button close
 * flag.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgr {
    public boolean show(String location);
    public boolean isLocationReady(String location);
    public boolean isClosedByBackButton();
}
