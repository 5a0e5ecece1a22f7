/*
 * Wraps AQuery to fetch a JSON object from a URL and report it through this package's CallBack.
 * Each ajax overload builds an AQuery callback that calls success when the parsed object is
 * non-null and otherwise calls fail with AjaxStatus's error. It then applies the timeout and
 * optional headers and starts the request. The second overload also hands a params map to AQuery.
 */
package com.zalnovio.app.core.services;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.Map;

import org.json.JSONObject;

public class AjaxCallback {

	/**
	 * Sentinel that ServicesImpl passes when the caller gives no timeout. It reaches AQuery's
	 * timeout unchanged.
	 */
	public final static int NO_TIMEOUT = -1;

	private AQuery mAq;

	public AjaxCallback(Context context){
		mAq = new AQuery(context);
	}

	public void ajax(String url, final CallBack<JSONObject> callBack, Map<String, String> headers, int timeout) {
		// The name is fully qualified because this class shares the simple name AjaxCallback with
		// AQuery's callback class.
		com.androidquery.callback.AjaxCallback<JSONObject> ajaxCallback = new com.androidquery.callback.AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject reqResult, AjaxStatus status) {
				if (reqResult != null) {
					callBack.success(reqResult);
				} else {
					callBack.fail(status.getError());
				}
			}
		};
		ajaxCallback.timeout(timeout);
		// A null headers map sends no extra headers.
		if (headers != null) {
			for (String key : headers.keySet()) {
				ajaxCallback.header(key, headers.get(key));
			}
		}
		mAq.ajax(url, JSONObject.class, ajaxCallback);
	}

	public void ajax(String url, Map<String, Object> params, final CallBack<JSONObject> callBack, Map<String, String> headers, int timeout) {
		com.androidquery.callback.AjaxCallback<JSONObject> ajaxCallback = new com.androidquery.callback.AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject reqResult, AjaxStatus status) {
				if (reqResult != null) {
					callBack.success(reqResult);
				} else {
					callBack.fail(status.getError());
				}
			}
		};
		ajaxCallback.timeout(timeout);
		if (headers != null) {
			for (String key : headers.keySet()) {
				ajaxCallback.header(key, headers.get(key));
			}
		}
		mAq.ajax(url, params, JSONObject.class, ajaxCallback);
	}

}
