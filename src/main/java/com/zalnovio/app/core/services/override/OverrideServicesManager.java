package com.zalnovio.app.core.services.override;

import android.util.Pair;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the overridden services ({"key", "version", "params"} entries of the app settings) and
 * tells, per service name, which executor runs it and which params it adds to the call.
 */
public class OverrideServicesManager {

	/**
	 * Only these services get an executor of their own; other overridden services use
	 * DefaultServiceExecutor.
	 */
	private static final HashMap<String, Class<? extends ServiceExecutor>> EXECUTORS = new HashMap<String, Class<? extends ServiceExecutor>>();

	static {
		EXECUTORS.put("CMS_FACEBOOK_DATA_GET", FacebookExecutor.class);
		EXECUTORS.put("CMS_FACEBOOK_COMMENTS_GET", FacebookExecutor.class);
		EXECUTORS.put("CMS_FACEBOOK_LIKES_GET", FacebookExecutor.class);
		EXECUTORS.put("CMS_TWITTER_QUERY_GET", TwitterServiceExecutor.class);
	}

	private HashMap<String, JSONObject> mOverrides = new HashMap<String, JSONObject>();

	public OverrideServicesManager(JSONArray services) {
		for (int i = 0; services != null && i < services.length(); i++) {
			JSONObject service = services.optJSONObject(i);
			if (service != null && service.has("key")) {
				// A repeated key keeps the last entry; params is null when the entry has none, and
				// "version" is not read.
				mOverrides.put(service.optString("key"), service.optJSONObject("params"));
			}
		}
	}

	/**
	 * Null when the service is not overridden; an overridden service without an executor of its own
	 * runs on DefaultServiceExecutor with the entry's params.
	 */
	public Pair<Class<? extends ServiceExecutor>, JSONObject> getServiceOverride(String serviceName) {
		// containsKey rather than get, since an entry without params is stored as null yet still
		// overrides.
		if (!mOverrides.containsKey(serviceName)) {
			return null;
		}
		Class<? extends ServiceExecutor> executor = EXECUTORS.get(serviceName);
		return new Pair<Class<? extends ServiceExecutor>, JSONObject>(executor != null ? executor : DefaultServiceExecutor.class, mOverrides.get(serviceName));
	}

}
