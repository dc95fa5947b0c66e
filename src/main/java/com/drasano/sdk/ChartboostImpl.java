/*
 * Adapts the Chartboost SDK to the Advertising listener protocol and passes activity lifecycle
 * events and the Back key to it. init starts the SDK on the UI thread and only then sets status to
 * Initialized. Until then, and after a Destroy event, lifecycle events, the Back key and show are
 * ignored. Interstitials are shown by location, taken from the placement's name, and their display
 * and dismissal come back through the delegate as ShownInterstitial and Exit.
 */
package com.drasano.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.drasano.ActivityEventDispatcher;

import org.json.JSONObject;

public class ChartboostImpl extends Advertising.Listener
{
	public static final String TAG = "ChartboostImpl";
	public enum Status {
		NotInitialize,
		Initialized,
		Destroied
	}
	public static Status status = Status.NotInitialize;
	public static ChartboostImpl _inst = null;
	ChartboostDelegate _delegate = new ChartboostDelegate()
	{
		
		@Override
		public void didDisplayInterstitial(String location) {
			onChangeState(Advertising.State.ShownInterstitial);
		}
		

		@Override
		public void didDismissInterstitial(String location)
		{
			onChangeState(Advertising.State.Exit);
		}
		
	};
	
	public static ChartboostImpl instance()
	{
		if ( _inst == null )
		{
			_inst = new ChartboostImpl();
		}
		
		return _inst;
	}
	
	/**
	 * Maps an event ordinal to its EventType. Values outside the range, such as -1 or the number
	 * of event types, are dropped.
	 */
	public static void OnEvent(int i_)
	{
		ActivityEventDispatcher.EventType[] evts = ActivityEventDispatcher.EventType.values();
		if ( i_ >= 0 && i_ < evts.length )
		{
			instance().onEvent(evts[i_]);
		}
	}

	@Override
	public String getName() {
		return "Chartboost";
	}

	@Override
	public void onEvent(final ActivityEventDispatcher.EventType type_)
	{
		if ( status != Status.Initialized )
		{
			return;
		}
		
		Activity act = ActivityEventDispatcher.GetActivity();
		
		switch(type_)
		{
			
		case Destroy:
        	Chartboost.onDestroy(act);
        	// Once destroyed, status is no longer Initialized, so later events, keys and shows are
        	// ignored.
        	status = Status.Destroied;
        	break;
        	
		case Start:
        	Chartboost.onStart(act);
        	break;
        	
		case Stop:
        	Chartboost.onStop(act);
        	break;

		case Pause:
        	Chartboost.onPause(act);
        	break;
        	
		case Resume:
            Chartboost.onResume(act);
            break;
            
		default:
			break;
		}
	}

	@Override
	public boolean onKeyPressed(ActivityEventDispatcher.KeyType key_) {
        if ( status !=  Status.Initialized )
        {
        	return false;
        }
		
		boolean handled = false;
        
        if ( key_ == ActivityEventDispatcher.KeyType.Back )
        {
	        handled = Chartboost.onBackPressed();
        }

		return handled;
	}

	@Override
	public void init(final JSONObject js_) {
		// Runs on the UI thread, so init returns before the SDK has started and before status
		// changes.
		ActivityEventDispatcher.GetActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Chartboost.startWithAppId( ActivityEventDispatcher.GetActivity(), js_.optString("appId"), js_.optString("signature") );
		        Chartboost.setDelegate(_delegate);
		        Activity act = ActivityEventDispatcher.GetActivity();
		        Chartboost.onCreate(act);
		        Chartboost.onStart(act);
		        status = Status.Initialized;
			}
		});
	}

	@Override
	public boolean isReadyForShow(Advertising adv_) {
		// Always ready, so Show goes through didLoad straight to show.
		return true; 
	}
	
	@Override
	public boolean show(Advertising adv_)
	{
		super.show(adv_);
		
		Log.i(TAG,"show() status=" + status);
		if ( status != Status.Initialized )
		{
			return false;
		}

		try
		{
			// Exceptions are printed, and the method still returns true.
			Chartboost.showInterstitial(adv_.name);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return true;
	}
}
