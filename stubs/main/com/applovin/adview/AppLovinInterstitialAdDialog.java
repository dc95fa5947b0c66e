/*
 * Stand-in for the AppLovin SDK (an ad service): only the members that AppLovinImpl calls. The
 * interstitial stays on screen until dismiss(), which hides it.
 */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
	final AppLovinSdk _sdk;
	AppLovinAdDisplayListener _displayListener;
	AppLovinAd _showing = null;

	AppLovinInterstitialAdDialog(AppLovinSdk sdk) {
		_sdk = sdk;
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
		_displayListener = listener;
	}

	public void show() {
		if (_showing == null && _sdk.takeInterstitial()) {
			_showing = new AppLovinAd() {};
			if (_displayListener != null) _displayListener.adDisplayed(_showing);
		}
	}

	public boolean isShowing() {
		return _showing != null;
	}

	public void dismiss() {
		AppLovinAd ad = _showing;
		if (ad != null) {
			_showing = null;
			if (_displayListener != null) _displayListener.adHidden(ad);
			_sdk.preloadInterstitial();
		}
	}
}
