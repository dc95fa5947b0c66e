/*
 * Adapts Unity Ads to the Advertising.Listener base class. init starts Unity Ads with the gameId
 * from the options, fetch results become didLoad calls, show, hide and video events become state
 * changes, and video completion grants a reward.
 */
package com.drasano.sdk;

import android.app.Activity;

import com.drasano.ActivityEventDispatcher;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import org.json.JSONObject;

public class UnityImpl extends Advertising.Listener implements IUnityAdsListener{
	public final static String TAG = "UnityImpl";
	static UnityImpl _inst = null;

	public static UnityImpl instance() {
		if (_inst == null) {
			_inst = new UnityImpl();
		}

		return _inst;
	}
	@Override
	public String getName() { return "Unity"; }
	
	@Override
	public void onEvent(ActivityEventDispatcher.EventType event) {
		super.onEvent(event);
		
		// On each resume, Unity Ads is pointed at the current activity.
		if (event == ActivityEventDispatcher.EventType.Resume) {
			UnityAds.changeActivity(ActivityEventDispatcher.GetActivity());
		}
	}

	@Override
	public void init(JSONObject options) {
		Activity act = ActivityEventDispatcher.GetActivity();
		// optString gives "" when the gameId key is missing.
		String gameId = options.optString("gameId");
		UnityAds.init(act, gameId, this);
	}
	@Override
	public boolean isReadyForShow(Advertising ad) {
		return UnityAds.canShow() && UnityAds.canShowAds();
	}
	@Override
	public boolean show(Advertising ad) {
		super.show(ad);
		return UnityAds.show();
	}

	@Override
	public void onFetchCompleted() {
		// A fetch reports success with code 0 and failure with code -1.
		didLoad(true, 0);
	}

	@Override
	public void onFetchFailed() {
		didLoad(false, -1);		
	}

	@Override
	public void onHide() {
		// Both onShow and onVideoStarted map to StartVideo, and hiding the ad maps to Exit.
		onChangeState(Advertising.State.Exit);
	}

	@Override
	public void onShow() {
		onChangeState(Advertising.State.StartVideo);
	}

	@Override
	public void onVideoCompleted(String itemKey, boolean skipped) {
		onChangeState(Advertising.State.Complete);
		// The reward amount is 1 for a watched video and 0 for a skipped one, passed along with
		// the item key.
		onReward(skipped ? 0 : 1, itemKey);
	}

	@Override
	public void onVideoStarted() {
		onChangeState(Advertising.State.StartVideo);
	}
}
