/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaInterface, written for this project
 * from the app's callers: what a host (activity or fragment) of a CordovaWebView offers its plugins.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

	/**
	 * Starts an activity; its result goes to the plugin's onActivityResult.
	 */
	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	/**
	 * Names the plugin that gets the next activity result.
	 */
	void setActivityResultCallback(CordovaPlugin plugin);

	@Deprecated
	void cancelLoadUrl();

	Activity getActivity();

	@Deprecated
	Context getContext();

	/**
	 * A message from the web view (e.g. "onPageFinished") to its host.
	 */
	Object onMessage(String id, Object data);

	/**
	 * Threads on which plugins run long work.
	 */
	ExecutorService getThreadPool();
}
