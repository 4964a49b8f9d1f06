/*
 * Declares callbacks that each receive the ad id, for an ad becoming ready, shown, closed or
 * failed.
 */
package com.privotec.publishingsdk.services;

public interface NativeAdsDelegate {
	public void onAdReady(String adId);
	public void onClosed(String adId);
	public void onShown(String adId);
	public void onAdFailed(String adId);
}
