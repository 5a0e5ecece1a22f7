// Stand-in for the old Facebook Android SDK (com.facebook.android): an error that the Graph API or the
// sign-in reported.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String mErrorType;

	public FacebookError(String message) {
		this(message, null);
	}

	public FacebookError(String message, String errorType) {
		super(message);
		mErrorType = errorType;
	}

	public String getErrorType() {
		return mErrorType;
	}
}
