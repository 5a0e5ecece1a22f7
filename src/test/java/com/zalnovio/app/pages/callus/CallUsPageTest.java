package com.zalnovio.app.pages.callus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalnovio.app.pages.ContentPagesData;
import com.zalnovio.app.start.AppLaunch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The call-us page: an action that opens the dialer with the page's number.
 */
@RunWith(RobolectricTestRunner.class)
public class CallUsPageTest {

	@Test
	public void opensTheDialerWithThePagesNumber() throws Exception {
		JSONObject appData = ContentPagesData.appData();
		AppLaunch app = AppLaunch.launch();
		app.createApp(appData);
		ContentPagesData.open(app, appData, "call");
		Intent dial = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());
	}
}
