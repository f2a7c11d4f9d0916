/*
 * Checks the rules that decide whether and how an alarm is shown: SilentTime's window, the
 * device-id check on pushes, sound, vibration and call handling in NotificationHandler, when
 * NotificationService goes to the foreground, and where GetAlarmsWorker starts polling. It reuses
 * NotificationJobsTest's helpers, so its assertions read the notification at id 42, the shared
 * player field and the running count of ReceivedNotification broadcasts. Settings changed inside a
 * test stay for the rest of that test, so later steps build on earlier ones: for example, mute is
 * set after silent time has been turned off.
 */
package com.bralador.ams.notifier.notification;

import static com.bralador.ams.notifier.notification.NotificationJobsTest.push;
import static com.bralador.ams.notifier.notification.NotificationJobsTest.received;
import static com.bralador.ams.notifier.notification.NotificationJobsTest.shown;
import static com.bralador.ams.notifier.notification.NotificationJobsTest.sound;
import static com.bralador.ams.notifier.notification.NotificationJobsTest.vibrator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.bralador.ams.notifier.AppHost;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.alarm.Alarm;
import com.bralador.ams.notifier.gui.GetAlarmsWorker;
import com.bralador.ams.notifier.service.NotificationService;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.settings.SilentTime;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Calendar;

/** Silent time, the push id check, sound and vibration rules, the service's paths, background polling. */
public class NotificationRulesTest extends AppHost {

