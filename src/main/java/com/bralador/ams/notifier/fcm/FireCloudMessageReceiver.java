/*
 * Receives Firebase data messages, reads an id, a severity and a URL-decoded text from their data
 * map, and hands them to a static check that decides whether to show them. That check runs only
 * while the notifications setting is true. When the message id differs from this device's stored
 * id, it reports the received id to the server and drops the message unless that id is missing or
 * "-42". Messages that pass go to NotificationHandler, with the receiver as context.
 */
package com.bralador.ams.notifier.fcm;

import android.content.Context;

import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.log.Log;
import com.bralador.ams.notifier.net.ServerCall;
import com.bralador.ams.notifier.net.URLBuilderVcAlarm;
import com.bralador.ams.notifier.notification.NotificationHandler;
import com.bralador.ams.notifier.settings.Settings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.Map;

public class FireCloudMessageReceiver extends FirebaseMessagingService {

    public static final String ID = "id";
    public static final String SEVERITY = "severity";
    public static final String MESSAGE = "message";
    public static final String TITLE = "title";

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Defaults are kept for whatever could not be parsed
        String id = "0", severity = "UserNotification", payload = "ms";

        try {
            Map<String, String> map = message.getData();
            Log.d("AMS_NOTIFIER", "FireCloudMessageReceiver.onMessageReceived [" + message.getTo() + "] [" + message.getMessageId() + "] [" + map + "]");

            // Each lookup overwrites its default, so a key absent from the map gives a null id or
            // severity rather than "0" or "UserNotification".
            id = map.get(ID);
            severity = map.get(SEVERITY);

            payload = map.get(MESSAGE);
            // A missing text becomes "AMS device"; a present one is URL-decoded with the platform
            // default charset.
            payload = payload != null ? URLDecoder.decode(payload) : "AMS device";

        } catch (Exception e) {
            Log.e("AMS_NOTIFIER", "Failed to parse notification", e);
        }

        handleMessage(this, severity, id, payload);

    }

    private static void handleMessage(Context context, String severityStr, String id, String payload) {
        if (Settings.getSettingBoolean(Settings.Setting.notifications, "true")) {
            try {
                String myID = Settings.getId();
                // A null message id also fails this test. A null stored id throws here, and the
                // catch below lets the message through.
                if (!myID.equals(id)) {
                    String mySeed = Settings.getSeed();
                    new ServerCall(URLBuilderVcAlarm.getGotBadGCMURL(myID, mySeed, id), false, IntentEvents.GcmRegisterResult, 20);
                    Log.e("AMS_NOTIFIER", "Got FCM for id:[" + id + "] expected id:[" + myID + "]");

                    // Only a missing id or the "-42" id is still shown
                    if (id != null && !id.equals("-42"))
                        return;
                }
            } catch (Exception e) {
                Log.e("AMS_NOTIFIER", "Exception while checking ID in FCM", e);
            }

            NotificationHandler.handleMessage(context, severityStr, payload);
        } else
            Log.i("AMS_NOTIFIER", "Notifications are disabled in settings");
    }

}
