// Stand-in for the Unity engine, not Unity's code: a plain view that makes its activity
// currentActivity and writes every message sent to the game's scripts to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View
{
	public static final String LOG_TAG = "Unity";
	public static Activity currentActivity;

	public UnityPlayer(Activity act)
	{
		super(act);
		currentActivity = act;
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
	}
}
