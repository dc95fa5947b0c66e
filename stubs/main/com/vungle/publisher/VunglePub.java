/*
 * Stand-in for the Vungle SDK (an ad service): only the members that VungleImpl calls. After init
 * an ad is cached; playAd plays it through to its end and caches the next, or reports that none
 * is cached.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VunglePub {
	static final VunglePub _instance = new VunglePub();

	EventListener _listener = null;
	boolean _cached = false;

	public static VunglePub getInstance() {
		return _instance;
	}

	public void init(Context context, String appId) {
		Log.i("VunglePub", "init(" + appId + ")");
		cache();
	}

	void cache() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				_cached = true;
				if (_listener != null) _listener.onCachedAdAvailable();
			}
		});
	}

	public void setEventListener(EventListener listener) {
		_listener = listener;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public boolean isCachedAdAvailable() {
		return _cached;
	}

	public void playAd() {
		if (!_cached) {
			_listener.onAdUnavailable("No cached ad.");
			return;
		}
		_cached = false;
		_listener.onAdStart();
		_listener.onVideoView(true, 15000, 15000);
		_listener.onAdEnd(false);
		cache();
	}
}
