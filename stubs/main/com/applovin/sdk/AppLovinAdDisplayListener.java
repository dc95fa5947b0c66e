/*
 * Stand-in for the AppLovin SDK (an ad service): only the members that AppLovinImpl calls.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
	void adDisplayed(AppLovinAd ad);

	void adHidden(AppLovinAd ad);
}
