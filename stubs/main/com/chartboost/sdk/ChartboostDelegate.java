/*
 * Stand-in for the Chartboost SDK (an ad service): only the callbacks that ChartboostImpl uses.
 */
package com.chartboost.sdk;

public abstract class ChartboostDelegate {
	public void didDisplayInterstitial(String location) {
	}

	public void didDismissInterstitial(String location) {
	}
}
