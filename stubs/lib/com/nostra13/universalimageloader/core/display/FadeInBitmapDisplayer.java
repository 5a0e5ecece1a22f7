/*
 * Stand-in for Universal Image Loader 1.7's FadeInBitmapDisplayer, written for this project from the
 * app's callers: shows a loaded image by fading it in.
 */
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class FadeInBitmapDisplayer {

	private final int mDurationMillis;

	public FadeInBitmapDisplayer(int durationMillis) {
		mDurationMillis = durationMillis;
	}

	public void display(Bitmap bitmap, ImageView imageView) {
		imageView.setImageBitmap(bitmap);
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(mDurationMillis);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		imageView.startAnimation(fadeIn);
	}
}
