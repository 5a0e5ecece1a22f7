// Stand-in for Amazon Device Messaging (com.amazon.device.messaging), compile-only: the receiver
// starts the handler service it was built with, passing on the delivered intent.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
	private final Class<? extends ADMMessageHandlerBase> mHandlerClass;

	public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
		mHandlerClass = handlerClass;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClass(context, mHandlerClass);
		context.startService(intent);
	}
}
