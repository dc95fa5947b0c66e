/*
 * Checks Google Play services availability and obtains a GCM registration id, caching it in the
 * activity's private preferences with the app version code it was issued for. onCreate must supply
 * the activity before any check, since every method reads it. open picks a GCMState: it reuses a
 * cached id only when the stored version matches the current one. Otherwise it starts an AsyncTask
 * that registers under projectNumber, stores the id and hands it to the listener. Open is the
 * static entry that routes that result to native code.
 */
package com.drasano;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCM {
	public interface Listener {
		public void registered(String regId);
	}

	public enum PlayServiceState {
		SUPPORT, UNSUPPORT, NOT_INSTALL
	};

	public enum GCMState {
		AVAILABLE, NEED_REGISTER, PLAY_NOT_INSTALL, PLAY_UNSUPPORT
	};

	protected static GCM _inst = null;

	public static GCM instance() {
		if (_inst == null) {
			_inst = new GCM();
		}
		return _inst;
	}

	public static String propertyRegId = "registration_id";
	public static String propertyAppVer = "appVersion";
	public static String projectNumber = "";
	public static int activityResultCode = 9000;

	Activity _activity;
	Listener _listener;

	public void onCreate(Activity activity) {
		_activity = activity;
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	/**
	 * Besides classifying, a user-recoverable error shows the Play services error dialog, whose
	 * result arrives with request code activityResultCode.
	 */
	public PlayServiceState checkPlayService() {
		PlayServiceState state;

		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
		if (result != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
				GooglePlayServicesUtil.getErrorDialog(result, _activity, activityResultCode).show();
				state = PlayServiceState.NOT_INSTALL;
			} else {
				state = PlayServiceState.UNSUPPORT;
			}
		} else {
			state = PlayServiceState.SUPPORT;
		}

		return state;
	}

	public static SharedPreferences getSharedPerferences(Activity activity) {
		return activity.getSharedPreferences(activity.getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getPackageVersionCode(Activity activity) {
		int v = 0;

		try {
			PackageManager pkgMGR = activity.getPackageManager();
			PackageInfo pkgInfo = pkgMGR.getPackageInfo(activity.getPackageName(), 0);
			v = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}

		return v;
	}

	public String getRegistrationId() {
		SharedPreferences prefs = getSharedPerferences(_activity);
		String regId = prefs.getString(propertyRegId, "");

		if (regId.isEmpty()) {
			return "";
		}

		// MIN_VALUE as the default makes an id with no stored version count as stale. For example,
		// an id stored under version 5 is discarded once the app reports 6, which makes open
		// register again.
		int verReg = prefs.getInt(propertyAppVer, Integer.MIN_VALUE);
		int verCurrent = getPackageVersionCode(_activity);

		if (verReg != verCurrent) {
			return "";
		}
		
		return regId;
	}

	final class AsyncTaskRegister extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Any exception from register is swallowed and an empty string returned. onPostExecute
			// still runs on the UI thread and passes that empty string to the listener.
			String regId = "";
			
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_activity);
			try {
				regId = gcm.register(projectNumber);

				if (regId == null || regId.isEmpty()) {
					regId = "";
				} else {
					storeRegistrationId(regId);
				}
			} catch (Exception exp) {
			}

			return regId;
		}

		@Override
		protected void onPostExecute(String msg) {
			if (_listener != null)
				_listener.registered(msg);
		}
	}

	void registerInBackground() {
		// Without a project number set by Init no task is started, so open still reports
		// NEED_REGISTER but no id ever arrives.
		if (projectNumber == null || projectNumber.isEmpty()) {
			return;
		}

		new AsyncTaskRegister().execute();
	}

	public GCMState open() {
		GCMState state;

		PlayServiceState currentState = checkPlayService();
		switch (currentState) {
		case SUPPORT:
			String currentId = getRegistrationId();
			if (currentId.isEmpty()) {
				registerInBackground();
				state = GCMState.NEED_REGISTER;
			} else {
				state = GCMState.AVAILABLE;
			}
			break;
		case NOT_INSTALL:
			state = GCMState.PLAY_NOT_INSTALL;
			break;
		default:
			state = GCMState.PLAY_UNSUPPORT;
		}

		return state;
	}

	void storeRegistrationId(String regId) {
		SharedPreferences prefs = getSharedPerferences(_activity);
		int appVersion = getPackageVersionCode(_activity);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(propertyRegId, regId);
		editor.putInt(propertyAppVer, appVersion);
		editor.commit();
	}

	public static void Init(String pn) {
		projectNumber = pn;
	}

	public static native void Registered(String regId);

	public static int Open() {
		GCM inst = GCM.instance();
		inst.setListener(new Listener() {
			public void registered(String regId) {
				Registered(regId);
			}
		});

		// The native side receives the enum ordinal, so AVAILABLE is 0 through PLAY_UNSUPPORT as
		// 3. Reordering GCMState changes these numbers.
		return inst.open().ordinal();
	}
}
