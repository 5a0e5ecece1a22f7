/*
 * Sends a request described by a service map entry. getCacheKey looks up the entry for the service
 * name and fixes the URL. executeService then sends a GET or POST to that URL through
 * AjaxCallback. Both request paths unwrap the JSON reply the same way and pass it on only when its
 * "success" flag is true. getCacheKey must run before executeService on the same instance, because
 * only getCacheKey fills the entry and URL fields.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;

import java.util.Map;

import org.json.JSONObject;

public class DefaultServiceExecutor extends ServiceExecutor {

	public static final String HTTP_GET = "GET";
	/**
	 * Null until getCacheKey runs, and still null after it when the service map has no entry for
	 * the name.
	 */
	private IServiceMap.IServiceMapEntry mServiceMapEntry;
	/**
	 * Holds either the override URL as given or the entry's URL filled from the GET params; it is
	 * null when neither exists.
	 */
	private String mGeneratedUrl;
	private static final String HTTP_POST = "POST";

	public DefaultServiceExecutor(Context context, String serviceName, JSONObject getParams, Map<String, Object> postParams, String overrideUrl, Map<String, String> headers, Integer timeout) {
		super(context,serviceName,getParams,postParams,overrideUrl, headers, timeout);
	}

	@Override
	public void executeService(final CallBack<JSONObject> resultCb) {
		
		if (mServiceMapEntry == null) {
			
			resultCb.fail("Service name is not in the service map!");
			return;
		}
		
		// The method string is compared without regard to case, so "get" takes the GET path; only
		// GET and POST lead to a request.
		String httpMethod = mServiceMapEntry.getMethod();
				
		if (HTTP_GET.equalsIgnoreCase(httpMethod)) {
			
			performGetRequest(resultCb);			
		}
		else if (HTTP_POST.equalsIgnoreCase(httpMethod)) {
			
			performPostRequest(resultCb);
		}
	}

	private void performPostRequest(final CallBack<JSONObject> resultCb) {
		
		AjaxCallback aCb = new AjaxCallback(mContext);
		aCb.ajax(mGeneratedUrl, mPostParams, new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {

				// A reply is passed on as success only when its "success" field is true. A missing
				// or false flag sends the "result" text to fail: for example
				// {"success":false,"result":"Bad id"} gives fail("Bad id"), and a reply with no
				// "result" gives "failed".
				if (result.optBoolean("success",false)) {
					
					resultCb.success(result);
				}
				else {
					
					resultCb.fail(result.optString("result","failed"));
				}					
			}

			@Override
			public void fail(String errorMsg) {

				resultCb.fail(errorMsg);
			}			
		},mHeaders,mTimeout);			
	}

	private void performGetRequest(final CallBack<JSONObject> resultCb) {

		AjaxCallback aCb = new AjaxCallback(mContext);
		aCb.ajax(mGeneratedUrl, new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				
				// Same unwrapping as the POST path, but the GET request sends no body, so the only
				// parameters are those already in mGeneratedUrl.
				if (result.optBoolean("success",false)) {
					
					resultCb.success(result);
				}
				else {
					
					resultCb.fail(result.optString("result","failed"));
				}
			}

			@Override
			public void fail(String errorMsg) {

				resultCb.fail(errorMsg);
			}

		},mHeaders, mTimeout);
	}

	@Override
	public String getCacheKey() {
		
		// Resolves the service map entry and the request URL used later by executeService
		mServiceMapEntry = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(mServiceName);
		
		if (mOverrideUrl == null) {
			
			// With no override, the URL comes from the entry's template and the GET params. A
			// missing entry leaves the URL null, and executeService then fails because the entry
			// is null.
			mGeneratedUrl = (mServiceMapEntry == null) ? null : UrlGenerator.getInstance().generateUrl(mServiceMapEntry.getUrl(),mGetParams);
		}
		else {
						
			mGeneratedUrl = mOverrideUrl;
		}
		
		return mGeneratedUrl;		
	}
}
