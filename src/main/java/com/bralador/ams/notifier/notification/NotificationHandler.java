/*
 * Turns an incoming message into user feedback. It parses a severity, notifies the UI, starts
 * alarm sound and vibration unless silent time or settings forbid them, and posts one status-bar
 * notification. The sound player, the vibration flag and the last play index are static state
 * shared by all methods. The noiseStopper runnable, posted on a main-looper handler, ends the
 * feedback after a timeout. Dismissing the notification and that timeout both go through
 * stopNotificationFeedback, which releases the player, cancels vibration and removes any pending
 * stopper.
 */
package com.bralador.ams.notifier.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.alarm.Alarm;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.settings.Settings.Setting;
import com.bralador.ams.notifier.settings.SilentTime;
import com.bralador.ams.notifier.start.Startup;
import com.bralador.ams.notifier.translation.AppTranslation;
import com.bralador.android.messaging.IntentReceiver;
import com.bralador.android.tool.DateTime;
import com.bralador.android.tool.Parse;

import java.util.Calendar;

public class NotificationHandler
{
	private static NotificationManager notificationManager;
	private static Vibrator vibrator;
	private static MediaPlayer noiseMaker;
	/**
	 * -1 means nothing is playing. A call to playNotificationSound with the same index as the last
	 * one returns at once. handleMessage always passes 1, so a second message does not restart an
	 * active sound until stopNotificationFeedback resets this.
	 */
	private static long lastPlayIndex = -1;

	/**
	 * Bound to the main looper, so noiseStopper runs on the main thread whichever thread posts it.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private static long persistantSoundTimeout =  10 * DateTime.MilliSecPerMinute; // 10 minutes
	private static long normalSoundTimeout =  DateTime.MilliSecPerMinute; // 1 minute

	private static Runnable noiseStopper = new Runnable() { 
		@Override
		public void run()
		{
			android.util.Log.d("AMS_NOTIFIER", "Noise stopper, calling stopNotificationFeedback");
			NotificationHandler.stopNotificationFeedback(NotifierApplication.getAppContext());
		}
	};

	/**
	 * Millisecond durations that alternate between off and on, starting with off. The final 1000
	 * is therefore a pause, and one cycle lasts 3400 ms before a repeat.
	 */
	private static long[] vibratePattern = new long[] { 100, 100,
		100, 100,
		100, 100,
		100, 200,
		250, 200,
		100, 200,
		250, 100,
		100, 100,
		100, 100,
		1000 }; // white space
	/**
	 * Set only by repeating vibration, so stopVibrate cancels the vibrator only in that case.
	 */
	private static boolean isVibrating = false;

	/**
	 * How long sound and repeating vibration run before noiseStopper ends them.
	 */
	private static long getStopperTimeout() {
		// With persistantSound unset, the default "true" selects the 10-minute timeout; otherwise
		// 1 minute.
		return Settings.getSettingBoolean(Setting.persistantSound, "true") ? persistantSoundTimeout : normalSoundTimeout;
	}

	/**
	 * On Android O and later, a channel's vibration and importance are fixed once it is created.
	 * The channel disables vibration, which here comes from vibrate() directly.
	 */
	private static final String AMS_CHANNEL_ID = "ams-notification-channel-no-vibrate";

