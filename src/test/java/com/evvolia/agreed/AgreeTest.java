/*
 * Robolectric tests of the agreement flow. Each test sets the network country that the
 * TelephonyManager reports, clears the log and calls Agree.callAgree. It then checks the dialogs
 * that were shown and the messages that reached Unity, read back from the log with
 * CubeZWarActivityTest.unityMessages. For "kr" two dialogs appear and each must be confirmed. For
 * "us" both agreements are reported at once, and the back key on a dialog quits the app.
 */
package com.evvolia.agreed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.evvolia.cubezwar.CubeZWarActivityTest.unityMessages;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evvolia.cubezwar.CubeZWarActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AgreeTest
{
	/**
	 * Built and set up when the test object is created, so a live activity exists before any test
	 * calls Agree, which is never handed it.
	 */
	CubeZWarActivity mActivity = Robolectric.buildActivity(CubeZWarActivity.class).setup().get();

	void callAgreeIn(String country)
	{
		shadowOf((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
		// Clearing the log drops earlier Unity messages, so afterwards unityMessages() holds only
		// what this call sent.
		ShadowLog.clear();
		new Agree().callAgree();
	}

	/**
	 * index counts every dialog shown during the test. The title and the agreeText view must match
	 * the given string resources, and the dialog is returned so the test can press its buttons.
	 */
	AlertDialog shownDialog(int index, int title, int content)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(index);
		assertEquals(mActivity.getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(mActivity.getString(content), ((TextView) dialog.findViewById(R.id.agreeText)).getText().toString());
		return dialog;
	}

	@Test
	public void koreaShowsBothDialogsOnceAndConfirmSavesAgreement()
	{
		callAgreeIn("kr");
		AlertDialog person = shownDialog(0, R.string.agreeperson_title, R.string.agreeperson_cotent);
		AlertDialog use = shownDialog(1, R.string.agree_title, R.string.agree_cotent);
		assertTrue(unityMessages().isEmpty());

		person.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		use.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the two clicks posted to the main thread before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("AgreedObject.agreedPersonSuccess(true)", "AgreedObject.agreedUseSuccess(true)"), unityMessages());
		assertTrue(AgreedPersonInfo.checkAgreed(mActivity) && AgreedUseInfo.checkAgreed(mActivity));

		// Both agreements are now saved, so the second call shows no new dialog (the count stays
		// 2). It still resends both success messages, which are the only log entries because the
		// log was cleared again.
		callAgreeIn("kr");
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(List.of("AgreedObject.agreedPersonSuccess(true)", "AgreedObject.agreedUseSuccess(true)"), unityMessages());
	}

	@Test
	public void backOnADialogQuits()
	{
		callAgreeIn("kr");
		// Back is sent to the second dialog, the agree one, and the only message expected is
		// quitApp, with no success message.
		ShadowDialog.getShownDialogs().get(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("AgreedObject.quitApp()"), unityMessages());
	}

	@Test
	public void otherCountriesAgreeAtOnce()
	{
		callAgreeIn("us");
		assertEquals(List.of("AgreedObject.agreedPersonSuccess(true)", "AgreedObject.agreedUseSuccess(true)"), unityMessages());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
}
