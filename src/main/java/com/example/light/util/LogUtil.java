/*
 * Writes messages to the Android log at info level under one fixed tag.
 */
package com.example.light.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "takePhoto";

	public static void showMsg(String msg) {
		Log.i(TAG, msg);
	}

}
