/*
 * Drives the push, background-polling, boot, phone-state, remote-log and sound-timer paths under
 * Robolectric, and checks what they leave behind: the posted notification, the shared media player
 * and vibrator, broadcast intents, scheduled alarms and files on the test server. The static
 * helpers shown, sound, vibrator, received and push read or feed that shared state, and
 * NotificationRulesTest imports them, so changing them changes both suites. Tests that need a
 * paired device call pairedWithEnglish first. The tests idle the main looper after each event so
 * that work queued by receivers and services has run before the assertions.
 */
package com.bralador.ams.notifier.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.bralador.ams.notifier.AppHost;
import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.fcm.FireCloudInstanceIDService;
import com.bralador.ams.notifier.fcm.FireCloudMessageReceiver;
import com.bralador.ams.notifier.log.Log;
import com.bralador.ams.notifier.service.NotificationService;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.start.Startup;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Jobs 8 to 14: push alarm, push registration, background polling, boot, calls, swipe, remote log. */
public class NotificationJobsTest extends AppHost {

    /**
     * Returns the notification posted under id 42, or null when none is there. Every notification
     * check in both suites reads this one slot, so a later post replaces what an earlier check
     * saw.
     */
    static Notification shown() {
        NotificationManager manager = (NotificationManager) NotifierApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(42);
    }

    /**
     * Reads NotificationHandler's private static noiseMaker by reflection. The tests treat null as
     * no sound, so stopping the feedback is expected to clear the field, not only pause the
     * player.
     */
    static MediaPlayer sound() {
        return ReflectionHelpers.getStaticField(NotificationHandler.class, "noiseMaker");
    }

