/*
 * Error kinds that are reported to delegates as their numeric codes, starting at 1000.
 */
package com.privotec.publishingsdk.core;

public enum PublishingSDKErrors {
    PSDK_CORE_BASE_ERROR(1000),
    PSDK_PROMOTION_PAGE_USED_ERROR(1001),
    PSDK_CHARTBOOST_SERVICE_USED_ERROR(1002),
    PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION(1003);

    private final int mCode;

    PublishingSDKErrors(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
