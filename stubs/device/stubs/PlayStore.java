/*
 * Stand-in for the Play Store's in-app billing service (a billing service). Its catalogue comes
 * from catalogue.json beside it; it holds no purchase until a test's own call pays for one, and
 * it signs purchases with a key of its own that the app does not hold.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

public class PlayStore extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	final Context _context;
	final KeyPair _keys;
	final Map<String, JSONObject> _catalogue = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases by SKU: their JSON, its signature and the purchase token. */
	final Map<String, String[]> _owned = new LinkedHashMap<String, String[]>();
	String _buyingSku, _buyingPayload, _paidSku;

	PlayStore(Context context) throws Exception {
		_context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		_keys = generator.generateKeyPair();
		try (InputStream in = PlayStore.class.getResourceAsStream("catalogue.json")) {
			JSONArray items = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			for (int i = 0; i < items.length(); i++) {
				_catalogue.put(items.getJSONObject(i).getString("productId"), items.getJSONObject(i));
			}
		}
	}

	/** The test's own call: the user pays for sku on the purchase screen. */
	public void pay(String sku) {
		_paidSku = sku;
	}

	/**
	 * Closes the purchase screen that the activity started last, handing it the purchase if it was
	 * paid for and a cancel if not.
	 */
	public void finishPurchase(Activity activity) throws Exception {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent data = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		if (_buyingSku != null && _buyingSku.equals(_paidSku)) {
			JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
					.put("packageName", _context.getPackageName()).put("productId", _buyingSku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", _buyingPayload).put("purchaseToken", UUID.randomUUID().toString());
			String json = purchase.toString();
			_owned.put(_buyingSku, new String[] { json, sign(json), purchase.getString("purchaseToken") });
			data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json));
			resultCode = Activity.RESULT_OK;
		} else {
			data.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		_buyingSku = _paidSku = null;
		shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
	}

	String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(_keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only inapp at API 3 or above answers OK. Billing v3 on the Play Store also answers OK
		// for subs, which this stub reports as unavailable.
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (_catalogue.containsKey(sku)) details.add(_catalogue.get(sku).toString());
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!_catalogue.containsKey(sku)) return response(ITEM_UNAVAILABLE);
		if (_owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
		_buyingSku = sku;
		_buyingPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle bundle = response(OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * The type and continuationToken are ignored: all owned items come in one reply with no
	 * continuation token. The Play Store lists inapp and subs separately and can split a long list
	 * into pages.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> owned : _owned.entrySet()) {
			skus.add(owned.getKey());
			data.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> owned : _owned.entrySet()) {
			if (owned.getValue()[2].equals(purchaseToken)) {
				_owned.remove(owned.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
