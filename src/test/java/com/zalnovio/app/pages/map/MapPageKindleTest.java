/*
 * Opens the map page from the forms-maps app data with the com.amazon.geo.maps classes on the
 * classpath, and checks that MapsActivityAmazon takes the role MapsActivity has in MapPageTest. It
 * uses MapPageTest's openMap and tap helpers. The map shows zoom 17 with the pin's balloon, hides
 * the balloon when the map is tapped away from the pin, and answers the back key with
 * BACK_BUTTON_PRESSED before finishing.
 */
package com.zalnovio.app.pages.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.amazon.geo.maps.MapView;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsPageTest;
import com.zalnovio.app.start.AppLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The map page on a Kindle (Amazon Maps on the classpath): the Amazon map window with the pin and its balloon.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPageKindleTest {

	@Test
	public void opensTheAmazonMapWindowWithThePinAndItsBalloon() throws Exception {
		AppLaunch app = AppLaunch.launch();
		ShadowActivity.IntentForResult started = MapPageTest.openMap(app, ReportsPageTest.appData());
		// With these map classes present, the page must start the Kindle map activity rather than
		// MapsActivity.
		assertEquals(MapsActivityAmazon.class.getName(), started.intent.getComponent().getClassName());
		// The activity is built from the intent the page started, as the system would start it.
		MapsActivityAmazon map = Robolectric.buildActivity(MapsActivityAmazon.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		MapView mapView = (MapView) map.findViewById(R.id.mapviewAmazon);
		assertEquals(17, mapView.getZoomLevel());
		View balloon = mapView.getChildAt(0);
		assertEquals("Our shop", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
		Thread.sleep(5);
		MapPageTest.tap(mapView, 5, 5, 1);
		assertEquals(View.GONE, balloon.getVisibility());

		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// This result code tells the opening page that the map was left with back.
		assertEquals(MapsActivityAmazon.BACK_BUTTON_PRESSED, shadowOf(map).getResultCode());
		assertTrue(map.isFinishing());
	}
}