    /**
     * Builds a Calendar for today at the given hour and minute, with seconds left as they are now.
     * It then asks SilentTime whether an alarm of that severity would be silenced at that time.
     */
    private static boolean silentAt(int hour, int minute, Alarm.EnumSeverity severity) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return SilentTime.matches(at, Alarm.getAlarmWithSeverity(severity));
    }

    @Test
    public void silentTimeHasExclusiveBoundsSpansMidnightAndNeverSilencesFatalErrors() {
        // A start of 22:00 (minute 1320) and an end of 06:00 (minute 360) form a window that wraps
        // past midnight. Matching stays off until setMode(1), so the first check is false even
        // inside the window.
        SilentTime.setStartMinute(22 * 60);
        SilentTime.setEndMinute(6 * 60);
        assertFalse("mode off", silentAt(23, 0, Alarm.EnumSeverity.UserNotification));
        SilentTime.setMode(1);
        // The bounds are exclusive: 23:00 and 05:59 are inside, while 22:00 and 06:00 are outside.
        assertTrue(silentAt(23, 0, Alarm.EnumSeverity.UserNotification));
        assertTrue(silentAt(5, 59, Alarm.EnumSeverity.UserNotification));
        assertFalse(silentAt(22, 0, Alarm.EnumSeverity.UserNotification));
        assertFalse(silentAt(6, 0, Alarm.EnumSeverity.UserNotification));
        assertFalse(silentAt(12, 0, Alarm.EnumSeverity.UserNotification));
        // A FatalError at 23:00 is not silenced, even though 23:00 is inside the window.
        assertFalse(silentAt(23, 0, Alarm.EnumSeverity.FatalError));
        // A window from 60 to 120 that does not wrap covers 01:30 but not 02:30. Equal start and
        // end (60 and 60) silence nothing.
        SilentTime.setStartMinute(60);
        SilentTime.setEndMinute(120);
        assertTrue(silentAt(1, 30, Alarm.EnumSeverity.UserNotification));
        assertFalse(silentAt(2, 30, Alarm.EnumSeverity.UserNotification));
        SilentTime.setEndMinute(60);
        assertFalse("equal bounds", silentAt(1, 0, Alarm.EnumSeverity.UserNotification));
    }

    /**
     * Opens a silent window from an hour before now to an hour after. At 10:00 (minute 600) the
     * start is (600 + 1380) % 1440 = 540 and the end is 660. The modulo keeps both values in 0 to
     * 1439 near midnight.
     */
    private static void silentNow() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        SilentTime.setMode(1);
        SilentTime.setStartMinute((minute + 1380) % 1440);
        SilentTime.setEndMinute((minute + 60) % 1440);
    }

    @Test
    public void silentTimeMuteVibrateAndCallsShapeTheFeedback() {
        silentNow();
        // A UserNotification inside the window is still posted, but with no sound and no
        // vibration.
        NotificationHandler.handleMessage(app, "UserNotification", "quiet");
        assertNull("silent: no sound", sound());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertEquals("quiet", shown().extras.getCharSequence("android.text").toString());

        // An unknown severity name is handled as FatalError, which silent time never mutes. The
        // feedback is stopped afterwards so the next step starts quiet.
        NotificationHandler.handleMessage(app, "NoSuchSeverity", "fatal");
        assertTrue("unknown severity is FatalError: never silent", sound().isPlaying());
        NotificationHandler.stopNotificationFeedback(app);

        // With hidesilentnotifications on, a silenced alarm is not posted at all, so the slot
        // still shows the previous text.
        Settings.setSetting(Settings.Setting.hidesilentnotifications, true);
        NotificationHandler.handleMessage(app, "UserNotification", "hidden");
        assertEquals("fatal", shown().extras.getCharSequence("android.text").toString());

        SilentTime.setMode(0);
        // Mute stops only the sound. The vibration runs on until the 10-minute stop timer, the
        // same timer the sound uses.
        Settings.setSetting(Settings.Setting.mute, true);
        NotificationHandler.handleMessage(app, "UserNotification", "muted");
        assertNull("mute stops the sound", sound());
        assertTrue("but not the vibration", shadowOf(vibrator()).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse("the vibration has the sound's stopper", shadowOf(vibrator()).isVibrating());

        Settings.setSetting(Settings.Setting.mute, false);
        Settings.setSetting(Settings.Setting.vibrate, false);
        // During a call the sound plays once instead of looping, and with vibrate off the vibrator
        // stays still.
        NotifierApplication.inCall = true;
        NotificationHandler.handleMessage(app, "UserNotification", "in a call");
        assertTrue(sound().isPlaying());
        assertFalse("once during a call", sound().isLooping());
        assertFalse(shadowOf(vibrator()).isVibrating());
        Settings.setSetting(Settings.Setting.vibrate, true);
        NotificationHandler.stopNotificationFeedback(app);
        // With vibrate back on, a call gives a single vibration: a repeat of -1 means the pattern
        // does not loop.
        NotificationHandler.handleMessage(app, "UserNotification", "in a call");
        assertEquals(-1, shadowOf(vibrator()).getRepeat());
    }

    @Test
    public void aPushForAnotherDeviceIsReportedAndShownOnlyWithoutAnIdOrMinus42() throws Exception {
        pairedWithEnglish();
        // A push naming another id is not shown. The server records it in badmessages.txt as this
        // device's id and the foreign id, separated by a tab.
        push("other", "FatalError", "not mine");
        assertNull(shown());
        waitFor("the report", () -> serverFile("badmessages.txt").contains(Settings.getId() + "\tother"));
        // Id -42 and a missing id are both shown. With no message text, the notification falls
        // back to AMS device.
        push("-42", "FatalError", "broadcast");
        assertEquals("broadcast", shown().extras.getCharSequence("android.text").toString());
        push(null, "FatalError", null);
        assertEquals("AMS device", shown().extras.getCharSequence("android.text").toString());
        // With notifications off the push is dropped before the broadcast, so the count stays at
        // 2, the pushes for -42 and the missing id.
        Settings.setSetting(Settings.Setting.notifications, false);
        push(Settings.getId(), "FatalError", "off");
        assertEquals("notifications off: nothing", 2, received());
    }

    @Test
    public void theServiceStaysInTheBackgroundWithGoogleServicesOffNotificationsOrAConfigurationChange() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent bind = new Intent(app, NotificationService.class);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // GOOGLE_SVC_EXISTS is true here, so unbinding neither goes to the foreground nor
        // schedules a poll.
        service.onUnbind(bind);
        assertNull("Google services deliver instead", shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        NotifierApplication.GOOGLE_SVC_EXISTS = false;
        // After a configuration change, the next unbind stays in the background even with Google
        // services off.
        service.onConfigurationChanged(new Configuration());
        service.onUnbind(bind);
        assertNull("configuration change", shadowOf(service).getLastForegroundNotification());
        service.onRebind(bind);
        // Notifications off also keeps the service in the background with no poll, and a start
        // with a null intent then returns START_NOT_STICKY.
        Settings.setSetting(Settings.Setting.notifications, false);
        service.onUnbind(bind);
        assertNull("notifications off", shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals("not scheduled: no work", Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void backgroundPollingStartsAfterTheListsMarkerWhenThatIsHigher() throws Exception {
        pairedWithEnglish();
        // A list marker of 5 is higher than the background marker, so polling starts after alarm
        // 5, notifies only alarms 6 and 7, and then stores 7.
        Settings.setSetting(Settings.Setting.lastalarm, 5);
        new GetAlarmsWorker().startOnce(app);
        waitFor("alarms 6 and 7", () -> received() == 2);
        waitFor("the marker", () -> Settings.getSettingInt(Settings.Setting.lastalarmbackground, 0) == 7);
        // Alarm 8 is added on the server. A new worker starts after the background marker 7 and
        // notifies only that alarm, which brings the count to 3.
        raiseAlarm("Robot 8|VmsRobot|1|15|UserNotification||||||||VC1");
        GetAlarmsWorker again = new GetAlarmsWorker();
        again.startOnce(app);
        waitFor("alarm 8", () -> received() == 3);
        assertNotNull(shown());
    }
}
