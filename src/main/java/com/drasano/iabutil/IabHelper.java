/*
 * Wraps the Play Store's in-app billing service, version 3, for one app and one public key.
 * startSetup binds the service and reports through its listener. Only after that connection comes
 * up is _service set, and every later call (purchase, inventory query, consume) goes through it. A
 * purchase starts in launchPurchaseFlow and ends when the activity forwards its result to
 * handleActivityResult. That result and each queried purchase are checked with verifyPurchase
 * before they count. Inventory queries and consumes block on the service, so they run on a new
 * thread and post their listener call to the main looper through _mainHandler.
 */
package com.drasano.iabutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the Play Store's in-app billing service, version 3. Queries and consumes run on a
 * worker thread; every listener is called back on the main thread.
 */
public class IabHelper {
	public static final String TAG = "IabHelper";

	/**
	 * Response codes that the store itself returns and that this class tests for; success is
	 * always 0.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * The helper's own codes, all negative, for failures that happen on this side: remote errors,
	 * unreadable bundles, failed signatures, intents that cannot be sent, cancels, unknown results
	 * and missing tokens.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Keys of the bundles exchanged with the billing service; they must match the service's names
	 * exactly.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	Context _context;
	String _publicKey;
	boolean _debugLog = false;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose;
	 * isServiceAvailiable reports exactly this.
	 */
	IInAppBillingService _service;
	ServiceConnection _serviceConn;
	/**
	 * Bound to the main looper, so results computed on worker threads reach listeners on the main
	 * thread.
	 */
	Handler _mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The one pending purchase: launchPurchaseFlow sets both fields, and handleActivityResult
	 * matches the request code and then clears the listener. A second launch before the first
	 * result replaces them.
	 */
	int _requestCode;
	OnIabPurchaseFinishedListener _purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept rather than the caller's, so the helper does not hold an
		// activity; bind and unbind both use this one context.
		_context = ctx.getApplicationContext();
		_publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		_debugLog = enable;
	}

	void logDebug(String msg) {
		if (_debugLog) Log.d(TAG, msg);
	}

	/**
	 * Binds the Play Store's billing service and checks that it supports in-app billing v3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// If no service answers the bind intent, the listener is called at once, on the caller's
		// thread, with code 3. _serviceConn stays null, so dispose does nothing.
		if (_context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}

		_serviceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				_service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// Setup succeeds only when this returns 0. Any exception from the remote call
					// becomes -1001, and the listener is answered either way.
					response = _service.isBillingSupported(3, _context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing v3 support: " + response);
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, _service is null again, so further calls fail until the
				// service connects again.
				_service = null;
			}
		};
		_context.bindService(intent, _serviceConn, Context.BIND_AUTO_CREATE);
	}

	public boolean isServiceAvailiable() {
		return _service != null;
	}

	public void dispose() {
		if (_serviceConn != null) {
			// Unbinding is tied to _serviceConn, so it only happens when startSetup got as far as
			// binding. Clearing _purchaseListener makes a later activity result return false.
			_context.unbindService(_serviceConn);
		}
		_serviceConn = null;
		_service = null;
		_purchaseListener = null;
	}

	static int getResponseCode(Bundle b) {
		// An absent code counts as success. A Long or an Integer is taken as its value, and any
		// other type gives -1002; for example, a Long 7 gives 7 and a String "7" gives -1002.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		return (o instanceof Long) ? (int) ((Long) o).longValue() : (o instanceof Integer) ? (Integer) o : IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Starts the store's purchase screen for result; the listener is answered from
	 * handleActivityResult, or at once when the flow cannot start.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		// If setup has not connected, _service is null; the exception this raises is caught below
		// and reported as -1004, as are a missing pending intent or a failed launch.
		try {
			Bundle buy = _service.getBuyIntent(3, _context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = getResponseCode(buy);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pending = buy.getParcelable(RESPONSE_BUY_INTENT);
			// These are stored only once the buy intent came back with 0, so a refused request
			// leaves no pending purchase behind.
			_requestCode = requestCode;
			_purchaseListener = listener;
			act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
		}
	}

	/**
	 * Returns false for a result of another request. A paid purchase reaches the listener only
	 * with a signature that verifies against the public key.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// When this returns false, the caller should handle the result itself. The listener is
		// cleared before it is called, so each purchase is answered at most once and a repeated
		// result returns false.
		if (requestCode != _requestCode || _purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = _purchaseListener;
		_purchaseListener = null;

		// A missing data intent or a missing code reads as success here, so success also needs the
		// purchase data to be present.
		int response = getResponseCode(data == null ? null : data.getExtras());
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			Purchase purchase;
			try {
				purchase = new Purchase(purchaseData, signature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(_publicKey, purchaseData, signature)) {
				// On a failed check the parsed purchase is still handed over, with -1003, so the
				// listener can see which sku it was.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// RESULT_OK with a store error passes that error through. If the store code is 0 but
			// no purchase data came, the result is -1002.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * SHA1withRSA over the purchase data with the X.509 key given in Base64. An empty or bad key
	 * and a missing or bad signature all fail.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Any missing input fails without touching the crypto classes. The signature and the key
		// must also be non-empty; an empty signed text is still checked.
		if (base64PublicKey == null || base64PublicKey.isEmpty() || signedData == null || signature == null || signature.isEmpty()) {
			return false;
		}
		try {
			// Key text that is not Base64 makes Base64.decode throw, and bytes that are not an
			// X.509 key make generatePublic throw. The catch turns both into false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the exact JSON text, so any change to that
			// text, even one digit, fails the check.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			Log.e(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Same query with no extra skus, so details are fetched only for what is owned.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// The service calls block, so they run on a new thread. The listener gets the inventory
		// even on failure, possibly partly filled.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(inv);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						// Details are asked for only when requested and only after the purchases
						// query returned 0.
						response = querySkuDetails(inv, moreSkus);
					}
				} catch (Exception e) {
					// This covers remote failures and also purchase JSON that does not parse,
					// because queryPurchases does not catch JSONException.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				_mainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	int queryPurchases(Inventory inv) throws Exception {
		String continueToken = null;
		// The store answers in pages: each page's continuation token is passed to the next call,
		// and a null or empty token ends the loop. A page with a non-zero code stops the whole
		// query with that code.
		do {
			Bundle owned = _service.getPurchases(3, _context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (dataList == null || signatureList == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < dataList.size(); i++) {
				// Only purchases whose signature verifies enter the inventory; the rest are logged
				// and dropped. A later purchase of the same sku replaces the earlier one.
				if (verifyPurchase(_publicKey, dataList.get(i), signatureList.get(i))) {
					Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
					inv._purchaseMap.put(purchase.getSku(), purchase);
				} else {
					Log.w(TAG, "Purchase left out, its signature does not verify: " + dataList.get(i));
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && !continueToken.isEmpty());
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, List<String> moreSkus) throws Exception {
		// The skus asked about are the owned ones plus the extras, without repeats; owned gems_10
		// with extras gems_10 and gems_50 asks about gems_10 and gems_50.
		ArrayList<String> skus = new ArrayList<String>(inv._purchaseMap.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) skus.add(sku);
			}
		}
		// With nothing to ask about, the service is not called and the query counts as successful.
		if (skus.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
		Bundle details = _service.getSkuDetails(3, _context.getPackageName(), ITEM_TYPE_INAPP, query);
		ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		// The response code is read only when the list is missing; a missing list with a success
		// code still fails with -1002.
		if (list == null) {
			int response = getResponseCode(details);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : list) {
			SkuDetails sku = new SkuDetails(json);
			inv._skuMap.put(sku.getSku(), sku);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	IabResult consume(Purchase purchase) {
		// A null purchase is answered with code 8 (not owned) without calling the service, and so
		// is a purchase without a token, with -1007.
		if (purchase == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "No purchase to consume.");
		}
		String token = purchase.getToken();
		if (token == null || token.isEmpty()) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			// consumePurchase returns its code directly rather than in a bundle.
			int response = _service.consumePurchase(3, _context.getPackageName(), token);
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
		}
	}

	/**
	 * One consume on a new thread; the listener receives the same purchase object it was given,
	 * with the result.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				_mainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes run one after another on a single thread. The results list keeps the order of the
	 * purchases, and the listener is called once, after all of them.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				_mainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}
}
