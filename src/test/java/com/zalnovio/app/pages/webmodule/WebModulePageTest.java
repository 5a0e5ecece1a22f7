/*
 * Robolectric tests of the web module page, built by ContentPagesData with a chosen navigation
 * type and first tab. Robolectric's ShadowWebView records the loaded URLs, the reload and goBack
 * counts and the clients, and the tests drive the page's WebViewClient and DownloadListener
 * through it. They cover the progress bar and refresh button, downloads, PDF and store links,
 * external-browser tabs, the header back button under list navigation, and the menu button under
 * the sliding menu.
 */
package com.zalnovio.app.pages.webmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.ContentPagesData;
import com.zalnovio.app.start.AppLaunch;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web module page: its link in a Cordova web view inside the app, with the header's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class WebModulePageTest {

	/**
	 * ShadowWebView only records URLs, so nothing needs to listen at this address.
	 */
	private static final String LINK = "http://127.0.0.1:18731/module";

	private AppLaunch app;

	/**
	 * put(0, tab) replaces the first item of the "web" page. The result is null when the page did
	 * not show a web view.
	 */
	private CordovaWebView open(int navigationType, JSONObject tab) throws Exception {
		JSONObject appData = ContentPagesData.appData().put("navigationType", navigationType);
		ContentPagesData.page(appData, "web").getJSONObject("meta").getJSONArray("items").put(0, tab);
		app = ContentPagesData.launch(appData, "web");
		return (CordovaWebView) app.activity().findViewById(R.id.web_module_web_view);
	}

	private static JSONObject tab(String link, boolean external) throws Exception {
		return new JSONObject().put("link", link).put("type", "weblink").put("openInExternalBrowser", external);
	}

	@Test
	public void showsTheLinkInTheAppWithRefreshAndDownloads() throws Exception {
		// Until onPageFinished, the progress bar is visible.
		CordovaWebView web = open(0, tab(LINK, false));
		ShadowWebView shadow = shadowOf(web);
		assertEquals(LINK, shadow.getLastLoadedUrl());
		assertTrue(app.activity().findViewById(R.id.app_content).isShown());
		assertEquals(View.VISIBLE, app.activity().findViewById(R.id.web_module_progress_bar).getVisibility());

		shadow.getWebViewClient().onPageFinished(web, LINK);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, app.activity().findViewById(R.id.web_module_progress_bar).getVisibility());
		// a web module page gets the PhoneGap script
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:var _nativeReady=true;"));

		ViewGroup headerRight = (ViewGroup) app.activity().findViewById(R.id.header_right_layout);
		// The last child on the header's right is the refresh button; one click reloads once.
		headerRight.getChildAt(headerRight.getChildCount() - 1).performClick();
		assertEquals(1, shadow.getReloadInvocations());

		shadow.getDownloadListener().onDownloadStart(LINK + "/file.zip", "", "", "application/zip", 10);
		// A download is handed on as an activity for the file's address, not loaded in the web
		// view.
		assertEquals(LINK + "/file.zip", shadowOf(app.activity()).getNextStartedActivity().getDataString());
	}

	@Test
	public void pdfsGoThroughTheViewerAndStoreLinksOutside() throws Exception {
		CordovaWebView web = open(0, tab(LINK + "/doc.pdf", false));
		ShadowWebView shadow = shadowOf(web);
		// A PDF goes through Google's document viewer, with the raw address appended as its url
		// parameter.
		assertEquals("https://docs.google.com/gview?embedded=true&url=" + LINK + "/doc.pdf", shadow.getLastLoadedUrl());

		// true means the web view handled the link itself. Other PDFs get the same viewer address.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, LINK + "/other.pdf"));
		assertEquals("https://docs.google.com/gview?embedded=true&url=" + LINK + "/other.pdf", shadow.getLastLoadedUrl());

		// Both store link forms are handled and start an ACTION_VIEW activity with the link
		// unchanged.
		for (String store : new String[] { "market://details?id=x", "https://play.google.com/store/apps/details?id=x" }) {
			assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, store));
			Intent intent = shadowOf(app.activity()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(store, intent.getDataString());
		}
	}

	@Test
	public void aTabForTheExternalBrowserOpensThere() throws Exception {
		CordovaWebView web = open(0, tab(LINK, true));
		// An external tab leaves no web view and starts an ACTION_VIEW activity for the link.
		assertNull(web);
		Intent intent = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(LINK, intent.getDataString());
	}

	@Test
	public void theHeadersBackButtonGoesBackInTheWebView() throws Exception {
		// list navigation: the header gets a back (home) button while the web view has history
		CordovaWebView web = open(2, tab(LINK, false));
		ShadowWebView shadow = shadowOf(web);
		ViewGroup headerLeft = (ViewGroup) app.activity().findViewById(R.id.header_left_layout);
		int buttons = headerLeft.getChildCount();
		shadow.setCanGoBack(true);
		shadow.getWebViewClient().onPageFinished(web, LINK + "/2");
		// With history, a finished page adds exactly one left-side button.
		assertEquals(buttons + 1, headerLeft.getChildCount());

		headerLeft.getChildAt(headerLeft.getChildCount() - 1).performClick();
		app.idle();
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(web.isShown());
		// Going back takes the added button away again.
		assertEquals(buttons, headerLeft.getChildCount());
	}

	@Test
	public void underTheSlidingMenuTheHeadersMenuButtonOutlivesThePage() throws Exception {
		// Navigation type 4 puts the page under the sliding menu. The left layout then holds only
		// the menu button.
		open(4, tab(LINK, false));
		ViewGroup headerLeft = (ViewGroup) app.activity().findViewById(R.id.header_left_layout);
		assertEquals(1, headerLeft.getChildCount());
		// another page replaces the web module; the header keeps its button, which still opens the menu
		app.activity().onPageClicked(0);
		app.idle();
		assertEquals(1, headerLeft.getChildCount());
		ViewGroup slidingMenu = (ViewGroup) ((ViewGroup) app.activity().findViewById(android.R.id.content)).getChildAt(0);
		View menu = slidingMenu.getChildAt(0);
		// The sliding menu's first child is the menu. It stays hidden until the button is clicked.
		assertNotEquals(View.VISIBLE, menu.getVisibility());
		headerLeft.getChildAt(0).performClick();
		app.idle();
		assertEquals(View.VISIBLE, menu.getVisibility());
	}
}
