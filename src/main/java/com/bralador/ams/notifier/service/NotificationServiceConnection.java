/*
 * Tracks one client's binding to NotificationService. On connect it unwraps the LocalBinder to
 * keep the service instance and sets isBound; on disconnect only isBound is cleared, so
 * notificationService still holds the last instance.
 */
package com.bralador.ams.notifier.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bralador.ams.notifier.log.Log;

public class NotificationServiceConnection implements ServiceConnection {
    public boolean isBound = false;
    public NotificationService notificationService;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        Log.w("AMS_NOTIFIER", "Service Connected");
        NotificationService.LocalBinder binder = (NotificationService.LocalBinder) service;
        notificationService = binder.getService();
        isBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.w("AMS_NOTIFIER", "Service Disconnected");
        isBound = false;
    }
}
