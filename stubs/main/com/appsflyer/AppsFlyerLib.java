/*
 * Stand-in for the AppsFlyer SDK (a tracking service): it keeps its settings and logs each
 * tracking call with them.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	static final String TAG = "AppsFlyerLib";
	static String _userId, _devKey, _appId, _currencyCode;
	static boolean _useHTTPFallback, _deviceTrackingDisabled;

	public static void setAppUserId(String id) { _userId = id; }
	public static void setAppsFlyerKey(String key) { _devKey = key; }
	public static void setAppId(String id) { _appId = id; }
	public static void setCurrencyCode(String code) { _currencyCode = code; }
	public static void setUseHTTPFalback(boolean use) { _useHTTPFallback = use; }
	public static void setDeviceTrackingDisabled(boolean disabled) { _deviceTrackingDisabled = disabled; }

	static String settings(Context context) {
		return "app=" + context.getPackageName() + " appId=" + _appId + " devKey=" + _devKey + " userId=" + _userId
				+ " currency=" + _currencyCode + " httpFallback=" + _useHTTPFallback + " trackingDisabled=" + _deviceTrackingDisabled;
	}

	/**
	 * Both tracking calls only log the stored settings here, unlike AppsFlyer, which sends
	 * tracking data to its servers.
	 */
	public static void sendTracking(Context context) {
		Log.i(TAG, "sendTracking " + settings(context));
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i(TAG, "sendTrackingWithEvent " + eventName + "=" + eventValue + " " + settings(context));
	}
}
