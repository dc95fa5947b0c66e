/*
 * Forwards settings and tracking events from static entry points to the AppsFlyer library, passing
 * the dispatcher's context to the tracking calls.
 */
package com.drasano.sdk;

import com.appsflyer.AppsFlyerLib;
import com.drasano.ActivityEventDispatcher;

public class AppsFlyerImpl extends ActivityEventDispatcher.Listener
{
	public static final String TAG = "AppsFlyerImpl";
	static public AppsFlyerImpl instance = new AppsFlyerImpl();
	
	/**
	 * Keys it does not recognise are ignored, and SetBoolean follows the same rule.
	 */
	static public void SetString(String k,String v)
	{
		if ("UserId".equals(k) )
		{
			AppsFlyerLib.setAppUserId(v);
		}
		else if ( "DevKey".equals(k) )
		{
			AppsFlyerLib.setAppsFlyerKey(v);
		}
		else if ( "AppId".equals(k) )
		{
			AppsFlyerLib.setAppId(v);
		}
		else if ( "CurrencyCode".equals(k) )
		{
			AppsFlyerLib.setCurrencyCode(v);
		}
	}
	static public void SetBoolean(String k,boolean v)
	{
		if ( "UseHTTPFalback".equals(k) )
		{
			AppsFlyerLib.setUseHTTPFalback(v);
		}
		else if ( "DeviceTrackingDisabled".equals(k) )
		{
			AppsFlyerLib.setDeviceTrackingDisabled(v);
		}
	}
	
	static public void SendTrackingWithEvent(String eventName_, String eventValue_)
	{
		// Both arguments must be non-null. When both are empty, a plain tracking call is sent
		// instead of a named event.
		if ( eventName_.isEmpty() && eventValue_.isEmpty()  )
		{
			AppsFlyerLib.sendTracking(ActivityEventDispatcher.GetContext());
		}
		else
		{
			AppsFlyerLib.sendTrackingWithEvent(ActivityEventDispatcher.GetContext(), eventName_, eventValue_);
		}
	}
}
