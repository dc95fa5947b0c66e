/*
 * Connects the Vungle publisher SDK to the app's Advertising.Listener contract and receives the
 * SDK's own EventListener callbacks. init starts the SDK with the "appId" from the config and
 * registers this object as the callback target, so init must run before any ad callbacks can
 * arrive. Activity Resume and Pause events are passed on to the SDK. SDK callbacks become
 * Advertising state changes, load results and rewards.
 */
package com.drasano.sdk;

import com.drasano.ActivityEventDispatcher;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import org.json.JSONObject;

public class VungleImpl extends Advertising.Listener implements EventListener {
	static VungleImpl 	_inst;
	
	final VunglePub 	_sdk = VunglePub.getInstance();
	
	/**
	 * Creates the shared instance on the first call, and every later call returns that same
	 * object.
	 */
	public static VungleImpl instance() {
		if (_inst == null)
			_inst = new VungleImpl();
		return _inst;
	}

	public VungleImpl() {}
	
	@Override
	public String getName() {
		return "Vungle";
	}
	
	@Override
	public void init(JSONObject conf) {
		_sdk.init(ActivityEventDispatcher.GetContext(), conf.optString("appId"));
		_sdk.setEventListener(this);
	}
	
	@Override
	public void onEvent(ActivityEventDispatcher.EventType event) {
		switch (event) {
			case Resume:
				_sdk.onResume();
				break;
			case Pause:
				_sdk.onPause();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isReadyForShow(final Advertising adv) {
		return _sdk.isCachedAdAvailable();
	}
	
	@Override
	public boolean show(final Advertising adv) {
		super.show(adv);

		_sdk.playAd();

		return true;
	}

	/// implement EventListener
	
	@Override
	public void onAdEnd(boolean wasClicked) {
		onChangeState(Advertising.State.Exit);
	}

	@Override
	public void onAdStart() {
		onChangeState(Advertising.State.StartVideo);
	}

	@Override
	public void onAdUnavailable(String reason) {
		onChangeState(Advertising.State.Interrupted);
	}

	@Override
	public void onCachedAdAvailable() {
		didLoad(true, 0);
	}

	@Override
	public void onVideoView(boolean completedView, int watchedMillis, int videoDurationMillis) {
		onChangeState(Advertising.State.Complete);
		// The reward amount is 1 when the view was completed and 0 otherwise; for example, a
		// skipped video still reports Complete but with a reward of 0.
		onReward(completedView ? 1 : 0, "");
	}
}
