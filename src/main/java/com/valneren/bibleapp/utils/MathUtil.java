package com.valneren.bibleapp.utils;

/**
 * Number parsing that never throws.
 */
public class MathUtil {

	/**
	 * The number in the text, blanks around it ignored; 0 when there is none.
	 */
	public static int parseInt(String value) {
		try {
			// Null, empty, non-numeric and out-of-int-range text all end in 0.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

}
