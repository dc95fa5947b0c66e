package com.drasano;

public class Utility {
	/**
	 * 0 for null or a string that is not a number.
	 */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
