package com.drasano.iabutil;

/**
 * Standard Base64 with padding, as the store's keys and signatures use it.
 */
public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Throws IllegalArgumentException for text that is not Base64.
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
