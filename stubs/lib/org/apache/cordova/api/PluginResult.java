/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.PluginResult, written for this project
 * from the app's callers: a status and an optional message that a plugin sends to a callback of the
 * web layer; a kept callback stays open for more results.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

	/**
	 * Lacks Cordova's IO_EXCEPTION, MALFORMED_URL_EXCEPTION and two more statuses, so the ordinals
	 * differ.
	 */
	public enum Status {
		/** nothing for the web layer's callbacks (a kept NO_RESULT leaves the callback open) */
		NO_RESULT,
		OK,
		CLASS_NOT_FOUND_EXCEPTION,
		INVALID_ACTION,
		JSON_EXCEPTION,
		ERROR
	}

	private final Status mStatus;
	private final Object mMessage;
	private boolean mKeepCallback = false;

	public PluginResult(Status status) {
		mStatus = status;
		mMessage = null;
	}

	public PluginResult(Status status, JSONObject message) {
		mStatus = status;
		mMessage = message;
	}

	public PluginResult(Status status, String message) {
		mStatus = status;
		mMessage = message;
	}

	public void setKeepCallback(boolean keepCallback) {
		mKeepCallback = keepCallback;
	}

	public boolean getKeepCallback() {
		return mKeepCallback;
	}

	public Status getStatus() {
		return mStatus;
	}

	/**
	 * The message: a JSONObject, a String, or null.
	 */
	public Object getMessage() {
		return mMessage;
	}
}
