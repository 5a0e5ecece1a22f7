/*
 * Checks the ads that createApp sets up from appSettings.ads: the banner in ads_container,
 * interstitials, and the choice among providers. BackendRule serves house ads from ADS_GET.json in
 * a folder of each test's own. runFor advances the main looper's clock, which drives banner
 * switching, request intervals and display durations.
 */
package com.zalnovio.app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.zalnovio.app.BackendRule;
import com.zalnovio.app.R;
import com.zalnovio.app.start.AppLaunch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ads as createApp sets them up: the AdMob banner in ads_container and the interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Gives each test a new backend and content folder.
	 */
	@Rule
	public BackendRule backend = new BackendRule();

	/** The backend's house ads of ad unit "house-1". */
	private void houseAds(String ads) throws Exception {
		// Keyed by ad unit house-1, which the house provider's adUnitID uses. Rewriting the file
		// mid-test changes only what later requests get.
		Files.write(new File(backend.content(), "ADS_GET.json").toPath(),
				new JSONObject("{'house-1':{'ads':" + ads + "}}").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void runFor(long ms) {
		// Runs the main-looper tasks that fall due within ms of simulated time.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
	}

	/** Two web pages of types type-a and type-b, with the given appSettings.ads. */
	static JSONObject appData(String ads) throws Exception {
		// fullScreenAdSupportedPages names the page types type-a and type-b.
		return new JSONObject("{'globalAppId':'g1','navigationType':0,'header':{'type':0,'content':'My App'},"
				+ "'appSettings':{'overrideServices':[],'brand':{'name':'Brand','link':'http://b.example'},'ads':" + ads + "},"
				+ "'localization':{'isRtl':false,'stringsDictionary':{'_decimalSymbol':'.','_digitGroupingSymbol':','}},"
				+ "'appLayout':{'colors':{'header':{'title':{'type':'text','data':{'default':{'color':'#fafafa'}}}}},'meta':{'isRtl':false}},"
				+ "'pages':[{'id':'a','type':'type-a','label':'A'},{'id':'b','type':'type-b','label':'B'}]}");
	}

	/**
	 * A copy of the current configuration with only the orientation changed, passed to
	 * onConfigurationChanged.
	 */
	private static Configuration landscape(AppLaunch app) {
		Configuration config = new Configuration(app.activity().getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		return config;
	}

	@Test
	public void admobBannerIsShownHiddenOnRotationReloadedAndHeldWhilePaused() throws Exception {
		AppLaunch app = AppLaunch.launch();
		// With provider id 2 the banner is an AdView, as asserted below.
		app.createApp(appData("{'id':2,'enabled':true,'bottomBarAdEnabled':true,'meta':{'adUnitID':'unit-1'}}"));
		app.idle();
		ViewGroup container = (ViewGroup) app.activity().findViewById(R.id.ads_container);
		assertEquals(View.VISIBLE, container.getVisibility());
		View banner = container.getChildAt(0);
		assertTrue(banner instanceof AdView);
		// The container's height is fixed to ad_banner_height.
		assertEquals(app.activity().getResources().getDimensionPixelSize(R.dimen.ad_banner_height), container.getLayoutParams().height);

		app.activity().onConfigurationChanged(landscape(app));
		// A rotation hides the container at once; after idle, a new AdView replaces the old one.
		assertEquals(View.GONE, container.getVisibility());
		app.idle();
		assertEquals(View.VISIBLE, container.getVisibility());
		assertTrue(container.getChildAt(0) instanceof AdView);
		assertNotSame(banner, container.getChildAt(0));

		// a banner that arrives while the activity is paused waits for the resume
		banner = container.getChildAt(0);
		app.controller().pause();
		// The orientation is already landscape, yet the banner is still reloaded.
		app.activity().onConfigurationChanged(landscape(app));
		app.idle();
		assertEquals(View.GONE, container.getVisibility());
		app.controller().resume();
		app.idle();
		assertEquals(View.VISIBLE, container.getVisibility());
		assertNotSame(banner, container.getChildAt(0));
	}

	@Test
	public void interstitialIsShownOnSupportedPagesOnly() throws Exception {
		AppLaunch app = AppLaunch.launch();
		// Only pages of type type-b show the interstitial.
		app.createApp(appData("{'id':2,'enabled':true,'fullScreenAdEnabled':true,"
				+ "'fullScreenAdSupportedPages':['type-b'],'meta':{'slots':[{'slot':2,'adUnitID':'full-1'}]}}"));
		app.idle();
		// the start's interstitial, shown within the default 5 s timeout
		Dialog start = ShadowDialog.getLatestDialog();
		assertTrue(start.isShowing());
		assertTrue(app.texts().contains("Ad"));
		start.dismiss();
		app.idle();

		app.activity().onPageClicked(0);
		app.idle();
		assertFalse(app.texts().contains("Ad"));
		// Page 0 is type-a, so no new dialog opens and the latest is still the start's.
		assertEquals(start, ShadowDialog.getLatestDialog());

		app.activity().onPageClicked(1);
		app.idle();
		assertTrue(app.texts().contains("Ad"));
		assertNotSame(start, ShadowDialog.getLatestDialog());
	}

	@Test
	public void enabledProviderIsPickedByTrafficAndItsHouseAdsSwitchWhileTheActivityRuns() throws Exception {
		houseAds("[{'text':'First ad'},{'text':'Second ad'}]");
		AppLaunch app = AppLaunch.launch();
		// a disabled provider takes no share, and one with no traffic is not picked
		app.createApp(appData("{'enabled':true,'bottomBarAdEnabled':true,'bottomBarSwitchInterval':1000,"
				+ "'adBarCycles':2,'adBarMinInterval':60000,'providers':["
				+ "{'id':2,'enabled':false,'trafficPercentage':100,'meta':{'adUnitID':'admob-1'}},"
				+ "{'id':2,'enabled':true,'trafficPercentage':0,'meta':{'adUnitID':'admob-2'}},"
				+ "{'id':3,'enabled':true,'trafficPercentage':50,'meta':{'adUnitID':'house-1'}}]}"));
		assertTrue(app.waitUntil(() -> app.texts().contains("First ad"), 5000));
		ViewGroup container = (ViewGroup) app.activity().findViewById(R.id.ads_container);
		// House ads are drawn from the ad_layout_root layout, not as an AdView.
		assertEquals(R.id.ad_layout_root, container.getChildAt(0).getId());

		// A bottomBarSwitchInterval of 1000 ms moves to the next ad.
		runFor(1000);
		assertTrue(app.texts().contains("Second ad"));
		assertFalse(app.texts().contains("First ad"));

		// no switching while paused; the switch that fell due runs on resume
		app.controller().pause();
		runFor(3000);
		assertTrue(app.texts().contains("Second ad"));
		app.controller().resume();
		app.idle();
		assertTrue(app.texts().contains("First ad"));

		// after two cycles new ads are asked for, not before a minute from the last request
		houseAds("[{'text':'Third ad'}]");
		runFor(1000);
		assertTrue(app.texts().contains("Second ad"));
		runFor(30000);
		assertTrue(app.texts().contains("Second ad"));
		runFor(30000);
		assertTrue(app.waitUntil(() -> app.texts().contains("Third ad"), 5000));
	}

	@Test
	public void houseFullScreenAdClosesAfterItsDisplayDuration() throws Exception {
		houseAds("[{'text':'Full ad'}]");
		AppLaunch app = AppLaunch.launch();
		// fullScreenAdDisplayDuration 2000 closes the house interstitial after 2 s of looper time.
		app.createApp(appData("{'id':5,'enabled':true,'fullScreenAdEnabled':true,'fullScreenAdDisplayDuration':2000,"
				+ "'meta':{'adUnitID':'house-1'}}"));
		assertTrue(app.waitUntil(() -> app.texts().contains("Full ad"), 5000));
		runFor(2000);
		assertFalse(app.texts().contains("Full ad"));
	}
}
