// Stand-in for the old Facebook Android SDK (com.facebook.android): an error that the Graph API or the
// sign-in reported.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps only a message; the SDK's also keeps an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
