package com.bralador.ams.notifier.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralador.ams.notifier.log.Log;

/**
 * Receiver that starts NotificationService. startForegroundService exists only from API 26.
 */
public class AutoStart extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AMS_NOTIFIFER", "AUTO STARTED");
            context.startForegroundService(new Intent(context, NotificationService.class));
        }
    }
