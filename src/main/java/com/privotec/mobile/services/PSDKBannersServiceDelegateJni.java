/*
 * Declares four native banner callbacks: shown, hidden, failed and configuration update.
 */
package com.privotec.mobile.services;

public class PSDKBannersServiceDelegateJni {
    public native void onBannerShown();
    public native void onBannerHidden();
    public native void onBannerFailed();
    public native void onBannerConfigurationUpdate();
}
