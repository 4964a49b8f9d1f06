/*
 * Routes the game's banner requests through the ServiceManager singleton, preferring a native ad
 * slot named "banners" and falling back to the plain Banners service. Every method fetches the
 * manager and its services again on each call, and returns false or 0 when any of them is missing.
 * The static activity set by init must be in place before getDensity runs, because that method
 * reads the display through it.
 */
package com.privotec.mobile.services;

import android.util.DisplayMetrics;

import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.NativeAds;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class PSDKBannersServiceWrapper implements IBannersServiceWrapper {
	/**
	 * Static, so every instance shares the activity passed to the most recent init call.
	 */
	public static Cocos2dxActivity mMainActivity = null;

	public PSDKBannersServiceWrapper() {
		super();
	}

	public void init(Cocos2dxActivity context) {
		mMainActivity = context;
	}

	public boolean show() {
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			NativeAds nativeAdsService = sm.getNativeAds();
			// When the native slot is not ready, the regular banner is shown instead and the
			// native service is asked to cache a "banners" ad for a later call.
			if (nativeAdsService != null && nativeAdsService.isReady("banners") == true) {
				retval = nativeAdsService.show("banners");
			}
			else {
				Banners bannersService = sm.getBanners();
				if (bannersService != null) {
					retval = bannersService.show();
					if (nativeAdsService != null) {
						nativeAdsService.cacheAd("banners");
					}
				}
			}
		}
		return retval;
	}

	@Override
	public void hide() {
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			NativeAds nativeAdsService = sm.getNativeAds();
			// Hides the native slot only while it is visible; otherwise the hide goes to the
			// Banners service.
			if (nativeAdsService!=null && nativeAdsService.isVisible("banners") == true) {
				nativeAdsService.hide("banners");
			}
			else {
				Banners bannersService = sm.getBanners();
				if (bannersService != null) {
					bannersService.hide();
				}
			}
		}
	}

	public boolean isBlockingViewNeeded() {
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			Banners bannersService = sm.getBanners();
			if (bannersService != null) {
				retval = bannersService.isBlockingViewNeeded();
			}
		}
		return retval;
	}

	/**
	 * Gives 0.0f when the manager or the Banners service is unavailable.
	 */
	public float getAdHeight() {
		float retval = 0.0f;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			Banners bannersService = sm.getBanners();
			if (bannersService != null) {
				retval = bannersService.getAdHeight();
			}
		}
		return retval;
	}

	public void setLanguage(String lang) {
		// Unlike the other methods, this uses instance() with no null check.
		ServiceManager.instance().setLanguage(lang);
	}

	public boolean isActive() {
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			Banners bannersService = sm.getBanners();
			if (bannersService != null) {
				retval = bannersService.isActive();
			}
		}
		return retval;
	}

	public boolean isAlignedToTop() {
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			Banners bannersService = sm.getBanners();
			if (bannersService != null) {
				retval = bannersService.isAlignedToTop();
			}
		}
		return retval;
	}

	public boolean shouldScaleScene() {
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			Banners bannersService = sm.getBanners();
			if (bannersService != null) {
				retval = bannersService.shouldScaleScene();
			}
		}
		return retval;
	}

	public float getDensity() {
		DisplayMetrics outMetrics = new DisplayMetrics ( ); 
		// Density is the dp-to-pixel factor, so at 2.0 a 50 dp banner spans 100 px.
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.density;
	}
}
