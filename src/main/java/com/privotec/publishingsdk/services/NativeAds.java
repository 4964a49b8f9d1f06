/*
 * Declares operations keyed by an ad id string to cache, show, hide and query ads, and to attach a
 * callback delegate.
 */
package com.privotec.publishingsdk.services;

public interface NativeAds {
	public void cacheAd(String adId);
	public boolean isReady(String adId);
	public boolean show(String adId);
	public boolean hide(String adId);
	public boolean isVisible(String adId);
	public void setDelegate(String adId, NativeAdsDelegate d);
}
