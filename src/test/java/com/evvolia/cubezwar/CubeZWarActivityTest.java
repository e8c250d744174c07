/*
 * Robolectric tests of CubeZWarActivity as the Unity host. Each test starts the activity from the
 * package's launch intent and calls the methods the game's scripts call. It then checks the
 * messages sent to Unity, logged under UnityPlayer.LOG_TAG, and the intents the activity started.
 * Billing runs against IabHelper.STORE, and cash restoration against a local GameRewardServer
 * whose URL is passed in the cubezwar.rewardUrl system property. After every test the activity is
 * destroyed and the static CubeZWarActivity.mHelper must be null again.
 */
package com.evvolia.cubezwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import examplegamedata.GameRewardServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CubeZWarActivityTest
{
	Intent mLaunch;
	ActivityController<CubeZWarActivity> mController;
	CubeZWarActivity mActivity;

	@Before
	public void start()
	{
		// Resolved from the manifest; startsAsLauncherWithUnityPlayer checks that it names
		// CubeZWarActivity.
		mLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.evvolia.cubezwar");
		mController = Robolectric.buildActivity(CubeZWarActivity.class, mLaunch).setup();
		mActivity = mController.get();
	}

	@After
	public void stop()
	{
		// mHelper is static, so this check confirms that destroying the activity cleared it and
		// the next test does not inherit this test's helper.
		mController.destroy();
		assertNull(CubeZWarActivity.mHelper);
	}

	/**
	 * Messages come back in the order they were sent, each as "Object.method(message)". AgreeTest
	 * uses this too.
	 */
	public static List<String> unityMessages()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) messages.add(item.msg);
		return messages;
	}

	static String lastMessage()
	{
		List<String> messages = unityMessages();
		// Throws IndexOutOfBoundsException when nothing was sent, because the index is -1.
		return messages.get(messages.size() - 1);
	}

	/**
	 * Holds just the fields Purchase reads: orderId, productId and developerPayload.
	 */
	static String purchaseJson(String orderId, String sku, String payload) throws Exception
	{
		return new JSONObject().put("orderId", orderId).put("productId", sku).put("developerPayload", payload).toString();
	}

	static JSONObject consumeResult(String message) throws Exception
	{
		// Strips the "CubeZWarNative.InAppConsumeResult(" prefix and the closing parenthesis, then
		// parses the JSON inside. A message of any other shape is left unchanged, and the
		// JSONObject constructor then throws.
		return new JSONObject(message.replaceFirst("^CubeZWarNative\\.InAppConsumeResult\\((.*)\\)$", "$1"));
	}

	@Test
	public void startsAsLauncherWithUnityPlayer()
	{
		assertEquals(CubeZWarActivity.class.getName(), mLaunch.getComponent().getClassName());
		assertSame(mActivity, UnityPlayer.currentActivity);
		// The UnityPlayer is the first child of the content frame, so it was passed to
		// setContentView.
		assertTrue(((android.view.ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	public void inAppInitListsProductsAndConsumesOwned() throws Exception
	{
		// The store knows two products and already owns gem10 with an empty payload, so InAppInit
		// has something to consume.
		IabHelper.STORE.addSkuDetails(new SkuDetails("{\"productId\":\"gem10\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
		IabHelper.STORE.addSkuDetails(new SkuDetails("{\"productId\":\"gem50\",\"type\":\"inapp\",\"price\":\"$3.99\"}"));
		String owned = purchaseJson("GPA.1", "gem10", "");
		IabHelper.STORE.addPurchase(new Purchase("inapp", owned, "sig1"));

		mActivity.InAppInit("game1", true, "gem10", "gem50");

		// The owned gem10 is consumed before the init result is sent, so the consume message comes
		// first and the item list follows in the order of the SKUs passed.
		List<String> messages = unityMessages();
		assertEquals(2, messages.size());
		JSONObject consumed = consumeResult(messages.get(0));
		assertEquals("gem10", consumed.getString("Sku"));
		assertEquals(owned, consumed.getString("purchaseData"));
		assertEquals("CubeZWarNative.InAppInitResult({\"Result\":0,\"items\":[{\"id\":\"gem10\",\"price\":\"$0.99\"},{\"id\":\"gem50\",\"price\":\"$3.99\"}]})", messages.get(1));
		// consumeAsync erased gem10 from STORE, so nothing is left owned.
		assertTrue(IabHelper.STORE.getAllOwnedSkus("inapp").isEmpty());
	}

	@Test
	public void buyItemUnpaidThenPaidThenWrongPayload() throws Exception
	{
		mActivity.InAppInit("game1", false);
		mActivity.InAppBuyItem("gem10");
		// The helper's purchase flow answers at once with response 1 (user canceled), which is
		// passed on as the buy result.
		assertEquals("CubeZWarNative.InAppBuyItemResult(1)", lastMessage());

		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseJson("GPA.2", "gem10", "")).putExtra("INAPP_DATA_SIGNATURE", "sig2");
		// Simulates the store returning a paid purchase. The request code matches the one
		// launchPurchaseFlow stored, so handleActivityResult builds a Purchase from the extras and
		// the purchase is consumed with Result 0.
		mActivity.onActivityResult(CubeZWarActivity.RC_REQUEST, Activity.RESULT_OK, paid);
		JSONObject consumed = consumeResult(lastMessage());
		assertEquals(0, consumed.getInt("Result"));
		assertEquals("GPA.2", consumed.getString("OrderId"));
		assertEquals("sig2", consumed.getString("signature"));

		// The payload here is "other" rather than the empty one accepted above. The activity
		// rejects it with IABHELPER_VERIFICATION_FAILED (-1003) and shows an alert titled Error.
		Intent forged = new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseJson("GPA.3", "gem10", "other")).putExtra("INAPP_DATA_SIGNATURE", "sig3");
		mActivity.onActivityResult(CubeZWarActivity.RC_REQUEST, Activity.RESULT_OK, forged);
		assertEquals("CubeZWarNative.InAppBuyItemResult(" + IabHelper.IABHELPER_VERIFICATION_FAILED + ")", lastMessage());
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void reviewButtonOpensStoreAndCancelAnswersZero()
	{
		mActivity.UseanAppReview("Rate", "Like it?", "Rate now", "Later", "Never");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CubeZWarNative.UseanAppReviewResult(-1)", lastMessage());
		assertEquals("market://details?id=com.evvolia.cubezwar", shadowOf(mActivity).getNextStartedActivity().getDataString());

		mActivity.UseanAppReview("Rate", "Like it?", "Rate now", "Later", "Never");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CubeZWarNative.UseanAppReviewResult(0)", lastMessage());
	}

	@Test
	public void reviewWithoutStoreAppOpensPlayLink()
	{
		shadowOf(mActivity.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(browser, http);

		mActivity.UseanAppReview("Rate", "Like it?", "Rate now", "Later", "Never");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://play.google.com/store/apps/details?id=com.evvolia.cubezwar", shadowOf(mActivity).getNextStartedActivity().getDataString());
	}

	@Test
	public void storeLinksOpenDeveloperPageAndSearch()
	{
		// With no store app installed, the developer page opens as a plain VIEW intent with no
		// component.
		mActivity.shopDeveloperSiteGoogle();
		Intent developer = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, developer.getAction());
		assertEquals("http://play.google.com/store/apps/dev?id=1234567890123456789", developer.getDataString());

		// Once com.android.vending has a launcher activity, the same developer URI is sent to that
		// component instead.
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
		shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(store, launcher);
		mActivity.shopDeveloperSiteGoogle();
		Intent inStore = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(store, inStore.getComponent());
		assertEquals(developer.getData(), inStore.getData());

		mActivity.shopSearchGoogle();
		assertEquals("market://search?q=pub:examplegames", shadowOf(mActivity).getNextStartedActivity().getDataString());
	}

	@Test
	public void cashRestorationCarriesTheServerAnswer() throws Exception
	{
		GameRewardServer server = new GameRewardServer();
		// The server listens on loopback at a free port, and the property tells the activity where
		// to post. The server's answer is passed into CashRestorationResult unchanged.
		System.setProperty("cubezwar.rewardUrl", server.getUrl());
		try
		{
			mActivity.CashRestoration("game1", "uuid-7");
			assertEquals("CubeZWarNative.CashRestorationResult(restored idx=uuid-7 gameid=game1)", lastMessage());
			// After the server stops, the request fails and the result is sent with an empty
			// message.
			server.stop();
			mActivity.CashRestoration("game1", "uuid-7");
			assertEquals("CubeZWarNative.CashRestorationResult()", lastMessage());
		}
		finally
		{
			// Cleared even when an assertion fails, so no other test posts to a stopped server.
			System.clearProperty("cubezwar.rewardUrl");
		}
	}
}
