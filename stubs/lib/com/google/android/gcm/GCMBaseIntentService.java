// Stand-in for the GCM client library (com.google.android.gcm), which is not rebuilt: the service
// base hands each delivered message intent to onMessage. No registration with a push server is made.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);
	protected abstract void onError(Context context, String errorId);
	protected abstract void onRegistered(Context context, String registrationId);
	protected abstract void onUnregistered(Context context, String registrationId);
}
