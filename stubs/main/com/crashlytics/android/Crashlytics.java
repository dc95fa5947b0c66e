/*
 * Stand-in for Crashlytics (a crash reporting service): start only notes that reporting began.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static void start(Context context) {
		Log.i("Crashlytics", "started for " + context.getPackageName());
	}
}
