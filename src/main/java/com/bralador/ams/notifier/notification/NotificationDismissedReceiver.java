/*
 * Runs when the user dismisses the app's notification, through the delete intent set in
 * NotificationHandler, and stops any sound and vibration.
 */
package com.bralador.ams.notifier.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralador.ams.notifier.NotifierApplication;

public class NotificationDismissedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		
		NotificationHandler.stopNotificationFeedback(NotifierApplication.getAppContext());
	}

	
}