	private static Notification createNotification(int icon, String statusBarText)
	{
	    	Log.i("VMS_not", "createNotification");
		CharSequence title = AppTranslation.getTranslation(AppTranslation.Key.NotificationDetailTitle);

		Intent startActivityIntent = new Intent(NotifierApplication.getAppContext(), Startup.class);
		startActivityIntent.putExtra("IsNotificationIntent", "true");
		startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(NotifierApplication.getAppContext(), 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent dismissNotificationIntent = new Intent(NotifierApplication.getAppContext(), NotificationDismissedReceiver.class);
		// Fires when the user swipes the notification away and reaches
		// NotificationDismissedReceiver.
		PendingIntent deleteIntent = PendingIntent.getBroadcast(NotifierApplication.getAppContext(), 0 , dismissNotificationIntent, 0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            setupChannels();  
        }

		Bitmap contentIcon = BitmapFactory.decodeResource(NotifierApplication.getAppContext().getResources(), R.drawable.ic_launcher);
		
        	NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(NotifierApplication.getAppContext(), AMS_CHANNEL_ID) 
		    		.setLargeIcon(contentIcon)
		    		.setSmallIcon(icon)
		    		.setContentTitle(title)
		    		.setContentText(statusBarText)
		    		.setAutoCancel(false)
		    		.setDeleteIntent(deleteIntent)
		    		.setContentIntent(contentIntent);

        Notification notification = notificationBuilder.build(); 
		// Setting the flag after build overrides setAutoCancel(false), so tapping the notification
		// removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	private static void setupChannels(){
		// This local obtains the same cached manager as the field it shadows.
		NotificationManager notificationManager = getNotificationService();
        if (notificationManager != null) {
			CharSequence name = "AMS-notification-channel";
	        String description = "AMS-notification-channel";
	        int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(AMS_CHANNEL_ID, name,
	                                                          importance);
	        channel.setDescription(description);
	        channel.enableLights(true);
	        channel.setLightColor(Color.RED);
	        channel.enableVibration(false); 

            notificationManager.createNotificationChannel(channel);
        }
	}

	public static void showNotification(String message)
	{
		Notification notification = createNotification(R.drawable.list_cow_g, message); 

        // The fixed id 42 makes each new notification replace the previous one instead of
        // stacking.
        NotificationManager mNotificationManager = getNotificationService();

		// Send the notification.
		mNotificationManager.notify(42, notification);
	}

	public static NotificationManager getNotificationService()
	{
		if (notificationManager == null)
			notificationManager = (NotificationManager) NotifierApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		return notificationManager;
	}


	private static Vibrator getVibrator() {
		if (vibrator == null)
			vibrator = (Vibrator) NotifierApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
		return vibrator;
	}

	
	public static void vibrate(boolean repeat) {
		Log.w("AMS_NOTIFIER", "VIBRATE");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A repeat index of 0 loops the whole pattern from its start; -1 plays it once.
			getVibrator().vibrate(VibrationEffect.createWaveform(vibratePattern, repeat ? 0 : -1));
		}
		else {
			getVibrator().vibrate(vibratePattern, repeat ? 0 : -1);
		}
		// Once set, the flag stays true until stopVibrate clears it, even if a later call is
		// one-shot.
		isVibrating = isVibrating || repeat;
		// A repeating pattern gets the same stopper as the sound, which may not be playing.
		if (repeat)
			handler.postDelayed(noiseStopper, getStopperTimeout());
	}

	public static void stopVibrate() {
		if (isVibrating)
			getVibrator().cancel();
		isVibrating = false;
		android.util.Log.i("AMS_NOTIFIER", "vibration stopped");
	}

	/**
	 * Play the notification sound
	 */
	public static void playNotificationSound(Context context, int volume, long playIndex, boolean repeat)
	{
		// The index is checked before anything stops or starts, so a duplicate call leaves current
		// playback untouched.
		if (lastPlayIndex == playIndex)
			return;
		lastPlayIndex = playIndex;
		if (context == null)
			Log.e("AMS_NOTIFIER", "Context is null in playNotificationSound");
	    	try {
			if (noiseMaker != null && noiseMaker.isPlaying())
				stopNotificationFeedback(context);
			noiseMaker = getNoiseMaker(context);
			if (noiseMaker != null) {
				noiseMaker.setLooping(repeat);
				// Volume is a 0–100 percentage scaled to the player's 0.0–1.0 range; for example,
				// 75 becomes 0.75.
				float v = (volume / 100f);

				noiseMaker.setVolume(v, v);
				noiseMaker.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
				noiseMaker.start();
				Log.i("AMS_NOTIFIER", "Starting sound, volume:" + volume + " repeat:" + repeat);
				long timeout = getStopperTimeout();
				Log.i("AMS_NOTIFIER", "Posting noise stopper delay:" + timeout + "ms");
				// Each start posts a stopper. stopNotificationFeedback removes all pending posts,
				// so whichever stopper fires first ends the sound and vibration together.
				handler.postDelayed(noiseStopper, timeout);
			}
	    	} catch (Exception e){
			Log.e("AMS_NOTIFIER", "FAILED TO INIT SOUND!");
		}
		Log.i("AMS_NOTIFIER", "Sound!");
	}

