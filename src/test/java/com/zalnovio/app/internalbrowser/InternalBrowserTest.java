/*
 * Checks InternalBrowserActivity's navigation bar and link routing. One test opens it from the
 * about page's twitter button, then drives the WebView's client callbacks through Robolectric's
 * ShadowWebView and asserts what the bar shows in response. The other builds the activity straight
 * from an intent and checks that a store link is handed to another activity, that a PDF loads
 * through a document viewer URL, and that a store link followed inside a page leaves the loaded
 * page alone.
 */
package com.zalnovio.app.internalbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.ContentPagesData;
import com.zalnovio.app.start.AppLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The internal browser as the pages open it (Utils.Navigation.openInternalBrowser): navigation bar, link routing.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalBrowserTest {

	/**
	 * The URL the about page's twitter button opens in the browser.
	 */
	private static final String PAGE = "http://127.0.0.1:18731/tw";

	private static Activity browse(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InternalBrowserActivity.class)
				.putExtra("url", url).putExtra("is_hide_nav_bar", false);
		return Robolectric.buildActivity(InternalBrowserActivity.class, intent).setup().get();
	}

	private static int level(Activity act, int id) {
		// The arrow buttons show their state as drawable level: these tests read 1 when the move
		// is possible and 0 when it is not.
		return ((ImageView) act.findViewById(id)).getDrawable().getLevel();
	}

	@Test
	public void aPageLinkOpensWithBackForwardRefreshStopProgressAndNativeBrowser() throws Exception {
		// the about-us page's twitter button opens the browser
		AppLaunch app = ContentPagesData.launch(ContentPagesData.appData(), "about");
		app.activity().findViewById(R.id.twitter_button).performClick();
		Intent intent = shadowOf(app.activity()).getNextStartedActivity();
		Activity act = Robolectric.buildActivity(InternalBrowserActivity.class, intent).setup().get();

		WebView web = (WebView) act.findViewById(R.id.internal_browser_webView);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		// A fresh browser has no history, so both arrows start at level 0.
		assertEquals(0, level(act, R.id.internal_browser_back_button));
		assertEquals(0, level(act, R.id.internal_browser_forward_button));

		// a link in the page: loading shows stop, a finished page shows refresh and enables back
		shadow.performSuccessfulPageLoadClientCallbacks();
		// Two history entries give a page to go back to once the link is followed.
		shadow.pushEntryToHistory(PAGE);
		shadow.pushEntryToHistory(PAGE + "/2");
		// Returning true means the browser handles the link itself rather than leaving it to the
		// WebView.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "/2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PAGE + "/2", shadow.getLastLoadedUrl());
		assertEquals(View.VISIBLE, act.findViewById(R.id.internal_browser_refresh_button).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.internal_browser_stop_button).getVisibility());
		assertEquals(1, level(act, R.id.internal_browser_back_button));
		assertEquals(0, level(act, R.id.internal_browser_forward_button));

		act.findViewById(R.id.internal_browser_back_button).performClick();
		// The finished-page callback after goBack is what updates the arrows: back goes to 0 and
		// forward to 1.
		shadow.getWebViewClient().onPageFinished(web, PAGE);
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(0, level(act, R.id.internal_browser_back_button));
		assertEquals(1, level(act, R.id.internal_browser_forward_button));

		// A page starting to load swaps the refresh button for stop.
		shadow.getWebViewClient().onPageStarted(web, PAGE, null);
		assertEquals(View.VISIBLE, act.findViewById(R.id.internal_browser_stop_button).getVisibility());
		act.findViewById(R.id.internal_browser_refresh_button).performClick();
		assertEquals(1, shadow.getReloadInvocations());

		ProgressBar progress = (ProgressBar) act.findViewById(R.id.internal_browser_progress_bar);
		// Partial progress shows the bar at that value; reaching 100 hides it.
		shadow.getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		shadow.getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, progress.getVisibility());

		act.findViewById(R.id.internal_browser_open_in_native_browser).performClick();
		Intent nativeBrowser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nativeBrowser.getAction());
		// The native-browser button hands the WebView's current URL to an ACTION_VIEW intent.
		assertEquals(web.getUrl(), nativeBrowser.getDataString());
	}

	@Test
	public void storeLinksGoToTheStoreAppAndPdfsToTheViewer() throws Exception {
		// A market link is handed to an ACTION_VIEW activity at once, the browser finishes, and
		// the WebView loads nothing.
		Activity act = browse("market://details?id=com.example");
		Intent store = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example", store.getDataString());
		assertTrue(act.isFinishing());
		assertNull(shadowOf((WebView) act.findViewById(R.id.internal_browser_webView)).getLastLoadedUrl());

		act = browse("127.0.0.1:18731/doc.pdf");
		WebView web = (WebView) act.findViewById(R.id.internal_browser_webView);
		assertEquals("https://docs.google.com/gview?embedded=true&url=http://127.0.0.1:18731/doc.pdf",
				shadowOf(web).getLastLoadedUrl());
		// a store link inside a page leaves the browser open
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=x");
		assertEquals("https://play.google.com/store/apps/details?id=x", shadowOf(act).getNextStartedActivity().getDataString());
		// The WebView still shows the PDF, so the store link was handed off without loading.
		assertEquals("https://docs.google.com/gview?embedded=true&url=http://127.0.0.1:18731/doc.pdf",
				shadowOf(web).getLastLoadedUrl());
	}
}
