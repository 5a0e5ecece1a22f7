package com.zalnovio.app.ads.AdManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.ads.AdsConfiguration;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.AppDataOld;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves house ads. Each slot's ad unit comes from the configuration meta; its ads are asked from the
 * backend service ADS_GET with the ad unit, the device id and the screen size, and answered as
 * {"ads":[{"text","imageUrl","clickUrl"}]} (a text ad when "text" is set, otherwise an image ad).
 * The bottom bar switches to the next ad every bar switch interval; after the configured number of
 * cycles through its ads it asks for new ones, no sooner than the bar's minimum interval after the
 * last request. A full-screen ad is shown only if it arrives within the full-screen timeout, and
 * closes itself after its display duration.
 */
public class NativeAdManager extends BaseAdManager {

	private static final String TAG = "NativeAdManager";
	
	private static final String SERVICE_NAME = "ADS_GET";
	
	private static final String SLOTS_KEY = "slots";
	private static final String SLOT_KEY = "slot";
	private static final String AD_UNIT_ID_KEY = "adUnitID";
	private static final String DEVICE_ID_KEY = "deviceId";
	private static final String WIDTH_KEY = "width";
	private static final String HEIGHT_KEY = "height";
	private static final String ADS_KEY = "ads";
	private static final String TEXT_KEY = "text";
	private static final String IMAGE_URL_KEY = "imageUrl";
	private static final String CLICK_URL_KEY = "clickUrl";
	
	// No field has an initialiser: the base constructor calls the load methods before this
	// subclass's initialisers would run, and they would wipe what was set there.
	private Map<Integer, String> mUnitIds;
	private Handler mHandler;
	
	private JSONArray mBarAds;
	private int mBarAdIndex;
	private int mBarCycles;
	/**
	 * Wall-clock time of the last bar request; the minimum interval is counted from it.
	 */
	private long mBarAdsRequestTime;
	
	// the next bar step (switch or new request), kept with its time so a pause can hold it
	private Runnable mBarTask;
	/**
	 * Due time on the SystemClock.uptimeMillis base that postAtTime uses, so resume can post at
	 * the same moment.
	 */
	private long mBarTaskTime;
	private boolean mPaused;
	
	public NativeAdManager(IAdManager.ManagerDelegate delegate, AdsConfiguration configuration) {
		super(delegate, configuration);
	}
	
	/**
	 * Reads the slots' ad units from the meta: a slots array, or one adUnitID for every slot.
	 */
	@Override
	protected void additionalInitialization() {
		mHandler = new Handler(Looper.getMainLooper());
		mUnitIds = new HashMap<Integer, String>();
		
		JSONObject meta = mConfiguration.getMeta();
		if (meta != null) {
			JSONArray slots = meta.optJSONArray(SLOTS_KEY);
			if (slots != null) {
				for (int i = 0; i < slots.length(); ++i) {
					JSONObject slot = slots.optJSONObject(i);
					// isNull is true for a missing key and for JSON null, so such slots get no ad
					// unit.
					if (slot != null && !slot.isNull(AD_UNIT_ID_KEY)) {
						// An entry without "slot" is stored under -1; a later entry for the same
						// slot replaces an earlier one.
						mUnitIds.put(slot.optInt(SLOT_KEY, -1), slot.optString(AD_UNIT_ID_KEY));
					}
				}
			} else if (!meta.isNull(AD_UNIT_ID_KEY)) {
				String unitId = meta.optString(AD_UNIT_ID_KEY);
				mUnitIds.put(AdsUtils.SLOT_BOTTOM_BANNER, unitId);
				mUnitIds.put(AdsUtils.SLOT_FULL_SCREEN_PORTRAIT, unitId);
				mUnitIds.put(AdsUtils.SLOT_FULL_SCREEN_LANDSCAPE, unitId);
			}
		}
	}
	
