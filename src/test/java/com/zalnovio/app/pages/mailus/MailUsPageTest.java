/*
 * Launches the app on its "mail" page and checks that the page starts a VIEW intent whose data is
 * a mailto: URI carrying the address from ContentPagesData's app data.
 */
package com.zalnovio.app.pages.mailus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalnovio.app.pages.ContentPagesData;
import com.zalnovio.app.start.AppLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mail-us page: an action that opens the mail app with the page's address.
 */
@RunWith(RobolectricTestRunner.class)
public class MailUsPageTest {

	@Test
	public void opensTheMailAppWithThePagesAddress() throws Exception {
		AppLaunch app = ContentPagesData.launch(ContentPagesData.appData(), "mail");
		// This takes the earliest started intent, so nothing may start before the mail intent.
		Intent mail = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:hello@zalnovio.example", mail.getDataString());
	}
}
