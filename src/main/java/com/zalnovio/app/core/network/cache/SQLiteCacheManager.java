/*
 * Stores cache items through an SQLiteHandler, copying fields between CacheItem and the handler's
 * Response objects.
 */
package com.zalnovio.app.core.network.cache;

import android.content.Context;

public class SQLiteCacheManager implements ICacheManager {

	private SQLiteHandler mSqLiteHandler;

	public SQLiteCacheManager(Context context) {
		mSqLiteHandler = new SQLiteHandler(context);
	}

	@Override
	public CacheItem getItem(String url) {
		CacheItem cacheItem = new CacheItem();
		Response response = mSqLiteHandler.getResponse(url);
		// A Response with a null URL is taken to mean there is no stored entry, and getItem then
		// returns null instead of an empty item.
		if (response.getUrl() != null) {
			cacheItem.setUrl(response.getUrl());
			cacheItem.setResponse(response.getResponse());
			cacheItem.setExpirationTime(response.getExpirationTime());
		} else {
			cacheItem = null;
		}

		return cacheItem;
	}

	@Override
	public void setItem(CacheItem cacheItem) {
		// This lookup chooses updateResponse for a URL that is already present and addResponse for
		// a new one. Both branches fill the same Response object with all three fields.
		Response response = mSqLiteHandler.getResponse(cacheItem.getUrl());
		if (response.getUrl() != null) {
			response.setUrl(cacheItem.getUrl());
			response.setResponse(cacheItem.getResponse());
			response.setExpirationTime(cacheItem.getExpirationTime());
			mSqLiteHandler.updateResponse(response);
		} else {
			response.setUrl(cacheItem.getUrl());
			response.setResponse(cacheItem.getResponse());
			response.setExpirationTime(cacheItem.getExpirationTime());
			mSqLiteHandler.addResponse(response);
		}
	}
}
