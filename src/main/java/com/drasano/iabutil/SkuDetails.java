package com.drasano.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the store's catalogue, read from the JSON that getSkuDetails gives.
 */
public class SkuDetails {
	JSONObject _json;

	public SkuDetails(String json) throws JSONException {
		_json = new JSONObject(json);
	}

	public String getSku() { return _json.optString("productId"); }
	public String getTitle() { return _json.optString("title"); }
	public String getPrice() { return _json.optString("price"); }
	public String getDescription() { return _json.optString("description"); }
	public String getCurrencyCode() { return _json.optString("price_currency_code"); }

	/**
	 * The price as a number, from the store's micros.
	 */
	public double getPriceAmount() {
		return _json.optLong("price_amount_micros") / 1000000.0;
	}
}
