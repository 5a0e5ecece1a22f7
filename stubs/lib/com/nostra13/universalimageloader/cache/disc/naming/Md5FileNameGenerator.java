/*
 * Stand-in for Universal Image Loader 1.7's Md5FileNameGenerator, written for this project from the
 * app's callers: names an image's file in the disc cache by the MD5 of its URI.
 */
package com.nostra13.universalimageloader.cache.disc.naming;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5FileNameGenerator {

	public String generate(String imageUri) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(imageUri.getBytes("UTF-8"));
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				name.append(String.format("%02x", b & 0xff));
			}
			return name.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
