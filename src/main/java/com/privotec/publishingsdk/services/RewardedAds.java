/*
 * Declares a readiness query and a show call for rewarded ads, each returning a boolean.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAds {
    public boolean isAdReady();
    public boolean showAd();
}
