/*
 * Decides at startup whether the user must accept two consent dialogs, and reports each outcome to
 * the Unity object "AgreedObject". The dialogs are shown on the UI thread only when the network
 * country code is "kr". For any other country, both success messages are sent at once. A refusal
 * in either dialog sends "quitApp", so the Unity side ends the game.
 */
package com.evvolia.agreed;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Agree
{
	  void callAgree()
	  {
		Log.i("tag","agree open");
		Activity act = UnityPlayer.currentActivity;
		
		//kr
		if(getCountry().equals("kr")){
			act.runOnUiThread(new Runnable(){
	        	@Override
				public void run() {
	                Activity act = UnityPlayer.currentActivity;
	    			// Both dialogs are opened in the same UI pass. A dialog that was already
	    			// accepted earlier calls its callback with true immediately, so Unity still
	    			// gets that success message.
	    			AgreedPersonInfo.openAgreedDialog
	    			(
	    					act, 
	    					new AgreedPersonInfo.AgreedCallback() 
	    					{
	    						@Override
	    						public void callbackAgreed(boolean isAgreed) {
	    							if(isAgreed)
	    							{
	    								UnityPlayer.UnitySendMessage("AgreedObject","agreedPersonSuccess","true");    
	    							}
	    							else 
	    							{
	    								quitApplication();
	    							}
	    						}
	    					}
	    			);
	    			
	    			AgreedUseInfo.openAgreedDialog
	    			(
	    					act, 
	    					new AgreedUseInfo.AgreedCallback() 
	    					{
	    						@Override
	    						public void callbackAgreed(boolean isAgreed) {
	    							if(isAgreed)
	    							{
	    								UnityPlayer.UnitySendMessage("AgreedObject","agreedUseSuccess","true");
	    							}
	    							else 
	    							{
	    								quitApplication();
	    							}
	    						}
	    					}
	    			);
	    			
	                };
	            });
	        //kr
		} 
		else {
			//normal
			UnityPlayer.UnitySendMessage("AgreedObject","agreedPersonSuccess","true"); 
			UnityPlayer.UnitySendMessage("AgreedObject","agreedUseSuccess","true");  
		}
	}
	
    /**
     * Reads the country of the registered mobile network, not the device locale.
     */
    private String getCountry()
    {


		Activity act = UnityPlayer.currentActivity;
		
        TelephonyManager manager = (TelephonyManager) act.getBaseContext().getSystemService( Context.TELEPHONY_SERVICE );
        String ctr = manager.getNetworkCountryIso();
        ctr.getBytes();
        return ctr;
    }
    
    /**
     * Does not finish the activity itself; leaving the app is left to the Unity handler for
     * "quitApp".
     */
    static void quitApplication()
    {   	
    	UnityPlayer.UnitySendMessage("AgreedObject","quitApp",""); 
    	
    }
    
}
