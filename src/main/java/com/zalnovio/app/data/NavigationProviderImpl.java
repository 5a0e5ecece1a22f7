/*
 * Chooses the navigation style. setNavigation resets it to tabs and then takes "navigationType"
 * from the settings when present. On a device whose R.bool.isMultipane resource is true (read once
 * in the constructor), it always switches to the sliding menu.
 */
package com.zalnovio.app.data;

import android.content.Context;

import com.zalnovio.app.R;

import org.json.JSONObject;

public class NavigationProviderImpl implements INavigationProvider {
	private static final String NAV_TYPE_KEY = "navigationType";
	
	private int mNavigationType = NAV_TAB;
	private boolean mMultiPaneSupported;
	
	@Override
	public int getNavigationType() {
		return mNavigationType;
	}
	
	private NavigationProviderImpl(Context context){
		mMultiPaneSupported = context.getResources().getBoolean(R.bool.isMultipane);
	}

	@Override
	public void setNavigation(JSONObject appSettings) {
		mNavigationType = NAV_TAB;
		if(appSettings != null){
			mNavigationType = appSettings.optInt(NAV_TYPE_KEY, NAV_TAB);
		}
		
		// This overrides the settings: for example, navigationType 2 (list) on a multipane device
		// becomes 4 (sliding menu).
		if(mMultiPaneSupported){
			mNavigationType = NAV_SLIDING_MENU;
		}
	}

}
