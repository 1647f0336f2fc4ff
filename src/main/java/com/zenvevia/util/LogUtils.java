/*
 * Thin static wrappers passing a tag and text to Android's debug and warning logs.
 */
package com.zenvevia.util;

import android.util.Log;

public class LogUtils {
	public static void debug(String tag, String text) {
		Log.d(tag, text);
	}

	public static void warning(String tag, String text) {
		Log.w(tag, text);
	}
}
