/*
 * Picks one ad provider from a JSON settings object and forwards screen and lifecycle events to
 * the ad manager built for it. setData reads appSettings.ads as a base configuration and overlays
 * each providers entry on it. It then makes a random draw weighted by trafficPercentage to choose
 * one enabled provider. getManager builds a manager only when both a configuration and a delegate
 * are set. It instantiates the class registered for the provider id by reflection, or falls back
 * to NativeAdManager. Until a manager exists, the forwarding methods do nothing.
 */
package com.zalnovio.app.ads;

import android.content.res.Configuration;

import com.zalnovio.app.ads.AdManager.AdMobAdManager;
import com.zalnovio.app.ads.AdManager.BaseAdManager;
import com.zalnovio.app.ads.AdManager.NativeAdManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManagerImpl implements IAdManager {
	private static final String TAG = AdManagerImpl.class.getSimpleName();
	
	private static final String APP_SETTINGS_KEY = "appSettings";
	private static final String ADS_KEY = "ads";
	private static final String PROVIDERS_KEY = "providers";
	
	/**
	 * Maps provider id to the manager class name; only id 2 is registered here.
	 */
	private static final Map<Integer, String> factory = new HashMap<Integer, String>();
	static {
		factory.put(2, AdMobAdManager.class.getName());
	}
	
	private IAdManager.ManagerDelegate mDelegate;
	private BaseAdManager mAdManager;
	
	private AdsConfiguration mConfiguration = null;
	
	private AdManagerImpl() {
	}
	
	private static BaseAdManager getManager(AdsConfiguration configuration, ManagerDelegate delegate) {
		 BaseAdManager m = null;
		 
		 if (configuration == null || delegate == null) {
		 	return null;
		 }
		 
		 
		 try {
			 // An unregistered id makes factory.get return null, so forName throws. That failure,
			 // and any missing constructor or construction error, is swallowed and leads to the
			 // NativeAdManager fallback below.
			 Class<?> c = Class.forName(factory.get(configuration.getId()));
			 Constructor<?> ctor = c.getConstructor(new Class[] {IAdManager.ManagerDelegate.class,  AdsConfiguration.class });
			 m = (BaseAdManager)ctor.newInstance(new Object[] {delegate, configuration});
		 } catch (Throwable e) { }
		 
		 if (m == null) {
			 m = new NativeAdManager(delegate, configuration);			 
		 }
		 
		 return m;
	}
	
	@Override
	public void setData(JSONObject data) {
		// Cleared first so getAds rebuilds the manager from whatever configuration results from
		// this call.
		mAdManager = null;
		JSONObject appSettings = data.optJSONObject(APP_SETTINGS_KEY);
		// If appSettings or ads is absent, mConfiguration keeps its value from the previous
		// setData call.
		if (appSettings != null) {
			JSONObject adsConfiguration = appSettings.optJSONObject(ADS_KEY);
			
			if (adsConfiguration != null) {
				// The base configuration stays selected when there are no providers or none is
				// enabled with a positive percentage.
				mConfiguration = new AdsConfiguration(adsConfiguration);
							
				JSONArray providers = adsConfiguration.optJSONArray(PROVIDERS_KEY);
				if (providers != null) {
					float total = 0;
					
					int len = providers.length();
					AdsConfiguration[] configurations = new AdsConfiguration[len];
					
					for (int i = 0; i < len; i++) {
						// Each provider starts as a copy of the base settings, and only the keys
						// present in its own entry override them.
						configurations[i] = new AdsConfiguration(mConfiguration, providers.optJSONObject(i));
						
						if (configurations[i].isEnabled()) {
							total += configurations[i].getTrafficPercentage();
						}
					}
					
					// Pick one enabled provider, weighted by its traffic percentage
					if (total > 0) {
						Random rand = new Random(System.currentTimeMillis());
						// Example: enabled percentages 30 and 70 give total 100. If rnd is 45, the
						// first fails (30 < 45) and rnd becomes 15. The second then succeeds (70
						// >= 15).
						float rnd = rand.nextFloat() * total;
						
						for (int i = 0; i < len; i++) {
							if (configurations[i].isEnabled()) {
								if (configurations[i].getTrafficPercentage() >= rnd) {
									mConfiguration = configurations[i];
									break;
								}
								else {
									rnd -= configurations[i].getTrafficPercentage();
								}
							}
						}
					}
				}
			}
		}
		
		getAds();
	}
	
	private void getAds() {
		if (mAdManager == null) {
			mAdManager = getManager(mConfiguration, mDelegate);
		}
	}
	
	@Override
	public void setAdsDelegate(ManagerDelegate delegate) {
		mDelegate = delegate;
		// Always rebuilds, replacing any manager that an earlier setData created with the previous
		// delegate.
		mAdManager = getManager(mConfiguration, mDelegate);
	}
	
	@Override
	public void onPageChanged(String pageType) {
		if (mAdManager != null) {
			mAdManager.onPageSelected(pageType);
		}
	}


	@Override
	public void start() {
		if (mAdManager != null) {
			mAdManager.resume();
		}
	}

	@Override
	public void pause() {
		if (mAdManager != null) {
			mAdManager.pause();
		}
	}

	@Override
	public void stop() {
		if (mAdManager != null) {
			mAdManager.stop();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mAdManager != null) {
			mAdManager.onConfigurationChange(newConfig);
		}
	}
	
	@Override
	public int getAdsHeight() {
		// Reports 0 while no manager exists.
		return mAdManager != null ? mAdManager.getHeight() : 0;
	}
}
