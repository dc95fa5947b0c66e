/*
 * Conversion helpers between JSON strings, JSONObject, Bundle and string maps. The Facebook bridge
 * uses setBundleWithJSONString to build request and dialog parameters, and setJSONObjectWithBundle
 * to report dialog results.
 */
package com.drasano.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SDK {
	public final static String TAG = "SDK";

	/**
	 * Has an empty body, so calling it has no effect.
	 */
	public static void OnLogined(String userID) {
	}
	
	/**
	 * Returns null for null or empty input. Otherwise it returns a map, which is empty when the
	 * JSON is malformed, because the parse error is swallowed. Values are stringified, so 3
	 * becomes "3" and a nested object becomes its JSON text.
	 */
	public static Map<String, String> getStringMapWithJSONString(String in) {
		Map<String, String> js = null;
		
		if (in != null && in.length() > 0) {
			js = new HashMap<String, String>();
			
			try {
				JSONObject json = new JSONObject(in);
				
				Iterator<String> keys = json.keys();
				while(keys.hasNext() )
				{
				    String key = keys.next();
				    String value = json.get(key).toString();
				    
				    js.put(key, value);
				}
			} catch (JSONException e) {
			}
		}
		
		return js;
	}
	
	/**
	 * Copies only String, Integer, Double, Boolean and JSONObject values, and silently drops any
	 * other type. A null or empty bundle leaves json unchanged.
	 */
	public static void setJSONObjectWithBundle(JSONObject json, Bundle bundle) {
		if (bundle != null && !bundle.isEmpty()) {
			Set<String> ks = bundle.keySet();
			for(String k : ks) {
				Object value = bundle.get(k);
				try {
					if (value instanceof String) {
						json.put(k, value);
					} else if (value instanceof Integer) {
						json.put(k, ((Integer) value).intValue());
					} else if (value instanceof Double) {
						json.put(k, ((Double) value).doubleValue());
					} else if (value instanceof Boolean) {
						json.put(k, ((Boolean) value).booleanValue());
					} else if (value instanceof JSONObject){
						json.put(k, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Throws on malformed JSON and returns null for null or empty input. Only strings, ints,
	 * booleans and doubles reach the bundle. Integers beyond int range parse as Long and, like
	 * nested objects, are only logged.
	 */
	public static JSONObject setBundleWithJSONString(Bundle bundle, String in)
			throws JSONException {
		JSONObject json = null;
		
		if (in != null && in.length() > 0) {
			json = new JSONObject(in);
			
			if (bundle != null) {
				Iterator<String> keys = json.keys();
				while( keys.hasNext() ) {
				    String key = keys.next();
				    Object value = json.get(key);
				    if(value instanceof String) {
				    	bundle.putString(key, (String)value);
				    } else if(value instanceof Integer) {
				    	bundle.putInt(key, ((Integer)value).intValue());
				    } else if(value instanceof Boolean) {
				    	bundle.putBoolean(key, ((Boolean)value).booleanValue());
				    } else if(value instanceof Double) {
				    	bundle.putDouble(key, ((Double)value).doubleValue());
				    } else {
				    	// JSONObject.NULL, nested objects, arrays and Long values are skipped
				    	// here.
				    	Log.v(TAG, "other type:"+value.toString());
				    }
				}
			}
		}
		
		return json;
	}	
}
