/*
 * Stand-in for Universal Image Loader 1.7's ImageLoaderConfiguration, written for this project from
 * the app's callers: the settings of the ImageLoader (threads, memory cache, disc cache names,
 * downloader, queue order, logging).
 */
package com.nostra13.universalimageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;

public final class ImageLoaderConfiguration {

	final Context context;
	final int threadPriority;
	final int memoryCacheSize;
	final boolean denyCacheImageMultipleSizesInMemory;
	final Md5FileNameGenerator discCacheFileNameGenerator;
	final URLConnectionImageDownloader imageDownloader;
	final QueueProcessingType tasksProcessingOrder;
	final boolean loggingEnabled;

	private ImageLoaderConfiguration(Builder builder) {
		context = builder.context;
		threadPriority = builder.threadPriority;
		memoryCacheSize = builder.memoryCacheSize;
		denyCacheImageMultipleSizesInMemory = builder.denyCacheImageMultipleSizesInMemory;
		discCacheFileNameGenerator = builder.discCacheFileNameGenerator;
		imageDownloader = builder.imageDownloader;
		tasksProcessingOrder = builder.tasksProcessingOrder;
		loggingEnabled = builder.loggingEnabled;
	}

	public static class Builder {
		private final Context context;
		private int threadPriority = Thread.NORM_PRIORITY - 1;
		private int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		private boolean denyCacheImageMultipleSizesInMemory = false;
		private Md5FileNameGenerator discCacheFileNameGenerator = new Md5FileNameGenerator();
		private URLConnectionImageDownloader imageDownloader = new URLConnectionImageDownloader();
		private QueueProcessingType tasksProcessingOrder = QueueProcessingType.FIFO;
		private boolean loggingEnabled = false;

		public Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		public Builder threadPriority(int threadPriority) {
			this.threadPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, threadPriority));
			return this;
		}

		/** bytes of decoded images kept in memory */
		public Builder memoryCacheSize(int memoryCacheSize) {
			this.memoryCacheSize = memoryCacheSize;
			return this;
		}

		/** one size of an image in memory: a new size replaces the older one */
		public Builder denyCacheImageMultipleSizesInMemory() {
			this.denyCacheImageMultipleSizesInMemory = true;
			return this;
		}

		public Builder discCacheFileNameGenerator(Md5FileNameGenerator generator) {
			this.discCacheFileNameGenerator = generator;
			return this;
		}

		public Builder imageDownloader(URLConnectionImageDownloader imageDownloader) {
			this.imageDownloader = imageDownloader;
			return this;
		}

		public Builder tasksProcessingOrder(QueueProcessingType type) {
			this.tasksProcessingOrder = type;
			return this;
		}

		public Builder enableLogging() {
			this.loggingEnabled = true;
			return this;
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(this);
		}
	}
}
