/*
 * Loads a service map, a JSON object whose services array lists each service's name, URL, method
 * and optional reload interval. The entries are indexed by name for getServiceEntry. getServiceMap
 * serves the map from the injected ICacheManager while the cached copy has not expired. Otherwise
 * it downloads the map with AjaxCallback and caches the result part for maxAge seconds. Both paths
 * end in parseServiceMap, which fills mServices and reports the map to the caller's CallBack, so
 * lookups find entries only after a load has succeeded.
 */
package com.zalnovio.app.core.services;

import android.content.Context;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMapImpl implements IServiceMap {

	/**
	 * Handed to AjaxCallback as the request timeout for the map download.
	 */
	private final static int SERVICEMAP_TIMEOUT = 5000;

	private Context mContext;

	/**
	 * Filled by parseServiceMap. Each load adds to it and a repeated name replaces the earlier
	 * entry, but nothing is ever removed.
	 */
	HashMap<String, IServiceMapEntry> mServices;

	/**
	 * Private, so instances are built reflectively, as Injector does when it is given a Context.
	 */
	private ServiceMapImpl(Context context){
		mServices = new HashMap<>();
		mContext = context;
	}

	@Override
	public void getServiceMap(String serviceMapUrl, final CallBack<JSONObject> callBack) {
		// ICacheManager must already be registered with Injector, because the injected manager is
		// used without a null check.
		final ICacheManager cacheManager = Injector.getInstance().inject(ICacheManager.class);
		ICacheManager.CacheItem cacheItem = cacheManager.getItem(serviceMapUrl);

		// An expiration time equal to the current time counts as expired, so the map is fetched
		// again.
		if ((cacheItem == null) || (cacheItem.getExpirationTime() <= System.currentTimeMillis())) {
			// Servicemap is not in the cache or res expired, get from network and set to cache
			AjaxCallback ajaxCallback = new AjaxCallback(mContext);
			ajaxCallback.ajax(serviceMapUrl, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject result) {
					if (result != null) {
						// The result is parsed only when "error" is false or absent; a true
						// "error" fails.
						if (!result.optBoolean("error", false)) {
							JSONObject resultJson;
							try {
								resultJson = result.getJSONObject("result");
								parseServiceMap(resultJson, callBack);
								// maxAge is in seconds, so maxAge 300 gives an expiration 300000
								// ms after now. Parsing runs before this line, so a map that fails
								// to parse is never cached.
								ICacheManager.CacheItem cacheItem = new ICacheManager.CacheItem(serviceMapUrl, resultJson.toString(), System.currentTimeMillis() + 1000 * result.getLong("maxAge"));
								cacheManager.setItem(cacheItem);
							} catch (JSONException e) {
								callBack.fail("ERROR");
							}
						} else {
							callBack.fail("ERROR");
						}
					}
				}

				@Override
				public void fail(String errorMsg) {
					callBack.fail("ERROR");
				}
			}, null, SERVICEMAP_TIMEOUT);
		} else {
			try {
				// The cache holds only the result object, which is the shape parseServiceMap
				// expects, so both paths parse the same structure.
				parseServiceMap(new JSONObject(cacheItem.getResponse()), callBack);
			} catch (JSONException e) {
				callBack.fail("failed to parse cached serviceMap");
			}
		}
	}

	/**
	 * Each service requires name, url and method, and reload_interval_sec defaults to 0. A bad
	 * entry throws after the earlier entries were already stored, and the caller's success is then
	 * skipped.
	 */
	private void parseServiceMap(JSONObject result, final CallBack<JSONObject> callBack) throws JSONException {
		JSONArray services = result.getJSONArray("services");
		for(int i=0; i < services.length(); i++) {
			JSONObject service = (JSONObject)services.get(i);
			ServiceMapEntryImpl serviceMapEntry = new ServiceMapEntryImpl();
			serviceMapEntry.mUrl = service.getString("url");
			serviceMapEntry.mMethod = service.getString("method");
			serviceMapEntry.mReloadInterval = service.optInt("reload_interval_sec", 0);
			mServices.put(service.getString("name"), serviceMapEntry);
		}
		callBack.success(result);
	}

	@Override
	public IServiceMap.IServiceMapEntry getServiceEntry(String name) {
		// Returns null for unknown names, which includes every name before the first successful
		// load.
		return (mServices.containsKey(name)) ? mServices.get(name) : null;
	}

	private static class ServiceMapEntryImpl implements IServiceMap.IServiceMapEntry {

		private String mUrl;
		private int mReloadInterval;
		private String mMethod;

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public int getReloadInterval() {
			return mReloadInterval;
		}

		@Override
		public String getMethod() {
			return mMethod;
		}
	}

}