	private static MediaPlayer getNoiseMaker(Context context){

		// Assigns the static field as well as returning it; prepare runs synchronously, and any
		// failure leaves the field null.
		noiseMaker = new MediaPlayer();
		noiseMaker.setAudioStreamType(AudioManager.STREAM_ALARM);
		try {
			// The resource URI is built from the package name and the raw resource id of the
			// notification sound.
			noiseMaker.setDataSource(context, Uri.parse("android.resource://com.bralador.ams.notifier/" + R.raw.notification));
			noiseMaker.prepare();
		} catch (Exception e) {
			noiseMaker = null;
			e.printStackTrace();
		}
		return noiseMaker;
	}


	public static void stopNotificationFeedback(Context context)
	{
		// Resetting the index lets the next playNotificationSound call play even if it uses the
		// same index.
		lastPlayIndex = -1;
		// A one-shot sound that has finished is released too.
		if (noiseMaker != null) {
			if (noiseMaker.isPlaying())
				noiseMaker.stop();
			noiseMaker.release();
			noiseMaker = null;
		}
		NotificationHandler.stopVibrate();
		Log.i("AMS_NOTIFIER", "Silent!");
		handler.removeCallbacks(noiseStopper);
	}

	public static void handleMessage(Context context, String severityName, String msg) {
		// An unknown or null severity name parses to null and falls back to FatalError.
		Alarm.EnumSeverity severity = Parse.enumElement(Alarm.EnumSeverity.class, severityName, null);
		if(severity == null) {
			com.bralador.ams.notifier.log.Log.e("AMS_NOTIFIER", "Failed to parse severity, will use FatalError!");
			severity = Alarm.EnumSeverity.FatalError;
		}
		else {
			com.bralador.ams.notifier.log.Log.i("AMS_NOTIFIER", "GOT SEVERITY:" + severity);
		}
		
		// The alarm for this severity decides whether silent time applies.
		Alarm alarm = Alarm.getAlarmWithSeverity(severity);

		// Notify the UI
		context.sendBroadcast(IntentReceiver.buildBroadcastIntent(IntentEvents.ReceivedNotification));

		// No sound or vibration during silent time.
		boolean isSilentTime = SilentTime.matches(Calendar.getInstance(), alarm);
		if (isSilentTime) {
			com.bralador.ams.notifier.log.Log.v("AMS_NOTIFIER", "Silent time.");
		} else {
			try {

				// Sound and vibration
				boolean isMuted = Settings.getSettingBoolean(Setting.mute, "false");
				boolean doVibrate = Settings.getSettingBoolean(Setting.vibrate, "true");
				if (isMuted) {
					com.bralador.ams.notifier.log.Log.v("AMS_NOTIFIER", "Not silent time, but mute is on.");
				} else {
					// The index is always 1, so repeated messages do not restart a running sound.
					// During a call the sound plays once instead of looping.
					NotificationHandler.playNotificationSound(NotifierApplication.getAppContext(),
						Settings.getSettingInt(Setting.volume, 100),
						1,
						!NotifierApplication.inCall);
				}
				if (doVibrate) {
					// During a call the vibration runs once and posts no stopper, because vibrate
					// posts one only when repeating.
					NotificationHandler.vibrate(!NotifierApplication.inCall);
				}
			} catch (Exception e) {
				com.bralador.ams.notifier.log.Log.e("AMS_NOTIFIER", "Failed to update notification: ", e);
			}
		}

		// Outside silent time the popup always shows. During silent time it shows only when
		// hidesilentnotifications is false, its default.
		boolean doShowPopup = !isSilentTime || !Settings.getSettingBoolean(Setting.hidesilentnotifications, "false");
		if (doShowPopup) {
			// Concatenating with "" turns a null message into the text "null" rather than passing
			// null.
			String ticker = msg+"";

			NotificationHandler.showNotification(ticker);
		}
	}
}
