package com.privotec.publishingsdk.rewardedads;

/**
 * What a rewarded-ads provider reports; name is the provider's getName().
 */
public interface AdsProviderDelegate {
    public void adIsReady(String name);
    public void adIsNotReady(String name);
    public void adWillShow(String name);
    /**
     * rewarded tells whether the closed ad earned its reward.
     */
    public void adDidClose(String name, boolean rewarded);
}
