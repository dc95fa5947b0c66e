/*
 * Connects a native cocos2d-x game to the Facebook Android SDK for login, logout, Graph requests,
 * web dialogs and login status. Results come back later through nativeCallback, tagged with the
 * action index the caller passed in. One shared SessionStatusCallback holds the pending action
 * index, its mode and any deferred dialog params. MyHandler runs Graph requests and dialogs on its
 * own thread. Init must run before Login so that _permissions and _needPublishPermissions are set.
 * The access token is kept in the activity's private preferences so that Init can reopen the last
 * session, and lifecycle events reach the session through the overridden listener methods.
 */
package com.drasano.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.drasano.ActivityEventDispatcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login registers the singleton with the dispatcher through setSocialDelegate, and Logout passes
 * null instead.
 */
public class Facebook extends ActivityEventDispatcher.Listener {
	final static String Tag = "sdk.Facebook";
	
	/**
	 * Created lazily by instance(). Each construction also replaces the static callback and
	 * handler, so any pending mode and action index are lost.
	 */
	static Facebook _inst = null;
	static SessionStatusCallback _statusCallback = null;
	/**
	 * Handler() binds to the Looper of the thread that constructs Facebook, so queued requests and
	 * dialogs run on that thread.
	 */
	static MyHandler _myHandler = null;
    /**
     * Kept after Login so that Init can reopen a session whose cached token was loaded, using the
     * same permissions and callback.
     */
    static Session.OpenRequest _openRequest = null;
    /**
     * Chooses openForPublish or requestNewPublishPermissions over the read variants when any
     * configured permission is in PUBLISH_PERMISSIONS.
     */
    static boolean _needPublishPermissions = false;

	static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(
            "publish_actions", "publish_stream", "ads_management",
         "create_event", "rsvp_event", "manage_friendlists",
         "manage_notifications", "manage_pages");
	static List<String> _permissions = null;
	/**
	 * Filled by onCreate and used once by Init to restore the session, then cleared so that a
	 * later Init cannot restore it again.
	 */
	static Bundle _savedState = null;
	
	public static Facebook instance() {
		if (_inst == null)
			_inst = new Facebook();
		
		return _inst;
	}
	
	public Facebook() {
		_statusCallback = new SessionStatusCallback();
		_myHandler = new MyHandler();
	}
	
	@Override
	public String	getName() { return "facebook"; }
	
	@Override
	public void onCreate(Bundle savedState) {
		_savedState = savedState;
	}
	
	/**
	 * Login, ShowDialog and Logout arm this single shared callback with setCallback. Only the
	 * Login and UI modes ever produce a native report. States that are neither opened nor
	 * CLOSED_LOGIN_FAILED produce no data, so the callback stays armed until a final state
	 * arrives.
	 */
	static class SessionStatusCallback implements Session.StatusCallback
	{
		enum Mode {
			None,
			Login,
			Logout,
			UI,
		};
		
	    /**
	     * A negative index suppresses the native call but still disarms the callback. After any
	     * report the index becomes 0.
	     */
	    int _actIndex = -1;
	    /**
	     * JSON for a dialog that ShowDialog deferred until the login finishes.
	     */
	    String params = null;
	    Mode _mode = Mode.None;
	    
	    public void setCallback(int actIndex, Mode mode) {
	    	_actIndex = actIndex;
	    	_mode = mode;
	    }
		
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if(exception != null)
			{
				Log.w(Tag, "SSC.call() exception="+exception+" msg="+exception.getMessage());
			}
			
			String data = null;
			
			switch(_mode)
			{
			case Login:
				// An opened session is persisted first, so loadAccessToken can reuse the token on
				// the next Init.
				if(session.isOpened())
				{
					saveAccessToken(session);
					
					data = "opened";
				}
				else if(state == SessionState.CLOSED_LOGIN_FAILED)
				{
					// An exception of an unrecognized class, or no exception at all, maps to null
					// and falls back to "closed".
					data = GetErrorTokenWithException(exception);
					if(data == null)
					{
						data = "closed";
					}
				}
				break;
				
			case UI:
				if(session.isOpened())
				{
					// Once the session opens, the dialog is posted to the handler instead of a
					// result being reported, and the mode is reset so that it is posted only once.
					Message msg = _myHandler.obtainMessage(MyHandler.EXECUTE_WEBDIALOG, _inst);
					// This overwrites the _inst passed to obtainMessage, so the handler reads the
					// params string from obj.
					msg.obj = params;
					msg.arg1 = _actIndex;
					msg.sendToTarget();
					_mode = Mode.None;
				}
				else if(state == SessionState.CLOSED_LOGIN_FAILED)
				{
					// A failed login before a dialog reports the literal text "null", not JSON.
					data = "null";
				}
				break;
			}
			
