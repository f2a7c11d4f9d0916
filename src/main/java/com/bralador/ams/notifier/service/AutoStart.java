package com.bralador.ams.notifier.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralador.ams.notifier.log.Log;

/**
 * Receiver that starts NotificationService, which goes foreground for the boot action as
 * startForegroundService requires. startForegroundService exists only from API 26, the app's
 * minSdkVersion.
 */
public class AutoStart extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AMS_NOTIFIFER", "AUTO STARTED");
            context.startForegroundService(new Intent(context, NotificationService.class).setAction(intent.getAction()));
        }
    }
