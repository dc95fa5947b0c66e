/*
 * Tests the Advertising slots and their delegates through the messages the game hears. Game.start
 * resets the app, AddWithJSON adds a slot by index, Listener.Init sets up a delegate and Show or
 * Preload act on a slot. Game.idle runs the work posted to the main looper before the heard
 * messages are checked.
 */
package com.drasano.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drasano.Game;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {
	static final String HEAD = "Advertising.Listener.NativeCallback(";

	/** What the game heard from Advertising, each message shortened to action:state-or-success:delegate. */
	static List<String> heard() {
		// Keeps only Advertising messages and shortens them. A message such as
		// {"action":"didLoad","success":1,"delegate":"Vungle"} becomes didLoad,1,Vungle.
		List<String> said = new ArrayList<String>();
		for (String line : Game.heard()) {
			if (line.startsWith(HEAD)) {
				said.add(line.substring(HEAD.length(), line.length() - 1)
						.replaceAll("[{}\"]", "").replaceAll("action:|state:|success:|delegate:|code:0,", ""));
			}
		}
		return said;
	}

	/** Starts the app with a Vungle video at index 5. */
	static void vungleAtFive() throws Exception {
		// The slot is added before Init, and the idle lets the initial didLoad arrive.
		Game.start();
		Advertising.AddWithJSON("{\"index\":5,\"name\":\"video\",\"type\":\"video\",\"delegate\":\"Vungle\"}");
		Advertising.Listener.Init("Vungle", "{\"appId\":\"vungle-app\"}");
		Game.idle();
	}

	@Test
	public void aVungleAdShowsThroughToItsEnd() throws Exception {
		vungleAtFive();
		Advertising.Listener.Show(5);
		Game.idle();
		// One show, heard in order: start, complete, reward, exit, then a new didLoad that loads
		// the next ad.
		assertEquals("[didLoad,1,Vungle, state,StartVideo,Vungle, state,Complete,Vungle, reward,amount:1,currency:,Vungle, state,Exit,Vungle, didLoad,1,Vungle]", heard().toString());
	}

	@Test
	public void aShowFromTheGameThreadOutlivesAStateChangeBeforeItRuns() throws Exception {
		vungleAtFive();
		// Show and a Cancelled state come from another thread, before the main looper runs.
		// Afterwards the game hears the Cancelled without a delegate and a didLoad, with no
		// StartVideo.
		Thread game = new Thread(new Runnable() {
			public void run() {
				Advertising.Listener.Show(5);
				Advertising.Listener.onChangeState(Advertising.State.Cancelled);
			}
		});
		game.start();
		game.join();
		Game.idle();
		assertEquals("[didLoad,1,Vungle, state,Cancelled, didLoad,1,Vungle]", heard().toString());
	}

	@Test
	public void anAdThatIsNotReadyLoadsThenShowsAndExitPreloadsIt() throws Exception {
		Game.start();
		Advertising.AddWithJSON("{\"index\":1,\"name\":\"bonus\",\"type\":\"reward\",\"delegate\":\"AppLovin\"}");
		Advertising.Listener.Init("AppLovin", "{}");
		// The AppLovin reward is not ready before a show. Show still plays it through, and Exit is
		// followed by a didLoad.
		assertFalse(Advertising.Listener.IsReadyForShow(1));
		Advertising.Listener.Show(1);
		Game.idle();
		assertEquals("[state,ShownInterstitial,AppLovin, state,StartVideo,AppLovin, reward,amount:1,currency:coins,AppLovin, state,Complete,AppLovin, state,Exit,AppLovin, didLoad,1,AppLovin]", heard().toString());
	}

	@Test
	public void readinessAndPreloadAnswerForTheSlot() throws Exception {
		Game.start();
		Advertising.AddWithJSON("{\"index\":2,\"name\":\"bonus\",\"type\":\"reward\",\"delegate\":\"AppLovin\"}");
		Advertising.AddWithJSON("{\"index\":3,\"name\":\"Home\",\"type\":\"interstitial\",\"delegate\":\"Chartboost\"}");
		Advertising.Listener.Init("AppLovin", "{}");
		Advertising.Listener.Init("Chartboost", "{\"appId\":\"cb\",\"signature\":\"s\"}");
		// The Chartboost interstitial is ready right after Init, but the AppLovin reward is ready
		// only after Preload. An unknown index is never ready, and preloading it produces no
		// message.
		assertTrue(Advertising.Listener.IsReadyForShow(3));
		assertFalse(Advertising.Listener.IsReadyForShow(2));
		assertFalse(Advertising.Listener.IsReadyForShow(99));
		Advertising.Listener.Preload(99);
		Advertising.Listener.Preload(2);
		Game.idle();
		assertTrue(Advertising.Listener.IsReadyForShow(2));
		assertEquals("[didLoad,1,AppLovin]", heard().toString());
		Advertising.Listener.Show(3);
		// Chartboost's show is heard without an idle.
		assertEquals("[didLoad,1,AppLovin, state,ShownInterstitial,Chartboost, state,Exit,Chartboost]", heard().toString());
		try {
			// A delegate name with no implementation makes Init throw.
			Advertising.Listener.Init("Nowhere", "{}");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void chartboostGetsTheEventAtTheIndex() throws Exception {
		Game.start();
		Advertising.Listener.Init("Chartboost", "{\"appId\":\"cb\",\"signature\":\"s\"}");
		// Clearing the log leaves only what the events write. Of indices 4, 6 and -1, exactly one
		// writes onPause.
		ShadowLog.clear();
		ChartboostImpl.OnEvent(4);
		ChartboostImpl.OnEvent(6);
		ChartboostImpl.OnEvent(-1);
		assertEquals(1, ShadowLog.getLogsForTag("Chartboost").size());
		assertEquals("onPause", ShadowLog.getLogsForTag("Chartboost").get(0).msg);
	}

	@Test
	public void appsFlyerTracksWithItsSettings() throws Exception {
		Game.start();
		AppsFlyerImpl.SetString("DevKey", "dev-key");
		AppsFlyerImpl.SetBoolean("UseHTTPFalback", true);
		// Settings set beforehand appear in the tracking log. An empty event name is logged as
		// plain sendTracking.
		AppsFlyerImpl.SendTrackingWithEvent("purchase", "0.99");
		AppsFlyerImpl.SendTrackingWithEvent("", "");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppsFlyerLib");
		assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("sendTrackingWithEvent purchase=0.99 app=com.drasano.zoosamba"));
		assertTrue(logs.get(0).msg, logs.get(0).msg.contains("devKey=dev-key") && logs.get(0).msg.contains("httpFallback=true"));
		assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("sendTracking app="));
	}

	@Test
	public void stateMessagesNameTheDelegateOnlyOnceAnAdHasShown() throws Exception {
		Game.start();
		// Before any ad has shown, a state message carries no delegate. After Show(4), the same
		// Ready names Unity.
		Advertising.Listener.onChangeState(Advertising.State.Ready);
		Advertising.AddWithJSON("{\"index\":4,\"name\":\"video\",\"type\":\"video\",\"delegate\":\"Unity\"}");
		Advertising.Listener.Init("Unity", "{\"gameId\":\"1\"}");
		Game.idle();
		Advertising.Listener.Show(4);
		Advertising.Listener.onChangeState(Advertising.State.Ready);
		assertEquals("[state,Ready, didLoad,1,Unity, state,StartVideo,Unity, state,StartVideo,Unity, state,Complete,Unity, reward,amount:1,currency:rewardedVideoZone,Unity, state,Exit,Unity, state,Ready,Unity]", heard().toString());
	}
}