			if(data != null)
			{
				if(_actIndex >= 0)
				{
					nativeCallback(_actIndex, data);
				}
				
				_mode = Mode.None;
				_actIndex = 0;
			}
		}
	}
	
	/**
	 * Never returns null or a closed session: a missing or closed active session is replaced by a
	 * new one and made active.
	 */
	public static Session getSession() {
	    Session session = Session.getActiveSession();
	    if (session == null || session.isClosed())
	    {
	    	session = new Session(ActivityEventDispatcher.GetContext());
	        Session.setActiveSession(session);
	    }
	    
	    return session;
	}
	
	public static AccessToken loadAccessToken()
	{
	    AccessToken accessToken = null;
	    
	    SharedPreferences pref = ActivityEventDispatcher.GetActivity().getPreferences(Context.MODE_PRIVATE);
	    
	    String token = pref.getString("access_token", null);
	    if (token != null) {
	        // A missing expiry defaults to 0, which gives a date at the epoch, so that token is
	        // already expired.
	        long expires = pref.getLong("access_expires", 0);
	        Date expiresDate = new Date(expires);
	        
	        // The stored permissions are not persisted, so the rebuilt token always claims only
	        // basic_info.
	        List<String> perms = Arrays.asList("basic_info");
	    	accessToken = AccessToken.createFromExistingAccessToken(token, expiresDate, null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, perms);
	    }
	    
	    return accessToken;
	}
	
	public static void saveAccessToken(Session session) {
		// A null session clears the stored values. SharedPreferences treats putString with null as
		// a removal, and the expiry becomes 0.
		final boolean clean = session == null;
		
		Activity activity = ActivityEventDispatcher.GetActivity();
	    SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = preferences.edit();
		editor.putString("access_token", clean ? null : session.getAccessToken());
		editor.putLong("access_expires", clean ? 0l : session.getExpirationDate().getTime());
		
		// commit writes synchronously, so the token is on disk before the session callback
		// returns.
		editor.commit();
	}
	
	public static void Init(String appId, String permissions) {
		AppEventsLogger.activateApp(ActivityEventDispatcher.GetActivity(), appId);
		
		//以逗号分隔
		final String[] pa = (permissions == null) ? null : permissions.split(",");
		
		_needPublishPermissions = false;
		
		// see if the permission's in the publish_ list.
		if (pa != null)
	        for (int i = 0; i < pa.length; i++) {
	            if (PUBLISH_PERMISSIONS.contains(pa[i])) {
	                _needPublishPermissions = true;
	                break;
	            }
	        }
		
		_permissions = (pa == null) ? null : Arrays.asList(pa);
		
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed())
		{
			// Saved instance state is preferred. A new Session is created only when there is none,
			// or when restoring it returned null.
			if (_savedState != null)
			{
				session = Session.restoreSession(ActivityEventDispatcher.GetContext(), 
						null, 
						_statusCallback, 
						_savedState);
				_savedState = null;
			}
			
			if (session == null)
			{
		    	session = new Session(ActivityEventDispatcher.GetContext());
			}
		
	        Session.setActiveSession(session);	
		}
		
		SessionState state = session.getState();
        // A cached token together with an earlier Login's request reopens the session with the
        // same permission kind. Otherwise the token from preferences, if any, opens the session
        // through the shared callback.
        if (state.equals(SessionState.CREATED_TOKEN_LOADED) && _openRequest != null) {
        	
        	Log.w(Tag, "restoreSession");
        	
            if (_needPublishPermissions) {
                session.openForPublish(_openRequest);
            } else {
                session.openForRead(_openRequest);
            }
            
    	} else {
    		AccessToken accessToken = loadAccessToken();
    		if (accessToken != null) 
    		{
    			session.open(accessToken, _statusCallback);
    		}
    	}
	}
	
	public static String GetAccessToken() {
		// Returns "" rather than null when not logged in.
		return IsLogined() ? getSession().getAccessToken() : "";
	}
	
	/**
	 * Matches exact classes, so subclasses fall through to null, as do a null exception and any
	 * other type. The message is lowercased before testing.
	 */
	@SuppressLint("DefaultLocale") public static String GetErrorTokenWithException(final Exception exception)
	{
		String data = null;
		
		Class<? extends Exception> exCLS = exception == null ? null : exception.getClass();
		String msg = exception == null ? null : exception.getMessage();
		if (msg != null) msg = msg.toLowerCase();
		
		if(exCLS == FacebookOperationCanceledException.class)
		{
			// For example, the message "User canceled log in." contains "user canceled" and gives
			// "cancelled", and so does a null message. Any other message gives "error_network".
			data = (msg != null && !msg.contains("user canceled")) ? "error_network" : "cancelled";
		}
		else if(exCLS == FacebookAuthorizationException.class)
		{
			// A null message, or one that mentions "url" or "timed out", is treated as a network
			// failure.
			data = ((msg != null && !msg.contains("url") && !msg.contains("timed out")) ? "error_auth" : "error_network");
		}
		else if(exCLS == FacebookServiceException.class)
		{
			data = "error_service";
		}
		else if(exCLS == FacebookDialogException.class)
		{
			FacebookDialogException exDLG = (FacebookDialogException) exception;
			// Gives "error_dialog_<code>_<failingUrl>".
			data = "error_dialog_"+exDLG.getErrorCode()+"_"+exDLG.getFailingUrl();
		}
		
		return data;
	}
	
	public static void Login(final int actIndex) {
		ActivityEventDispatcher.Instance().setSocialDelegate(instance());
		 
		Session session = getSession();
		
		final Activity act = ActivityEventDispatcher.GetActivity();
		if (session.isOpened())
		{
			// When the session is already open with every configured permission, nothing is armed
			// and the game gets no callback.
			if (_permissions != null && !session.getPermissions().containsAll(_permissions)){
				Log.i(Tag, "Facebook.Login() session did opened, to request new permissions.");
				
				_statusCallback.setCallback(actIndex, SessionStatusCallback.Mode.Login);
				final Session.NewPermissionsRequest req = new Session.NewPermissionsRequest(act, _permissions);
				if (_needPublishPermissions) {
					session.requestNewPublishPermissions(req);
				} else {
					session.requestNewReadPermissions(req);
				}
			}else{
				Log.i(Tag, "Facebook.Login() session did opened.");
			}
		}
		else
		{
			_statusCallback.setCallback(actIndex, SessionStatusCallback.Mode.Login);
			Log.i(Tag, "Facebook.Login() session not open, is closed?"+session.isClosed());
			
			if (!session.isClosed()) {
		        // Stored in _openRequest so that Init can reopen a session from a cached token
		        // with it.
		        _openRequest = new Session.OpenRequest(act);
		        
		        if (_permissions != null) {
		        	_openRequest.setPermissions(_permissions);
		        }

		        _openRequest.setCallback(_statusCallback);
		        
		        if (_needPublishPermissions) {
		        	/**
		        	 * Opens a session for the current active Session with Facebook which allows the user to
		        	 * grant an application publish permissions.  
		        	 */
		            session.openForPublish(_openRequest);
		        } else {
		        	/**
		        	 * Opens a session for the current active Session with Facebook which allows the user to
		        	 * grant an application read permissions.  
		        	 */
		            session.openForRead(_openRequest);
		        }
			} else {
				Session.openActiveSession(act, true, _permissions, _statusCallback);
			}
		}
	}
	
	public static boolean IsLogined() {
		// Goes through getSession, so checking can create and activate a new empty session.
		return getSession().isOpened();
	}
	
	public static void Logout(final int actIndex)
	{
		ActivityEventDispatcher.Instance().setSocialDelegate(null);
		
		// The persisted token is cleared before the session closes, so the next Init cannot reopen
		// it.
		saveAccessToken(null);
		
		// Logout mode makes call() report nothing, so the game receives no callback for a logout.
		_statusCallback.setCallback(actIndex, SessionStatusCallback.Mode.Logout);
		
		Session session = getSession();
		
		if (!session.isClosed())
		{
			session.closeAndClearTokenInformation();
		}
		else
		{
			Log.e(Tag, "FB.logout() called without an access token.");
		}
	}
	
	/**
	 * Returns "" once the request is queued, with the result arriving later through
	 * NativeCallback. When not logged in, or when params are not JSON, it returns the error string
	 * and no callback follows.
	 */
	@SuppressLint("DefaultLocale") public static String Request(final String graphPath, String method, String params, final int actIndex)
	{
		Log.v(Tag, "Facebook.request() graphPath:"+graphPath);
		
		String error = "";
		
		if (!IsLogined()) {
			error = "{'error':'No logined user.','type':'OAuthException','code':2500}";
		} else {
			HttpMethod httpMethod = HttpMethod.GET;
			// The method is case-insensitive. Anything other than post or delete, including null,
			// stays GET.
			if (method != null) {
				method = method.toLowerCase();
				if (method.compareTo("post") == 0) httpMethod = HttpMethod.POST;
				else if (method.compareTo("delete") == 0) httpMethod = HttpMethod.DELETE;
			}
			
			Bundle parameters = new Bundle();
			try {
				SDK.setBundleWithJSONString(parameters, params);
				// "method" is removed from the bundle so that it is not sent as a Graph parameter.
				// Null or empty params leave the bundle empty.
				parameters.remove("method");
			} catch (JSONException e) {
				e.printStackTrace();
				return "{'error':" + JSONObject.quote(e.getMessage()) + "}";
			}
			
			Request request = new Request(getSession(), 
					    graphPath, 
					    parameters, 
					    httpMethod, 
					    new Request.Callback() {
			   			@Override
			   			public void onCompleted(Response response) {
			   				String callbackParams = null;
			   				
			   				FacebookRequestError error = response.getError();
			   				// Errors are reported as JSON with the graphPath, code, subcode,
			   				// category and message.
			   				if (error != null) {
			   					JSONObject js = new JSONObject();
			   					try {
			   						js.put("graphPath", graphPath);
									js.put("code", error.getErrorCode());
									js.put("subcode", error.getSubErrorCode());
									js.put("category", error.getCategory());
									js.put("error", error.getErrorMessage());
								} catch (JSONException e) {
									e.printStackTrace();
								}
			   					
			   					callbackParams = js.toString();
			   				} else {
			   					GraphObject result = response.getGraphObject();
			   					
			   					Object nonJSONResult = result != null ? result.getProperty("FACEBOOK_NON_JSON_RESULT") : null;
			   					// The graphPath is written into the response's own JSON object
			   					// before it is reported.
			   					if (nonJSONResult == null && result != null) {
			   						JSONObject js = result.getInnerJSONObject();
									if (js != null) {
										try {
											js.put("graphPath", graphPath);
										} catch (JSONException e) {
										}
										callbackParams = js.toString();
									}
			   					} 
			   					
			   					// A non-JSON result overrides the JSON path and is reported as its
			   					// string form.
			   					if (nonJSONResult != null) {
			   						callbackParams = nonJSONResult.toString();
			   					}
			   				}
			   				
			   				// With no error and no usable result, the game gets no callback.
			   				if (callbackParams != null) nativeCallback(actIndex, callbackParams);
			   			}
			   		});
			
			// the request is executed from the handler's thread
			Message msg = _myHandler.obtainMessage(MyHandler.EXECUTE_REQUEST, request);
			msg.sendToTarget();
		}
		
		return error;
	}
	
	/**
	 * Relays the two message kinds. Requests use executeAsync, and dialogs go through the
	 * singleton's showDialog, so _inst must exist before a dialog message is handled.
	 */
	static class MyHandler extends Handler
	{
	    static final int EXECUTE_REQUEST = 1;
	    static final int EXECUTE_WEBDIALOG = 2;
	    
		public MyHandler()
		{
		    
		}
    	
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case EXECUTE_REQUEST:
				
				Request request = (Request) msg.obj;
                request.executeAsync();
				break;
				
			case EXECUTE_WEBDIALOG:
				
				_inst.showDialog((String) msg.obj, msg.arg1);
				break;
				
			default:
				break;
			}
		}
	}
	
	public static void ShowDialog(String params, final int actIndex)
	{
		// A logged-in user gets the dialog at once. Otherwise the UI mode and params are armed and
		// a read-only login starts, and call() posts the dialog when the session opens.
		if (IsLogined())
		{
			Message msg = _myHandler.obtainMessage(MyHandler.EXECUTE_WEBDIALOG, _inst);
			msg.obj = params;
			msg.arg1 = actIndex;
			msg.sendToTarget();
		}
		else
		{
			_statusCallback.setCallback(actIndex, SessionStatusCallback.Mode.UI);
			_statusCallback.params = params;
			
			Session session = getSession();
			
    		final Activity act = ActivityEventDispatcher.GetActivity();
			if (!session.isClosed()) {
		        // Default login with read permissions
				session.openForRead(new Session.OpenRequest(act).setCallback(_statusCallback));
				
			} else {
				Session.openActiveSession(act, true, _permissions, _statusCallback);
			}
		}
	}
	
	/**
	 * Parses the dialog params and shows a WebDialog. The JSON key "method" chooses the dialog
	 * action and is removed from the bundle. Missing or empty params default to "apprequests".
	 * Malformed JSON reports an error and shows no dialog.
	 */
	void showDialog(String params, final int actIndex) {
		String method = null;
		Bundle parameters = null;
		
		try {
			parameters = new Bundle();
			JSONObject js = SDK.setBundleWithJSONString(parameters, params);
			if (js != null && js.has("method")) {
				method = js.getString("method");
				parameters.remove("method");
			}
			
			if (method == null) {
				method = "apprequests";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			nativeCallback(actIndex, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
			return;
		}
		
		WebDialog.Builder builder = new WebDialog.Builder(ActivityEventDispatcher.GetActivity(), 
				getSession(), 
				method, 
				parameters).setOnCompleteListener(new WebDialog.OnCompleteListener() {
					
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						JSONObject js = new JSONObject();
						
						// Errors report their message, plus the code for dialog exceptions. On
						// success, the returned bundle values are copied into the JSON. In both
						// cases the game gets exactly one callback when the dialog completes.
						if (error != null) {
							try {
								js.put("error", error.getMessage());
								if (error.getClass() == FacebookDialogException.class) {
									FacebookDialogException exDLG = (FacebookDialogException) error;
									js.put("code", exDLG.getErrorCode());
								}
							} catch (JSONException e) {
							}
							
							error.printStackTrace();
						} else {
							SDK.setJSONObjectWithBundle(js, values);
						}
						
						Log.i(Tag, js.toString());
						
						nativeCallback(actIndex, js.toString());
					}
				});
		
		WebDialog dialog = builder.build();
		dialog.show();
	}
	
	public static void GetLoginStatus(final int actIndex, boolean force)
	{
		Log.v(Tag, "getLoginStatus" + actIndex);
		
		// The active session is read before getSession because getSession replaces a closed
		// session. The CLOSED_LOGIN_FAILED state is only visible on the old one.
		Session active = Session.getActiveSession();
		Session session = getSession();
		String status = session.isOpened() ? "connected" : 
						(active != null && active.getState() == SessionState.CLOSED_LOGIN_FAILED ? "not_authorized" : "unknow");
		
		// Built with single quotes and an unescaped token, for example
		// {'authResponse':{'accessToken':'abc'},'status':'connected'}.
		String data = 
		"{"+
		"'authResponse':{'accessToken':'"+session.getAccessToken()+"'},"+
		"'status':'"+status+"'"+
		"}";
		
		nativeCallback(actIndex, data);
	}
	/**
	 * Moves the report to the GL thread with runOnGLThread, so NativeCallback runs on the
	 * cocos2d-x render thread whichever thread produced the result.
	 */
	static void nativeCallback(final int actIndex, final String params)
	{
		Cocos2dxActivity act = ActivityEventDispatcher.GetActivity();
		act.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				NativeCallback(actIndex, params);
			}
			});
	}

	static native void NativeCallback(int actIndex, String params);
	
    @Override
    public void onEvent(ActivityEventDispatcher.EventType event) {
        // The shared callback is attached only between Start and Stop, so session changes while
        // the activity is stopped do not reach it.
        if (event == ActivityEventDispatcher.EventType.Start) {
            getSession().addCallback(_statusCallback);
        } else if (event == ActivityEventDispatcher.EventType.Stop) {
            getSession().removeCallback(_statusCallback);
        } 
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the login activity's result to the session, which then invokes the status
		// callbacks.
		getSession().onActivityResult(ActivityEventDispatcher.GetActivity(), requestCode, resultCode, data);
    }
    
    @Override
  	public void onSaveInstanceState(Bundle outState) {
      	Session session = getSession();
      	// The saved bundle returns through onCreate as _savedState, which Init uses to restore the
      	// session.
      	Session.saveSession(session, outState);
  	}
    
    /**
     * Logs each signing certificate as Base64 SHA-1. Base64.DEFAULT appends a line break.
     */
    public static void keyHash(String packageName) {
		try {
			PackageInfo info = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.d(Tag, "KeyHash:"+hashKey);
			}
		}catch(PackageManager.NameNotFoundException e)
		{
			Log.d("KeyHash:", "NameNotFoundException");
		}catch (NoSuchAlgorithmException e) {
			Log.d("KeyHash:", "NoSuchAlgorithmException");
		}
	}
}
