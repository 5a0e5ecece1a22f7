// Stand-in for the old Facebook Android SDK (com.facebook.android): a Facebook session (the app id, the
// access token and its expiry). Graph requests go over HTTP to the Graph API at the address in the system
// property "facebook.graph.url" (default the real one), which runs and tests point at the Graph stand-in.
// Sign-in is not rebuilt: authorize opens LoginActivity, a plain stand-in of the login dialog that gets a
// token from the Graph API's oauth/access_token and returns it as the activity result.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

	public static final String GRAPH_URL_SETTING = "facebook.graph.url";
	public static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com/";
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private DialogListener mAuthDialogListener;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/** The Graph API's address, ending with "/". */
	public static String getGraphUrl() {
		String url = System.getProperty(GRAPH_URL_SETTING, DEFAULT_GRAPH_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	/** Milliseconds since the epoch; 0 means the token does not expire. */
	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mAccessToken.length() > 0
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Opens the sign-in for the permissions; its result comes back to the activity's onActivityResult
	 * with DEFAULT_AUTH_ACTIVITY_CODE, which must hand it to authorizeCallback.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAuthDialogListener = listener;
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(LoginActivity.EXTRA_APP_ID, mAppId);
		intent.putExtra(LoginActivity.EXTRA_PERMISSIONS, permissions);
		activity.startActivityForResult(intent, DEFAULT_AUTH_ACTIVITY_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		DialogListener listener = mAuthDialogListener;
		if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || listener == null) {
			return;
		}
		mAuthDialogListener = null;
		String error = data == null ? null : data.getStringExtra(LoginActivity.EXTRA_ERROR);
		if (resultCode == Activity.RESULT_OK && error == null && data.getStringExtra(TOKEN) != null) {
			setAccessToken(data.getStringExtra(TOKEN));
			long expiresIn = Long.parseLong(data.getStringExtra(EXPIRES));
			setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
			listener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onFacebookError(new FacebookError(error));
		} else if (error != null) {
			listener.onError(new DialogError(error));
		} else {
			listener.onCancel();
		}
	}

	/**
	 * Sends a Graph request with the session's token and returns the answer's body, also when the Graph
	 * API answered with an error. httpMethod is "GET", "POST" or "DELETE" in any case.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		StringBuilder query = new StringBuilder();
		Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
		if (isSessionValid()) {
			params.putString(TOKEN, mAccessToken);
		}
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value != null) {
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(value.toString(), "UTF-8"));
			}
		}
		String method = httpMethod == null ? "GET" : httpMethod.toUpperCase();
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		boolean hasBody = method.equals("POST");
		URL url = new URL(getGraphUrl() + path + (hasBody || query.length() == 0 ? "" : "?" + query));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(method);
			if (hasBody) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new FileNotFoundException(url + ": HTTP " + connection.getResponseCode());
			}
			return read(in);
		} finally {
			connection.disconnect();
		}
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
