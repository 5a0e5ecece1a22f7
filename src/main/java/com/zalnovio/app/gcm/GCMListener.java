/*
 * Callbacks for push registration and unregistration results and for received messages.
 */
package com.zalnovio.app.gcm;

public interface GCMListener {
	void registerSuccess(String registrationId);
	void registerFail();
	void unregisterSuccess();
	void unregisterFail();
	void handleNotif(String message, String id);
}