    static Vibrator vibrator() {
        return (Vibrator) NotifierApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Counts the broadcasts on the application whose action is IntentEvents' class name, a dot and
     * ReceivedNotification. The count adds up over the whole test, so assertions compare it with
     * the total number of alarms handled so far.
     */
    static long received() {
        String action = IntentEvents.class.getName() + "." + IntentEvents.ReceivedNotification;
        return shadowOf((android.app.Application) NotifierApplication.getAppContext()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).count();
    }

    /**
     * Builds a fresh FireCloudMessageReceiver and hands it a RemoteMessage carrying severity,
     * message and the device id. When id is null the key is left out of the map, which exercises
     * the receiver's missing-id path.
     */
    static void push(String id, String severity, String message) {
        Map<String, String> data = new HashMap<>();
        if (id != null) data.put(FireCloudMessageReceiver.ID, id);
        data.put(FireCloudMessageReceiver.SEVERITY, severity);
        data.put(FireCloudMessageReceiver.MESSAGE, message);
        Robolectric.buildService(FireCloudMessageReceiver.class).create().get()
                .onMessageReceived(new RemoteMessage("farm", "message-1", data));
        // Idling runs the work the receiver posted to the main looper, so the notification and its
        // feedback exist before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushForThisDeviceShowsTheAlarmWithSoundAndVibration() throws Exception {
        pairedWithEnglish();
        // A volume setting of 60 is checked below as a left-channel player volume of 0.6, within
        // 0.001.
        Settings.setSetting(Settings.Setting.volume, 60);
        // The message arrives percent-encoded, and the asserted text shows it decoded, with %20 as
        // a space and %3A as a colon.
        push(Settings.getId(), "FatalError", "Robot%201%3A%20milk%20valve");

        Notification notification = shown();
        assertEquals("AMS alarm", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Robot 1: milk valve", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Startup.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(sound().isPlaying());
        assertTrue(sound().isLooping());
        assertEquals(0.6f, shadowOf(sound()).getLeftVolume(), 0.001f);
        assertTrue(shadowOf(vibrator()).isVibrating());
        // On Android a repeat index of 0 loops the vibration pattern from its start until
        // cancelled, so the alarm keeps vibrating like the looping sound.
        assertEquals(0, shadowOf(vibrator()).getRepeat());
        assertEquals(1, received());

        // Sending the delete intent plays the part of the user swiping the notification away. The
        // idle after it lets the handler stop both the sound and the vibration before the checks.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("swiped away: the sound stops", sound());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void aNewPushTokenIsStoredAndSentToTheServer() throws Exception {
        pairedWithEnglish();
        FireCloudInstanceIDService service = Robolectric.buildService(FireCloudInstanceIDService.class).create().get();
        // This refresh comes before the Firebase instance has a token, so GOOGLE_SVC_EXISTS stays
        // false and the app keeps treating Google services as absent.
        service.onTokenRefresh();
        assertFalse("no token yet", NotifierApplication.GOOGLE_SVC_EXISTS);

        // Once a token exists, the same refresh marks the services present and stores the token as
        // fcmregid. It also sends id, seed and token, which the test then finds as one
        // tab-separated line in devices.txt.
        FirebaseInstanceId.getInstance().setToken("token-9");
        service.onTokenRefresh();
        assertTrue(NotifierApplication.GOOGLE_SVC_EXISTS);
        assertEquals("token-9", Settings.getSetting(Settings.Setting.fcmregid, null));
        String device = Settings.getId() + "\t" + Settings.getSeed() + "\ttoken-9";
        waitFor("the token on the server", () -> serverFile("devices.txt").contains(device));
    }

    @Test
    public void withoutGoogleServicesTheServicePollsInTheBackground() throws Exception {
        pairedWithEnglish();
        // Forcing GOOGLE_SVC_EXISTS to false selects the polling path. With it true, unbinding
        // leaves the service in the background, as NotificationRulesTest checks.
        NotifierApplication.GOOGLE_SVC_EXISTS = false;
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        Intent bind = new Intent(app, NotificationService.class);
        // Binding and then unbinding leaves no client, which moves the service to the foreground
        // and schedules the first poll.
        service.onBind(bind);
        service.onUnbind(bind);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The poll is expected about 15000 ms ahead, with a tolerance of 1000 ms for the time
        // spent between scheduling and this check.
        assertEquals(15000, alarm.triggerAtTime - System.currentTimeMillis(), 1000);

        // Delivering the alarm's own saved intent runs one poll round. START_STICKY asks the
        // system to recreate the service if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1));
        // The newest alarm on the test server ends the background marker at 7. The round is
        // expected to broadcast five notifications and to show Gate 1 last.
        waitFor("the newest five notified", () -> Settings.getSettingInt(Settings.Setting.lastalarmbackground, 0) == 7);
        waitFor("the notifications", () -> received() == 5);
        assertEquals("Gate 1", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("next round scheduled", alarms.peekNextScheduledAlarm());

        // Rebinding cancels the pending poll. Unbinding again reschedules it and re-posts the
        // foreground notification, whose first action carries the stop intent.
        service.onRebind(bind);
        assertNull("a client is bound: no schedule", alarms.peekNextScheduledAlarm());
        service.onUnbind(bind);
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        Intent stop = shadowOf(foreground.actions[0].actionIntent).getSavedIntent();
        // The stop intent returns START_NOT_STICKY, ends the foreground state and leaves no poll
        // scheduled.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootStartsTheNotificationService() {
        // Clearing the earlier started services makes getNextStartedService return the one that
        // the boot broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // Running the started intent through create and startCommand checks that the service calls
        // startForeground with a nonzero id and then leaves the foreground again.
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
        assertTrue("went foreground, as startForegroundService asks", shadowOf(service).getLastForegroundNotificationId() != 0);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theCallStateFollowsThePhone() {
        // The permission is granted before the broadcast so that the receiver may follow the call
        // state, which setCallState on the shadow then drives into NotifierApplication.inCall.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(NotifierApplication.inCall);
        // Ringing after off-hook leaves inCall true, and going idle clears it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue("ringing leaves it", NotifierApplication.inCall);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(NotifierApplication.inCall);
    }

    @Test
    public void remoteLogLinesAreUploadedToTheServer() throws Exception {
        pairedWithEnglish();
        NotifierApplication.REMOTE_LOGGING = true;
        for (int i = 0; i <= 50; i++) Log.e("JOB14", "line " + i + "\tend");
        // Uploads go every 51 lines or on the first line 10 s after the last upload.
        waitFor("the log on the server", () -> {
            // Each poll logs a debug line, so that once 10 s have passed since the last upload the
            // time rule can start another upload.
            Log.d("JOB14", "tick");
            // The server file keeps message text form-encoded, so the tab shows as %09 and the
            // space as +. The fields around it are tab-separated, with the level letter e first.
            return serverFile("log.txt").contains("\te\tline+50%09end\tJOB14");
        });
        for (String line : serverFile("log.txt").split("\n")) {
            // Every uploaded JOB14 line must split into exactly five tab-separated fields, which
            // would fail if a tab inside a message were sent raw.
            if (line.contains("JOB14")) assertEquals(line, 5, line.split("\t").length);
        }
    }

    @Test
    public void theSoundStopsAfterOneMinuteOrTenWithPersistentSound() {
        // A second call with the same index, 1, keeps the existing player instead of starting a
        // new one.
        NotificationHandler.playNotificationSound(app, 100, 1, true);
        MediaPlayer first = sound();
        NotificationHandler.playNotificationSound(app, 100, 1, true);
        assertSame("same index: not played again", first, sound());
        // Before persistantSound is turned off, the sound is still playing after 9 minutes and is
        // stopped and cleared at 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(sound().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(sound());

        // With persistantSound off, the stop timer is one minute. A new call plays again because
        // the earlier stop cleared the player.
        Settings.setSetting(Settings.Setting.persistantSound, false);
        NotificationHandler.playNotificationSound(app, 100, 1, true);
        assertNotNull("played again after the stop", sound());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(sound());
    }
}
