package com.zalnovio.app.ads.AdManager;

import android.content.res.Configuration;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.ads.AdsConfiguration;
import com.zalnovio.app.ads.IAdManager;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves AdMob banners and interstitials for the slots listed in the configuration meta, and
 * listens to its own ads' callbacks.
 */
public class AdMobAdManager extends BaseAdManager implements AdListener {

	private static final String TAG = "AdMobAdManager";
	
	private static final String SLOTS_KEY = "slots";
	private static final String SLOT_KEY = "slot";
	private static final String AD_UNIT_ID_KEY = "adUnitID";
	
	/**
	 * Maps slot constants to ad unit ids. Null when the meta gives neither a slots array nor a
	 * single id, and then nothing loads.
	 */
	private Map<Integer, String> mUnitIds;
	
	public AdMobAdManager(IAdManager.ManagerDelegate delegate, AdsConfiguration configuration) {
		super(delegate, configuration);
	}
	
	/**
	 * Runs from the base constructor, before this subclass's own field initialisers, so mUnitIds
	 * must not get an initialiser or it would wipe what is parsed here.
	 */
	@Override
	protected void additionalInitialization() {
		if (mConfiguration != null &&
				mConfiguration.getMeta() != null) {
			JSONObject meta = mConfiguration.getMeta();
			
			JSONArray slots = meta.optJSONArray(SLOTS_KEY);
			if (slots != null) {
				// we have slots to ad unit ids
				
				int length = slots.length();
				mUnitIds = new HashMap<Integer, String>();
				
				for (int i = 0; i < length; ++i) {
					JSONObject singleSlot = slots.optJSONObject(i);
					
					try {
						if (singleSlot != null) {
							// A missing or null slot becomes -1 and a missing unit id becomes
							// null, so the entry is skipped below. A later entry for the same slot
							// overwrites an earlier one.
							int slot = singleSlot.isNull(SLOT_KEY) ? -1 : singleSlot.getInt(SLOT_KEY);
							String unitID  = singleSlot.isNull(AD_UNIT_ID_KEY) ? null : singleSlot.getString(AD_UNIT_ID_KEY);
							
							if (unitID != null &&
									slot >= 0) {
								mUnitIds.put(slot, unitID);
							}
						}
					} catch (JSONException e) {}
				}
			} else {
				// no slot to unit id
				
				try {
					// Used only when there is no slots array. One id fills every enabled slot.
					String singleId = meta.isNull(AD_UNIT_ID_KEY) ? null : meta.getString(AD_UNIT_ID_KEY);
					if (!Utils.Strings.isBlankString(singleId)) {
						// we have an id for ALL the slots
						mUnitIds = new HashMap<Integer, String>();
						
						if (mConfiguration.isBarAdEnabled()) {
							mUnitIds.put(AdsUtils.SLOT_BOTTOM_BANNER, singleId);
						}
						
						if (mConfiguration.isFullAdEnabled()) {
							// Both orientations get the id so getFullScreenSlot finds it in either
							// one.
							mUnitIds.put(AdsUtils.SLOT_FULL_SCREEN_PORTRAIT, singleId);
							mUnitIds.put(AdsUtils.SLOT_FULL_SCREEN_LANDSCAPE, singleId);
						}
					}
				} catch (JSONException e) {}
			}
		}
	}
	
	@Override
	protected void loadFullScreenAd() {
		
		// A non-null mFullView means an interstitial is still in flight or showing, so no second
		// one is started.
		if (mUnitIds != null &&
				mFullView == null) {
			// we have units that are waiting to be consumed, let's check if we have one for this screen
			
			final String fullUnitId;
			// Falls back to the portrait id when the current orientation has none, so
			// portrait-only setups still show ads in landscape.
			String unitId = mUnitIds.get(AdsUtils.getFullScreenSlot(mDelegate.getActivityContext()));
			
			if (Utils.Strings.isBlankString(unitId)) {
				// we don't have one, let's check the fallback (portrait)
				unitId = mUnitIds.get(AdsUtils.SLOT_FULL_SCREEN_PORTRAIT);
			}
			
			if (!Utils.Strings.isBlankString(unitId)) {
				// we have one
				fullUnitId = unitId;
			} else {
				// we don't. leave
				fullUnitId = null;
			}
			
			if (!Utils.Strings.isBlankString(fullUnitId)) {
				// we 100% have one at this point, let's load it
				
				mFullAdLoadingStart = System.currentTimeMillis();
				mDelegate.getActivityContext().runOnUiThread(
						new Runnable() {
							
							@Override
							public void run() {
								Utils.Log.w(TAG, "loading full ad: " + mFullAdLoadingStart);
								
								InterstitialAd ad = new InterstitialAd(mDelegate.getActivityContext(), fullUnitId);
								AdRequest request = new AdRequest();
								// The listener is attached after loadAd, on the same UI-thread
								// pass, so callbacks are posted later and still reach this
								// instance.
								ad.loadAd(request);
								ad.setAdListener(AdMobAdManager.this);
								
								// Callbacks tell the interstitial apart from the banner by
								// identity against this field.
								mFullView = ad;
							}
						});
			}
		}
	}

