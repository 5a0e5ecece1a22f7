/*
 * Stand-in for Universal Image Loader 1.7's URLConnectionImageDownloader, written for this project
 * from the app's callers: opens an image URI (http, https, file) with java.net.URLConnection.
 */
package com.nostra13.universalimageloader.core.download;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionImageDownloader {

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 20000;

	public InputStream getStream(String imageUri) throws IOException {
		URLConnection connection = new URL(imageUri).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		return new BufferedInputStream(connection.getInputStream());
	}
}
