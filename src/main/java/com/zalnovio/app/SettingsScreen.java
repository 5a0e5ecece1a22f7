/*
 * Shows the settings preferences and links the EULA entry to a URL passed in the launching intent,
 * or removes that entry when no URL is given.
 */
package com.zalnovio.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.webkit.URLUtil;

public class SettingsScreen extends PreferenceActivity {
	
	public static final String SET_PUSH_NOTIFICATION = "set_push_notification";
	public static final String KEY_ROOT_PREFRENCE = "settings_screen_root";
	public static final String KEY_EULA_URL = "eulaUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String eulaUrl = getIntent().getStringExtra(KEY_EULA_URL);
		
		addPreferencesFromResource(R.xml.settings_screen);

		PreferenceScreen eulaPrefrence = (PreferenceScreen) findPreference(KEY_EULA_URL);
		// Removing it from the root screen hides the item entirely instead of leaving it without a
		// target.
		if (Utils.Strings.isBlankString(eulaUrl)) {
			PreferenceScreen root = (PreferenceScreen) findPreference(KEY_ROOT_PREFRENCE);
			root.removePreference(eulaPrefrence);
		} else {
			if (!URLUtil.isNetworkUrl(eulaUrl)) {
				eulaUrl = "http://" + eulaUrl;
			}

			Intent eulaIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(eulaUrl));
			// Tapping the entry then starts this view intent, which opens the address in whatever
			// app handles it.
			eulaPrefrence.setIntent(eulaIntent);
		}
	}
}
