/*
 * Fills {name} placeholders in a URL path with URL-encoded parameter values, first from a shared
 * set of default parameters and then from the call's own parameters. A single lazily created
 * instance holds the defaults. addDefaultParams merges values into those defaults and tags them
 * with the Android device type.
 */
package com.zalnovio.app.core.services;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlGenerator {
	private static final String DEVICE_TYPE_PARAM_KEY = "deviceType";

	private static final int DEVICE_TYPE_PARAM_ANDROID = 2;

	private static UrlGenerator mInstance;

	private JSONObject mDefaultParams = new JSONObject();

	public static UrlGenerator getInstance() {
		if (mInstance == null)
			mInstance = new UrlGenerator();
		return mInstance;
	}

	/**
	 * Values are stored as strings, and later calls replace earlier values for the same key.
	 * deviceType is set after the loop, so a deviceType supplied by the caller is overwritten.
	 */
	public void addDefaultParams(JSONObject params) {
		try {
			Iterator<?> keys = params.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String value = params.getString(key);
				mDefaultParams.put(key, value);
			}
			mDefaultParams.put(DEVICE_TYPE_PARAM_KEY, DEVICE_TYPE_PARAM_ANDROID);
		} catch(JSONException e) { }
	}

	public String generateUrl(String path, JSONObject params){
		// Defaults are applied first, so a placeholder they fill is no longer there for params to
		// fill. With defaults {deviceType:2} and params {id:"a b"}, "/items/{id}?d={deviceType}"
		// becomes "/items/a+b?d=2".
		return innerGenerateUrl(innerGenerateUrl(path, mDefaultParams), params);
	}

	/**
	 * Every occurrence of each {key} is replaced with its UTF-8 URL-encoded value, so spaces
	 * become +. Placeholders with no matching key stay as they are, and a null params object
	 * leaves the path unchanged. A JSONException stops the loop and returns the path as filled so
	 * far.
	 */
	private static String innerGenerateUrl(String path, JSONObject params) {
		String value;
		String key;
		try {
			if (params != null){
				Iterator<?> keys = params.keys();
				while( keys.hasNext() ){
					key = (String)keys.next();
					value = params.getString(key);
					if (value != null) {
						try {
							value = URLEncoder.encode(value, "utf-8");
						} catch (UnsupportedEncodingException e) { }
					}
					path = path.replace("{" + key + "}", value);
				}
			}
		} catch (JSONException e) { }

		return path;
	}
}
