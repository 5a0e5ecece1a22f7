/*
 * Follows an ADM push from the manifest's receiver to what the user sees. deliver passes a RECEIVE
 * intent to the receiver, builds the service from the intent it started, waits until the handler
 * stops itself, and then runs the main looper. In front, the text shows in a dialog. After pause
 * and stop it becomes a notification. With set_push_notification false neither appears.
 */
package com.zalnovio.app.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zalnovio.app.start.AppLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * ADM pushes on a Kindle: the manifest's receiver, the handler service, then dialog or notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonADMMessageHandlerKindleTest {

	/** Delivers an ADM message as the OS does (the manifest's receiver) and runs the handler it starts. */
	private static void deliver(AppLaunch app, String message) {
		new AmazonADMMessageHandler.AmazonReceiver().onReceive(app.activity().getApplication(),
				new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("message", message).putExtra("id", "9"));
		// getNextStartedService removes the intent, so every delivery picks up its own.
		Intent started = shadowOf(app.activity().getApplication()).getNextStartedService();
		// Flags 0 and start id 1; the handler is expected to stop itself once it has handled the
		// message.
		AmazonADMMessageHandler handler = Robolectric.buildService(AmazonADMMessageHandler.class, started).create().startCommand(0, 1).get();
		assertTrue(app.waitUntil(() -> shadowOf(handler).isStoppedBySelf(), 5000));
		app.idle();
	}

	@Test
	public void registrationResultsWithoutAListener() {
		// No listener is registered; the test passes if neither callback throws.
		AmazonADMMessageHandler handler = Robolectric.buildService(AmazonADMMessageHandler.class).create().get();
		handler.onRegistered("reg-1");
		handler.onRegistrationError("SERVICE_NOT_AVAILABLE");
	}

	@Test
	public void pushShowsTheDialogInFrontANotificationInTheBackgroundAndNothingWithTheSwitchOff() {
		AppLaunch app = AppLaunch.launch();
		NotificationManager manager = (NotificationManager) app.activity().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		deliver(app, "Hello in front");
		assertTrue(app.texts().contains("Hello in front"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		app.controller().pause().stop();
		deliver(app, "Hello from behind");
		assertEquals(1, notifications.size());
		assertEquals("Hello from behind",
				notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		PreferenceManager.getDefaultSharedPreferences(app.activity()).edit().putBoolean("set_push_notification", false).commit();
		// Clears the earlier notification, so a count of 0 below concerns only the switched-off
		// message.
		manager.cancelAll();
		deliver(app, "Switched off");
		// Brings the activity back to the front so that any pending dialog would show.
		app.controller().start().resume();
		app.idle();
		assertEquals(0, notifications.size());
		assertFalse(app.texts().contains("Switched off"));
	}
}
