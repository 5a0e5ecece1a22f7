/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.CordovaWebViewClient, written for this project
 * from the app's callers: the WebViewClient of a CordovaWebView. Web pages load in the view; links of
 * other schemes (tel:, mailto:, geo:, market:, ...) go to the app that handles them. Page events are
 * reported to the host through CordovaInterface.onMessage.
 */
package org.apache.cordova;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaWebViewClient extends WebViewClient {

	private static final String TAG = "CordovaWebViewClient";

	protected final CordovaInterface cordova;

	public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
		this.cordova = cordova;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String scheme = Uri.parse(url).getScheme();
		// Every http(s) URL loads in the view. Cordova checks its whitelist and sends other URLs
		// to the browser.
		if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
				|| scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript")) {
			return false;
		}
		try {
			cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No app opens " + url);
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		cordova.onMessage("onPageFinished", url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		JSONObject data = new JSONObject();
		try {
			data.put("errorCode", errorCode);
			data.put("description", description);
			data.put("url", failingUrl);
		} catch (JSONException e) {
		}
		cordova.onMessage("onReceivedError", data);
	}
}
