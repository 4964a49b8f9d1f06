/*
 * Declares four no-argument callbacks for banners being shown, hidden or failing, and for
 * configuration updates.
 */
package com.privotec.publishingsdk.services;

public interface BannersDelegate {
    public void onBannerShown();
    public void onBannerHidden();
    public void onBannerFailed();
    public void onBannerConfigurationUpdate();
}
