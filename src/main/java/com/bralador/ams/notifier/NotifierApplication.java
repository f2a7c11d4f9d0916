/*
 * Holds process-wide app state in statics: the application context captured in onCreate, the
 * call-state flag, and the names of resumed activities fed by onResume and onPause. onCreate must
 * run before any static helper that uses that context, since loading raw text, reading the
 * version, launching activities and sending broadcasts all go through it. At startup it loads the
 * translation table from a raw resource and then applies the saved language. registerForFCM stores
 * the messaging token in Settings and passes it, with the stored id and seed, to a ServerCall.
 */
package com.bralador.ams.notifier;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.bralador.ams.notifier.alarm.Alarm;
import com.bralador.ams.notifier.gui.LanguageSelectActivity;
import com.bralador.ams.notifier.gui.NotificationList;
import com.bralador.ams.notifier.gui.SettingsActivity;
import com.bralador.ams.notifier.log.Log;
import com.bralador.ams.notifier.net.ServerCall;
import com.bralador.ams.notifier.net.URLBuilderVcAlarm;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.start.LinqSystem;
import com.bralador.ams.notifier.translation.AppTranslation;
import com.bralador.android.messaging.IntentReceiver;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class NotifierApplication extends Application {
	
	public static final String tag="AMS_NOTIFIER";
	public static final boolean DEBUG_VERSION=false;
	/**
	 * Used as a set keyed by the name given to onResume and onPause, so a non-empty map means at
	 * least one tracked activity is in the foreground.
	 */
	private static HashMap<String, String> activeActivities=new HashMap<String,String>();
	/**
	 * registerForFCM sets this to false when no token was available and back to true once one is.
	 */
	public static boolean GOOGLE_SVC_EXISTS=true;
	public static boolean REMOTE_LOGGING =false;
	public static Notification notification;
	
	public static boolean inCall;

	private volatile static Context context;


	/**
	 * Request codes the launch helpers below give to startActivityForResult, so the caller can
	 * tell the results apart.
	 */
	public static final int SETTINGS_REQ_CODE		=1;
	public static final int DISMISS_REQ_CODE		=2;
	public static final int LANGUAGE_REQ_CODE		=3;
	public static final int NOTIFICATIONS_REQ_CODE	=4;
	public static final int LINQ_REQ_CODE			=5;


	@Override
	public void onCreate() {
		// To make sure we don't do this stuff twice
		if(context==null){
			super.onCreate();		
			context=this.getApplicationContext();	

			// Translations must be loaded before the language is set; if reading fails,
			// loadTextResource returns null and that null is passed on.
			AppTranslation.setTranslations(loadTextResource(R.raw.vcalarm));
			AppTranslation.setLanguage(Settings.getLanguage());
			Log.d(tag, "Application created");
		} else {
			Log.e(tag, "Application already created!");
		}
	}

	public static boolean isActive() {
		Log.d(tag, "Active " + activeActivities.size());
		return activeActivities.size()>0;
	}

	public static void onResume(String cn) {
		Log.d(tag, "Resume " + cn);
		// Putting the same name twice keeps a single entry, so repeated resumes don't raise the
		// count, and one onPause removes it.
		activeActivities.put(cn, cn);

	}

	public static void onPause(String cn) {
		Log.d(tag, "Pause " + cn);
		activeActivities.remove(cn);

	}

	public static void registerForFCM() {
		
		String token = FirebaseInstanceId.getInstance().getToken();
		
		if(token!=null) {
			GOOGLE_SVC_EXISTS=true;
			Log.v(tag, "FCM Registered");

			Settings.setSetting(Settings.Setting.fcmregid, token);
			String id = Settings.getId();
			String seed = Settings.getSeed();

			// Sends the token together with the stored id and seed; the call is tagged with the
			// GcmRegisterResult event.
			new ServerCall(URLBuilderVcAlarm.getLinqDevice2GCMURL(id, seed, token), false, IntentEvents.GcmRegisterResult, 20);
		} else {
			// No token available
			GOOGLE_SVC_EXISTS=false;
			Log.w(tag, "FAILED FCM registration (will retry)");
		}
	}

	
	
	public static Context getAppContext(){
		return context;
	}
	
	public static String loadTextResource(int resId) {
		
		// Reads the resource line by line and appends a newline after each line, the last one
		// included. An empty resource gives an empty string, and an IOException gives null.
		InputStream inputStream = context.getResources().openRawResource(resId);

		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder data = new StringBuilder(40000);
		try {
			String line;
			while ((line = in.readLine()) != null) data.append(line + "\n" );
			inputStream.close();
			in.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return data.toString();
	}
	
	public static String getVersionName() {
		try {			   
			ComponentName comp = new ComponentName(context, Alarm.class);
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			// Appending an empty string turns a null versionName into the text "null".
			return pInfo.versionName + "";  
		}
		catch(Exception e) {
			 return "Unknown  version";
		}
	}

	public static void launchLanguageSelectActivityForResult(Activity caller) {
		final Intent intent = new Intent(context, LanguageSelectActivity.class);
		caller.startActivityForResult(intent,LANGUAGE_REQ_CODE);
	}
	public static void launchNotificationListActivityForResult(Activity caller) {
		final Intent intent = new Intent(context, NotificationList.class);
		caller.startActivityForResult(intent,NOTIFICATIONS_REQ_CODE);
	}
	public static void launchLinqSystemActivityForResult(Activity caller) {
		final Intent intent = new Intent(context, LinqSystem.class);
		caller.startActivityForResult(intent,LINQ_REQ_CODE);
	}
	public static void launchSettingsEditorActivityForResult(Activity caller) {
		final Intent intent = new Intent(context, SettingsActivity.class);
		caller.startActivityForResult(intent, SETTINGS_REQ_CODE);
	}
	public static void sendBroadcast(IntentEvents event) {
		sendBroadcast(event, null);
	}
	public static void sendBroadcast(IntentEvents event, String extra) {
		try {
			Intent i = IntentReceiver.buildBroadcastIntent(event);
			if(extra!=null) i.putExtra("extra", extra);
			context.sendBroadcast(i);
		} catch (Exception e) {
			Log.e(NotifierApplication.tag, "Send broadcast error for ["+event+"] " + e);
		}
	}
	

}
