/*
 * Keeps a registry of ad placements, keyed by a numeric index, and a registry of ad network
 * listeners, keyed by their getName(), and connects both to native code through JSON strings.
 * AddWithJSON adds placements and binds each to a listener that has already been constructed. Show
 * marks a placement as _showing and, on the UI thread, asks its listener to report it ready or to
 * preload it. Listener callbacks go to didLoad, onChangeState and onReward, which update _showing
 * and _last and send JSON to NativeCallback on the GL thread. A listener must be constructed
 * before AddWithJSON or Init names it.
 */
package com.drasano.sdk;

import android.annotation.SuppressLint;
import android.util.Log;

import com.drasano.ActivityEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertising {
	public static final String TAG = "Advertising";

	/**
	 * Constant names reach native code through toString() as the "state" value in the JSON, so
	 * renaming one changes what native code receives.
	 */
	enum State
	{
		StartVideo
		,ShownInterstitial
		,Exit
		,Ready
		,Cancelled
		,Complete
		,NotAvailable
		,Interrupted
		,Rejected
	}
	
	public static abstract class Listener extends ActivityEventDispatcher.Listener
	{
		public static final String TAG = "Advertising.Listener";
		public Listener()
		{
			// Registers itself during construction under getName(), so a later listener that
			// returns the same name replaces the earlier one in the map.
			_listeners.put(getName(), this);
		}
		public abstract void init(JSONObject setting_);
		public abstract boolean isReadyForShow(Advertising adv_);
		public boolean show(Advertising adv_)
		{
			Log.i(TAG,"show(" + adv_.name + "," + adv_.type + ") delegate=" + getName());
			return false;
		}
		public void preload(Advertising adv_)
		{
		}
		/**
		 * If the load succeeds while this listener owns the pending _showing request, the ad is
		 * shown on the UI thread and native code gets no report. Every other outcome, including
		 * any failure, is reported through nativeCallback_didLoad.
		 */
		public void didLoad(final boolean result_, final int error_)
		{
			if ( result_ )
			{
				final Advertising showing = _showing;
				if ( showing != null && showing.listener == this )
				{
	    			ActivityEventDispatcher.GetActivity().runOnUiThread(new Runnable()
	    			{
	    				@Override
	    				public void run()
	    				{
	    					show(showing);
	    				}
	    				
	    			});
				}
				else
				{
					nativeCallback_didLoad(result_,error_);
				}
			}
			else
			{
				nativeCallback_didLoad(result_,error_);
			}
		}
		public void nativeCallback_didLoad(boolean result_,int error_)
		{
        	try
        	{
            	// A load that fails with code 5 sends success 0, code 5 and this listener's name
            	// as delegate.
            	JSONObject jo = new JSONObject()
            	.put("action", "didLoad")
            	.put("success",result_ ? 1:0)
            	.put("code",error_)
            	.put("delegate", getName());

            	nativeCallback(jo.toString());
        	}
        	catch (JSONException e)
        	{
        	}
		}
		/**
		 * StartVideo and ShownInterstitial copy _showing into _last, so later state and reward
		 * messages name that ad's listener. Exit asks that listener to preload again and clears
		 * _showing. The terminal outcomes only clear _showing. _last is not reset here, so
		 * delegate keeps naming the most recently shown listener.
		 */
		public static void onChangeState(State state_)
		{
			switch(state_)
			{
				case StartVideo:
				case ShownInterstitial:
					_last = _showing;
					break;
					
				case Exit:
		    		if ( _last != null )
		    		{
		    			_last.listener.preload(_last);
		    		}
		    		_showing = null;
					break;

				case Complete:
				case Interrupted:
				case Rejected:
				case Cancelled:
		    		_showing = null;
		    		break;

				case NotAvailable:
				case Ready:
					break;
			}
			
        	try
        	{
            	JSONObject jo = new JSONObject()
            	.put("action", "state")
            	.put("state",state_.toString())
            	;

            	if ( _last != null )
            	{
            		jo.put("delegate",_last.listener.getName());
            	}
            	
            	nativeCallback(jo.toString());
        	}
        	catch (JSONException e)
        	{
        		
        	}
		}
		
		/**
		 * Tags the reward with the listener of the last shown ad. If no ad has been shown yet,
		 * delegate is left out.
		 */
		public static void onReward(int amount_, String currencyType_)
		{
        	try
        	{
            	JSONObject jo = new JSONObject()
            	.put("action", "reward")
            	.put("amount",amount_)
            	.put("currency",currencyType_)
            	;
            	
            	if ( _last != null )
            	{
            		jo.put("delegate",_last.listener.getName());
            	}

            	nativeCallback(jo.toString());
        	}
        	catch (JSONException e)
        	{
        		
        	}
		}
		
		/**
		 * Logs the message and then posts the native call to the GL thread, so native code gets
		 * callbacks on that thread whichever thread the SDK reported on.
		 */
		static void nativeCallback(final String callback)
		{
			Log.i(TAG,callback);
			
	    	ActivityEventDispatcher.GetActivity().runOnGLThread(new Runnable()
	    	{
	    		@Override
	    		public void run()
	    		{
	    			NativeCallback(callback);
	    		}
	    	});			
		}

    	/**
    	 * Looks up a registered listener by name and throws for an unknown name. Malformed
    	 * settings are only logged, and init then receives null.
    	 */
    	public static void Init(String name_,String setting_)
    	{
        	Listener listener = _listeners.get(name_);
        	if ( listener == null )
        	{
        		throw new RuntimeException(TAG + " Init() not found name " + name_);
        	}
        	
        	JSONObject json = null;
        	
        	try
        	{
        		json = new JSONObject(setting_);
        	}
        	catch(JSONException e)
        	{
        			Log.w(TAG,e.getMessage());
        	}
        	
        	listener.init(json);
    	}

    	/**
    	 * An unknown index returns false instead of failing.
    	 */
    	public static boolean IsReadyForShow(long index_)
    	{
    		Advertising adv = _advertisings.get(index_);
    		if ( adv == null )
    		{
    			return false;
    		}
    		
    		return adv.listener.isReadyForShow(adv);
    	}
    	
    	public static void Show(long index_)
    	{
    		final Advertising new_adv = _advertisings.get(index_);
    		if ( new_adv == null )
    		{
    			Log.e(TAG,"not found advertising for index: " + index_);
    		}
    		else
    		{
    			// The runnable checks this call's ad, as a state change may clear _showing before it
    			// runs; didLoad then shows whichever request is pending.
    			_showing = new_adv;
		    	ActivityEventDispatcher.GetActivity().runOnUiThread(new Runnable()
		    	{
		    		@Override
		    		public void run()
		    		{
		    			// When the ad is ready, didLoad(true,0) takes the display path at once.
		    			// Otherwise the preload's load callback reaches didLoad later.
		    			if ( new_adv.listener.isReadyForShow(new_adv) )
		    			{
		    				new_adv.listener.didLoad(true,0);
		    			}
		    			else
		    			{
		    				new_adv.listener.preload(new_adv);
		    			}
		    		}
		    	});
    		}
    	}
    	
    	/**
    	 * Unknown indexes are ignored.
    	 */
    	public static void Preload(long index_)
    	{
    		Advertising adv = _advertisings.get(index_);
    		if ( adv != null )
    		{
    			adv.listener.preload(adv);
    		}
    	}
    	
    	public static native void NativeCallback(String jsonString);
    	
	}

	public static void AddWithJSON(String json_)
	{
    	JSONObject js;
		try
		{
			js = new JSONObject(json_);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return;
		}

    	// A missing index defaults to 0. If the index already exists, the first entry is kept and
    	// this JSON is ignored.
    	long index = js.optLong("index");
    	Advertising adv = _advertisings.get(index);
    	if ( adv == null )
    	{
    		adv = new Advertising();
    		adv.index = index;
        	adv.name = js.optString("name");
        	adv.type = js.optString("type");
        	// Null when no listener with this delegate name has been constructed yet.
        	adv.listener = _listeners.get(js.optString("delegate"));
        	_advertisings.put(index, adv);
    	}
	}

	long index;
	String name;
	String type;  // advertising type
	Listener listener;
	static Map<String,Listener> _listeners = new HashMap<String,Listener>();
	/**
	 * Placements, keyed by the index that native code passes to Show, Preload and IsReadyForShow.
	 */
	@SuppressLint("UseSparseArrays")
	static Map<Long,Advertising> _advertisings = new HashMap<Long,Advertising>();
    /**
     * Volatile because Show writes it on its caller's thread, while the UI-thread runnables and
     * SDK callbacks read it.
     */
    static volatile Advertising  _showing;
    static Advertising  _last; // last shown advertising
}
