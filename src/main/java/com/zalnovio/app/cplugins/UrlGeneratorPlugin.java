/*
 * Handles the "generateUrl" action for Cordova JavaScript. It reads a base url from the first
 * argument's "url" field and a parameter object from the second argument, and passes both to the
 * shared UrlGenerator. The result goes back through the callback as a JSON object under
 * "generatedUrl". Any other action is reported as unhandled by returning false.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.core.services.UrlGenerator;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlGeneratorPlugin extends CordovaPlugin {
	private static final String ACTION_GENERATE_URL = "generateUrl";
	private static final String KEY_URL = "url";
	private static final String GENERATED_URL = "generatedUrl";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean ret = false;
		
		if (ACTION_GENERATE_URL.equals(action)) {
			ret = true;
			generateUrl(args, callbackContext);
		}
		
		return ret;
	}
	
	/**
	 * A JSONException while reading the arguments is only printed. Generation and the success
	 * callback still run, with url and/or params left null (for example, if the first argument is
	 * not an object, both stay null).
	 */
	private void generateUrl(JSONArray args, CallbackContext callbackContext) {
		String url = null;
		JSONObject jsonObjParams = null;
		
		try {
			// optString with an empty fallback means a missing "url" key yields "" rather than
			// null.
			url = args.getJSONObject(0).optString(KEY_URL, "");
			jsonObjParams = args.getJSONObject(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject retVal = new JSONObject();
		String generatedUrl = UrlGenerator.getInstance().generateUrl(url, jsonObjParams);

		try {
			retVal.put(GENERATED_URL, generatedUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackContext.success(retVal);
	}
}
