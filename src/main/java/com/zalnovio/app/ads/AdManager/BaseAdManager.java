package com.zalnovio.app.ads.AdManager;

import android.content.res.Configuration;
import android.view.View;

import com.zalnovio.app.ads.AdsConfiguration;
import com.zalnovio.app.ads.IAdManager;

import java.util.List;

/**
 * Base class that performs handling and initial parsing of meta.
 */
public abstract class BaseAdManager {

	protected IAdManager.ManagerDelegate mDelegate;
	protected AdsConfiguration mConfiguration;
	
	protected View mBannerView;
	protected Object mFullView;
	
	protected long mFullAdLoadingStart;
	
	public BaseAdManager(IAdManager.ManagerDelegate delegate, AdsConfiguration configuration) {
		mDelegate = delegate;
		mConfiguration = configuration;
		
		// Subclass parsing runs before its fields are initialised, so overrides must not rely on
		// field initialisers.
		additionalInitialization();
		
		// Assumes a non-null configuration here, though onPageSelected checks for null.
		if (mConfiguration.isEnabled()) {

			if (mConfiguration.isFullAdEnabled()) {
				// only for start.
				// next time we load the ad will be in onPageSelected
				loadFullScreenAd();
			}

			if (mConfiguration.isBarAdEnabled()) {
				loadBannerAds();
			}
		}
	}
	
	protected void additionalInitialization() {
		// can be used to parse meta
	}
	
	/**
	 * Returns true when pageType is in the supported list and a full-screen load was requested,
	 * even if no ad ends up loading. A null list never activates.
	 */
	public boolean onPageSelected(String pageType) {
		boolean pageActivated = false;
		
		if (mConfiguration != null &&
				mConfiguration.isFullAdEnabled()) {

			List<String> supportedTypes = mConfiguration.getFullAdSupportedPages();
			
			if (supportedTypes != null) {
				// there are supported page types, if none is specified, we will never show full screen ads
				if (supportedTypes.contains(pageType)) {
					loadFullScreenAd();
					
					pageActivated = true;
				}
			}
		}
		
		return pageActivated;
	}
	
	protected abstract void loadFullScreenAd();
	protected abstract void loadBannerAds();
	
	public abstract void onConfigurationChange(Configuration newConfig);
	
	public abstract void resume();
	
	public abstract void pause();
	
	public abstract void stop();
	
	public abstract int getHeight();
}
