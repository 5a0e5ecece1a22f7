/*
 * Holds static helpers for choosing ad slots: three slot constants, a device id lookup cached
 * across calls, screen size and orientation readers that fall back to defaults when no context is
 * given, and a mapping from the current orientation to the full-screen slot.
 */
package com.zalnovio.app.ads.AdManager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.provider.Settings;

import com.zalnovio.app.Utils;

final public class AdsUtils {

	public static final int SLOT_BOTTOM_BANNER = 1;
	public static final int SLOT_FULL_SCREEN_PORTRAIT = 1 << 1;
	public static final int SLOT_FULL_SCREEN_LANDSCAPE = 1 << 2;

	/**
	 * Set before the lookup, so the settings query runs at most once and a failed lookup is never
	 * retried.
	 */
	private static boolean mDeviceIDSearched = false;
	private static String mDeviceID = null;
	
	public static String getDeviceID(Context context) {

		if (mDeviceID == null &&
				context != null &&
				!mDeviceIDSearched) {
			// only look it up once
			mDeviceIDSearched = true;
			try {
				mDeviceID = Settings.Secure.getString(context.getContentResolver(),
		                Settings.Secure.ANDROID_ID);
			} catch (Exception e) {}
			
			// A blank id becomes null, so callers only need a null check.
			if (Utils.Strings.isBlankString(mDeviceID)) {
				// could not fetch device id
				mDeviceID = null;
			}
		}
		
		return mDeviceID;
	}
	
	public static Point getDeviceDimensions(Context context) {
		
		Activity activity = null;
		
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		
		return getDeviceDimensions(activity);
	}
	
	public static Point getDeviceDimensions(Activity context) {
		// This 320x480 default is returned unchanged when no activity is available.
		Point dimensions = new Point(320, 480);
		
		if (context != null) {
			Utils.UI.getScreenDimensions(context, dimensions, null);
		}
		
		return dimensions;
	}
	
	public static int getDeviceOrientation(Context context) {
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		
		if (context != null) {
			orientation = context.getResources().getConfiguration().orientation;
		}

		return orientation;
	}
	
	public static int getFullScreenSlot(Context context) {
		int orientation = getDeviceOrientation(context);
		
		// Any orientation other than landscape, including undefined, gives the portrait slot.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? SLOT_FULL_SCREEN_LANDSCAPE : SLOT_FULL_SCREEN_PORTRAIT;
	}
}
