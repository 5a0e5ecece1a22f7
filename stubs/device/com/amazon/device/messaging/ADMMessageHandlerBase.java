// Stand-in for Amazon Device Messaging (com.amazon.device.messaging), a library of Kindle devices,
// not rebuilt: the handler base hands each delivered message intent to onMessage. Compile-only.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
	public static final String ACTION_MESSAGE = "com.amazon.device.messaging.intent.RECEIVE";

	public ADMMessageHandlerBase(String className) {
		super(className);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Registration intents never reach onRegistered here, unlike ADM.
		if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(intent);
		}
	}

	protected abstract void onMessage(Intent intent);
	protected abstract void onRegistered(String registrationId);
	protected abstract void onRegistrationError(String errorId);
	protected abstract void onUnregistered(String registrationId);
}
