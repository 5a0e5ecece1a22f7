/*
 * Stand-in for Universal Image Loader 1.7's FailReason, written for this project from the app's
 * callers: why an image could not be loaded.
 */
package com.nostra13.universalimageloader.core.assist;

public enum FailReason {
	/** the image could not be read (network, file, or a URI that is no URL) */
	IO_ERROR,
	/** no memory to decode it */
	OUT_OF_MEMORY,
	/** anything else: no URI, or data that is no image */
	UNKNOWN
}
