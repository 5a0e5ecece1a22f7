// Stand-in for LinkedIn-J (com.google.code.linkedinapi): an OAuth access token and its secret.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInAccessToken {
	private final String mToken;
	private final String mTokenSecret;

	public LinkedInAccessToken(String token, String tokenSecret) {
		mToken = token;
		mTokenSecret = tokenSecret;
	}

	public String getToken() {
		return mToken;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}
}
