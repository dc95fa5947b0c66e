/*
 * Stand-in for the Unity Ads SDK (an ad service): only the members that UnityImpl calls. After
 * init a video is fetched; a shown video plays through to its close, and the next one is fetched.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
	static Activity _activity = null;
	static IUnityAdsListener _listener = null;
	static boolean _fetched = false;

	public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
		_activity = activity;
		_listener = listener;
		fetch();
	}

	static void fetch() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				_fetched = true;
				_listener.onFetchCompleted();
			}
		});
	}

	public static void changeActivity(Activity activity) {
		_activity = activity;
	}

	public static boolean canShowAds() {
		return _fetched;
	}

	public static boolean canShow() {
		return _activity != null;
	}

	public static boolean show() {
		if (!canShow() || !canShowAds()) {
			return false;
		}
		_fetched = false;
		_listener.onShow();
		_listener.onVideoStarted();
		_listener.onVideoCompleted("rewardedVideoZone", false);
		_listener.onHide();
		fetch();
		return true;
	}
}
