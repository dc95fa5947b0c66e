/*
 * Reads a purchase's JSON once, in the constructor, and keeps the raw text and the signature
 * unchanged so they can be verified later. Missing fields read as empty strings, or 0 for the
 * state, and text that is not a JSON object throws JSONException.
 */
package com.drasano.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
	String _json;
	String _signature;
	String _sku;
	String _orderId;
	String _token;
	int _purchaseState;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		_json = json;
		_signature = signature;
		_sku = o.optString("productId");
		_orderId = o.optString("orderId");
		// The "token" field wins, and "purchaseToken" is used only when it is absent.
		_token = o.optString("token", o.optString("purchaseToken"));
		_purchaseState = o.optInt("purchaseState");
	}

	public String getSku() { return _sku; }
	public String getOrderId() { return _orderId; }
	public String getToken() { return _token; }
	public int getPurchaseState() { return _purchaseState; }
	public String getOriginalJson() { return _json; }
	public String getSignature() { return _signature; }
}
