/*
 * Fans Android activity lifecycle callbacks out to registered Listener objects through one lazily
 * created shared dispatcher. Plain listeners receive every callback. Social delegates are kept in
 * a second list, and all of them receive onCreate. After that, only the delegate selected by
 * setSocialDelegateWithName receives events, activity results, saved state and key presses.
 * Listener supplies no-op defaults, so subclasses override only what they need.
 */
package com.drasano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ActivityEventDispatcher {
	static ActivityEventDispatcher _inst = null;

	public static final String Tag = "ActivityEventDispatcher";

	public static Cocos2dxActivity GetActivity() {
		return (Cocos2dxActivity) Cocos2dxActivity.getContext();
	}

	public static Context GetContext() {
		return Cocos2dxActivity.getContext();
	}

	public static ActivityEventDispatcher Instance() {
		if (_inst == null) {
			_inst = new ActivityEventDispatcher();
		}

		return _inst;
	}

	public enum EventType {
		Destroy, Finish, Start, Stop, Pause, Resume
	};

	public enum SocialAction {
		Unknow, GetAccessToken, Login, Logout, GetMe, GetFriends, GetAppMessage, Invite, PostFeed, Request
	};

	public enum KeyType {
		Back, Menu
	};

	/**
	 * Every callback is a no-op by default, and onKeyPressed returning false means the key was not
	 * handled. getName is the value setSocialDelegateWithName matches against.
	 */
	public abstract static class Listener {
		public void onCreate(Bundle savedInstanceState) {
		}

		public void onEvent(EventType event) {
		}

		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		}

		public void onSaveInstanceState(Bundle outState) {
		}

		public boolean onKeyPressed(KeyType key) {
			return false;
		}

		public String getName() {
			return "";
		}
	};


	public ArrayList<Listener> _listeners = new ArrayList<Listener>();
	public ArrayList<Listener> _socialDelegates = new ArrayList<Listener>();

	public void addListener(Listener lis) {
		_listeners.add(lis);
	}

	public void addSocialDelegate(Listener dele) {
		if (dele != null) {
			_socialDelegates.add(dele);
		}
	}

	public Listener _socialDelegate = null;
	public void setSocialDelegate(Listener dele) {
		_socialDelegate = dele;
	}
	
	/**
	 * A null name or an empty delegate list clears the selection. Otherwise the first delegate
	 * whose getName equals name is chosen, and when none matches the current selection is left
	 * unchanged.
	 */
	public void setSocialDelegateWithName(String name) {
		if (name == null || _socialDelegates.isEmpty()) {
			setSocialDelegate(null);
			return;
		}
		
		for(Listener lis : _socialDelegates) {
			if (lis.getName().equals(name)) {
				setSocialDelegate(lis);
				return;
			}
		}
	}
	
	public static void SetSocialDelegateWithName(String name) {
		ActivityEventDispatcher.Instance().setSocialDelegateWithName(name);
	}

	public void onCreate(Bundle savedInstanceState) {
		for (Listener lis : _listeners) {
			lis.onCreate(savedInstanceState);
		}
		
		for (Listener lis : _socialDelegates) {
			lis.onCreate(savedInstanceState);
		}
	}

	public void onEvent(EventType event) {
		for (Listener lis : _listeners) {
			lis.onEvent(event);
		}

		if (_socialDelegate != null) {
			_socialDelegate.onEvent(event);
		}
	}

	/**
	 * The selected social delegate sees the result before the plain listeners, the reverse of the
	 * order onEvent uses.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (_socialDelegate != null)
			_socialDelegate.onActivityResult(requestCode, resultCode, data);

		for (Listener lis : _listeners) {
			lis.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		if (_socialDelegate != null)
			_socialDelegate.onSaveInstanceState(outState);

		for (Listener lis : _listeners) {
			lis.onSaveInstanceState(outState);
		}
	}

	/**
	 * Stops at the first listener that returns true and reports true. The social delegate is
	 * called only when no listener handled the key, and its answer is not used, so the result is
	 * then false.
	 */
	public boolean onKeyPressed(KeyType key) {
		for (Listener lis : _listeners) {
			if (lis.onKeyPressed(key)) {
				return true;
			}
		}

		if (_socialDelegate != null) {
			_socialDelegate.onKeyPressed(key);
		}

		return false;
	}

}
