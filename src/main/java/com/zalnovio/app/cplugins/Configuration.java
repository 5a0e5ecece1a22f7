/*
 * Reports device and app configuration to JS as one JSON object. The configuration-change and
 * get-configuration actions get the same reply, built from resources, app data and the OS build;
 * any other action returns false.
 */
package com.zalnovio.app.cplugins;

import android.os.Build;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration extends CordovaPlugin {
	
	/**
	 * These keys and numeric codes make up the reply; the codes are sent as plain numbers.
	 */
	public static final String DEVICE_VARIANT = "DEVICE_VARIANT";
	public static final String OS_VERSION = "OS_VERSION";
	public static final String APP_ID = "APP_ID";
	public static final String SERVICEMAP_URL = "SERVICEMAP_URL";
	public static final String APP_VERSION = "APP_VERSION";
	public static final String DEVICE = "DEVICE";
	public static final int DEFAULT_VARIANT = 0;
	public static final int AMAZON_VARIANT = 1;
	public static final String PLATFORM = "PLATFORM";
	public static final String LAYOUT = "LAYOUT";
	public static final int NARROW_LAYOUT = 0;
	public static final int WIDE_LAYOUT = 1;
	public static final int ANDROID_DEVICE = 2;
	public static final int NATIVE_PLATFORM = 1;
	
	private static final String ACTION_ON_CONFIGURATION_CHANGED = "onConfigurationChange";
	private static final String ACTION_GET_CONFIGURATION = "getConfiguration";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext ctx) throws JSONException {
		boolean result = false;
		
		if (ACTION_ON_CONFIGURATION_CHANGED.equals(action) || ACTION_GET_CONFIGURATION.equals(action)) {
			onConfigurationChanged(ctx);
			result = true;
		}
		
		return result;
	}
	
	private void onConfigurationChanged(CallbackContext ctx) {
		JSONObject retVal = new JSONObject();
		// Wide is the default; the isMultipane resource being false switches it to narrow, so
		// layout is 1 or 0.
		int layout = WIDE_LAYOUT;
		if (!cordova.getActivity().getResources().getBoolean(R.bool.isMultipane)) { // narrowLayout
			layout = NARROW_LAYOUT;
		}
		try {
			IAppData appData = Injector.getInstance().inject(IAppData.class);
			// APP_ID and SERVICEMAP_URL are left out when blank, so JS must handle their absence;
			// the other keys are written every time unless a put fails.
			if(!Utils.Strings.isBlankString(appData.getAppId())){
				retVal.put(APP_ID, appData.getAppId());
			}
			String serviceMap = cordova.getActivity().getString(R.string.servicemap_url);
			if(!Utils.Strings.isBlankString(serviceMap)){
				retVal.put(SERVICEMAP_URL, serviceMap);
			}
			retVal.put(APP_VERSION, cordova.getActivity().getString(R.string.app_version));
			retVal.put(DEVICE, ANDROID_DEVICE);
			// Kindle devices report variant 1, all others 0.
			retVal.put(DEVICE_VARIANT, (appData.isKindle()) ? AMAZON_VARIANT : DEFAULT_VARIANT);
			retVal.put(PLATFORM, NATIVE_PLATFORM);
			retVal.put(LAYOUT, layout);
			// OS_VERSION is the numeric API level, not the release name.
			retVal.put(OS_VERSION, Build.VERSION.SDK_INT);
		} catch (JSONException e) {
			ctx.error("JSON Exception");
		}
		ctx.success(retVal);
	}

}
