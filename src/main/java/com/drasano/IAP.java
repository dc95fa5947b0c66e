/*
 * Bridges Google Play in-app billing to native code. Each static entry point takes a native
 * callback index, does its work on the UI thread through IabHelper, and returns a JSON string to
 * native callback on the GL thread. onCreate sets up the helper only when GCM reports Play
 * services supported, so GCM must already have its activity. ListProducts loads details and
 * remembers already-owned purchases in _lastLoadedPurchases. Buy either consumes such a remembered
 * purchase or launches the purchase flow and then consumes. Verify posts a receipt to a server and
 * forwards its answer.
 */
package com.drasano;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import com.drasano.iabutil.Base64;
import com.drasano.iabutil.IabHelper;
import com.drasano.iabutil.IabResult;
import com.drasano.iabutil.Inventory;
import com.drasano.iabutil.Purchase;
import com.drasano.iabutil.SkuDetails;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAP {
	public static final String TAG = "IAP";

	protected static IAP _inst = null;

	public static final String STATUS_DONE = "Done";
	public static final String STATUS_FAILED = "Failed";
	public static final String STATUS_LOADING = "Loading";
	public static final String STATUS_CANCELLED = "Cancelled";
	public static final String STATUS_FORBIDDEN = "Forbidden";
	public static final String STATUS_NOT_FOUND = "NotFound";

	/**
	 * This state is shared by all entry points. _listProdIds and _listCBIndex hold only one
	 * pending listing, so a second ListProducts before the first reply replaces the ids and index
	 * that onloadListProducts reads.
	 */
	static boolean _enabled = false;
	static String _publicKey = null;
	static IabHelper _helper;
	static ArrayList<Integer> _callbackIndex;
	static HashMap<String, Purchase> _lastLoadedPurchases = new HashMap<String, Purchase>();
	static String[] _listProdIds = null;
	static int _listCBIndex = 0;

	public static IAP instance() {
		if (_inst == null) {
			_inst = new IAP();
		}

		return _inst;
	}

	static Cocos2dxActivity getActivity() {
		return (Cocos2dxActivity) Cocos2dxActivity.getContext();
	}

	public void onCreate(String publicKey) {
		_publicKey = publicKey;
		_helper = new IabHelper(getActivity(), publicKey);

		GCM.PlayServiceState state = GCM.instance().checkPlayService();
		if (state == GCM.PlayServiceState.SUPPORT) {
			_helper.enableDebugLogging(true);
			_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					// The setup outcome decides whether the entry points run, and native code
					// learns it through onSetupFinished either way.
					_enabled = result.isSuccess();

					if (!_enabled) {
						log("_helper.startSetup", "failed. " + result);
					}

					onSetupFinished(_enabled);
				}
			});
		} else {
			log("onCreate", "play service not availiable: " + state);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Any exception while the helper handles the result turns billing off, after which
			// Buy, ListProducts and ConsumePurchasedProducts answer Forbidden.
			_helper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception exp) {
			_enabled = false;
		}
	}

	public native void onSetupFinished(boolean success);

	public void onDestroy() {
		if (_helper != null && _enabled) {
			_helper.dispose();
		}
		// Dropping the helper makes IsEnabled false even while _enabled is still true.
		_helper = null;
	}

	public static boolean IsEnabled() {
		return _enabled && _helper != null;
	}

	// 消耗指定的已購買產品
	static class ConsumePurchasedProductsTask implements java.lang.Runnable {
		String _prodIds;
		int _func;

		public ConsumePurchasedProductsTask(String prodIds, int func) {
			_prodIds = prodIds;
			_func = func;
		}

		public void run() {
			_helper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if (!result.isSuccess()) {
						CallbackForBuy(result, null, STATUS_FAILED, _func);
						return;
					}

					List<Purchase> purchases = new ArrayList<Purchase>();
					// Ids are newline-separated, and ids with no owned purchase in the inventory
					// are skipped. The remaining purchases are consumed together and reported as
					// one JSON array.
					for (String pid : _prodIds.split("\n")) {
						Purchase pur = inv.getPurchase(pid);
						if (pur != null) {
							purchases.add(pur);
						}
					}

					_helper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
						public void onConsumeMultiFinished(List<Purchase> consumed, List<IabResult> results) {
							CallbackForBuyMulti(results, consumed, _func);
						}
					});
				}
			});
		}
	}

	/**
	 * Like Buy, answers Forbidden unless billing is set up and the helper is still there.
	 */
	public static void ConsumePurchasedProducts(String prodIds, final int func) {
		if (IsEnabled() == false) {
			nativeCallback("{'status':'Forbidden'}", func);
		} else {
			getActivity().runOnUiThread(new ConsumePurchasedProductsTask(prodIds, func));
		}
	}

	// 拉取產品詳細資料
	static class ListProductsTask implements java.lang.Runnable {
		public ListProductsTask() {
		}

		public void run() {
            _helper.queryInventoryAsync(true, Arrays.asList(_listProdIds), new IabHelper.QueryInventoryFinishedListener() {
                 public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                	 onloadListProducts(result, inv);
                 }
            });
		}
	}
	
    public static void ListProducts(String prodIds, int func) {
		// Unlike Buy, this also requires the helper to report its service available.
		if (_enabled == false || _helper == null || !_helper.isServiceAvailiable()) {
			nativeCallback("{'status':'Forbidden'}", func);
		} else {
			String[] pids = prodIds.split("\n");
			
			// split never returns null. An input of only newlines yields an empty array and the
			// error reply, while an empty string yields one empty id and proceeds.
			if (pids != null && pids.length != 0) {
				_listProdIds = pids;
				_listCBIndex = func;
				// Owned purchases are re-collected from this listing, so those from earlier
				// listings are forgotten.
				_lastLoadedPurchases.clear();
				getActivity().runOnUiThread(new ListProductsTask());
			} else {
				nativeCallback("{'error':'No product id to load.'}", func);
			}
		}
    }
	
	public static void onloadListProducts(IabResult result, Inventory inv) {
		JSONObject doc = new JSONObject();
		
		try {
			String status = STATUS_FAILED;
			
			if (result.isSuccess()) {
				StringBuffer invalidIds = new StringBuffer();
				JSONArray list = new JSONArray();
				
				for(String pid : _listProdIds) {
					SkuDetails sku = inv.getSkuDetails(pid);
					if (sku == null) {
						// Ids Google Play does not know are collected space-separated and left out
						// of list. For example, missing ids a and b give "a b ".
						invalidIds.append(pid).append(" ");
					} else {
						JSONObject prod = new JSONObject();
						prod.put("id", sku.getSku());
						prod.put("title", sku.getTitle());
						prod.put("price", sku.getPrice());
						prod.put("desc", sku.getDescription());
						prod.put("currency", sku.getCurrencyCode());
						prod.put("priceAmount", sku.getPriceAmount());
						
						Purchase pur = inv.getPurchase(pid);
						// Purchase state 0 marks an owned purchase. Such products are reported as
						// purchased "1" and remembered so that Buy consumes them instead of buying
						// again.
						boolean purchased = (pur != null && pur.getPurchaseState() == 0);
						prod.put("purchased", purchased ? "1" : "0");
						if(purchased) {
							_lastLoadedPurchases.put(pid, pur);
						}
						
						list.put(prod);
					}
				}
				
				status = STATUS_DONE;
				
				doc.put("list", list);
				doc.put("invalidIds", invalidIds.toString());
			} else {
				doc.put("error", result.getMessage());
			}
			
			doc.put("action", "list");
			doc.put("status", status);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		String jstr = doc.toString();
		log("onloadListProducts", jstr);
		// Even if building the JSON throws, whatever fields were put so far are sent to the stored
		// listing callback.
		nativeCallback(jstr, _listCBIndex);
	}

	// 針對此次購買所指定的payload
	public static String PayloadWithProductId(String prodId) {
		// Encodes the product id's bytes, in the platform default charset, as Base64, which
		// BuyTask attaches as the purchase developer payload.
		return Base64.encode(prodId.getBytes());
	}

	// 向google play發起購買流程
	static class BuyTask implements java.lang.Runnable {
		static final int REQUEST_CODE = 10001;

		String _prodId;
		int _func;

		public BuyTask(String prodId, int func) {
			_prodId = prodId;
			_func = func;
		}

		public void run() {
			_helper.launchPurchaseFlow(getActivity(), _prodId, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					if (result.isSuccess()) {
						Consume(info, _func);
					} else {
						CallbackForBuy(result, info, STATUS_FAILED, _func);
					}
				}
			}, PayloadWithProductId(_prodId));
		}
	}

	// 購買
	public static void Buy(final String prodId, final int func) {
		if (IsEnabled() == false) {
			nativeCallback("{'status':'Forbidden'}", func);
		} else {
			// Native code is told Loading immediately, before the UI thread runs either branch.
			CallbackForBuy(null, null, STATUS_LOADING, func);
			final Purchase pur = _lastLoadedPurchases.get(prodId);
			// A purchase remembered by the last listing is consumed directly. Otherwise the
			// purchase flow starts and consumes on success, so both paths finish with a consume
			// result.
			if(pur != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Consume(pur, func);
					}
				});
			}else {
				getActivity().runOnUiThread(new BuyTask(prodId, func));
			}
		}
	}

	// 向google play詢問並消耗寶物
	public static void Consume(String prodId, final int func) {
		_helper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// Looks up the product's purchase in a fresh inventory and hands it to the
				// Purchase overload.
				Consume(inv.getPurchase(prodId), func);
			}
		});
	}

	// 消耗寶物
	public static void Consume(Purchase info, final int func) {
		_helper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase info, IabResult result) {
				// Done carries the receipt fields from BuyResultWithPurchase, and a failed consume
				// reports Failed with the helper's message.
				CallbackForBuy(result, info, result.isSuccess() ? STATUS_DONE : STATUS_FAILED, func);
			}
		});
	}

	/**
	 * A null status is derived from res: Failed on failure, Done on success. Done requires
	 * non-null info; Failed requires non-null res.
	 */
	static JSONObject BuyResultWithPurchase(IabResult res, Purchase info, String status) {
		if (status == null) {
			if (!res.isSuccess()) {
				status = STATUS_FAILED;
			} else {
				status = STATUS_DONE;
			}
		}
		
		JSONObject doc = new JSONObject();
		try {
			if (info != null) {
				doc.put("prodId", info.getSku());
			}

			// Loading and any other status add only action, status and, when info is given,
			// prodId.
			if (status.equals(STATUS_DONE)) {
				doc.put("tranId", info.getOrderId());
				doc.put("public_key", _publicKey);
				doc.put("signature", info.getSignature());
				doc.put("receipt", info.getOriginalJson());
			} else if (status.equals(STATUS_FAILED)) {
				doc.put("reason", res.getMessage());
			}

			doc.put("action", "buy");
			doc.put("status", status);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return doc;
	}

	public static void CallbackForBuy(IabResult res, Purchase info, String status, int func) {
		nativeCallback(BuyResultWithPurchase(res, info, status).toString(), func);
	}

	/**
	 * Results and purchases are paired by index. The status is derived from each result, so a
	 * successful consume reports Done.
	 */
	public static void CallbackForBuyMulti(List<IabResult> results, List<Purchase> purchases, int func) {
		JSONArray jsList = new JSONArray();
		for(int i = 0 ; i < results.size(); i++) {
			jsList.put(BuyResultWithPurchase(results.get(i), purchases.get(i), null));
		}

		nativeCallback(jsList.toString(), func);
	}

	// 驗證
	public static void Verify(String appid, String receipt, String signature, final int func) {
		String hostname = "payval-mobile.example";
		String url = "https://" + hostname + "/gp_verify.php";
		StringBuffer verify_output = new StringBuffer();
		// Runs the POST synchronously on the calling thread and reads the whole response body
		// before replying.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
		urlParameters.add(new BasicNameValuePair("appid", appid));
		urlParameters.add(new BasicNameValuePair("receipt", receipt));
		urlParameters.add(new BasicNameValuePair("signature", signature));
		try {
			post.setEntity(new UrlEncodedFormEntity(urlParameters));
			HttpResponse response = client.execute(new HttpHost(hostname, 443, "https"), post);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";
			while ((line = rd.readLine()) != null) {
				verify_output.append(line);
			}
			JSONObject js = new JSONObject(verify_output.toString());
			js.put("action", "verify");
			// The server's own status is kept as statusVerify and status is overwritten with Done.
			// So Done here means only that a reply was parsed, and statusVerify carries the
			// verification outcome.
			js.put("statusVerify", js.get("status"));
			js.put("status", STATUS_DONE);

			verify_output.replace(0, verify_output.length(), js.toString());

			log("Verify", "output: " + verify_output);

			if (js.getInt("statusVerify") == 0) {
				String args = "AppID:" + appid + ", Receipt:" + receipt + ", Sign:" + signature;
				log("args", args);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including an unparsable reply, replaces the output with an error object
			// whose status is 0.
			verify_output.replace(0, verify_output.length(), "{'action':'verify','status':0,'error':'Network error.'}");
		}

		nativeCallback(verify_output.toString(), func);
	}

	public static void nativeCallback(final String data, final int func) {
		// Posting to the GL thread makes native callback run there rather than on the UI or
		// calling thread.
		getActivity().runOnGLThread(new Runnable() {
			public void run() {
				callback(data, func);
			}
		});
	}

	@SuppressLint("NewApi")
	static public void log(String funcName, String text) {
		// The "() " separator is added only for a non-empty name: log("Verify", "x") logs
		// "Verify() x" and log("", "x") logs "x".
		StringBuffer s = new StringBuffer(funcName);
		if (!funcName.isEmpty()) {
			s.append("() ");
		}

		s.append(text);
		Log.i(TAG, s.toString());
	}

	public static native void callback(String data, int func);
}
