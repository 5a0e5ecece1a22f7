package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one named service call. ServicesImpl builds an executor through the public constructor with
 * exactly these seven arguments, asks it for its cache key and then calls executeService, which
 * answers {"success", "maxAge", "result"}.
 */
public abstract class ServiceExecutor {

	protected Context mContext;
	protected String mServiceName;
	protected JSONObject mGetParams;
	protected Map<String, Object> mPostParams;
	protected String mOverrideUrl;
	protected Map<String, String> mHeaders;
	protected int mTimeout;

	/**
	 * Subclasses need a public constructor with this same parameter list, Integer included, for
	 * ServicesImpl to build them.
	 */
	public ServiceExecutor(Context context, String serviceName, JSONObject getParams, Map<String, Object> postParams, String overrideUrl, Map<String, String> headers, Integer timeout) {
		mContext = context;
		mServiceName = serviceName;
		mGetParams = getParams;
		mPostParams = postParams;
		mOverrideUrl = overrideUrl;
		mHeaders = headers;
		// Unboxing here: a null timeout throws NullPointerException.
		mTimeout = timeout;
	}

	public abstract void executeService(CallBack<JSONObject> resultCb);

	/**
	 * Called before executeService; the key under which the result is cached.
	 */
	public abstract String getCacheKey();

}
