// Stand-in for Google Play in-app billing, not Google's code: a purchase as the store's JSON describes it,
// kept with that JSON and its signature.
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String mItemType;
	String mOrderId;
	String mSku;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String json, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mItemType = itemType;
		mOrderId = o.optString("orderId");
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mOriginalJson = json;
		mSignature = signature;
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString()
	{
		return mItemType + ":" + mOriginalJson;
	}
}
