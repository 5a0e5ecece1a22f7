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
import com.zalnovio.app.R;
import com.zalnovio.app.start.AppLaunch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ads as createApp sets them up: the AdMob banner in ads_container and the interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/** Two web pages of types type-a and type-b, with the given appSettings.ads. */
	static JSONObject appData(String ads) throws Exception {
		return new JSONObject("{'globalAppId':'g1','navigationType':0,'header':{'type':0,'content':'My App'},"
				+ "'appSettings':{'overrideServices':[],'brand':{'name':'Brand','link':'http://b.example'},'ads':" + ads + "},"
				+ "'localization':{'isRtl':false,'stringsDictionary':{'_decimalSymbol':'.','_digitGroupingSymbol':','}},"
				+ "'appLayout':{'meta':{'isRtl':false}},"
				+ "'pages':[{'id':'a','type':'type-a','label':'A'},{'id':'b','type':'type-b','label':'B'}]}");
	}

	private static Configuration landscape(AppLaunch app) {
		Configuration config = new Configuration(app.activity().getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		return config;
	}

	@Test
	public void admobBannerIsShownHiddenOnRotationReloadedAndHeldWhilePaused() throws Exception {
		AppLaunch app = AppLaunch.launch();
		app.createApp(appData("{'id':2,'enabled':true,'bottomBarAdEnabled':true,'meta':{'adUnitID':'unit-1'}}"));
		app.idle();
		ViewGroup container = (ViewGroup) app.activity().findViewById(R.id.ads_container);
		assertEquals(View.VISIBLE, container.getVisibility());
		View banner = container.getChildAt(0);
		assertTrue(banner instanceof AdView);
		assertEquals(app.activity().getResources().getDimensionPixelSize(R.dimen.ad_banner_height), container.getLayoutParams().height);

		app.activity().onConfigurationChanged(landscape(app));
		assertEquals(View.GONE, container.getVisibility());
		app.idle();
		assertEquals(View.VISIBLE, container.getVisibility());
		assertTrue(container.getChildAt(0) instanceof AdView);
		assertNotSame(banner, container.getChildAt(0));

		// a banner that arrives while the activity is paused waits for the resume
		banner = container.getChildAt(0);
		app.controller().pause();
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
		assertEquals(start, ShadowDialog.getLatestDialog());

		app.activity().onPageClicked(1);
		app.idle();
		assertTrue(app.texts().contains("Ad"));
		assertNotSame(start, ShadowDialog.getLatestDialog());
	}
}
