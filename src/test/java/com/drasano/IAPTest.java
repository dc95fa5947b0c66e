/*
 * Drives IAP through the game as it runs. Each call names a callback number, and the answer is
 * read back as the JSON inside IAP.callback(number, ...). Listing, buying and consuming go through
 * the store prepared by Game.start. Signature checks and server verification are also tested
 * directly.
 */
package com.drasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasano.iabutil.IabHelper;
import com.drasano.iabutil.IabResult;
import com.drasano.iabutil.Purchase;
import com.drasano.zoosamba.HelloCpp;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
	/**
	 * Strips the prefix and the closing parenthesis, then parses the rest: "IAP.callback(3,
	 * {...})" with func 3 parses {...}. It fails if the message answers another callback number.
	 */
	static JSONObject answer(String heard, int func) throws Exception {
		String head = "IAP.callback(" + func + ", ";
		assertTrue(heard, heard.startsWith(head));
		return new JSONObject(heard.substring(head.length(), heard.length() - 1));
	}

	@Test
	public void listProductsAnswersTheCatalogueAndTheUnknownIds() throws Exception {
		Game.start();
		assertEquals("IAP.onSetupFinished(true)", Game.last());
		// Product ids are separated by newlines. Here two are known and x is not, so x is reported
		// in invalidIds, followed by a space.
		IAP.ListProducts("gems_10\ngems_50\nx", 1);
		JSONObject list = answer(Game.hear(2).get(1), 1);
		assertEquals("Done", list.getString("status"));
		assertEquals("x ", list.getString("invalidIds"));
		JSONArray products = list.getJSONArray("list");
		assertEquals(2, products.length());
		assertEquals("gems_10", products.getJSONObject(0).getString("id"));
		assertEquals("10 Gems", products.getJSONObject(0).getString("title"));
		assertEquals("USD", products.getJSONObject(0).getString("currency"));
		assertEquals(0.99, products.getJSONObject(0).getDouble("priceAmount"), 1e-9);
		assertEquals("0", products.getJSONObject(1).getString("purchased"));

		// A lone newline gives no product id at all, and the answer is an error rather than an
		// empty list.
		IAP.ListProducts("\n", 2);
		assertEquals("No product id to load.", answer(Game.last(), 2).getString("error"));
	}

	@Test
	public void buyAnswersLoadingThenFailsWhenCancelledOrNotVerified() throws Exception {
		HelloCpp app = Game.start().get();
		IAP.Buy("gems_10", 3);
		assertEquals("Loading", answer(Game.last(), 3).getString("status"));
		// Finishing without paying reads as a cancel.
		Game.store.finishPurchase(app);
		JSONObject cancelled = answer(Game.last(), 3);
		assertEquals("Failed", cancelled.getString("status"));
		assertTrue(cancelled.getString("reason"), cancelled.getString("reason").startsWith("User canceled."));

		IAP.Buy("gems_50", 4);
		// Paid but signed with a key other than the app's, so the result names the sku and fails
		// verification.
		Game.store.pay("gems_50");
		Game.store.finishPurchase(app);
		JSONObject paid = answer(Game.last(), 4);
		assertEquals("Failed", paid.getString("status"));
		assertEquals("gems_50", paid.getString("prodId"));
		assertTrue(paid.getString("reason"), paid.getString("reason").startsWith("Signature verification failed for sku gems_50"));
	}

	@Test
	public void consumeAnswersForTheVerifiedPurchasesOnly() throws Exception {
		HelloCpp app = Game.start().get();
		IAP.Buy("gems_10", 5);
		Game.store.pay("gems_10");
		Game.store.finishPurchase(app);
		// The store holds the purchase, but its signature does not verify, so nothing is consumed.
		IAP.ConsumePurchasedProducts("gems_10\ngems_50", 6);
		// The fourth message heard: after setup, Loading and the failed buy.
		assertEquals("IAP.callback(6, [])", Game.hear(4).get(3));
		IAP.Consume("gems_10", 7);
		// A sku not among the verified purchases yields the helper's "No purchase to consume."
		// failure.
		JSONObject consume = answer(Game.hear(5).get(4), 7);
		assertEquals("Failed", consume.getString("status"));
		assertTrue(consume.getString("reason"), consume.getString("reason").startsWith("No purchase to consume."));
	}

	@Test
	public void callsAreForbiddenWithoutBilling() throws Exception {
		Game.start(false);
		assertTrue(Game.heard().isEmpty());
		IAP.ListProducts("gems_10", 1);
		IAP.Buy("gems_10", 2);
		IAP.ConsumePurchasedProducts("gems_10", 3);
		// Without billing, starting says nothing, and every call is answered Forbidden at once, in
		// call order.
		assertEquals("[IAP.callback(1, {'status':'Forbidden'}), IAP.callback(2, {'status':'Forbidden'}), IAP.callback(3, {'status':'Forbidden'})]", Game.heard().toString());

		// After a game started with billing is destroyed, calls are Forbidden again.
		Game.start().destroy();
		IAP.ConsumePurchasedProducts("gems_10", 4);
		assertEquals("IAP.callback(4, {'status':'Forbidden'})", Game.last());
	}

	@Test
	public void aSuccessfulConsumeIsDone() throws Exception {
		Game.start();
		Purchase purchase = new Purchase("{\"productId\":\"gems_10\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t\"}", "sig");
		// With code 0 the answer is Done and carries the order id as tranId; any other code, here
		// 8, is Failed.
		JSONObject done = IAP.BuyResultWithPurchase(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "ok"), purchase, null);
		assertEquals("Done", done.getString("status"));
		assertEquals("GPA.1", done.getString("tranId"));
		JSONObject failed = IAP.BuyResultWithPurchase(new IabResult(8, "not owned"), purchase, null);
		assertEquals("Failed", failed.getString("status"));
	}

	@Test
	public void aPurchaseVerifiesOnlyAgainstTheKeyThatSignedIt() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A fresh 2048-bit key signs the data, so only the matching public key may verify it.
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		String data = "{\"productId\":\"gems_10\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(signer.sign());

		assertTrue(IabHelper.verifyPurchase(key, data, signature));
		// A changed text, an empty signature, an empty key and a key that is not Base64 must all
		// fail.
		assertFalse(IabHelper.verifyPurchase(key, data.replace("10", "50"), signature));
		assertFalse(IabHelper.verifyPurchase(key, data, ""));
		assertFalse(IabHelper.verifyPurchase("", data, signature));
		assertFalse(IabHelper.verifyPurchase("not a key", data, signature));
	}

	@Test
	public void verifyAnswersTheServersRefusal() throws Exception {
		StandInServer.start();
		Game.start();
		// The server here refuses, so the answer is Done with statusVerify 0.
		IAP.Verify("game-app", "{\"orderId\":\"GPA.1\"}", "c2ln", 8);
		JSONObject verify = answer(Game.last(), 8);
		assertEquals("Done", verify.getString("status"));
		assertEquals(0, verify.getInt("statusVerify"));
		assertEquals("verify", verify.getString("action"));
	}

	@Test
	public void verifyAnswersANetworkErrorWithoutTheServer() throws Exception {
		StandInServer.stop();
		Game.start();
		IAP.Verify("game-app", "{}", "", 9);
		// With no server running, the answer reports a network error.
		assertEquals("IAP.callback(9, {'action':'verify','status':0,'error':'Network error.'})", Game.last());
	}
}
