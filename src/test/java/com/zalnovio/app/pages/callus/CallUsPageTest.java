/*
 * Checks that opening the call-us page starts a dial intent carrying the page's number. The app is
 * launched with the shared content-page data, and the check reads the page's number as a tel: URI.
 */
package com.zalnovio.app.pages.callus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalnovio.app.pages.ContentPagesData;
import com.zalnovio.app.start.AppLaunch;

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
		AppLaunch app = ContentPagesData.launch(ContentPagesData.appData(), "call");
		// Robolectric records started activities without running them, so the next started intent
		// is the one the page fired on opening.
		Intent dial = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());
	}
}
