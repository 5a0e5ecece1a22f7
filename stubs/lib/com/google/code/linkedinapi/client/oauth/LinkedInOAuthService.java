// Stand-in for LinkedIn-J (com.google.code.linkedinapi): the OAuth 1.0a steps of the sign-in.
package com.google.code.linkedinapi.client.oauth;

public interface LinkedInOAuthService {
	public LinkedInRequestToken getOAuthRequestToken(String callbackUrl);
	public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier);
}
