package com.drasano;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Values of the app that the game asks for, and what its notifications need.
 */
public class SWavesHelper {
	static Class<?> _notificationActivity = null;
	static int _notificationIcon = 0;

	/**
	 * "id" is the app's package name; any other key gives null.
	 */
	public static String getPackageValue(String key) {
		if ("id".equals(key)) {
			return Cocos2dxActivity.getContext().getPackageName();
		}
		return null;
	}

	/**
	 * Keeps the activity that a notification opens and its icon.
	 */
	public static void InitNotification(Class<?> activityClass, int iconId) {
		_notificationActivity = activityClass;
		_notificationIcon = iconId;
	}
}
