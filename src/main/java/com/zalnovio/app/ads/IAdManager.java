/*
 * Defines the ad layer contract: the host supplies JSON settings and a delegate providing the
 * Activity and a place for banner views. It then forwards page changes, lifecycle events and
 * configuration changes.
 */
package com.zalnovio.app.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import org.json.JSONObject;

public interface IAdManager {
	public interface ManagerDelegate {
    	public Activity getActivityContext();
    	
    	public void displayBannerAd(View ad);
    }
	
	public void setData(JSONObject data);
	public void setAdsDelegate(final ManagerDelegate delegate);

	public void onPageChanged(String pageType);
	public void start();
	public void pause();
	public void stop();
	public void onConfigurationChanged(Configuration newConfig);
	public int getAdsHeight();
}
