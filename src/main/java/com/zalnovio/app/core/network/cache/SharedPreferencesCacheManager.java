/*
 * Keeps cache items in a private SharedPreferences file. The URL is the preference key, and the
 * value is a JSON string holding the expiration time and the response. The constructor is private,
 * so instances come from reflection, such as Injector's setAccessible construction.
 */
package com.zalnovio.app.core.network.cache;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesCacheManager implements ICacheManager {

	private static final String SHARED_PREF_NAME = "CacheSharedPrefs";
	private static final String KEY_EXP_TIME = "ExpTime";
	private static final String KEY_RESPONSE = "Response";

	SharedPreferences mSharedPreferences;

	private SharedPreferencesCacheManager(Context context){
		mSharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public CacheItem getItem(String url) {
		// A missing key falls back to the default. Any text that fails to parse, or that lacks
		// ExpTime or Response, ends in the JSONException catch and gives a null result.
		String cachedString = mSharedPreferences.getString(url, "");
		JSONObject cachedItemObj;
		CacheItem cacheItem = null;

		try {
			cachedItemObj = new JSONObject(cachedString);
			long expTime  = cachedItemObj.getLong(KEY_EXP_TIME);
			String response = cachedItemObj.getString(KEY_RESPONSE);

			cacheItem = new CacheItem();
			// The URL is not part of the stored JSON, so it is restored from the lookup key.
			cacheItem.setUrl(url);
			cacheItem.setExpirationTime(expTime);
			cacheItem.setResponse(response);

		} catch (JSONException e) { }
		return cacheItem;
	}

	@Override
	public void setItem(CacheItem cacheItem) {
		JSONObject cacheItemObj;
		try {
			cacheItemObj = new JSONObject();
			cacheItemObj.put(KEY_EXP_TIME, cacheItem.getExpirationTime());
			cacheItemObj.put(KEY_RESPONSE, cacheItem.getResponse());

			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(cacheItem.getUrl(), cacheItemObj.toString());
			// commit writes synchronously on the calling thread, and its success flag is ignored.
			// A JSONException above means nothing is written.
			editor.commit();
		} catch (JSONException e) { }
	}
}
