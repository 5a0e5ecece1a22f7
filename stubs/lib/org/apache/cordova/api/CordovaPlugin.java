/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaPlugin, written for this project
 * from the app's plugins: the base class of a native service that the web layer calls by name
 * (res/xml/config.xml). CordovaWebView creates each plugin once and sets its cordova field.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lacks Cordova's webView field, initialize and onResume; only cordova is set.
 */
public class CordovaPlugin {

	/**
	 * The host of the web view that created this plugin.
	 */
	public CordovaInterface cordova;

	/**
	 * Runs an action called from the web layer, on the web view's bridge thread.
	 *
	 * @return false when the plugin has no such action
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	/**
	 * The result of an activity started through CordovaInterface.startActivityForResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/**
	 * The host is paused (CordovaWebView.handlePause).
	 */
	public void onPause(boolean multitasking) {
	}

	/**
	 * The web view is going away (CordovaWebView.handleDestroy).
	 */
	public void onDestroy() {
	}
}
