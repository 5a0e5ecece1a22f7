/*
 * Shows the LinkedIn authorization page in a WebView and watches each navigation for the callback
 * URL. When that URL appears, its oauth_verifier query parameter is returned as the activity
 * result and the activity closes.
 */
package com.zalnovio.app.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovio.app.R;

public class LinkedinLoginAct extends Activity{

	
	public static final String EXTRA_OAUTH_VERIFIER = "verifier";
	private String mOAuthCallBackUrl;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.linkedin_login_layout);
		String url = getIntent().getExtras().getString(LinkedInSocialProvider.EXTRA_OAUTH_TOKEN_URL);
		mOAuthCallBackUrl = getIntent().getExtras().getString(LinkedInSocialProvider.EXTRA_OAUTH_CALLBACK_URL);
		WebView webView = (WebView) findViewById(R.id.linkedin_login_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new LoginWebViewClient());
	}
	
	private class LoginWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.contains(mOAuthCallBackUrl)){
				Uri uri = Uri.parse(url);
				Intent i = new Intent();
				String verifier = uri.getQueryParameter("oauth_verifier");
				// The verifier is null when the parameter is absent, and the provider then reports
				// an error.
				i.putExtra(EXTRA_OAUTH_VERIFIER, verifier);
				LinkedinLoginAct.this.setResult(RESULT_OK, i);
				LinkedinLoginAct.this.finish();
			}else{
				view.loadUrl(url);
			}
			// Returning true in both branches keeps every load inside this WebView rather than
			// handing the URL to the system.
			return true;
		}
	}
}
