/*
 * Stand-in for Universal Image Loader 1.7's SimpleImageLoadingListener, written for this project from
 * the app's callers: what happens to a load; override what you need. Called on the main thread.
 */
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;

public class SimpleImageLoadingListener {

	public void onLoadingStarted() {
	}

	public void onLoadingFailed(FailReason failReason) {
	}

	public void onLoadingComplete(Bitmap loadedImage) {
	}
}
