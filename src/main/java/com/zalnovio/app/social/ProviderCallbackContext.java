package com.zalnovio.app.social;

import android.content.Intent;

import org.json.JSONObject;

/**
 * What a SocialProvider reports its results to, and through which it starts an activity whose result
 * must come back to it (SocialProvider.onActivityResult).
 */
public abstract class ProviderCallbackContext {

	public abstract void success();

	public abstract void success(JSONObject jsonObject);

	public abstract void error();

	public abstract void error(JSONObject jsonObject);

	/**
	 * The requestCode comes back with the result in SocialProvider.onActivityResult, where the
	 * provider tells its own requests apart.
	 */
	public abstract void startActivitiForResult(Intent intent, int requestCode);
}
