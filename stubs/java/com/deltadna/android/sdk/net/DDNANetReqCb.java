// Replacement for the DeltaDNA analytics SDK: the callback of a network request (an engagement).
package com.deltadna.android.sdk.net;

public interface DDNANetReqCb {
    void progress(DDNANetReq request);

    void failed(DDNANetReq request);

    void done(DDNANetReq request);
}
