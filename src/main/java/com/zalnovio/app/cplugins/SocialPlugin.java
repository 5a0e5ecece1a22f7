package com.zalnovio.app.cplugins;

import android.content.Intent;

import com.zalnovio.app.social.CordovaProviderCbCtx;
import com.zalnovio.app.social.LinkedInSocialProvider;
import com.zalnovio.app.social.SocialProvider;
import com.zalnovio.app.social.TwitterSocialProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that hands the social sign-in actions to the provider named by the first argument
 * ("linkedin" or "twitter"), and activity results to the providers it has created.
 */
public class SocialPlugin extends CordovaPlugin {

	private static final String LOGIN = "login";
	private static final String LOGOUT = "logout";
	private static final String GET_LOGIN_STATUS = "getLoginStatus";
	private static final String GET_USER_INFO = "getUserInfo";
	
	private static final String LINKEDIN = "linkedin";
	private static final String TWITTER = "twitter";
	
	/**
	 * Providers are made once per name and kept, so activity results reach the ones that started
	 * them.
	 */
	private Map<String, SocialProvider> mProviders = new HashMap<String, SocialProvider>();
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext ctx) throws JSONException {
		// An unknown provider or action returns false so Cordova reports it as unknown.
		SocialProvider provider = getProvider(args.optString(0));
		if (provider == null) {
			return false;
		}
		
		CordovaProviderCbCtx providerCtx = new CordovaProviderCbCtx(ctx, this);
		if (action.equals(LOGIN)) {
			provider.login(providerCtx);
		} else if (action.equals(LOGOUT)) {
			provider.logout(providerCtx);
		} else if (action.equals(GET_LOGIN_STATUS)) {
			provider.getLoginStatus(providerCtx);
		} else if (action.equals(GET_USER_INFO)) {
			provider.getUserInfo(providerCtx);
		} else {
			// The provider is still created and kept for an unknown action.
			return false;
		}
		return true;
	}
	
	private SocialProvider getProvider(String name) {
		SocialProvider provider = mProviders.get(name);
		if (provider == null) {
			if (name.equals(LINKEDIN)) {
				provider = new LinkedInSocialProvider(cordova.getActivity());
			} else if (name.equals(TWITTER)) {
				provider = new TwitterSocialProvider(cordova.getActivity());
			} else {
				return null;
			}
			mProviders.put(name, provider);
		}
		return provider;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Each provider checks the request code it started the activity with.
		for (SocialProvider provider : mProviders.values()) {
			provider.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
