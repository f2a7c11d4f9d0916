/*
 * Events that NotifierApplication.sendBroadcast passes to IntentReceiver.buildBroadcastIntent.
 */
package com.bralador.ams.notifier;

public enum IntentEvents {
	 ReceivedNotification,
	 LanguageResourceDefinitionsLoaded,
	 LanguageLoaded,
	 LinqSystemResult,
	 GcmRegisterResult,
	 DownloadedNotifications,
	 DeviceLinqMissing,
	 

}
