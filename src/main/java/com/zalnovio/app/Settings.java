package com.zalnovio.app;

import com.zalnovio.app.data.AppDataOld;

/**
 * App-wide settings read from the app data's "appSettings" (set by createApp).
 */
public class Settings {

	private static Settings sInstance;

	private Settings() {
	}

	public static Settings getInstance() {
		if (sInstance == null) {
			sInstance = new Settings();
		}
		return sInstance;
	}

	/**
	 * The Facebook app id of "appSettings.fbAppId"; null before createApp or when the app data has
	 * none.
	 */
	public String getFacebookAppId() {
		// Read on each call rather than kept, so app settings set by a later createApp are seen.
		AppDataOld.appSettings appSettings = AppDataOld.getInstance().getAppSettings();
		return appSettings == null ? null : appSettings.getFbAppId();
	}
}
