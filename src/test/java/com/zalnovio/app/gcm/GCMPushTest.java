/*
 * Delivers GCM pushes the way the manifest routes them: deliver broadcasts a RECEIVE intent, takes
 * the service start that the receiver requested, runs GCMIntentService from that intent and waits
 * until the service stops itself. With the activity in front, a push shows a "New Notification"
 * dialog. With it stopped, a push posts a notification that opens ConduitFragAct, and the message
 * is shown once when the activity resumes. Turning the set_push_notification preference off
 * suppresses all of this, and the registration callbacks run without any listener set.
 */
package com.zalnovio.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.start.AppLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * GCM pushes as the manifest delivers them: receiver, the app's GCM service, then dialog or notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMPushTest {

	/** Sends a GCM message broadcast and runs the service that the manifest's receiver starts. */
	static void deliver(AppLaunch app, String message) {
		app.activity().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", message).putExtra("id", "7"));
		app.idle();
		// The receiver's service start is only recorded, so the test reads it back and runs the
		// service itself.
		Intent started = shadowOf(app.activity().getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Started with start id 1 after create, as a started service would be.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		// The service stops itself once it has handled the message; waiting for that keeps later
		// checks from racing its work.
		assertTrue(app.waitUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
		app.idle();
	}

	static ShadowNotificationManager notifications(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void pushShowsTheDialogInFrontAndANotificationThatOpensTheAppInTheBackground() {
		AppLaunch app = AppLaunch.launch();
		deliver(app, "Hello in front");
		assertTrue(app.texts().contains("New Notification"));
		assertTrue(app.texts().contains("Hello in front"));
		// In front, the push appears only as a dialog, never as a notification.
		assertEquals(0, notifications(app.activity()).size());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Pausing and stopping the activity puts the app in the background for the next push.
		app.controller().pause().stop();
		deliver(app, "Hello from behind");
		assertEquals(1, notifications(app.activity()).size());
		Notification notification = notifications(app.activity()).getAllNotifications().get(0);
		assertEquals("Hello from behind", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent targets ConduitFragAct.
		assertEquals(ConduitFragAct.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// back in front, the app shows the message once
		app.controller().start().resume();
		app.idle();
		assertTrue(app.texts().contains("Hello from behind"));
		// The stored "msg" preference is cleared after display, so the message shows only once.
		assertNull(app.activity().loadSharedPref("msg"));
	}

	@Test
	public void registrationResultsWithoutAListener() {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// These calls pass as long as they throw nothing with no listener set.
		service.onRegistered(service, "reg-1");
		service.onError(service, "SERVICE_NOT_AVAILABLE");
	}

	@Test
	public void pushWithTheSwitchOffShowsNothing() {
		AppLaunch app = AppLaunch.launch();
		// With the switch off, neither the front nor the background push may show anything or
		// leave a stored message.
		PreferenceManager.getDefaultSharedPreferences(app.activity()).edit().putBoolean("set_push_notification", false).commit();
		deliver(app, "Hello in front");
		app.controller().pause().stop();
		deliver(app, "Hello from behind");
		app.controller().start().resume();
		app.idle();

		assertFalse(app.texts().contains("New Notification"));
		assertEquals(0, notifications(app.activity()).size());
		assertNull(app.activity().loadSharedPref("msg"));
	}
}
