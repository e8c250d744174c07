/*
 * Shows the personal-information consent dialog and remembers acceptance as an app-private file
 * named by AGREEDPERSON_FILE. openAgreedDialog first checks for that file; if it exists, the
 * callback gets true at once and no dialog appears. Otherwise the confirm button writes the file
 * and reports true. Cancel or the back key reports false, or sends a quit message to Unity when no
 * callback was given.
 */
package com.evvolia.agreed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class AgreedPersonInfo
{
	public interface AgreedCallback
	{
		public void callbackAgreed(boolean isAgreed);
	}
	
    private static final String AGREEDPERSON_FILE = "agreed_person.dat";
    private Activity mAct = null;
	private AgreedCallback mAgreedCallback = null;
	private AlertDialog mDlgAgree = null;
	
	public AgreedPersonInfo(Activity act)
	{
		mAct = act;
	}
	
	/**
	 * Returns true only when a dialog was actually shown; false means consent was already on file,
	 * and the callback has already run synchronously with true.
	 */
	public boolean openAgreedDialog(AgreedCallback callback)
	{
		Log.i("tag","openagreeee");
		if(checkAgreed(mAct)) {
			Log.i("tag","openagreeee fail");
			if(callback != null) callback.callbackAgreed(true);
			return false;
		}
		mAgreedCallback = callback;
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(
				mAct.getResources().getIdentifier("agreeperson_title", "string", mAct.getPackageName())
				);
		LayoutInflater factory = LayoutInflater.from(mAct);
		final View layout = factory.inflate( mAct.getResources().getIdentifier("agreed_person", "layout", mAct.getPackageName()), null);
		builder.setView(layout);
		
		builder.setPositiveButton(
				mAct.getResources().getIdentifier("confirm_person", "string", mAct.getPackageName()), 
				new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							setAgreed();
						}
					}
				);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				setNotAgreed();
			}
		});
		// Search and menu keys are swallowed. Back dismisses the dialog and reports refusal.
		// dismiss does not fire the cancel listener, and returning true stops the default cancel,
		// so refusal is reported once.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode==KeyEvent.KEYCODE_MENU) return true;
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					if(mDlgAgree != null) mDlgAgree.dismiss();
					setNotAgreed();
					return true;
				}
				return false;
			}
		});
		
		mDlgAgree = builder.create();
		mDlgAgree.show();
		return true;
	}
	
	/**
	 * Builds a fresh instance for each call, so each dialog owns its own callback and dialog
	 * fields.
	 */
	public static boolean openAgreedDialog(Activity act, AgreedCallback callback)
	{
		AgreedPersonInfo agree = new AgreedPersonInfo(act);
		return agree.openAgreedDialog(callback);
	}
	
	public void setAgreedCallback(AgreedCallback callback)
	{
		mAgreedCallback = callback;
	}

		
    /**
     * The callback fires only when the file was absent before this call. The single byte written
     * is never read, since the file's presence alone counts as agreement.
     */
    private void setAgreed()
    {
    	// 파일 없으면 생성
    	File file = mAct.getFileStreamPath(AGREEDPERSON_FILE);
    	if(file == null || file.isFile() == false)
    	{
    		FileOutputStream fos = null;
    		try
    		{
        		fos = mAct.openFileOutput(AGREEDPERSON_FILE, Context.MODE_PRIVATE);
        		fos.write(1);
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
    		finally
    		{
    			if(fos != null)
    				try{fos.close();}
    				catch(Exception ex){}
    		}
    		
    		if(mAgreedCallback != null) mAgreedCallback.callbackAgreed(true);
    	}
    }
    
    /**
     * With no callback set, refusal goes straight to the Unity quit message.
     */
    private void setNotAgreed()
    {
    	if(mAgreedCallback != null) mAgreedCallback.callbackAgreed(false);
    	else Agree.quitApplication();
    }
    
    /**
     * Only the file's existence is tested; its content is ignored.
     */
    public static boolean checkAgreed(Activity act)
    {
    	File file = act.getFileStreamPath(AGREEDPERSON_FILE);
    	if(file != null && file.isFile())
    		return true;
    	return false;
    	
    }
}
