/*
 * Starts HelloCpp under Robolectric through Game.start() and checks how it wires
 * ActivityEventDispatcher. The tests cover the SDK listeners and social delegates it registers,
 * and that lifecycle, result, save and back events reach every listener and the delegate chosen by
 * name. They also check that back is consumed while an AppLovin interstitial is showing. Recorder
 * stands in for both a listener and a delegate, logging each call's name in arrival order.
 */
package com.drasano.zoosamba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.drasano.ActivityEventDispatcher;
import com.drasano.Game;
import com.drasano.sdk.Advertising;
import com.drasano.sdk.AppLovinImpl;
import com.drasano.sdk.AppsFlyerImpl;
import com.drasano.sdk.ChartboostImpl;
import com.drasano.sdk.Facebook;
import com.drasano.sdk.UnityImpl;
import com.drasano.sdk.VungleImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelloCppTest {
	/** A listener that notes each call it gets. */
	static class Recorder extends ActivityEventDispatcher.Listener {
		final List<String> calls = new ArrayList<String>();

		public void onEvent(ActivityEventDispatcher.EventType event) { calls.add(event.toString()); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
		public void onSaveInstanceState(Bundle outState) { calls.add("save"); }
		/**
		 * Returns false, so Recorder never claims a key itself.
		 */
		public boolean onKeyPressed(ActivityEventDispatcher.KeyType key) { calls.add(key.toString()); return false; }
		/**
		 * SetSocialDelegateWithName matches against this name, so "recorder" selects this
		 * delegate.
		 */
		public String getName() { return "recorder"; }
	}

	@Test
	public void startRegistersTheSdksAndShowsTheGlView() throws Exception {
		HelloCpp app = Game.start().get();
		ActivityEventDispatcher dispatcher = ActivityEventDispatcher.Instance();
		// The SDK listeners must be registered in exactly this order: AppsFlyer, AppLovin,
		// Chartboost, Unity, Vungle.
		assertEquals(Arrays.asList(AppsFlyerImpl.instance, AppLovinImpl.instance(), ChartboostImpl.instance(), UnityImpl.instance(), VungleImpl.instance()), dispatcher._listeners);
		assertEquals(Arrays.asList(Facebook.instance()), dispatcher._socialDelegates);
		assertTrue(((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// The first sdk.Facebook log line is the key hash, printed during start.
		assertTrue(ShadowLog.getLogsForTag("sdk.Facebook").get(0).msg.startsWith("KeyHash:"));
		// After start, the only thing the game has heard is in-app billing setup finishing with
		// true.
		assertEquals("[IAP.onSetupFinished(true)]", Game.heard().toString());
	}

	@Test
	public void lifecycleReachesTheListenersAndTheActiveDelegate() throws Exception {
		ActivityController<HelloCpp> app = Game.start();
		Recorder listener = new Recorder(), delegate = new Recorder();
		ActivityEventDispatcher.Instance().addListener(listener);
		ActivityEventDispatcher.Instance().addSocialDelegate(delegate);
		// The delegate is added first and then chosen by name, since only the chosen delegate
		// receives events.
		ActivityEventDispatcher.SetSocialDelegateWithName("recorder");
		app.pause().saveInstanceState(new Bundle()).stop();
		org.robolectric.Shadows.shadowOf(app.get()).callOnActivityResult(7, 0, null);
		app.get().onBackPressed();
		app.start().resume();
		app.get().finish();
		app.destroy();
		Game.idle();
		// The expected order follows the calls above. The activity result logs its request code,
		// 7, and onBackPressed gives Back.
		assertEquals("[Pause, save, Stop, result 7, Back, Start, Resume, Finish, Destroy]", listener.calls.toString());
		// The chosen delegate gets exactly the same sequence as the listener.
		assertEquals(listener.calls, delegate.calls);
	}

	@Test
	public void backDismissesAnAppLovinInterstitialAndIsConsumed() throws Exception {
		HelloCpp app = Game.start().get();
		Advertising.AddWithJSON("{\"index\":6,\"name\":\"pause\",\"type\":\"normal\",\"delegate\":\"AppLovin\"}");
		Advertising.Listener.Init("AppLovin", "{}");
		Game.idle();
		Advertising.Listener.Show(6);
		Recorder listener = new Recorder();
		ActivityEventDispatcher.Instance().addListener(listener);
		// While the interstitial shows, the ad takes the first back: listeners hear nothing and
		// the game hears an Exit state. With the ad gone, the second back reaches the listeners.
		app.onBackPressed();
		assertEquals("[]", listener.calls.toString());
		assertTrue(Game.last(), Game.last().contains("\"state\":\"Exit\""));
		app.onBackPressed();
		assertEquals("[Back]", listener.calls.toString());
	}

	@Test
	public void theSocialDelegateIsChosenByName() throws Exception {
		Game.start();
		ActivityEventDispatcher dispatcher = ActivityEventDispatcher.Instance();
		ActivityEventDispatcher.SetSocialDelegateWithName("facebook");
		assertSame(Facebook.instance(), dispatcher._socialDelegate);
		// An unknown name leaves the current delegate in place. Null clears the choice but keeps
		// the registered delegates.
		ActivityEventDispatcher.SetSocialDelegateWithName("twitter");
		assertSame(Facebook.instance(), dispatcher._socialDelegate);
		ActivityEventDispatcher.SetSocialDelegateWithName(null);
		assertNull(dispatcher._socialDelegate);
		assertFalse(dispatcher._socialDelegates.isEmpty());
	}
}
