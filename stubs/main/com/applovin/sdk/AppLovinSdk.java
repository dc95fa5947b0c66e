/*
 * Stand-in for the AppLovin SDK (an ad service): only the members that AppLovinImpl calls. Once
 * initialised, the SDK preloads an interstitial by itself, and again after each one is hidden.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
	static AppLovinSdk _instance = null;

	boolean _interstitialReady = false;

	public static void initializeSdk(Context context) {
		getInstance(context).preloadInterstitial();
	}

	public static AppLovinSdk getInstance(Context context) {
		if (_instance == null) {
			_instance = new AppLovinSdk();
		}
		return _instance;
	}

	/** Loads on the main thread, as a real load reports back there. */
	public void preloadInterstitial() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				_interstitialReady = true;
			}
		});
	}

	public boolean isInterstitialReady() {
		return _interstitialReady;
	}

	/** Takes the loaded interstitial for showing; false when none is loaded. */
	public boolean takeInterstitial() {
		boolean ready = _interstitialReady;
		_interstitialReady = false;
		return ready;
	}
}
