// Stand-in for Google Play in-app billing, not Google's code: products and owned purchases by SKU.
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	public List<String> getAllOwnedSkus(String itemType)
	{
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values())
		{
			if (p.getItemType().equals(itemType)) result.add(p.getSku());
		}
		return result;
	}

	/**
	 * Public in this stub, while the sample's Inventory keeps adding details and purchases
	 * package-private.
	 */
	public void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
	public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
	void erasePurchase(String sku) { mPurchaseMap.remove(sku); }
}
