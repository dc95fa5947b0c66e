/*
 * Tests GCM.Open on a started game, using the return code and what the game hears. A first open
 * registers and returns 1. An open with a registration id stored for the app's version returns 0,
 * one without Play services returns 2 and shows a dialog.
 */
package com.drasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.drasano.zoosamba.HelloCpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {
	@Test
	public void openRegistersOnceAndThenIsAvailable() throws Exception {
		HelloCpp app = Game.start().get();
		assertEquals(1, GCM.Open());
		// The registration message is the second one the game hears, so the test waits for two
		// messages.
		String registered = Game.hear(2).get(1);
		assertTrue(registered, registered.startsWith("GCM.Registered(123456789012:"));
		String id = GCM.getSharedPerferences(app).getString(GCM.propertyRegId, "");
		// The id in the message must be the one now stored in the preferences.
		assertEquals("GCM.Registered(" + id + ")", registered);
		assertEquals(0, GCM.Open());
	}

	@Test
	public void anIdStoredUnderAnotherVersionRegistersAgain() throws Exception {
		HelloCpp app = Game.start().get();
		SharedPreferences prefs = GCM.getSharedPerferences(app);
		// An id stored under version 0 is registered again, while the same id under version 1 is
		// kept.
		prefs.edit().putString(GCM.propertyRegId, "old").putInt(GCM.propertyAppVer, 0).commit();
		assertEquals(1, GCM.Open());
		prefs.edit().putString(GCM.propertyRegId, "old").putInt(GCM.propertyAppVer, 1).commit();
		assertEquals(0, GCM.Open());
	}

	@Test
	public void withoutPlayServicesOpenShowsTheDialog() throws Exception {
		Game.start(false);
		assertEquals(2, GCM.Open());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
