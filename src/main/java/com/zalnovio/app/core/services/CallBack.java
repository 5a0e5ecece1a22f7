package com.zalnovio.app.core.services;

/**
 * Receives the outcome of an asynchronous call: its result, or the reason it failed.
 */
public interface CallBack<T> {

	public void success(T result);

	/**
	 * The message is free text, such as "no ads" or an exception's string.
	 */
	public void fail(String errorMsg);

}
