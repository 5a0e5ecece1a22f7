package com.zalnovio.app.core.network.cache;

/**
 * One row of the SQLite cache: a URL, its response and its expiration (epoch ms). The URL stays
 * null when no row was found.
 */
public class Response {

	private String mUrl;
	private String mResponse;
	/**
	 * Epoch milliseconds; stays 0, as the response stays null, when getResponse finds no row.
	 */
	private long mExpirationTime;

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
