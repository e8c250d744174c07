package com.evvolia.cubezwar;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.evvolia.agreed.Agree;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.SkuDetails;

import examplegamedata.GameRewardServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// The game's side, played once: starts CubeZWarActivity as Android does and calls it as the Unity scripts
// would, printing the log (with every message sent to Unity) and the intents started. Run it with
// mvn -q test -Dtest=CubeZWarExample
@RunWith(RobolectricTestRunner.class)
public class CubeZWarExample
{
	@Test
	public void play() throws Exception
	{
		ShadowLog.stream = System.out;
		CubeZWarActivity activity = Robolectric.buildActivity(CubeZWarActivity.class).setup().get();

		// Unity reaches the package-private callAgree through JNI, which ignores Java's access rules
		java.lang.reflect.Method callAgree = Agree.class.getDeclaredMethod("callAgree");
		callAgree.setAccessible(true);
		callAgree.invoke(new Agree());

		activity.UseanAppReview("Review", "Do you like the game?", "Rate", "Later", "No");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		printStarted(activity);

		IabHelper.STORE.addSkuDetails(new SkuDetails("{\"productId\":\"gem10\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"10 gems\"}"));
		IabHelper.STORE.addSkuDetails(new SkuDetails("{\"productId\":\"gem50\",\"type\":\"inapp\",\"price\":\"$3.99\",\"title\":\"50 gems\"}"));
		activity.InAppInit("cubezwar", true, "gem10", "gem50");
		activity.InAppBuyItem("gem10");

		activity.shopDeveloperSiteGoogle();
		printStarted(activity);
		activity.shopSearchGoogle();
		printStarted(activity);

		GameRewardServer server = new GameRewardServer();
		System.setProperty("cubezwar.rewardUrl", server.getUrl());
		activity.CashRestoration("cubezwar", "player-0001");
		server.stop();
	}

	static void printStarted(CubeZWarActivity activity)
	{
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("started: " + started + " " + started.getDataString());
	}
}
