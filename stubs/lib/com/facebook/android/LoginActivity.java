// Stand-in for the old Facebook Android SDK's login dialog (com.facebook.android), which is not rebuilt:
// a plain screen that names the app and the permissions asked for, with "Log in" and "Cancel". "Log in"
// asks the Graph API's oauth/access_token for a token (the Graph stand-in issues one for its user) and
// returns it as the activity result that Facebook.authorizeCallback reads; "Cancel" returns none.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds its screen in code, and on "Log in" sends the token request on a worker thread, then sets
 * the result and finishes back on the UI thread.
 */
public class LoginActivity extends Activity {

	static final String EXTRA_APP_ID = "client_id";
	static final String EXTRA_PERMISSIONS = "scope";
	static final String EXTRA_ERROR = "error";

	private Button mLoginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		root.setPadding(padding, padding, padding, padding);
		TextView title = new TextView(this);
		title.setText("Log in to Facebook");
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(Color.rgb(0x3b, 0x59, 0x98));
		title.setPadding(padding, padding, padding, padding);
		root.addView(title);
		TextView message = new TextView(this);
		message.setText("App " + getIntent().getStringExtra(EXTRA_APP_ID) + " asks for: "
				+ (permissions == null ? "" : TextUtils.join(", ", permissions)));
		message.setTextColor(Color.DKGRAY);
		message.setPadding(0, padding, 0, padding);
		root.addView(message);
		mLoginButton = new Button(this);
		mLoginButton.setText("Log in");
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});
		root.addView(mLoginButton);
		Button cancelButton = new Button(this);
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		root.addView(cancelButton);
		setContentView(root);
	}

	private void logIn() {
		mLoginButton.setEnabled(false);
		final String appId = getIntent().getStringExtra(EXTRA_APP_ID);
		final String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
		new Thread("Facebook login") {
			@Override
			public void run() {
				final Intent data = new Intent();
				int resultCode = RESULT_OK;
				try {
					JSONObject answer = requestToken(appId, permissions);
					JSONObject error = answer.optJSONObject("error");
					if (error != null) {
						data.putExtra(EXTRA_ERROR, error.optString("message", error.toString()));
					} else {
						data.putExtra(Facebook.TOKEN, answer.getString("access_token"));
						data.putExtra(Facebook.EXPIRES, String.valueOf(answer.optLong("expires_in", 0)));
					}
				} catch (IOException | JSONException e) {
					// A network or JSON failure cancels with an error extra, which
					// Facebook.authorizeCallback turns into onError; a Graph error keeps RESULT_OK
					// and becomes onFacebookError.
					resultCode = RESULT_CANCELED;
					data.putExtra(EXTRA_ERROR, e.toString());
				}
				final int code = resultCode;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(code, data);
						finish();
					}
				});
			}
		}.start();
	}

	private static JSONObject requestToken(String appId, String[] permissions) throws IOException, JSONException {
		String body = "client_id=" + URLEncoder.encode(appId == null ? "" : appId, "UTF-8") + "&scope="
				+ URLEncoder.encode(permissions == null ? "" : TextUtils.join(",", permissions), "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(Facebook.getGraphUrl() + "oauth/access_token").openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			return new JSONObject(Facebook.read(in));
		} finally {
			connection.disconnect();
		}
	}
}
