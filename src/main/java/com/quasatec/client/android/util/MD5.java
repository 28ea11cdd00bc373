/*
 * Turns a string into the hex form of its MD5 digest.
 */
package com.quasatec.client.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** The 32 lower-case hex digits of the MD5 of the text's UTF-8 bytes. */
	public static String MD5_32(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes each byte 0 to 255, so every byte gives exactly two
				// digits; -1 becomes ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked. Java platforms must provide MD5 and
			// UTF-8.
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
