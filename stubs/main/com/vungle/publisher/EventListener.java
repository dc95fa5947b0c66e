/*
 * Stand-in for the Vungle SDK (an ad service): the listener that VungleImpl implements.
 */
package com.vungle.publisher;

public interface EventListener {
	void onAdEnd(boolean wasClicked);

	void onAdStart();

	void onAdUnavailable(String reason);

	void onCachedAdAvailable();

	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
