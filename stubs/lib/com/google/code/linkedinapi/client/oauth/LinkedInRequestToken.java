// Stand-in for LinkedIn-J (com.google.code.linkedinapi): an OAuth request token and the URL of the
// page where the member approves it.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInRequestToken {
	private final String mToken;
	private final String mTokenSecret;
	private final String mAuthorizationUrl;

	public LinkedInRequestToken(String token, String tokenSecret, String authorizationUrl) {
		mToken = token;
		mTokenSecret = tokenSecret;
		mAuthorizationUrl = authorizationUrl;
	}

	public String getToken() {
		return mToken;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	public String getAuthorizationUrl() {
		return mAuthorizationUrl;
	}
}
