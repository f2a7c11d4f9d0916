/*
 * Runs the notifier's settings screen. Checkboxes write their boolean settings as soon as they
 * change. The mute image and the silent-mode image toggle shared state, and the volume bar plays a
 * test sound at the chosen level. Two time pickers edit a silent window stored as minutes from
 * midnight. update() saves mode, window and volume, then redraws through updateOptions(). onResume
 * loads the stored values, onPause saves and finishes the activity, and onStart and onStop bind
 * and unbind NotificationService.
 */
package com.bralador.ams.notifier.gui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.log.Log;
import com.bralador.ams.notifier.notification.NotificationHandler;
import com.bralador.ams.notifier.service.NotificationService;
import com.bralador.ams.notifier.service.NotificationServiceConnection;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.settings.SilentTime;

/**
 * The activity is its own seek bar listener, so volume changes arrive in onProgressChanged below.
 */
public class SettingsActivity extends Activity implements SeekBar.OnSeekBarChangeListener
{
	ImageView muteImage;
	SeekBar volumeBar;
	CheckBox vibrateCheck;
	CheckBox persistentCheck;
	CheckBox silentNotificationsOffCheck;
	/**
	 * Mirrors the mute setting; updateOptions rereads it, and TestSoundPlayer.run checks it before
	 * playing.
	 */
	boolean muteOn = false;
	TestSoundPlayer testSoundPlayer = new TestSoundPlayer();
	private ImageView silentImage;
	/**
	 * Kept in step with mode by updateOptions: NeverSilent for mode 0 and Normal for mode 1.
	 */
	private SilentStates soundState = SilentStates.Normal;
	/**
	 * Minutes since midnight, so 22:30 is stored as 22 * 60 + 30 = 1350.
	 */
	private int toMinutesFromMidnight = 0;
	private int fromMinutesFromMidnight = 0;
	/**
	 * Mode 0 shows "Never silent" and mode 1 shows the editable from-to window; any other value
	 * leaves the texts as they were.
	 */
	private int mode = 0;
	CheckBox everythingOffCheck;
	private final NotificationServiceConnection notificationServiceConnection = new NotificationServiceConnection();
	/**
	 * When true, the next onProgressChanged call is swallowed instead of playing a test sound.
	 */
	private boolean firstRun;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		try {
			// Set before any view is wired so that the setProgress call in updateOptions during
			// creation plays no sound.
			this.firstRun = true;
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.settings);
			this.muteImage = findViewById(R.id.option);
			this.muteImage.setVisibility(View.INVISIBLE);
			this.volumeBar = findViewById(R.id.volumebar);
			// Stays disabled until updateOptions enables it, which happens only when mute is off.
			this.volumeBar.setEnabled(false);
			this.volumeBar.setOnSeekBarChangeListener(this);
			this.vibrateCheck = findViewById(R.id.vibratecheck);
			this.vibrateCheck.setChecked(Settings.getSettingBoolean(Settings.Setting.vibrate, "true"));
			this.vibrateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
				{
					Settings.setSetting(Settings.Setting.vibrate, isChecked);
					// Turning vibration on gives an immediate vibration as a preview; turning it
					// off does nothing more than store the setting.
					if (isChecked) {
						SettingsActivity.this.testSoundPlayer.vibrate();
					}

				}
			});

			this.persistentCheck = findViewById(R.id.persistentcheck);
			this.persistentCheck.setChecked(Settings.getSettingBoolean(Settings.Setting.persistantSound, "true"));
			this.persistentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
				{
					Settings.setSetting(Settings.Setting.persistantSound, isChecked);
				}
			});

			this.muteImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					// Flips mute, persists it, and redraws; updateOptions then reads the same
					// value back from Settings.
					SettingsActivity.this.muteOn = !SettingsActivity.this.muteOn;
					Settings.setSetting(Settings.Setting.mute, SettingsActivity.this.muteOn);
					update();
				}

			});

			this.silentImage = findViewById(R.id.option2image);
			this.silentImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					try {
						// Toggles between the two modes: Normal becomes NeverSilent (mode 0) and
						// NeverSilent becomes Normal (mode 1); update() then saves the new mode.
						switch (SettingsActivity.this.soundState) {
							case Normal:
								SettingsActivity.this.soundState = SilentStates.NeverSilent;
								SettingsActivity.this.mode = 0;
								break;
							case NeverSilent:
								SettingsActivity.this.soundState = SilentStates.Normal;
								SettingsActivity.this.mode = 1;
								break;
						}
						update();
					} catch (final Exception exception) {
						Log.e("VMS", "onClick exception: " + exception);
					}
				}

			});
			// First draw happens here, while mode still holds its initial 0, so "Never silent"
			// shows until onResume loads the stored mode.
			updateOptions();
			this.everythingOffCheck = findViewById(R.id.everythinoffcheck);
			this.everythingOffCheck.setChecked(Settings.getSettingBoolean(Settings.Setting.notifications, "true"));
			this.everythingOffCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
				{
					Settings.setSetting(Settings.Setting.notifications, isChecked);
					// With notifications off, the dismiss and silent-settings sections are hidden
					// rather than disabled.
					findViewById(R.id.dismissdialoglayout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
					findViewById(R.id.silentsettingsdialoglayout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});

			this.silentNotificationsOffCheck = findViewById(R.id.hidesilentnotificationcheck);
			this.silentNotificationsOffCheck.setChecked(Settings.getSettingBoolean(Settings.Setting.hidesilentnotifications, "false"));
			this.silentNotificationsOffCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
				{
					Settings.setSetting(Settings.Setting.hidesilentnotifications, isChecked);
				}
			});
		} catch (final Exception exception) {
			// Any failure during setup is only logged, so the screen may stay up with some views
			// left unwired.
			Log.e("VMS", "Exception in SilentSettings start: " + exception);
		}
	}

	public enum SilentStates
	{
		NeverSilent, AlwaysSilent, Normal
	}

	private void save()
	{
		// Pushes the window and mode to SilentTime, and the volume last held by testSoundPlayer to
		// Settings.
		SilentTime.setMode(this.mode);
		SilentTime.setStartMinute(this.fromMinutesFromMidnight);
		SilentTime.setEndMinute(this.toMinutesFromMidnight);
		Settings.setSetting(Settings.Setting.volume, this.testSoundPlayer.volume);
		Log.i("AMS_NOTIFIER", "Saved settings mode:" + this.mode + " from:" + this.fromMinutesFromMidnight + " to:" + this.toMinutesFromMidnight);
	}

	private void load()
	{
		// Volume is not loaded here; updateOptions reads it straight from Settings.
		this.mode = SilentTime.getMode();
		this.toMinutesFromMidnight = SilentTime.getEndMinute();
		this.fromMinutesFromMidnight = SilentTime.getStartMinute();
	}

	private void editToTime()
	{
		final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				update();
			}

		};

		final TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(final TimePicker timePicker, final int hour, final int minute)
			{
				// A pick of 7:05 is stored as 5 + 7 * 60 = 425.
				SettingsActivity.this.toMinutesFromMidnight = minute + hour * 60;
				update();
			}
		};
		// Splits the stored value back into the picker's fields, so 425 opens at 7:05; the final
		// true selects the 24-hour view.
		final int hour = this.toMinutesFromMidnight / 60;
		final int minute = this.toMinutesFromMidnight % 60;
		final TimePickerDialog timePickerDialog = new TimePickerDialog(this, callBack, hour, minute, true);
		// The dismiss listener runs on cancel too, so update() saves and redraws even when no time
		// was set.
		timePickerDialog.setOnDismissListener(dismissListener);
		timePickerDialog.show();
	}

	private void editFromTime()
	{
		final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				update();
			}
		};

		final TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(final TimePicker timePicker, final int hour, final int minute)
			{
				SettingsActivity.this.fromMinutesFromMidnight = minute + hour * 60;
				update();
			}
		};
		final int hour = this.fromMinutesFromMidnight / 60;
		final int minute = this.fromMinutesFromMidnight % 60;
		final TimePickerDialog timePickerDialog = new TimePickerDialog(this, callBack, hour, minute, true);
		timePickerDialog.setOnDismissListener(dismissListener);
		timePickerDialog.show();
	}

	public void update()
	{
		// Saving first matters because updateOptions reads volume and mute back from Settings.
		save();
		updateOptions();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.w("AMS_NOTIFIER", "START SETTING GUI");
		final Intent intent = new Intent(this, NotificationService.class);
		// BIND_AUTO_CREATE starts the service if it is not running while this screen is bound.
		bindService(intent, this.notificationServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// unbindService throws IllegalArgumentException for a connection that is not bound, hence
		// the isBound check.
		if (this.notificationServiceConnection.isBound) {
			unbindService(this.notificationServiceConnection);
		}
	}

	@Override
	public void onResume()
	{
		NotifierApplication.onResume(this.getClass().getSimpleName());
		super.onResume();
		// Restores the stored mode and window before redrawing, overwriting whatever onCreate
		// drew.
		load();
		updateOptions();
	}

	@Override
	public void onPause()
	{
		NotifierApplication.onPause(this.getClass().getSimpleName());
		// Saves before finish(), so leaving the screen in any way commits the edits and closes it;
		// the next visit runs onCreate again.
		update();
		super.onPause();
		finish();
	}

	private void updateOptions()
	{
		try {
			this.muteOn = Settings.getSettingBoolean(Settings.Setting.mute, "false");
			this.muteImage.setVisibility(View.VISIBLE);
			this.muteImage.setImageResource(this.muteOn ? R.drawable.noalarms_white : R.drawable.soundon_white);
			this.muteImage.invalidate();
			// A missing volume setting falls back to 100.
			final int vol = Settings.getSettingInt(Settings.Setting.volume, 100);
			this.volumeBar.setEnabled(!this.muteOn);
			this.volumeBar.setProgress(vol);
			// An unchanged progress fires no callback, so the skip ends here in any case.
			this.firstRun = false;
			// Keeps the player's volume equal to the stored one, so a save() before any slider
			// move writes back the same value.
			this.testSoundPlayer.volume = vol;
			final TextView newOptionFrom = findViewById(R.id.option2from);
			final TextView newOptionTo = findViewById(R.id.option2to);
			final TextView newOptionTwoDash = findViewById(R.id.option2dash);

			final boolean on = Settings.getSettingBoolean(Settings.Setting.notifications, "true");
			findViewById(R.id.dismissdialoglayout).setVisibility(on ? View.VISIBLE : View.GONE);
			findViewById(R.id.silentsettingsdialoglayout).setVisibility(on ? View.VISIBLE : View.GONE);
			// The silent-notification option only makes sense with a window, so it appears in mode
			// 1 only.
			findViewById(R.id.silentsettingsnotificationlayout).setVisibility(this.mode == 1 ? View.VISIBLE : View.GONE);

			if (this.mode == 0) {
				this.soundState = SilentStates.NeverSilent;
				this.silentImage.setImageResource(R.drawable.soundon_white);

				newOptionFrom.setText("Never silent");
				newOptionFrom.setTextColor(Color.BLACK);
				newOptionFrom.setTextSize(22);
				// The "Never silent" label is disabled, though no click listener is removed here.
				newOptionFrom.setEnabled(false);
				newOptionFrom.setVisibility(View.VISIBLE);
				newOptionTo.setVisibility(View.GONE);
				newOptionTwoDash.setVisibility(View.GONE);
			} else if (this.mode == 1) {
				this.soundState = SilentStates.Normal;
				this.silentImage.setImageResource(R.drawable.noalarms_white);
				newOptionFrom.setTextSize(26);
				newOptionFrom.setEnabled(true);
				newOptionTo.setEnabled(true);
				newOptionFrom.setVisibility(View.VISIBLE);
				newOptionTo.setVisibility(View.VISIBLE);
				newOptionTwoDash.setVisibility(View.VISIBLE);
				newOptionFrom.setTextColor(Color.BLACK);
				newOptionTo.setTextColor(Color.BLACK);
				newOptionFrom.setText(getFrom());
				newOptionTo.setText(getTo());

				// Listeners are attached again on every mode 1 redraw, replacing the previous ones
				// on the same views.
				newOptionFrom.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						editFromTime();
					}
				});

				newOptionTo.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						editToTime();
					}
				});
			}
		} catch (final Exception exception) {
			Log.e("AMS_NOTIFIER", "Exception in SilentSettings: " + exception);
		}
	}

	public String getFrom()
	{
		// Zero-pads both parts, so 425 minutes shows as "07:05".
		return getFromHour() + ":" + getFromMinute();
	}

	public String getFromMinute()
	{
		final int minute = this.fromMinutesFromMidnight % 60;
		return (minute < 10 ? "0" : "") + minute;
	}

	public String getToMinute()
	{
		final int minute = this.toMinutesFromMidnight % 60;
		return (minute < 10 ? "0" : "") + minute;
	}

	public String getFromHour()
	{
		final int hour = this.fromMinutesFromMidnight / 60;
		return (hour < 10 ? "0" : "") + hour;
	}

	public String getToHour()
	{
		final int hour = this.toMinutesFromMidnight / 60;
		return (hour < 10 ? "0" : "") + hour;
	}

	public String getTo()
	{
		return getToHour() + ":" + getToMinute();
	}

	/**
	 * Delays and repeats the test sound. play() reschedules run() 100 ms ahead, so a fast slider
	 * drag cancels the pending runs and only the last level plays. The first run plays and reposts
	 * itself for one second later, then clears play. The reposted run finds play false and stops
	 * the feedback. When muted, run plays nothing and posts nothing.
	 */
	private class TestSoundPlayer extends Handler implements Runnable
	{
		/**
		 * Created with the activity on the UI thread, so the delayed runs execute on that thread.
		 */
		private Handler handlerTimer = new Handler();
		public  int     volume       = 100;
		private boolean play         = false;

		public void play(final int vol)
		{
			this.volume = vol;
			// Dropping the pending run is what turns a burst of slider changes into a single
			// sound.
			this.handlerTimer.removeCallbacks(this);
			this.handlerTimer.postDelayed(this, 100);
			this.play = true;
		}

		public void vibrate()
		{
			NotificationHandler.vibrate(false);
		}

		@Override
		public void run()
		{
			try {
				if (this.play) {
					if (!SettingsActivity.this.muteOn) {
						this.handlerTimer.removeCallbacks(this);
						// Queues the follow-up run that ends this sound about a second later.
						this.handlerTimer.postDelayed(this, 1000);
						NotificationHandler.playNotificationSound(SettingsActivity.this, this.volume, -2L, false);
					}
				} else {
					NotificationHandler.stopNotificationFeedback(SettingsActivity.this);
				}
			} catch (final Exception exception) {
				//	do nothing for now
			}
			// Cleared after every run, whether or not it played, so the next run stops the
			// feedback unless play() is called again.
			this.play = false;
		}
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
	{
		// The progress callback from the setProgress in updateOptions during onCreate is skipped,
		// so it does not play a test sound. Later callbacks play at the new level and store it in
		// testSoundPlayer.volume, which save() persists.
		if (this.firstRun) {
			// Consumes the one skipped callback from creation; later changes fall through to
			// play().
			this.firstRun = false;
		} else {
			// play() also stores the level in testSoundPlayer.volume, which the next save()
			// persists.
			this.testSoundPlayer.play(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar)
	{
		//	unused
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar)
	{
		//	unused
	}
}
