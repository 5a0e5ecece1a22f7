/*
 * Stand-in for Universal Image Loader 1.7's DisplayImageOptions, written for this project from the
 * app's callers: how one image is loaded and shown.
 */
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public final class DisplayImageOptions {

	/** shown when the URI is empty; 0 for none */
	final int imageForEmptyUri;
	final boolean resetViewBeforeLoading;
	final boolean cacheOnDisc;
	/** null: decoded at full size */
	final ImageScaleType imageScaleType;
	final Bitmap.Config bitmapConfig;
	/** null: the image is set at once */
	final FadeInBitmapDisplayer displayer;

	private DisplayImageOptions(Builder builder) {
		imageForEmptyUri = builder.imageForEmptyUri;
		resetViewBeforeLoading = builder.resetViewBeforeLoading;
		cacheOnDisc = builder.cacheOnDisc;
		imageScaleType = builder.imageScaleType;
		bitmapConfig = builder.bitmapConfig;
		displayer = builder.displayer;
	}

	public static class Builder {
		private int imageForEmptyUri = 0;
		private boolean resetViewBeforeLoading = false;
		private boolean cacheOnDisc = false;
		private ImageScaleType imageScaleType = null;
		private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		private FadeInBitmapDisplayer displayer = null;

		public Builder showImageForEmptyUri(int imageRes) {
			imageForEmptyUri = imageRes;
			return this;
		}

		/** the view is cleared when its load starts */
		public Builder resetViewBeforeLoading() {
			resetViewBeforeLoading = true;
			return this;
		}

		/** the downloaded image is kept in a file of the app's cache folder */
		public Builder cacheOnDisc() {
			cacheOnDisc = true;
			return this;
		}

		public Builder imageScaleType(ImageScaleType type) {
			imageScaleType = type;
			return this;
		}

		public Builder bitmapConfig(Bitmap.Config config) {
			bitmapConfig = config;
			return this;
		}

		public Builder displayer(FadeInBitmapDisplayer displayer) {
			this.displayer = displayer;
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