	/**
	 * Asks the backend for the slot's ads; false when the slot has no ad unit.
	 */
	private boolean requestAds(int slot, int timeout, final CallBack<JSONArray> callBack) {
		String unitId = mUnitIds.get(slot);
		// Returns without calling back, so the caller must handle false itself.
		if (Utils.Strings.isBlankString(unitId)) {
			return false;
		}
		
		Activity activity = mDelegate.getActivityContext();
		Point size = AdsUtils.getDeviceDimensions(activity);
		try {
			JSONObject params = new JSONObject();
			params.put(AD_UNIT_ID_KEY, unitId);
			String deviceId = AdsUtils.getDeviceID(activity);
			// Empty rather than null: JSONObject.put with a null value removes the key instead of
			// sending it.
			params.put(DEVICE_ID_KEY, deviceId != null ? deviceId : "");
			params.put(WIDTH_KEY, size.x);
			params.put(HEIGHT_KEY, size.y);
			
			Injector.getInstance().inject(IServices.class).executeService(SERVICE_NAME, params, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject result) {
					JSONObject data = result.optJSONObject("data");
					JSONArray ads = data == null ? null : data.optJSONArray(ADS_KEY);
					if (ads != null && ads.length() > 0) {
						callBack.success(ads);
					} else {
						callBack.fail("no ads");
					}
				}
				
				@Override
				public void fail(String errorMsg) {
					callBack.fail(errorMsg);
				}
			}, null, IServices.EXEC_TYPE_FORCE_NETWORK, null, timeout);
		} catch (Exception e) {
			// True is still returned after this; the failure reaches the caller through the
			// callback, possibly before requestAds returns.
			callBack.fail(e.toString());
		}
		return true;
	}
	
	private View createAdView() {
		boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();
		return mDelegate.getActivityContext().getLayoutInflater().inflate(isRtl ? R.layout.ad_layout_rtl : R.layout.ad_layout, null);
	}
	
	private void bindAd(View adView, JSONObject ad) {
		final String text = ad.optString(TEXT_KEY);
		final String imageUrl = ad.optString(IMAGE_URL_KEY);
		final String clickUrl = ad.optString(CLICK_URL_KEY);
		boolean isTextAd = !Utils.Strings.isBlankString(text);
		
		AQuery aq = new AQuery(adView);
		aq.id(R.id.textAdLayout).visibility(isTextAd ? View.VISIBLE : View.GONE);
		aq.id(R.id.imageAd).visibility(isTextAd ? View.GONE : View.VISIBLE);
		if (isTextAd) {
			aq.id(R.id.textAdText).text(text);
			aq.id(R.id.textAdImage).image(imageUrl);
		} else {
			aq.id(R.id.imageAd).image(imageUrl);
		}
		
		// Cleared when there is no URL, so a rebound banner doesn't keep the previous ad's link.
		adView.setOnClickListener(Utils.Strings.isBlankString(clickUrl) ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
			}
		});
	}
	
	@Override
	protected void loadFullScreenAd() {
		// A non-null mFullView means a full-screen ad is in flight or showing.
		if (mFullView == null) {
			mDelegate.getActivityContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					requestFullScreenAd();
				}
			});
		}
	}
	
	private void requestFullScreenAd() {
		final Activity activity = mDelegate.getActivityContext();
		int slot = AdsUtils.getFullScreenSlot(activity);
		if (Utils.Strings.isBlankString(mUnitIds.get(slot))) {
			// portrait is the fallback for both orientations
			slot = AdsUtils.SLOT_FULL_SCREEN_PORTRAIT;
		}
		
		// A fresh token in mFullView marks this request; callbacks compare against it to see
		// whether they were stopped or replaced.
		final Object request = new Object();
		mFullView = request;
		mFullAdLoadingStart = System.currentTimeMillis();
		
		boolean requested = requestAds(slot, mConfiguration.getFullAdTimeout(), new CallBack<JSONArray>() {
			@Override
			public void success(JSONArray ads) {
				if (mFullView != request) {
					// stopped meanwhile
					return;
				}
				// Ads answered at or after the timeout are dropped rather than shown late.
				if (System.currentTimeMillis() - mFullAdLoadingStart >= mConfiguration.getFullAdTimeout()) {
					Utils.Log.w(TAG, "full ad will not be shown. too much time past");
					mFullView = null;
					return;
				}
				
				View adView = createAdView();
				bindAd(adView, ads.optJSONObject(0));
				final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				dialog.setContentView(adView);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// Only clears its own dialog, so a late dismissal doesn't end a newer
						// request.
						if (mFullView == dialog) {
							mFullView = null;
						}
					}
				});
				mFullView = dialog;
				dialog.show();
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				}, mConfiguration.getFullAdDisplayDuration());
			}
			
			@Override
			public void fail(String errorMsg) {
				Utils.Log.w(TAG, "error while trying to load full ad: " + errorMsg);
				if (mFullView == request) {
					mFullView = null;
				}
			}
		});
		
		// requestAds returned without calling back; leaving the token would block every later
		// loadFullScreenAd.
		if (!requested && mFullView == request) {
			mFullView = null;
		}
	}

	@Override
	protected void loadBannerAds() {
		if (mBannerView == null) {
			mDelegate.getActivityContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					requestBarAds();
				}
			});
		}
	}
	
	private void requestBarAds() {
		// Taken at the request, not the answer, so the minimum interval runs from the request.
		mBarAdsRequestTime = System.currentTimeMillis();
		requestAds(AdsUtils.SLOT_BOTTOM_BANNER, AjaxCallback.NO_TIMEOUT, new CallBack<JSONArray>() {
			@Override
			public void success(JSONArray ads) {
				mBarAds = ads;
				mBarAdIndex = 0;
				mBarCycles = 0;
				if (mBannerView == null) {
					mBannerView = createAdView();
					bindAd(mBannerView, ads.optJSONObject(0));
					mDelegate.displayBannerAd(mBannerView);
				} else {
					bindAd(mBannerView, ads.optJSONObject(0));
				}
				scheduleBarSwitch();
			}
			
			@Override
			public void fail(String errorMsg) {
				Utils.Log.w(TAG, "error while trying to load banner ad: " + errorMsg);
				// Without ads already shown nothing is scheduled, and the bar stays empty until
				// loadBannerAds runs again.
				if (mBarAds != null && mBannerView != null) {
					// keep switching the ads already shown
					mBarCycles = 0;
					scheduleBarSwitch();
				}
			}
		});
	}
	
	private void scheduleBarSwitch() {
		postBarTask(new Runnable() {
			@Override
			public void run() {
				switchBarAd();
			}
		}, mConfiguration.getBarAdSwitchInterval());
	}
	
	private void switchBarAd() {
		mBarAdIndex++;
		if (mBarAdIndex >= mBarAds.length()) {
			mBarAdIndex = 0;
			mBarCycles++;
		}
		
		// With 3 ads and 2 cycles, the sixth switch asks for new ads instead, each ad having been
		// shown twice.
		if (mBarCycles >= mConfiguration.getBarAdBarCycles()) {
			// every ad had its cycles: new ones, but not sooner than the minimum interval
			long delay = mBarAdsRequestTime + mConfiguration.getBarAdMinInterval() - System.currentTimeMillis();
			postBarTask(new Runnable() {
				@Override
				public void run() {
					requestBarAds();
				}
			}, Math.max(0, delay));
		} else {
			bindAd(mBannerView, mBarAds.optJSONObject(mBarAdIndex));
			scheduleBarSwitch();
		}
	}
	
	private void postBarTask(Runnable task, long delay) {
		cancelBarTask();
		mBarTask = task;
		mBarTaskTime = SystemClock.uptimeMillis() + delay;
		// While paused the task is only kept; resume posts it.
		if (!mPaused) {
			mHandler.postAtTime(mBarTask, mBarTaskTime);
		}
	}
	
	private void cancelBarTask() {
		if (mBarTask != null) {
			mHandler.removeCallbacks(mBarTask);
		}
	}
	
	@Override
	public void onConfigurationChange(Configuration newConfig) {
		if (mConfiguration != null &&
				mConfiguration.isEnabled() &&
				mConfiguration.isBarAdEnabled()) {

			// rotated: new ads for the new size in a new bar
			cancelBarTask();
			// Cleared so a later resume doesn't repost the old step, and the null bar lets
			// loadBannerAds request again.
			mBarTask = null;
			mBannerView = null;
			loadBannerAds();
		}
	}

	@Override
	public void resume() {
		mPaused = false;
		if (mBarTask != null) {
			// a step that fell due during the pause runs at once
			mHandler.removeCallbacks(mBarTask);
			mHandler.postAtTime(mBarTask, mBarTaskTime);
		}
	}
	
	@Override
	public void pause() {
		mPaused = true;
		cancelBarTask();
	}
	
	@Override
	public void stop() {
		pause();
		mBarTask = null;
		if (mFullView instanceof Dialog && ((Dialog) mFullView).isShowing()) {
			((Dialog) mFullView).dismiss();
		}
		// Any request still in flight now finds its token gone and drops its answer.
		mFullView = null;
	}

	@Override
	public int getHeight() {
		return mDelegate.getActivityContext().getResources().getDimensionPixelSize(R.dimen.ad_banner_height);
	}
}
