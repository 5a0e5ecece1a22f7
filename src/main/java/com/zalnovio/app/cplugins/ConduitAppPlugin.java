/*
 * Answers the closeApp action from JS by calling the activity's closeApp and then reporting
 * success on the callback.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.ConduitFragAct;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ConduitAppPlugin extends CordovaPlugin {

	private static final String CLOSE_APP = "closeApp";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext ctx) throws JSONException {
		// Stays false for other actions, which tells Cordova the action was not handled.
		boolean result = false;
		
		if (action.equals(CLOSE_APP)) {
			closeApp(ctx);
			result = true;
		}
		
		return result;
	}
	
	private void closeApp(CallbackContext ctx) {
		((ConduitFragAct) cordova.getActivity()).closeApp();
		ctx.success(); // if we reached here, there was no error
	}
	
}
