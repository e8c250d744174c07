// Stand-in for Google Play in-app billing, not Google's code. Its store, STORE, starts empty: it knows
// no product and owns nothing until a test or the example adds them, and every purchase flow answers
// unpaid. A paid purchase reaches it only as result data that a test hands to handleActivityResult.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import org.json.JSONException;

public class IabHelper
{
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final String ITEM_TYPE_INAPP = "inapp";

	public static final Inventory STORE = new Inventory();

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String gameId, String publicKey)
	{
		// the store here is STORE: it needs neither the context nor a key
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebugLog = enable;
		mDebugTag = tag;
	}

	void logDebug(String msg)
	{
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		// Reports success at once, unlike Google's helper, which answers only after binding to the
		// billing service.
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		Inventory inv = new Inventory();
		for (String sku : moreSkus)
		{
			SkuDetails d = STORE.getSkuDetails(sku);
			if (querySkuDetails && d != null) inv.addSkuDetails(d);
		}
		inv.mPurchaseMap.putAll(STORE.mPurchaseMap);
		logDebug("Inventory: " + inv.mSkuMap.keySet() + ", owned " + inv.mPurchaseMap.keySet());
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		logDebug("Launching purchase flow for " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// Never opens the store's purchase screen. Google's helper launches it and reports the
		// outcome later, from handleActivityResult.
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase of " + sku + " not paid."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode) return false;
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && purchaseData != null)
		{
			try
			{
				// The signature is stored but not checked, whereas Google's helper verifies it
				// against the public key and reports IABHELPER_VERIFICATION_FAILED on a mismatch.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
			}
			catch (JSONException e)
			{
				logDebug("Bad purchase data: " + e);
			}
		}
		if (mPurchaseListener != null)
		{
			IabResult result = purchase != null ? new IabResult(0, "Success")
				: new IabResult(resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ERROR, "Purchase failed, result " + resultCode);
			mPurchaseListener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		// Runs on the calling thread, whereas Google's helper consumes on a background thread and
		// calls the listener back later.
		STORE.erasePurchase(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
	}

	public void dispose()
	{
		logDebug("Disposing.");
		mPurchaseListener = null;
	}
}
