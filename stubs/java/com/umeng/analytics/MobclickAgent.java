/*
 * Stand-in for Umeng's analytics SDK (not served by any registry; its service can't be had here):
 * it only logs the start and end of each screen's session.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "session resumed: " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "session paused: " + context.getClass().getName());
	}
}
