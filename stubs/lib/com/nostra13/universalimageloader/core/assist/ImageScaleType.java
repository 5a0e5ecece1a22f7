/*
 * Stand-in for Universal Image Loader 1.7's ImageScaleType, written for this project from the app's
 * callers: how an image is scaled down while it is decoded.
 */
package com.nostra13.universalimageloader.core.assist;

public enum ImageScaleType {
	/** decoded at 1/n of its size, the largest whole n that keeps it at least as big as its target */
	IN_SAMPLE_INT
}
