package com.drasano;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drasano.sdk.Advertising;
import com.drasano.sdk.Facebook;
import com.drasano.zoosamba.HelloCpp;
import com.facebook.Session;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.Device;
import stubs.PlayStore;

/**
 * Runs the app as the game does: HelloCpp started on the prepared device, and what the game
 * hears read from the native stand-in's log.
 */
public class Game {
	public static PlayStore store;

	/** Starts HelloCpp afresh; the app's singletons live as long as the process, so they go first. */
	public static ActivityController<HelloCpp> start(boolean playServices) throws Exception {
		ActivityEventDispatcher._inst = null;
		IAP._enabled = false;
		IAP._lastLoadedPurchases.clear();
		set(Session.class, "staticContext", null);
		Session.setActiveSession(null);
		set(Facebook.class, "_openRequest", null);
		set(Advertising.class, "_showing", null);
		set(Advertising.class, "_last", null);
		((java.util.Map<?, ?>) get(Advertising.class, "_advertisings")).clear();
		store = Device.prepare(playServices);
		ActivityController<HelloCpp> app = Robolectric.buildActivity(HelloCpp.class).setup();
		idle();
		return app;
	}

	public static ActivityController<HelloCpp> start() throws Exception {
		return start(true);
	}

	public static void set(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static Object get(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every message the game has heard, oldest first. */
	public static List<String> heard() {
		List<String> said = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dcpp")) {
			said.add(item.msg);
		}
		return said;
	}

	/** Runs the main looper until the game has heard count messages, for work on other threads. */
	public static List<String> hear(int count) throws InterruptedException {
		for (int i = 0; i < 500 && heard().size() < count; i++) {
			idle();
			Thread.sleep(10);
		}
		return heard();
	}

	public static String last() {
		List<String> said = heard();
		return said.isEmpty() ? null : said.get(said.size() - 1);
	}
}
