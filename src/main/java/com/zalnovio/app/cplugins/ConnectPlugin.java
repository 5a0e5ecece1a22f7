package com.zalnovio.app.cplugins;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalnovio.app.Settings;
import com.facebook.android.Facebook;

import org.apache.cordova.api.CordovaPlugin;

/**
 * Cordova plugin that owns the app's Facebook session. It is loaded at startup (onload in
 * config.xml), so the session can be restored from the token saved in the default preferences.
 */
public class ConnectPlugin extends CordovaPlugin {

	private static ConnectPlugin sInstance;

	private Facebook mFacebook;

	public ConnectPlugin() {
		// The instance Cordova creates at startup is the one getInstance returns from then on.
		sInstance = this;
	}

	public static ConnectPlugin getInstance() {
		// Called before Cordova creates the plugin, this makes an instance without cordova; the
		// one Cordova creates later replaces it.
		if (sInstance == null) {
			sInstance = new ConnectPlugin();
		}
		return sInstance;
	}

	/**
	 * The app's Facebook object for Settings' app id, with the saved access token and expiry once
	 * the plugin has an activity to read them from.
	 */
	public Facebook getFacebookObject() {
		if (mFacebook == null) {
			mFacebook = new Facebook(Settings.getInstance().getFacebookAppId());
			// Without cordova no saved token is set, and since mFacebook is kept it isn't read
			// later either.
			if (cordova != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
				String accessToken = prefs.getString("access_token", null);
				if (accessToken != null && accessToken.length() > 0) {
					mFacebook.setAccessToken(accessToken);
					// 0 when no expiry was saved.
					mFacebook.setAccessExpires(prefs.getLong("access_expires", 0));
				}
			}
		}
		return mFacebook;
	}
}
