/*
 * Provides the "utf-8" and "AES" name constants and fits raw key bytes to a length AES accepts by
 * cutting them down or padding them with zeros.
 */
package com.obnomex.util;

import java.util.Arrays;

public class AesKeyUtils {

	public final static String UTF_8 = new String(new char[] { 'u', 't', 'f',
			'-', '8' });
	
	public final static String AES = new String(new char[] {'A', 'E', 'S' });

	/**
	 * Fits key length to 16, 24 or 32 bytes (128, 192 or 256 bits).
	 */
	public static byte[] fitKeyLength(final byte[] keyBytes) {
		final byte[] key;
		// Cuts down to the largest allowed size not above the input, or pads up to 16. For
		// example, 40 bytes keep the first 32, 25 keep 24, 20 keep 16, and 10 are copied into a
		// zero-filled 16-byte array.
		if (keyBytes.length > 32) {
			key = new byte[32];
			System.arraycopy(keyBytes, 0, key, 0, 32);
		} else if (keyBytes.length > 24) {
			key = new byte[24];
			System.arraycopy(keyBytes, 0, key, 0, 24);
		} else if (keyBytes.length > 16) {
			key = new byte[16];
			System.arraycopy(keyBytes, 0, key, 0, 16);
		} else {
			key = new byte[16];
			Arrays.fill(key, (byte) 0);
			System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
		}
		return key;
	}

}
