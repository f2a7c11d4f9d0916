/*
 * Keeps an ongoing notification and a chain of wake-up alarms running while no client is bound, so
 * alarms keep being fetched in the background. When the last client unbinds outside a
 * configuration change, onUnbind reads the notifications setting and either goes foreground and
 * arms an alarm, or leaves the foreground. Each alarm starts the service through
 * scheduledPendingIntent, and onStartCommand then runs GetAlarmsWorker once, refreshes the
 * notification text and arms the next one-shot alarm UPDATE_INTERVAL_SECONDS later. Binding or
 * rebinding cancels the chain, and the notification's Stop action leaves the foreground and
 * cancels it too. isScheduled and isStartedForeground gate these paths, and
 * NotifierApplication.GOOGLE_SVC_EXISTS turns off both foreground and scheduling.
 */
package com.bralador.ams.notifier.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.gui.GetAlarmsWorker;
import com.bralador.ams.notifier.log.Log;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.start.Startup;
import com.bralador.android.tool.DateTime;

import java.util.Date;

public class NotificationService extends Service  {
    private static final String PACKAGE_NAME = "com.bralador.ams.notifier.periodicservice";
    /**
     * Extra key read in onStartCommand: true comes from the notification's Stop action and means
     * shut down, false marks starts made by the alarm.
     */
    private static final String EXTRA_STOP_SERVICE_AND_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";
    /**
     * startForeground and notify share this id, so each update replaces the same notification
     * instead of adding one.
     */
    private static final int NOTIFICATION_ID = 12345678;
    /**
     * Delay between chained alarms; setSchedule turns it into milliseconds with
     * DateTime.MilliSecPerSecond.
     */
    public static final int UPDATE_INTERVAL_SECONDS = 15;

    /**
     * Set by a configuration change so that the unbind it causes does not toggle foreground; bind
     * and rebind clear it.
     */
    private boolean mChangingConfiguration = false;
    private final IBinder mBinder = new LocalBinder();
    /**
     * True only after localStartForeGround has called startForeground; localStopForeGround clears
     * it.
     */
    private boolean isStartedForeground = false;
    private NotificationManager notificationManager;
    /**
     * True from setSchedule until cancelSchedule. An alarm start only does work when this and
     * isStartedForeground are both true.
     */
    private boolean isScheduled = false;
    private PendingIntent scheduledPendingIntent;
    private PendingIntent activityPendingIntent;
    private PendingIntent servicePendingIntent;
    /**
     * Built once and reused, so later updates change only the text and timestamp.
     */
    private NotificationCompat.Builder notificationBuilder;
    private static final String CHANNEL_ID = "forground-notification-channel";
    /**
     * Cached from settings in onUnbind; localStartForeGround also refuses to go foreground while
     * it is true.
     */
    private boolean notificationsDisabledByUser = false;

    public NotificationService() {
    }

