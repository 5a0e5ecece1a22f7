/*
 * Declares a URL-keyed cache of response strings, together with CacheItem, which carries the URL,
 * response text and expiration time in and out of it. Both implementations shown return null from
 * getItem when nothing is stored.
 */
package com.zalnovio.app.core.network.cache;

public interface ICacheManager {

	public CacheItem getItem(String url);

	public void setItem(CacheItem cacheItem);

	public class CacheItem {

		private String mUrl;
		private String mResponse;
		/**
		 * Absolute time in milliseconds since the epoch. Callers treat an item as expired once
		 * this is at or before the current time.
		 */
		private long mExpirationTime;

		public CacheItem() { }

		public CacheItem(String url, String response, long expirationTime) {
			mUrl = url;
			mResponse = response;
			mExpirationTime = expirationTime;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String url) {
			mUrl = url;
		}

		public String getResponse() {
			return mResponse;
		}

		public void setResponse(String response) {
			mResponse = response;
		}

		public long getExpirationTime() {
			return mExpirationTime;
		}

		public void setExpirationTime(long expirationTime) {
			mExpirationTime = expirationTime;
		}

	}

}
