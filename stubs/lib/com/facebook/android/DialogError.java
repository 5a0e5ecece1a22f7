// Stand-in for the old Facebook Android SDK (com.facebook.android): the sign-in dialog failed (for
// example, the Graph stand-in could not be reached).
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes only a message, unlike the SDK's, which also takes an error code and failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
