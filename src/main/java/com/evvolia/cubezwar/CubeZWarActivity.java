/*
 * Extends the Unity player activity with Google Play in-app billing, a rate-the-app prompt, store
 * links and a reward restoration request. All of these report back to the Unity object
 * "CubeZWarNative" through UnitySendMessage. Billing runs as a chain: InAppInit sets up the shared
 * IabHelper and queries the listed SKUs. The inventory listener then sends prices and consumes
 * anything still owned, and each consume ends in SendConsumeResult. A purchase started by
 * InAppBuyItem returns through onActivityResult to the helper and then to the purchase listener,
 * which checks the payload and consumes the item.
 */
package com.evvolia.cubezwar;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubeZWarActivity extends UnityPlayerActivity 
{
    private static final boolean DEBUG = true;

    protected static final String LOG_TAG = "cubezwar";
    
	public void printLog(String msg) {
		Log.d(LOG_TAG, msg);
	}
	 
	//in apps billing
	static IabHelper mHelper = null;
	/**
	 * Holds the SKUs for the inventory query; the setup callback fills it and the inventory
	 * listener walks it to build the price list.
	 */
	List<String> mItems = new ArrayList<String>();
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	// developer payload attached to every purchase flow
	static final String PURCHASE_PAYLOAD = "";
	/**
	 * mHelper is static, so it outlives this instance. Disposing and nulling it here lets the next
	 * InAppInit build a new helper instead of being skipped.
	 */
	@Override
    public void onDestroy() 
	{
		super.onDestroy();
			
		printLog("Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		printLog("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Only purchase-flow results are routed. When IabHelper does not handle a result, it falls
		// through to super; results with other request codes are not passed on.
		if (requestCode == RC_REQUEST) {
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
			else {
				printLog("onActivityResult handled by IABUtil.");
			}
		}

	}
	
	/**
	 * Builds a one-button dialog on UnityPlayer.currentActivity; with a null listener, Ok just
	 * closes it.
	 */
	void AlertDialog(String title, String text, DialogInterface.OnClickListener listener)
	{
		// Prepare dialog box
		new AlertDialog.Builder(UnityPlayer.currentActivity).
			setTitle(title).
			setMessage(text).
			setNeutralButton("Ok", listener).
			show();
	}
	
	/**
	 * Shows a three-button rating prompt on the UI thread. One shared listener reports which
	 * button was pressed, and a cancel reports 0.
	 */
	public void UseanAppReview(final String title, final String msg, final String strButton1, final String strButton2, final String strButton3) {

		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Prepare dialog box
				new AlertDialog.Builder(UnityPlayer.currentActivity).
					setTitle(title).
					setMessage(msg).
					setOnCancelListener(new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							UnityPlayer.UnitySendMessage("CubeZWarNative", "UseanAppReviewResult", String.valueOf(0));
						}
					}).
					setPositiveButton(strButton1, mUseanAppReviewClickListener).
					setNeutralButton(strButton2, mUseanAppReviewClickListener).
					setNegativeButton(strButton3, mUseanAppReviewClickListener).
					show()
					;		
			}
			
		});
	}
	
	/**
	 * The id is one of DialogInterface's button constants: BUTTON_POSITIVE is -1, BUTTON_NEGATIVE
	 * is -2 and BUTTON_NEUTRAL is -3. Unity therefore sees "-1" for the first button and "0" for a
	 * cancel. Only the first button opens the store listing.
	 */
	DialogInterface.OnClickListener 	mUseanAppReviewClickListener = new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog,int id)
											{		
												UnityPlayer.UnitySendMessage("CubeZWarNative", "UseanAppReviewResult", String.valueOf(id));
												if( id == DialogInterface.BUTTON_POSITIVE )
												{
													Uri uri = Uri.parse("market://details?id=" + getPackageName() );
													
													Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
													 
													// NO_HISTORY keeps the store screen out of the
													// history once it is left. CLEAR_WHEN_TASK_RESET
													// clears it when the game's task is reset.
													goToMarket.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY |
															  Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
															  Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
													try {
														startActivity(goToMarket);
													} catch (ActivityNotFoundException e) {
														// Without a handler for the market scheme, the same
														// listing opens as a web page.
														startActivity(
														  new Intent(Intent.ACTION_VIEW,
														  Uri.parse(
														  "http://play.google.com/store/apps/details?id=" + getPackageName())));
														}
												}
											}
										};
										
	/**
	 * Calling equals on the constant returns false for a null payload instead of throwing.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		// The payload must match the one sent with the purchase flow.
		String payload = p.getDeveloperPayload();
		return PURCHASE_PAYLOAD.equals(payload);
	}
	
	/**
	 * Runs only while mHelper is null, so later calls, and their SKUs, are ignored until onDestroy
	 * clears it.
	 */
	public void InAppInit(String strGameId, boolean bdebug, String ...moreSkus)
	{	
		if ( null == mHelper )
		{ 
			printLog("InAppInit GameID : " + strGameId);
			String tempVal = "0";
			mHelper = new IabHelper(this.getApplicationContext(), strGameId, tempVal);
			if ( bdebug )
			{
				mHelper.enableDebugLogging(true, "IAB");
			}

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					boolean bInit = result.isSuccess();
					printLog("IAB Init " + bInit + result.getMessage() );
					// SKUs are appended only after setup succeeds, so a failed setup leaves mItems
					// empty.
					if ( bInit )
					{
						printLog("Querying inventory.");
						for (String moreSku : moreSkus) {
							mItems.add(moreSku);
						}
						mHelper.queryInventoryAsync(true, mItems, mGotInventoryListener);
					}
					else
					{
						AlertDialog("Error", result.toString(), null);
						
						// On setup failure, Unity gets {"Result": code} with no "items" key,
						// unlike the inventory callback's message.
						JSONObject jsonObj = new JSONObject();
						try
						{
							jsonObj.put("Result", result.getResponse());
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						
						UnityPlayer.UnitySendMessage("CubeZWarNative", "InAppInitResult", jsonObj.toString());
					}
				}
			});
		}
		
	}	
	
	/**
	 * Sends {"Result": code, "items": [{"id": sku, "price": text}, ...]}. For example, mItems
	 * ["a","b"] gives two entries in that order. When the query fails, "items" is an empty array.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			JSONObject jsonObj = new JSONObject();
			try
			{
				jsonObj.put("Result", result.getResponse());
				
				JSONArray jsonItems = new JSONArray();
				
				if ( !result.isFailure() )
				{
					for ( String item : mItems )
					{
						JSONObject jsonElement = new JSONObject();
						jsonElement.put("id", item );
						jsonElement.put("price", inventory.getSkuDetails(item).getPrice());
						jsonItems.put(jsonElement);
					}
					
					// Every owned in-app item is consumed here. A purchase left unconsumed earlier
					// is therefore finished at startup and reported through InAppConsumeResult,
					// like a new purchase.
					List<String> inappSkus = inventory.getAllOwnedSkus("inapp");
					for (String inappSku : inappSkus)
					{
						Purchase purchase = inventory.getPurchase(inappSku);
						
						printLog("Consumeing ... " + inappSku);
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
	
					printLog("Query inventory was successful.");
				}
				else
				{
					printLog("Failed to query inventory: " + result);
					// A failed query also sends an InAppConsumeResult holding only the response
					// code.
					SendConsumeResult(null, result);
					AlertDialog("Error", result.toString(), null);
				}
				
				// Put after the branch so the key is present whether or not the query failed,
				// unless a JSONException skipped it.
				jsonObj.put("items", jsonItems );
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// Sent outside the try, so Unity gets a message even if building the JSON threw part
			// way.
			UnityPlayer.UnitySendMessage("CubeZWarNative", "InAppInitResult", jsonObj.toString());
		}
	};
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			printLog("Purchase finished: " + result + ", purchase: " + purchase);

			if ( purchase != null )
			{
				// A payload mismatch sends IABHELPER_VERIFICATION_FAILED as a bare code, and the
				// item is not consumed.
				if ( !verifyDeveloperPayload(purchase))
				{
					String msg = "Error purchasing. Authenticity verification failed.";
			        AlertDialog("Error", msg, null);
			        printLog(msg);
			        UnityPlayer.UnitySendMessage("CubeZWarNative", "InAppBuyItemResult", String.valueOf(IabHelper.IABHELPER_VERIFICATION_FAILED) );
				}
				else
				{
					// Consuming lets the same SKU be bought again; the consume listener then
					// reports the receipt.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
			else 
			{
				//no purchase succeed, send error message
				UnityPlayer.UnitySendMessage("CubeZWarNative", "InAppBuyItemResult", String.valueOf(result.getResponse()) );
			}
		}
	};
	   // Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Shared by startup consumption and new purchases, so this message alone does not tell
		// Unity which one it was.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			printLog("Consumption finished. Purchase: " + purchase + ", result: " + result);
			SendConsumeResult(purchase, result);
		}		            
	};
	   
	/**
	 * Posted to the UI thread; RC_REQUEST lets onActivityResult hand the result back to mHelper.
	 * It needs InAppInit to have created mHelper first.
	 */
	public void InAppBuyItem(final String strItemId) 
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
		          
				String payload = PURCHASE_PAYLOAD;

				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, strItemId, RC_REQUEST, mPurchaseFinishedListener, payload);
				printLog("InAppBuyItem" + strItemId );
			}
			
		});
			
		
	}
	
	/**
	 * The JSON always has "Result". With a purchase, it also carries the order id, the SKU, the
	 * raw purchase JSON and its signature, so the receipt can be checked on the Unity side.
	 */
	protected void SendConsumeResult(Purchase purchase, IabResult result)
	{
		//in apps item consumption success and send the message to the unity script.
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("Result", result.getResponse() );
			if ( purchase != null )
			{
				jsonObj.put("OrderId", purchase.getOrderId());
				jsonObj.put("Sku", purchase.getSku());
				//receipts and signatures
				jsonObj.put("purchaseData", purchase.getOriginalJson()); 
				jsonObj.put("signature", purchase.getSignature());
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		UnityPlayer.UnitySendMessage("CubeZWarNative", "InAppConsumeResult", jsonObj.toString());
	}
	
	/**
	 * Reuses one JSON object, overwriting its keys for each item, and sends one message per SKU
	 * that has details. SKUs without details send nothing.
	 */
	protected void InAppItemList(Inventory inv, List<String> items)
	{
		JSONObject jsonObj = new JSONObject();
		for (String item : items) {
			try
			{
				SkuDetails skuDetails = inv.getSkuDetails(item);
				if ( null != skuDetails)
				{
					jsonObj.put("Title", skuDetails.getTitle() );
					jsonObj.put("Type", skuDetails.getType() );
					jsonObj.put("Price", skuDetails.getPrice() );
					UnityPlayer.UnitySendMessage("CubeZWarNative", "InAppItemList", jsonObj.toString());
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * If the Play Store package is installed, its launch intent is redirected to the developer
	 * page so the page opens in the store app. A NameNotFoundException falls back to a plain view
	 * intent that any handler, such as a browser, may take.
	 */
	public void shopDeveloperSiteGoogle() 
	{
		Intent shopIntent = null;
		try
		{
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					"com.android.vending", 0);
			if (appInfo.packageName.equals("com.android.vending"))
			{
				shopIntent = getPackageManager()
						.getLaunchIntentForPackage("com.android.vending");
				shopIntent.setAction(Intent.ACTION_VIEW);
				shopIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				
				Uri storeLink = Uri
						.parse("http://play.google.com/store/apps/dev?id=1234567890123456789");

				shopIntent.setData(storeLink);
			}
			else
			{
				Uri storeLink = Uri
						.parse("http://play.google.com/store/apps/dev?id=1234567890123456789");

				shopIntent = new Intent(Intent.ACTION_VIEW, storeLink);
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			Uri storeLink = Uri
					.parse("http://play.google.com/store/apps/dev?id=1234567890123456789");

			shopIntent = new Intent(Intent.ACTION_VIEW, storeLink);
		}

		startActivity(shopIntent);   
	}
	
	/**
	 * Opens a store search for a publisher through the market scheme, with no web fallback.
	 */
	public void shopSearchGoogle()
	{
		Uri storeLink = Uri
				.parse("market://search?q=pub:examplegames");

		Intent shopIntent = new Intent(Intent.ACTION_VIEW, storeLink);
		
		startActivity(shopIntent);
	}
	
	/**
	 * Posts the form fields idx and gameid and forwards the raw response body to Unity. The
	 * request runs on the calling thread and blocks it until the response is read.
	 */
	public void CashRestoration(String gameId, String uuid)
	{
		printLog("CashRestoration gameID : " + gameId);
		printLog("CashRestoration uuid : " + uuid);
		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("idx", uuid));
		nameValuePairs.add(new BasicNameValuePair("gameid", gameId));
		
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams();
	    
		// The system property "cubezwar.rewardUrl" overrides the endpoint; otherwise the built-in
		// default is used.
		HttpPost httpPost = new HttpPost(System.getProperty("cubezwar.rewardUrl", "http://203.0.113.10:33364/ExampleGameData/GameReward.aspx"));
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpResponse hresponse = null;
		try {
			hresponse = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Stays empty when the request or the body read failed, so Unity then receives an empty
		// string.
		String strResponse = "";
		if ( null != hresponse )
		{
			HttpEntity responseEntity = hresponse.getEntity();
			try {
				strResponse = EntityUtils.toString(responseEntity);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Shutting down the connection manager releases this client's connections; each call
		// builds a new client.
		httpClient.getConnectionManager().shutdown();
		printLog("CashRestoration : " + strResponse);
		UnityPlayer.UnitySendMessage("CubeZWarNative", "CashRestorationResult", strResponse);
		
	}
	
}
