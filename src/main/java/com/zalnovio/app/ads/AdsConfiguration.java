/*
 * Holds one ad configuration read from JSON: the provider id, traffic weight, enable flags,
 * numeric timings and the pages that allow full-screen ads. Every field has a default, and
 * populate overwrites only the fields whose keys are present and non-null. That lets the
 * copy-plus-JSON constructor layer a provider entry over a base configuration. The getters return
 * the stored values without further processing.
 */
package com.zalnovio.app.ads;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsConfiguration {
	private static final String ID_KEY = "id";
	private static final String TRAFFIC_PERCENTAGE_KEY = "trafficPercentage";
	private static final String META_KEY = "meta";
	private static final String ENABLED_KEY = "enabled";
	private static final String BOTTOM_BAR_AD_ENABLED_KEY = "bottomBarAdEnabled";
	private static final String FULL_SCREEN_AD_ENABLED_KEY = "fullScreenAdEnabled";
	private static final String AD_BAR_CYCLES_KEY = "adBarCycles";
	private static final String BOTTOM_BAR_SWITCH_INTERVAL_KEY = "bottomBarSwitchInterval";
	private static final String AD_BAR_MIN_INTERVAL_KEY = "adBarMinInterval";
	private static final String FULL_SCREEN_AD_DISPLAY_DURATION_KEY = "fullScreenAdDisplayDuration";
	private static final String FULL_SCREEN_AD_TO_KEY = "fullScreenAdTO";
	private static final String FULL_SCREEN_AD_TIMEOUT_KEY = "fullScreenAdTimeout";
	private static final String FULL_SCREEN_AD_SHOW_TIMESPAN_KEY = "fullScreenAdShowTimespan";
	private static final String FULL_SCREEN_AD_SUPPORTED_PAGES_KEY = "fullScreenAdSupportedPages";
	
	/**
	 * -1 has no entry in AdManagerImpl's factory, so a configuration without an id falls back to
	 * NativeAdManager.
	 */
	private int mId = -1;
	/**
	 * Used as a relative weight in AdManagerImpl's draw, so values need not add up to 100.
	 */
	private float mTrafficPercentage = 0;
	private JSONObject mMeta = null;
	/**
	 * Disabled by default: a provider entry without "enabled": true is never picked in
	 * AdManagerImpl's draw.
	 */
	private boolean mEnabled = false;
	private boolean mBarAdEnabled = false;
	private boolean mFullAdEnabled = false;
	private int mBarAdBarCycles = 2;
	private int mBarAdSwitchInterval = 30000;
	private int mAdBarMinInterval = 600000;
	private int mFullAdDisplayDuration = 3000;
	private int mFullAdTimeout = 5000;
	private int mFullAdShowTimespan = 0;
	/**
	 * Stays null unless some JSON level supplies the array.
	 */
	private List<String> mFullAdSupportedPages = null;
	
	/**
	 * Copies field by field; mMeta and the pages list are assigned by reference, so the copy
	 * shares those objects with the original.
	 */
	public AdsConfiguration(AdsConfiguration original) {
		mId = original.mId;
		mTrafficPercentage = original.mTrafficPercentage;
		mMeta = original.mMeta;
		mEnabled = original.mEnabled;
		mBarAdEnabled = original.mBarAdEnabled;
		mFullAdEnabled = original.mFullAdEnabled;
		mBarAdBarCycles = original.mBarAdBarCycles;
		mBarAdSwitchInterval = original.mBarAdSwitchInterval;
		mAdBarMinInterval = original.mAdBarMinInterval;
		mFullAdDisplayDuration = original.mFullAdDisplayDuration;
		mFullAdTimeout = original.mFullAdTimeout;
		mFullAdShowTimespan = original.mFullAdShowTimespan;
		mFullAdSupportedPages = original.mFullAdSupportedPages;
	}
	
	public AdsConfiguration(JSONObject jsonObject) {
		populate(jsonObject);
	}
	
	/**
	 * Copies first, then populates, so the JSON keys win over the inherited values.
	 */
	public AdsConfiguration(AdsConfiguration conf, JSONObject jsonObject) {
		this(conf);
		populate(jsonObject);
	}
	
	private void populate(JSONObject configuration) {
		if (configuration != null) {
			// isNull is true for both missing keys and JSON null, so either case leaves the
			// current value in place.
			if (!configuration.isNull(ID_KEY)) {
				// optInt yields 0 for a value that cannot be read as a number, which replaces the
				// default.
				mId = configuration.optInt(ID_KEY);
			}
			
			if (!configuration.isNull(TRAFFIC_PERCENTAGE_KEY)) {
				mTrafficPercentage = (float)configuration.optDouble(TRAFFIC_PERCENTAGE_KEY);
			}
			
			if (!configuration.isNull(META_KEY)) {
				mMeta = configuration.optJSONObject(META_KEY);
			}
			
			if (!configuration.isNull(ENABLED_KEY)) {
				mEnabled = configuration.optBoolean(ENABLED_KEY);
			}
			
			if (!configuration.isNull(BOTTOM_BAR_AD_ENABLED_KEY)) {
				mBarAdEnabled = configuration.optBoolean(BOTTOM_BAR_AD_ENABLED_KEY);
			}
			
			if (!configuration.isNull(FULL_SCREEN_AD_ENABLED_KEY)) {
				mFullAdEnabled = configuration.optBoolean(FULL_SCREEN_AD_ENABLED_KEY);
			}
			
			if (!configuration.isNull(AD_BAR_CYCLES_KEY)) {
				mBarAdBarCycles = configuration.optInt(AD_BAR_CYCLES_KEY);
			}
			
			if (!configuration.isNull(BOTTOM_BAR_SWITCH_INTERVAL_KEY)) {
				mBarAdSwitchInterval = configuration.optInt(BOTTOM_BAR_SWITCH_INTERVAL_KEY);
			}
			
			if (!configuration.isNull(AD_BAR_MIN_INTERVAL_KEY)) {
				mAdBarMinInterval = configuration.optInt(AD_BAR_MIN_INTERVAL_KEY);
			}
			
			if (!configuration.isNull(FULL_SCREEN_AD_DISPLAY_DURATION_KEY)) {
				mFullAdDisplayDuration = configuration.optInt(FULL_SCREEN_AD_DISPLAY_DURATION_KEY);
			}
			
			// Two keys feed mFullAdTimeout. fullScreenAdTimeout is read second, so it wins when
			// both are present.
			if (!configuration.isNull(FULL_SCREEN_AD_TO_KEY)) {
				mFullAdTimeout = configuration.optInt(FULL_SCREEN_AD_TO_KEY);
			}
			
			if (!configuration.isNull(FULL_SCREEN_AD_TIMEOUT_KEY)) {
				mFullAdTimeout = configuration.optInt(FULL_SCREEN_AD_TIMEOUT_KEY);
			}
			
			if (!configuration.isNull(FULL_SCREEN_AD_SHOW_TIMESPAN_KEY)) {
				mFullAdShowTimespan = configuration.optInt(FULL_SCREEN_AD_SHOW_TIMESPAN_KEY);
			}
			
			// A present array replaces the inherited list as a whole. An empty array gives an
			// empty list, and an absent one keeps the inherited list.
			JSONArray supportedPages = configuration.optJSONArray(FULL_SCREEN_AD_SUPPORTED_PAGES_KEY);
			if (supportedPages != null) {
				mFullAdSupportedPages = new LinkedList<String>();
				
				int len = supportedPages.length();
				for (int i = 0; i < len; i++) {
					mFullAdSupportedPages.add(supportedPages.optString(i, ""));
				}
			}
		}
	}
	
	public int getId() {
		return mId;
	}
	
	public float getTrafficPercentage() {
		return mTrafficPercentage;
	}
	
	public JSONObject getMeta() {
		return mMeta;
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}
	
	public boolean isBarAdEnabled() {
		return mBarAdEnabled;
	}
	
	public boolean isFullAdEnabled() {
		return mFullAdEnabled;
	}
	
	public int getBarAdBarCycles() {
		return mBarAdBarCycles;
	}
	
	public int getBarAdSwitchInterval() {
		return mBarAdSwitchInterval;
	}
	
	public int getBarAdMinInterval() {
		return mAdBarMinInterval;
	}
	
	public int getFullAdDisplayDuration() {
		return mFullAdDisplayDuration;
	}
	
	public int getFullAdTimeout() {
		return mFullAdTimeout;
	}
	
	public int getFullAdShowTimespan() {
		return mFullAdShowTimespan;
	}
	
	/**
	 * Returns the internal list itself, or null if no level set it.
	 */
	public List<String> getFullAdSupportedPages() {
		return mFullAdSupportedPages;
	}
}
