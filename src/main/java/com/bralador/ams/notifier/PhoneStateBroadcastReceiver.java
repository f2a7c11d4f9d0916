/*
 * Registers a single CustomPhoneStateListener for call-state changes on the first broadcast
 * received. Later broadcasts find the static listener already set and do nothing.
 */
package com.bralador.ams.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

	private static CustomPhoneStateListener phoneStateListener=null;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(phoneStateListener==null){
			TelephonyManager telephony = 
		    (TelephonyManager) NotifierApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			
			phoneStateListener=new CustomPhoneStateListener();
			telephony.listen( phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		}
		
	     
	}
	

}
