package com.drasano.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drasano.ActivityEventDispatcher;
import com.drasano.Game;
import com.drasano.zoosamba.HelloCpp;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Searches the view tree depth first, checking a view before its children and the children in
	 * index order. Returns the first WebView found, or null when the tree holds none.
	 */
	static WebView webView(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Facebook's page redirects the dialog shown last to url. */
	static void redirect(String url) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Needs a dialog that has been shown and holds a WebView somewhere under its window's
		// decor view. Otherwise getLatestDialog or webView gives null and this line throws.
		WebView view = webView(dialog.getWindow().getDecorView());
		// Handing the URL to the page's WebViewClient stands in for the page navigating there, so
		// the client's own handling of the URL decides the dialog's outcome.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/** The login page answers with url, and LoginActivity's result returns to HelloCpp. */
	static void login(HelloCpp app, String url) {
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		// Login must have been started with the session's authorize request code, because
		// receiveResult later delivers the result for this same intent.
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, started.requestCode);
		ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class, started.intent);
		// The calling package is set to HelloCpp's before setup, so LoginActivity is created as if
		// the app had started it.
		shadowOf(page.get()).setCallingPackage(app.getPackageName());
		page.setup();
		Game.idle();
		redirect(url);
		Game.idle();
		// Returns LoginActivity's result code and intent to HelloCpp as the answer to the intent
		// it started, the way Android hands back a finished activity's result.
		shadowOf(app).receiveResult(started.intent, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
		Game.idle();
	}

	/**
	 * The same id is passed to Init in start() and again in initReopensTheStoredToken.
	 */
	static final String APP_ID = "100000000000001";

	HelloCpp start() throws Exception {
		StandInServer.start();
		HelloCpp app = Game.start().get();
		Facebook.Init(APP_ID, "email,publish_actions");
		return app;
	}

	static void loggedIn(HelloCpp app, int actIndex) {
		Facebook.Login(actIndex);
		// A success redirect carrying TOKEN123, valid for 3600 seconds. The tests read this token
		// back through GetAccessToken, GetLoginStatus and the stored preferences.
		login(app, "fbconnect://success#access_token=TOKEN123&expires_in=3600");
	}

	@Test
	public void loginOpensTheSession() throws Exception {
		HelloCpp app = start();
		loggedIn(app, 3);
		// The index given to Login comes back as the first argument of the NativeCallback.
		assertEquals("Facebook.NativeCallback(3, opened)", Game.last());
		assertTrue(Facebook.IsLogined());
		assertEquals("TOKEN123", Facebook.GetAccessToken());
	}

	@Test
	public void aCancelledLoginAnswersCancelled() throws Exception {
		HelloCpp app = start();
		Facebook.Login(4);
		login(app, "fbconnect://cancel");
		assertEquals("Facebook.NativeCallback(4, cancelled)", Game.last());
		assertFalse(Facebook.IsLogined());
	}

	@Test
	public void requestsAnswerTheGraphsReply() throws Exception {
		HelloCpp app = start();
		// Without a login, Request returns the error JSON at once as its own value.
		assertEquals("{'error':'No logined user.','type':'OAuthException','code':2500}", Facebook.Request("me", "get", null, 1));
		loggedIn(app, 2);
		// Once logged in, Request returns an empty string and answers later through a callback
		// with its index. The server builds the reply from the path's last part, "me", as the id
		// plus the query's fields value.
		assertEquals("", Facebook.Request("me", "GET", "{\"fields\":\"id,name\"}", 3));
		assertEquals("Facebook.NativeCallback(3, {\"id\":\"me\",\"fields\":\"id,name\",\"graphPath\":\"me\"})", Game.hear(3).get(2));
		Facebook.Request("me/feed", "post", "{\"message\":\"hi\",\"method\":\"ignored\"}", 4);
		// A POST reply is the server's random UUID (36 characters of hex and dashes) plus
		// graphPath, whose slash JSON escapes as \/. The method key in the params is not echoed
		// back.
		assertTrue(Game.hear(4).get(3), Game.hear(4).get(3).matches("Facebook.NativeCallback\\(4, \\{\"id\":\"[-0-9a-f]{36}\",\"graphPath\":\"me\\\\/feed\"\\}\\)"));
		Facebook.Request("123", "delete", null, 5);
		assertEquals("Facebook.NativeCallback(5, true)", Game.hear(5).get(4));
		// The empty access_token in the params reaches the server, which answers with its
		// OAuthException code 2500, and that error becomes the callback's body.
		Facebook.Request("me", "get", "{\"access_token\":\"\"}", 6);
		String error = Game.hear(6).get(5);
		assertTrue(error, error.startsWith("Facebook.NativeCallback(6, {\"graphPath\":\"me\",\"code\":2500,"));
	}

	@Test
	public void dialogsAnswerTheirValuesOrTheirError() throws Exception {
		HelloCpp app = start();
		// Facebook is chosen by name as the social delegate before the dialog is asked for.
		ActivityEventDispatcher.SetSocialDelegateWithName("facebook");
		Facebook.ShowDialog("{\"method\":\"apprequests\",\"message\":\"hi\"}", 7);
		// With no session yet, ShowDialog starts a login first, and the dialog is shown only after
		// that login succeeds.
		login(app, "fbconnect://success#access_token=TOKEN123&expires_in=3600");
		// The redirect's query values come back as a flat map. For example, to%5B0%5D decodes to
		// the key to[0].
		redirect("fbconnect://success?request=42&to%5B0%5D=7");
		assertEquals("Facebook.NativeCallback(7, {\"to[0]\":\"7\",\"request\":\"42\"})", Game.last());
		int shown = ShadowDialog.getShownDialogs().size();
		// A token update on the already open session must not show the dialog again, so the count
		// of shown dialogs stays the same.
		Facebook._statusCallback.call(Session.getActiveSession(), SessionState.OPENED_TOKEN_UPDATED, null);
		Game.idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// The session is already open, so this dialog opens without a login. Cancelling it answers
		// an empty object.
		Facebook.ShowDialog("{\"message\":\"hi\"}", 8);
		Game.idle();
		redirect("fbconnect://cancel");
		assertEquals("Facebook.NativeCallback(8, {})", Game.last());
	}

	@Test
	public void statusAndTokenFollowLoginAndLogout() throws Exception {
		HelloCpp app = start();
		Facebook.GetLoginStatus(1, false);
		// Before any login the status is 'unknow', spelled as the bridge writes it.
		assertTrue(Game.last(), Game.last().endsWith("'status':'unknow'})"));
		loggedIn(app, 2);
		Facebook.GetLoginStatus(3, false);
		assertEquals("Facebook.NativeCallback(3, {'authResponse':{'accessToken':'TOKEN123'},'status':'connected'})", Game.last());
		// Logout must clear the session, the token and the access_token key in HelloCpp's private
		// preferences (mode 0).
		Facebook.Logout(4);
		assertFalse(Facebook.IsLogined());
		assertEquals("", Facebook.GetAccessToken());
		assertNull(app.getPreferences(0).getString("access_token", null));
		Facebook.GetLoginStatus(5, false);
		assertEquals("Facebook.NativeCallback(5, {'authResponse':{'accessToken':''},'status':'unknow'})", Game.last());
	}

	@Test
	public void initReopensTheStoredToken() throws Exception {
		HelloCpp app = start();
		loggedIn(app, 1);
		// A new process: no session and no open request yet.
		Session.setActiveSession(null);
		Facebook._openRequest = null;
		assertFalse(Facebook.IsLogined());
		// Init alone reopens the session from the token kept in preferences, with no login page.
		Facebook.Init(APP_ID, "email");
		assertTrue(Facebook.IsLogined());
		assertEquals("TOKEN123", Facebook.GetAccessToken());
	}

	@Test
	public void errorTokensFollowTheExceptionsClass() {
		// Cancelled and authorization exceptions are told apart by their messages: "Connection
		// lost" and "Could not load URL" both give error_network.
		assertEquals("cancelled", Facebook.GetErrorTokenWithException(new FacebookOperationCanceledException("User canceled log in.")));
		assertEquals("error_network", Facebook.GetErrorTokenWithException(new FacebookOperationCanceledException("Connection lost")));
		assertEquals("error_auth", Facebook.GetErrorTokenWithException(new FacebookAuthorizationException("Invalid scope")));
		assertEquals("error_network", Facebook.GetErrorTokenWithException(new FacebookAuthorizationException("Could not load URL")));
		assertEquals("error_service", Facebook.GetErrorTokenWithException(new FacebookServiceException(new FacebookRequestError(500, "x", "y"), "z")));
		assertEquals("error_dialog_-2_https://m.facebook.com", Facebook.GetErrorTokenWithException(new FacebookDialogException("x", -2, "https://m.facebook.com")));
		// A plain FacebookException and a null exception both give null.
		assertNull(Facebook.GetErrorTokenWithException(new FacebookException("x")));
		assertNull(Facebook.GetErrorTokenWithException(null));
	}

	@Test
	public void sdkHelpersConvertJsonAndBundles() throws Exception {
		// Scalar values become their text, for example 1 becomes "1", and nested objects become
		// their JSON text. Malformed JSON gives an empty map, and null gives null.
		Map<String, String> map = SDK.getStringMapWithJSONString("{\"a\":1,\"b\":{\"c\":\"d\"}}");
		assertEquals("1", map.get("a"));
		assertEquals("{\"c\":\"d\"}", map.get("b"));
		assertTrue(SDK.getStringMapWithJSONString("{\"a\":").isEmpty());
		assertNull(SDK.getStringMapWithJSONString(null));

		Bundle bundle = new Bundle();
		// Only the string, int, boolean and double values are copied. The nested object o is
		// dropped, which leaves the keys b, d, i and s.
		SDK.setBundleWithJSONString(bundle, "{\"s\":\"x\",\"i\":2,\"b\":true,\"d\":1.5,\"o\":{}}");
		assertEquals("[b, d, i, s]", new TreeSet<String>(bundle.keySet()).toString());
		assertEquals(2, bundle.getInt("i"));
		assertNull(SDK.setBundleWithJSONString(bundle, null));
		try {
			// Unlike the map helper, which answers malformed JSON with an empty map, this helper
			// throws JSONException.
			SDK.setBundleWithJSONString(bundle, "{");
			fail();
		} catch (JSONException expected) {
		}

		JSONObject json = new JSONObject();
		bundle.putLong("l", 3L);
		// The long l added to the bundle is not copied, so the JSON holds only the four original
		// keys.
		SDK.setJSONObjectWithBundle(json, bundle);
		assertEquals(4, json.length());
		assertTrue(json.getBoolean("b") && json.getInt("i") == 2 && json.getDouble("d") == 1.5 && json.getString("s").equals("x"));
	}
}
