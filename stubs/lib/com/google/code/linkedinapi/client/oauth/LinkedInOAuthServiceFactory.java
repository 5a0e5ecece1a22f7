// Stand-in for LinkedIn-J (com.google.code.linkedinapi), which is not rebuilt: the OAuth service
// answers with no network. A request token's authorization URL is a small local page (a data: URL)
// with an "Allow" link to the callback URL carrying the token and its verifier; the access token
// is made from the request token and the verifier.
package com.google.code.linkedinapi.client.oauth;

import android.net.Uri;

import java.util.UUID;

public class LinkedInOAuthServiceFactory {
	private static final LinkedInOAuthServiceFactory INSTANCE = new LinkedInOAuthServiceFactory();

	private LinkedInOAuthServiceFactory() {
	}

	public static LinkedInOAuthServiceFactory getInstance() {
		return INSTANCE;
	}

	public LinkedInOAuthService createLinkedInOAuthService(String consumerKey, String consumerSecret) {
		return new LinkedInOAuthService() {
			@Override
			public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
				String token = UUID.randomUUID().toString();
				String verifier = Integer.toString((int) (Math.random() * 90000) + 10000);
				String approveUrl = Uri.parse(callbackUrl).buildUpon()
						.appendQueryParameter("oauth_token", token)
						.appendQueryParameter("oauth_verifier", verifier).build().toString();
				String page = "<html><body><p>Sign in with LinkedIn (stand-in)</p>"
						+ "<a href=\"" + approveUrl + "\">Allow</a></body></html>";
				return new LinkedInRequestToken(token, UUID.randomUUID().toString(),
						"data:text/html," + Uri.encode(page));
			}

			@Override
			public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier) {
				return new LinkedInAccessToken(requestToken.getToken() + "-" + oauthVerifier,
						requestToken.getTokenSecret());
			}
		};
	}
}
