/*
 * Base class for sign-in providers. Subclasses implement the four account operations and inherit
 * token storage in the app's private shared preferences. They also inherit an empty
 * onActivityResult hook for results of activities they launch.
 */
package com.zalnovio.app.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public abstract class SocialProvider {

	private Context mContext;
	private SharedPreferences mSharedPreferences;
	
	public SocialProvider(Context context) {
		mContext = context;
	}
	
	public abstract void login(ProviderCallbackContext callbackContext);
	public abstract void logout(ProviderCallbackContext callbackContext);
	public abstract void getLoginStatus(ProviderCallbackContext callbackContext);
	public abstract void getUserInfo(ProviderCallbackContext callbackContext);

	protected void saveToken(String key, String value){
		// All three helpers open preferences with the same name argument, so values saved here are
		// the ones loadToken reads and removeToken deletes. commit writes before returning.
		mSharedPreferences = mContext.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(key,value);
		editor.commit();
	}
	
	protected String loadToken(String key){
		mSharedPreferences = mContext.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		return mSharedPreferences.getString(key, null);
	}
	
	protected void removeToken(String key){
		SharedPreferences sharedPreferences = mContext.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		sharedPreferences.edit().remove(key).commit();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
	}
}
