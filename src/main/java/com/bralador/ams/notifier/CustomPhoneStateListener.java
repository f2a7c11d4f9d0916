/*
 * Tracks the phone's call state in the shared static flag NotifierApplication.inCall: idle clears
 * it and off-hook sets it, so other code can read whether a call is in progress.
 */
package com.bralador.ams.notifier;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bralador.ams.notifier.log.Log;

public class CustomPhoneStateListener extends PhoneStateListener
{
@Override
public void onCallStateChanged(int state, String incomingNumber) {
	super.onCallStateChanged(state, incomingNumber);
    switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:	            
            Log.e(NotifierApplication.tag, "PHONE IDLE");
            NotifierApplication.inCall = false;
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:		            
            Log.e(NotifierApplication.tag, "PHONE OFFHOOK");
            NotifierApplication.inCall = true;
            break;
        // Ringing only logs, so inCall keeps its previous value until the call is answered or
        // ends.
        case TelephonyManager.CALL_STATE_RINGING:
            Log.e(NotifierApplication.tag, "PHONE RINGING");
            break;
    }

}
}
