/*
 * Twitter provider built on SocialProvider; its four account operations and its public saveToken
 * override have empty bodies.
 */
package com.zalnovio.app.social;

import android.content.Context;

public class TwitterSocialProvider extends SocialProvider{

	public TwitterSocialProvider(Context context) {
		super(context);
	}

	@Override
	public void login(ProviderCallbackContext callbackContext) {

	}

	@Override
	public void logout(ProviderCallbackContext callbackContext) {
		
	}

	@Override
	public void getLoginStatus(ProviderCallbackContext callbackContext) {
		
	}

	@Override
	public void getUserInfo(ProviderCallbackContext callbackContext) {
		
	}

	@Override
	public void saveToken(String key, String value) {
		
	}

}
