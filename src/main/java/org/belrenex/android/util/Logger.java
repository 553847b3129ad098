/*
 * A thin wrapper that sends every app message to android.util.Log under one tag, so a single
 * logcat filter shows them all.
 */
package org.belrenex.android.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "dictionary_en_ar";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void debug(String message, Throwable throwable) {
		Log.d(TAG, message, throwable);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void warn(String message) {
		Log.w(TAG, message);
	}
}
