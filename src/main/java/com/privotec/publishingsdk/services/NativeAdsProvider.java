package com.privotec.publishingsdk.services;

import java.util.List;

import org.json.JSONObject;

/**
 * This is an interface to a native ads provider
 */
public interface NativeAdsProvider {
	/**
	 * Configuration arrives as a list of JSON objects for one adId.
	 */
	public void update(String adId, List<JSONObject> conf);
	public void init();
	/**
	 * Unlike NativeAds, this interface takes no adId.
	 */
	public boolean show();
	/**
	 * The clear flag lets a caller hide the ad either keeping or discarding the current content.
	 */
	public boolean hide(boolean clear);
	public void setRefreshTime(int t);
	public boolean isVisible();
	public boolean isReady();	
	public void setDelegate(NativeAdsDelegate d);
	public void loadAd();
}
