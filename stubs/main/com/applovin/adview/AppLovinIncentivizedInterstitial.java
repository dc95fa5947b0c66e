/*
 * Stand-in for the AppLovin SDK (an ad service): only the members that AppLovinImpl calls. A
 * rewarded video loads on preload and, when shown, plays through to its close.
 */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial {
	AppLovinAd _loaded = null;

	public static AppLovinIncentivizedInterstitial create(Context context) {
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(final AppLovinAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				_loaded = new AppLovinAd() {};
				if (listener != null) listener.adReceived(_loaded);
			}
		});
	}

	public boolean isAdReadyToDisplay() {
		return _loaded != null;
	}

	/**
	 * This stub fires every callback at once with a fixed reward of 1 coins and a full view,
	 * unlike AppLovin, where they follow real playback and server verification.
	 */
	public void show(Activity activity, AppLovinAdRewardListener reward, AppLovinAdVideoPlaybackListener video, AppLovinAdDisplayListener display) {
		AppLovinAd ad = _loaded;
		if (ad == null) {
			return;
		}
		_loaded = null;
		Map<String, String> response = new HashMap<String, String>();
		response.put("amount", "1");
		response.put("currency", "coins");
		display.adDisplayed(ad);
		video.videoPlaybackBegan(ad);
		reward.userRewardVerified(ad, response);
		video.videoPlaybackEnded(ad, 100.0, true);
		display.adHidden(ad);
	}
}
