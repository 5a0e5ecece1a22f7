/*
 * Sets up the app process: on creation it registers an implementation class for each service
 * interface with the shared Injector, and it keeps at most one overlay activity that another
 * component can later close. The overlay reference is held only from registerOverlayActivity until
 * the next dismissOverlayActivity.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.app.Application;

import com.zalnovio.app.ads.AdManagerImpl;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.network.cache.SharedPreferencesCacheManager;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.ServiceMapImpl;
import com.zalnovio.app.core.services.ServicesImpl;
import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.NavigationProviderImpl;

public class ConduitApplication extends Application {

	private Activity mOverlayActivity;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// These registrations run before any activity is created, because Application.onCreate
		// comes first; the calls that pass this give the Injector the application as an extra
		// argument along with the class.
		Injector.getInstance().registerInjection(IAppData.class, AppDataImpl.class, true);
		Injector.getInstance().registerInjection(ICacheManager.class, SharedPreferencesCacheManager.class, true, this);
		Injector.getInstance().registerInjection(IServiceMap.class, ServiceMapImpl.class, true, this);
		Injector.getInstance().registerInjection(IServices.class, ServicesImpl.class, true, this);
		Injector.getInstance().registerInjection(IAdManager.class, AdManagerImpl.class, true);
		
		Injector.getInstance().registerInjection(INavigationProvider.class, NavigationProviderImpl.class, true, this);
	}

	public void registerOverlayActivity(Activity overlayActivity) {
		mOverlayActivity = overlayActivity;
	}
	
	public synchronized void dismissOverlayActivity() {
		// Clearing the field after finish makes a second call do nothing until another activity is
		// registered.
		if(mOverlayActivity != null) {
			mOverlayActivity.finish();
			mOverlayActivity = null;
		}
	}
}
