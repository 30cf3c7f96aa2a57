/*
 * Small helpers that read platform state: the status bar height from the system's dimension
 * resource, and whether a named service class appears in the ActivityManager's running-service
 * list.
 */
package com.example.light.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

public class ActivityUtil {

	/**
	 * The status bar's height in pixels, from the platform's status_bar_height dimension.
	 */
	public static int getStatusHeight(Activity activity) {
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return activity.getResources().getDimensionPixelSize(resId);
	}

	/**
	 * Whether a service of the given class name is among the running services.
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE as the limit asks for every running service, so a match is not missed
		// because the list was cut short.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
