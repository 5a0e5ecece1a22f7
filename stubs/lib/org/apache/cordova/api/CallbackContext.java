/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CallbackContext, written for this project
 * from the app's callers: one callback of the web layer (its id), through which a plugin answers.
 * The first result that is not kept finishes the callback; later ones are dropped.
 */
package org.apache.cordova.api;

import android.util.Log;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * Lacks Cordova's isFinished, success(String), and the array, byte and int forms.
 */
public class CallbackContext {

	private static final String TAG = "CallbackContext";

	private final String mCallbackId;
	private final CordovaWebView mWebView;
	private boolean mFinished = false;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		mCallbackId = callbackId;
		mWebView = webView;
	}

	public void sendPluginResult(PluginResult result) {
		synchronized (this) {
			if (mFinished) {
				Log.w(TAG, "Callback " + mCallbackId + " is finished; result " + result.getStatus() + " dropped");
				return;
			}
			mFinished = !result.getKeepCallback();
		}
		mWebView.sendPluginResult(result, mCallbackId);
	}

	public void success() {
		sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}

	public void error(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
