/*
 * The start: builds HelloCpp under Robolectric on the prepared device, as Android starts the app,
 * with the HTTPS stand-in server up, and takes it through create, start, resume, back, pause, stop
 * and destroy, printing the log (what the game hears is tagged cocos2dcpp). Run by the README's
 * start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drasano.zoosamba.HelloCpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		StandInServer.start();
		Device.prepare();
		ActivityController<HelloCpp> app = Robolectric.buildActivity(HelloCpp.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		app.get().onBackPressed();
		app.pause().stop().destroy();
		StandInServer.stop();
	}
}
