/*
 * Stand-in for the Chartboost SDK (an ad service): only the members that ChartboostImpl calls.
 * After startWithAppId an interstitial shows at a location and closes again, telling the
 * delegate of each step.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	static final String TAG = "Chartboost";
	static String _appId = null;
	static ChartboostDelegate _delegate = null;

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		_appId = appId;
		Log.i(TAG, "startWithAppId(" + appId + ")");
	}

	public static void setDelegate(ChartboostDelegate delegate) {
		_delegate = delegate;
	}

	public static void onCreate(Activity activity) {
		Log.i(TAG, "onCreate");
	}

	public static void onStart(Activity activity) {
		Log.i(TAG, "onStart");
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause");
	}

	public static void onStop(Activity activity) {
		Log.i(TAG, "onStop");
	}

	public static void onDestroy(Activity activity) {
		Log.i(TAG, "onDestroy");
	}

	/** No interstitial stays on screen, so back is never taken. */
	public static boolean onBackPressed() {
		return false;
	}

	public static void showInterstitial(String location) {
		if (_appId == null) {
			return;
		}
		if (_delegate != null) _delegate.didDisplayInterstitial(location);
		if (_delegate != null) _delegate.didDismissInterstitial(location);
	}
}