    @Override
    public void onCreate() {
        Log.d("AMS_NOTIFIER", "Service CREATED ");
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("AMS_NOTIFIER", "Creating notification channel");
            // IMPORTANCE_LOW with badge and vibration off keeps the ongoing notification quiet on
            // API 26+.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Extras do not tell PendingIntents apart, so request code 3 keeps this alarm intent
        // separate from the Stop intent (code 1) that targets the same service.
        Intent scheduleIntent = new Intent(this, NotificationService.class);
        scheduleIntent.putExtra(EXTRA_STOP_SERVICE_AND_NOTIFICATION, false);
        scheduledPendingIntent = PendingIntent.getService(this, 3, scheduleIntent, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        boolean stopService = intent != null && intent.getBooleanExtra(EXTRA_STOP_SERVICE_AND_NOTIFICATION, false);
        Log.d("AMS_NOTIFIER", "Service STARTED " + (stopService ? "to be stopped #" : "by schedule #") + startId);

        if (stopService) {
            localStopForeGround();
            return START_NOT_STICKY;
        }
        // Alarm-driven path: fetch once, show the time of the update, then re-arm, because each
        // alarm fires only once.
        if (isScheduled && isStartedForeground) {
            new GetAlarmsWorker().startOnce(this);
            updateNotification();
            setSchedule();
            return START_STICKY;
        } else {
            Log.d("AMS_NOTIFIFER", "Service should not run as foreground");
            // AutoStart's startForegroundService at boot must reach startForeground, even to
            // leave the foreground at once.
            if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                startForeground(NOTIFICATION_ID, getNotification(null));
                localStopForeGround();
            }
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("AMS_NOTIFIER", "Service onTaskRemoved");
        // Only logs; no restart is scheduled here.
        if (isStartedForeground) {
            Log.i("AMS_NOTIFIER", "Setting restart schedule");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isStartedForeground) {
            Log.i("AMS_NOTIFIER", "Setting restart schedule");
        }
    }

    private void updateNotification() {
        // The locale-formatted current time becomes the text "Updated <time>".
        Notification notification = getNotification(new Date().toLocaleString());
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        mChangingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("AMS_NOTIFIER", "Service BIND");
        mChangingConfiguration = false;
        // No background updates run while a client is bound; the chain resumes only from onUnbind.
        cancelSchedule();
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d("AMS_NOTIFIER", "Service REBIND");
        mChangingConfiguration = false;
        cancelSchedule();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        android.util.Log.i("AMS_NOTIFIER", "Last client unbound from service");
        if (!mChangingConfiguration) {
            // The default "true" means notifications count as enabled unless the setting is stored
            // as false.
            notificationsDisabledByUser = !Settings.getSettingBoolean(Settings.Setting.notifications, "true");
            if (notificationsDisabledByUser) {
                localStopForeGround();
                Log.i("AMS_NOTIFIER", "Not starting foreground service, notifications are disabled in settings");
            } else {
                localStartForeGround();
                setSchedule();
            }
        }
        return true;
    }

    private void localStartForeGround() {
        // Either condition keeps the service in the background, and isStartedForeground is left as
        // it was.
        if (NotifierApplication.GOOGLE_SVC_EXISTS || notificationsDisabledByUser) {
            Log.i("AMS_NOTIFIER", "NOT MAKING SERVICE FOREGROUND userDisabled:" + notificationsDisabledByUser + " isForeground:" + isStartedForeground);
        }
        else {
            Log.e("AMS_NOTIFIER", "Making service foreground");
            Notification notification = getNotification(null);
            startForeground(NOTIFICATION_ID, notification);
            notificationManager.notify(NOTIFICATION_ID, notification);
            isStartedForeground = true;
        }
    }

    private void localStopForeGround() {
        // true also removes the notification, and cancelling the schedule stops the alarm chain.
        stopForeground(true);
        cancelSchedule();
        isStartedForeground = false;
    }

    private void setSchedule() {
        if (NotifierApplication.GOOGLE_SVC_EXISTS) {
            Log.d("AMS_NOTIFIER", "Google svc exists");
            return;
        }

        AlarmManager alarmService = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        long time = System.currentTimeMillis() + (UPDATE_INTERVAL_SECONDS * DateTime.MilliSecPerSecond);
        // Set before arming, so a later cancelSchedule cancels this alarm.
        isScheduled = true;
        Log.d("AMS_NOTIFIER", "Service setting SCHEDULE " + new Date(time).toLocaleString());
        // On API 23+ setExactAndAllowWhileIdle lets the alarm fire in Doze, and like the other
        // branches it fires once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("AMS_NOTIFIER", "Service setting SCHEDULE setExactAndAllowWhileIdle");
            alarmService.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, scheduledPendingIntent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.d("AMS_NOTIFIER", "Service setting SCHEDULE setExact");
                alarmService.setExact(AlarmManager.RTC_WAKEUP, time, scheduledPendingIntent);
            } else {
                Log.d("AMS_NOTIFIER", "Service setting SCHEDULE set");
                alarmService.set(AlarmManager.RTC_WAKEUP, time, scheduledPendingIntent);
            }
        }
    }

    private void cancelSchedule() {
        // The guard skips the AlarmManager call when nothing is armed; the flag is cleared before
        // cancelling.
        if (isScheduled) {
            Log.d("AMS_NOTIFIER", "Service CANCEL SCHEDULE");
            AlarmManager alarmService = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            isScheduled = false;
            alarmService.cancel(scheduledPendingIntent);
        }
    }

    /**
     * Creates the Stop and open-activity PendingIntents on the first call. msg only changes the
     * text once the builder exists, and null or empty leaves the text as it was.
     */
    private Notification getNotification(String msg) {
        if (servicePendingIntent == null) {
            Intent intent = new Intent(this, NotificationService.class);
            intent.putExtra(EXTRA_STOP_SERVICE_AND_NOTIFICATION, true);
            servicePendingIntent = PendingIntent.getService(this, 1, intent, 0);
        }

        if (activityPendingIntent == null) {
            Intent activityIntent = new Intent(this, Startup.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activityPendingIntent = PendingIntent.getActivity(this, 2, activityIntent, 0);
        }

        // On the first call msg is ignored and the text reads "Just started".
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Notification service")
                    .setContentText("Just started")
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.alert)
                    .setVibrate(new long[]{0})
                    .setContentIntent(activityPendingIntent)
                    .addAction(R.drawable.alert, "Stop", servicePendingIntent)
                    .setWhen(System.currentTimeMillis());
        } else if (msg != null && msg.length() > 0) {
            notificationBuilder
                    .setContentText("Updated " + msg)
                    .setWhen(System.currentTimeMillis());
        }
        return notificationBuilder.build();
    }

    /**
     * Hands bound clients in the same process a direct reference to this service.
     */
    public class LocalBinder extends Binder {
         public NotificationService getService() {
            return NotificationService.this;
        }
    }
}