	@Override
	protected void loadBannerAds() {
		// Only one banner is created per view. onConfigurationChange clears mBannerView to force a
		// new one.
		if (mUnitIds != null &&
				mBannerView == null) {
			// we have units that are waiting to be consumed, let's check if we have one for the banner
			
			final String bannerUnitId;

			String unitId = mUnitIds.get(AdsUtils.SLOT_BOTTOM_BANNER);
			
			if (!Utils.Strings.isBlankString(unitId)) {
				// we have one for the banners
				bannerUnitId = unitId;
			} else {
				// we do not have a fallback for banners
				bannerUnitId = null;
			}
			
			if (!Utils.Strings.isBlankString(bannerUnitId)) {
				// we 100% have one, let's load it
				
				mDelegate.getActivityContext().runOnUiThread(
						new Runnable() {
							
							@Override
							public void run() {
								Utils.Log.w(TAG, "loading banners");

								AdView ad = new AdView(mDelegate.getActivityContext(),
										AdSize.SMART_BANNER, bannerUnitId);
								
								// Assigned before loadAd, so onReceiveAd's identity check against
								// mBannerView already matches this view.
								mBannerView = ad;
								
								AdRequest request = new AdRequest();
								ad.loadAd(request);
								ad.setAdListener(AdMobAdManager.this);
							}
						});
			}
		}
	}
	
	@Override
	public void onConfigurationChange(Configuration newConfig) {
		if (mConfiguration != null &&
				mConfiguration.isEnabled() &&
				mConfiguration.isBarAdEnabled()) {

			// rotated, need to reload banners
			mBannerView = null;
			loadBannerAds();
		}
	}
	

	@Override
	public void resume() {
	}
	
	@Override
	public void pause() {
	}
	
	@Override
	public void stop() {
	}

	@Override
	public int getHeight() {
		return mDelegate.getActivityContext().getResources().getDimensionPixelSize(R.dimen.ad_banner_height);
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		if (ad == mFullView) {
			Utils.Log.w(TAG, "error while trying to load full ad: " + errorCode.toString());
			// Clearing mFullView lets the next onPageSelected try again.
			mFullView = null;
		} else {
			// Banner failures leave mBannerView set, so no reload happens until the next
			// configuration change.
			Utils.Log.w(TAG, "error while trying to load banner ad: " + errorCode.toString());
		}
	}

	@Override
	public void onDismissScreen(Ad ad) {
		if (ad == mFullView) {
			mFullView = null;
		}
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		if (ad == mFullView) {
			mFullView = null;
		}
	}

	@Override
	public void onPresentScreen(Ad ad) {
		if (ad == mFullView) {
			Utils.Log.w(TAG, "presenting full ad");
		} else {
			Utils.Log.w(TAG, "presenting banner ad");
		}
	}

	@Override
	public void onReceiveAd(final Ad ad) {
		if (ad == mFullView) {
			Utils.Log.w(TAG, "full ad received: " + mFullAdLoadingStart);

			boolean display;
			
			// The ad is shown only if it arrived within the full-screen ad timeout of the load
			// start. For example, with a 5000 ms timeout an ad arriving after 6000 ms is discarded.
			if (System.currentTimeMillis() - mFullAdLoadingStart < mConfiguration.getFullAdTimeout()) {
				// it's within the time frame, show it
				display = true;
			} else {
				// took too long
				display = false;
			}
			
			if (display) {
				mDelegate.getActivityContext().runOnUiThread(
						new Runnable() {
							
							@Override
							public void run() {
								Utils.Log.w(TAG, "full ad will be shown");
								((InterstitialAd) ad).show();
							}
						});
			} else {
				Utils.Log.w(TAG, "full ad will not be shown. too much time past");
				mFullView = null;
			}
		} else if (ad == mBannerView) {
			// displaying banner ads
			
			mDelegate.getActivityContext().runOnUiThread(
					new Runnable() {
						
						@Override
						public void run() {
							Utils.Log.w(TAG, "displaying banner ads");
							mDelegate.displayBannerAd(mBannerView);
						}
					});
		}
	}
}
