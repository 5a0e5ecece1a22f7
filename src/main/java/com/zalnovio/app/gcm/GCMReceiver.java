package com.zalnovio.app.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * The manifest's GCM receiver: starts GCMIntentService in this package rather than the library's
 * default <package>.GCMIntentService.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// The full class name, so the service is found in this package.
		return GCMIntentService.class.getName();
	}
}
