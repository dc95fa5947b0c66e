/*
 * Stand-in for the AppLovin SDK (an ad service): only the members that AppLovinImpl calls.
 */
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Activity activity) {
		return new AppLovinInterstitialAdDialog(sdk);
	}

	public static boolean isAdReadyToDisplay(Activity activity) {
		return AppLovinSdk.getInstance(activity).isInterstitialReady();
	}
}
