/*
 * Opens the map page (page index 1 of the forms-maps app data) and checks both ways the app can
 * show it. By default the app starts MapsActivity for a result; the test builds that activity from
 * the intent and checks its center, zoom, balloon placement, the tap and double-tap gestures, the
 * back key and a navigation intent. With navigationType 4 the app instead starts a geo: VIEW
 * intent. openMap and tap are package-level so that MapPageKindleTest can reuse them. The app
 * field keeps the launch so a test can keep using it after startMap.
 */
package com.zalnovio.app.pages.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsPageTest;
import com.zalnovio.app.start.AppLaunch;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The map page (src/test/resources/forms-maps/app.json, page "map") as the app opens it: the map window with
 * its pin and balloon, or the device's map application with navigation type 4.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest {

	private AppLaunch app;

	/**
	 * Creates the app from the given data, clicks page 1 and idles so the page starts its
	 * activity, then returns that intent with its request code. Callers read the intent's target
	 * to see which route was taken.
	 */
	static ShadowActivity.IntentForResult openMap(AppLaunch app, JSONObject appData) {
		app.createApp(appData);
		app.activity().onPageClicked(1);
		app.idle();
		return shadowOf(app.activity()).getNextStartedActivityForResult();
	}

	/** Taps (once, or twice within the double-tap timeout) at (x, y). */
	static void tap(View view, int x, int y, int times) {
		// Each tap is a down followed by an up 50 ms later, and taps are spaced 150 ms apart. Two
		// taps therefore fall inside the double-tap window and are read as one double tap.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < times; i++, t += 150) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		// the map's gesture listener confirms a single tap after the double-tap timeout
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private MapsActivity startMap() throws Exception {
		app = AppLaunch.launch();
		ShadowActivity.IntentForResult started = openMap(app, ReportsPageTest.appData());
		assertEquals(MapsActivity.class.getName(), started.intent.getComponent().getClassName());
		MapsActivity map = Robolectric.buildActivity(MapsActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	private static String text(View balloon, int id) {
		return ((TextView) balloon.findViewById(id)).getText().toString();
	}

	@Test
	public void opensTheMapWindowWithThePinAndItsBalloonAndBackReturns() throws Exception {
		MapsActivity map = startMap();
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		assertEquals(17, mapView.getZoomLevel());
		// GeoPoint holds microdegrees, so 32.0853 degrees becomes 32085300.
		assertEquals(new GeoPoint((int) (32.0853 * 1E6), (int) (34.7818 * 1E6)), mapView.getMapCenter());
		View balloon = mapView.getChildAt(0);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals("Our shop", text(balloon, R.id.balloon_item_title));
		assertEquals("1 Main St", text(balloon, R.id.balloon_item_snippet));

		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MapsActivity.BACK_BUTTON_PRESSED, shadowOf(map).getResultCode());
		assertTrue(map.isFinishing());

		// opening another page closes an open map window
		MapsActivity again = Robolectric.buildActivity(MapsActivity.class, map.getIntent()).setup().get();
		app.activity().onPageClicked(0);
		app.idle();
		assertTrue(again.isFinishing());
	}

	@Test
	public void aTapOnTheMapHidesTheBalloonAndATapOnThePinShowsItAboveTheMarker() throws Exception {
		MapsActivity map = startMap();
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		View balloon = mapView.getChildAt(0);
		int x = mapView.getWidth() / 2;
		int y = mapView.getHeight() / 2;
		// The assertion treats the marker as centered on the point, so its top lies half its
		// intrinsic height above y. With a 48 px drawable, the balloon's bottom would be at y − 24
		// − 5.
		int markerTop = map.getResources().getDrawable(R.drawable.ic_location).getIntrinsicHeight() / 2;
		// the balloon's bottom stands the bottom offset (5 px) above the marker's top
		assertEquals(y - markerTop - 5, balloon.getBottom());
		// Centered horizontally over the pin, with 1 px allowed for integer halving.
		assertEquals(x, (balloon.getLeft() + balloon.getRight()) / 2, 1);

		Thread.sleep(5);
		// (5, 5) is far from the centered pin, so this tap lands on the bare map.
		tap(mapView, 5, 5, 1);
		assertEquals(View.GONE, balloon.getVisibility());

		tap(mapView, x, y, 1);
		assertEquals(View.VISIBLE, balloon.getVisibility());

		// a double tap zooms in one level, keeping the tapped place under the finger
		GeoPoint place = mapView.getProjection().fromPixels(x + 60, y + 40);
		tap(mapView, x + 60, y + 40, 2);
		// The zoom goes from 17 to 18.
		assertEquals(18, mapView.getZoomLevel());
		Point after = mapView.getProjection().toPixels(place, null);
		assertEquals(x + 60, after.x, 1);
		assertEquals(y + 40, after.y, 1);
	}

	/** A geocoder whose first match has no address lines. */
	@Implements(Geocoder.class)
	public static class LinelessGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Any location gets one Address with no lines, so sendNavigationIntent has no street
			// text to use.
			return Collections.singletonList(new Address(Locale.US));
		}
	}

	@Test
	@Config(shadows = LinelessGeocoder.class)
	public void navigationWithoutAnAddressGivesThePlaceInDegrees() throws Exception {
		MapsActivity map = startMap();
		// Drops the intents started while the map opened, so the next one read is the navigation
		// intent.
		shadowOf(map).clearNextStartedActivities();
		map.sendNavigationIntent(new GeoPoint(32085300, 34781800), "");
		// The intent arrives after the geocoder lookup, so the test polls for up to 5 seconds.
		assertTrue(app.waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null, 5000));
		// With no address line, the destination is the point in degrees (32085300 microdegrees
		// gives 32.0853), with zoom 18.
		assertEquals("geo: 32.0853,34.7818?z=18", shadowOf(map).getNextStartedActivity().getDataString());
	}

	@Test
	public void withNavigationType4TheMapApplicationShowsThePlace() throws Exception {
		// navigationType 4 makes the page hand the place to the device's map app instead of
		// opening the map window.
		JSONObject appData = ReportsPageTest.appData().put("navigationType", 4);
		app = AppLaunch.launch();
		Intent geo = openMap(app, appData).intent;
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The query holds the coordinates followed by the place name in parentheses, URI-encoded.
		assertEquals("geo:32.0853,34.7818?q=" + Uri.encode("32.0853,34.7818(Our shop)"), geo.getData().toString());
	}
}
