/*
 * Launches the app on its "link" page with the app data from ContentPagesData, and checks the
 * intent that the page starts: a VIEW intent for the page's configured address, tagged with the
 * app's own package name.
 */
package com.zalnovio.app.pages.link;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Browser;

import com.zalnovio.app.pages.ContentPagesData;
import com.zalnovio.app.start.AppLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The link page: opens the page's link in the device's browser.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkPageTest {

	@Test
	public void opensThePagesLinkInTheBrowser() throws Exception {
		AppLaunch app = ContentPagesData.launch(ContentPagesData.appData(), "link");
		// getNextStartedActivity returns the earliest intent the activity has started and not yet
		// consumed, so the link page's intent must be the first one started after launch.
		Intent view = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:18731/site", view.getDataString());
		// Browser.EXTRA_APPLICATION_ID must equal this app's package name.
		assertEquals(app.activity().getPackageName(), view.getStringExtra(Browser.EXTRA_APPLICATION_ID));
	}
}
