/*
 * Adapts the provider callback interface to a Cordova plugin call. Each result method forwards to
 * the wrapped CallbackContext, and activity launches go through the plugin's cordova interface.
 */
package com.zalnovio.app.social;

import android.content.Intent;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONObject;

public class CordovaProviderCbCtx extends ProviderCallbackContext {

	private CallbackContext mCallbackContext;
	private CordovaPlugin mPlugin;
	
	
	public CordovaProviderCbCtx(CallbackContext callbackContext, CordovaPlugin plugin){
		mCallbackContext = callbackContext;
		mPlugin = plugin;
	}
	
	@Override
	public void success() {
		mCallbackContext.success();
	}
	
	@Override
	public void success(JSONObject jsonObject) {
		mCallbackContext.success(jsonObject);
	}

	@Override
	public void error() {
		mCallbackContext.error("");
	}
	
	@Override
	public void error(JSONObject jsonObject) {
		mCallbackContext.error(jsonObject);
	}

	@Override
	public void startActivitiForResult(Intent intent, int id) {
		// Passing the plugin makes Cordova deliver the activity result for this request code back
		// to that plugin.
		mPlugin.cordova.startActivityForResult(mPlugin, intent, id);
	}

}
