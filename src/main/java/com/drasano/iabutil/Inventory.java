package com.drasano.iabutil;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the store found: the owned purchases and the products' details, by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> _skuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> _purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return _skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return _purchaseMap.get(sku);
	}
}
