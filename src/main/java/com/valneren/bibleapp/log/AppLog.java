/*
 * Logging hook: logString ignores its message and always returns 0.
 */
package com.valneren.bibleapp.log;

public class AppLog {
	private static final String APP_TAG = "BIBLE";

	public static int logString(String msg) {
		return 0;
	}
}
