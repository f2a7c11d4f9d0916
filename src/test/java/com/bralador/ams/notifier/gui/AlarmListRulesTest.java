/*
 * Checks GetAlarmsWorker's handling of poll answers and NotificationList's row rules, calling
 * their private methods and reading their private static fields through ReflectionHelpers. Poll
 * tests pair the phone with the server first and then rewrite or break the server's alarms.txt;
 * list tests feed alarms straight into addAlarm and cleanupAlarmList and read the static alarms
 * list those change. A last test checks that IntentReceiver matches an action given by its short
 * name.
 */
package com.bralador.ams.notifier.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.bralador.ams.notifier.AppHost;
import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.alarm.Alarm;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.android.http.ServerResponse;
import com.bralador.android.messaging.IntentReceiver;
import com.bralador.android.tool.DateTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The poll worker and the list's rules for adding and cleaning up rows. */
public class AlarmListRulesTest extends AppHost {

    /**
     * A worker whose shouldBeRunning is cleared, as freshApp does to the previous one; each test
     * drives its polls itself with FetchAlarms.
     */
    private static GetAlarmsWorker worker() {
        GetAlarmsWorker worker = new GetAlarmsWorker();
        ReflectionHelpers.setField(worker, "shouldBeRunning", false);
        return worker;
    }

    /**
     * responseIsOk is private, so it is called reflectively on the answer text parsed into a
     * ServerResponse.
     */
    private static boolean answered(GetAlarmsWorker worker, String answer) {
        return ReflectionHelpers.callInstanceMethod(worker, "responseIsOk",
                ClassParameter.from(ServerResponse.class, new ServerResponse(answer)));
    }

    @Test
    public void onlyAWholeAnswerWithACountIsAnAnswer() {
        GetAlarmsWorker worker = worker();
        // result=ok alone is not enough: the answer also needs a count line and the closing _EOF_
        // marker that shows it arrived whole.
        assertFalse("no _EOF_", answered(worker, "result=ok\ncount=0\n"));
        assertFalse("no count", answered(worker, "result=ok\n_EOF_\n"));
        assertTrue(answered(worker, "result=ok\ncount=0\n_EOF_\n"));
    }

    @Test
    public void thePollQueuesTheNewest500AndKeepsTheHighestId() throws Exception {
        pairedWithEnglish();
        StringBuilder farm = new StringBuilder();
        // 620 alarm lines for the farm, each major 1, minor 15, UserNotification; the server
        // numbers them, as the asserts below show, so the highest id is 620.
        for (int i = 1; i <= 620; i++) farm.append("Robot ").append(i).append("|VmsRobot|1|15|UserNotification||||||||VC1\n");
        Files.writeString(SERVER_DIR.resolve("alarms.txt"), farm);
        GetAlarmsWorker worker = worker();
        worker.FetchAlarms();
        // One poll queues only the newest 500: 620 − 500 = 120 are dropped, so the first one out
        // is id 121.
        assertEquals(121, worker.getNextAlarm().id);
        // Starts at 1 for the alarm already taken above; the loop counts the rest until the queue
        // returns null.
        int queued = 1;
        while (worker.getNextAlarm() != null) queued++;
        assertEquals(500, queued);
        // lastalarm keeps the highest id, 620, even though 120 lower ids were never queued.
        assertEquals(620, Settings.getSettingInt(Settings.Setting.lastalarm, 0));
        assertEquals(Boolean.TRUE, worker.getConnectionState());
    }

    @Test
    public void anUnknownDeviceAsksForPairingAgain() throws Exception {
        pairedWithEnglish();
        // A seed the server does not match makes the poll fail as an unknown device.
        Settings.setSetting(Settings.Setting.seed, "wrongseed");
        GetAlarmsWorker worker = worker();
        worker.FetchAlarms();
        assertEquals(Boolean.FALSE, worker.getConnectionState());
        // The last broadcast is DeviceLinqMissing, its action being the IntentEvents class name, a
        // dot and the constant's name.
        assertEquals(IntentEvents.class.getName() + ".DeviceLinqMissing",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void theSixthPollWithoutAnAnswerReportsDisconnected() throws Exception {
        pairedWithEnglish();
        // alarms.txt becomes a directory, so polls get no usable answer while the pairing stays
        // valid.
        Files.delete(SERVER_DIR.resolve("alarms.txt"));
        Files.createDirectory(SERVER_DIR.resolve("alarms.txt"));
        GetAlarmsWorker worker = worker();
        for (int poll = 1; poll <= 5; poll++) {
            worker.FetchAlarms();
            // null means no verdict yet, and the first five failed polls keep it so.
            assertNull(worker.getConnectionState());
        }
        // The sixth failure in a row turns the state to FALSE.
        worker.FetchAlarms();
        assertEquals(Boolean.FALSE, worker.getConnectionState());
    }

    /**
     * Major 1, minor 15 alarms with a given id, device, severity and time; the time goes through
     * DateTime.GetUTCDate into the text form the constructor takes.
     */
    private static Alarm alarm(int id, String device, String severity, Date when) {
        return new Alarm("" + id, "15", "1", severity, device, "VmsRobot", "", "", "", "", "", "", "", "VC1",
                DateTime.GetUTCDate(when), "0");
    }

    @Test
    public void rowsAreAddedReplacedConfirmedFilteredAndCleanedUp() {
        NotificationList list = Robolectric.buildActivity(NotificationList.class).create().get();
        ArrayList<Alarm> rows = ReflectionHelpers.getStaticField(NotificationList.class, "alarms");
        Date now = new Date();
        // getTheNoAlarmAlarm is the row an empty list shows; the first real alarm takes its place.
        rows.add(Alarm.getTheNoAlarmAlarm());
        add(list, alarm(5, "R1", "UserNotification", now));
        assertEquals("placeholder removed", 1, rows.size());
        // The same id 5 again: the row is replaced in place, not added.
        add(list, alarm(5, "R2", "FatalError", now));
        assertEquals("same id replaced", "R2", rows.get(0).device);
        // A RecoveryReport ranks below UserNotification and gets no row, yet it sets status 1 on
        // the row of device "R2" although it names "r2", so devices match without regard to case.
        add(list, alarm(6, "r2", "RecoveryReport", now));
        assertEquals("below UserNotification: not shown", 1, rows.size());
        assertEquals("same device confirmed", 1, rows.get(0).status);
        // 73 and 71 hours old, on either side of the 72-hour limit that cleanupAlarmList applies.
        add(list, alarm(7, "R3", "UserNotification", new Date(now.getTime() - 73 * DateTime.MilliSecPerHour)));
        add(list, alarm(8, "R4", "UserNotification", new Date(now.getTime() - 71 * DateTime.MilliSecPerHour)));
        assertEquals(3, rows.size());
        ReflectionHelpers.callInstanceMethod(list, "cleanupAlarmList");
        assertEquals("older than 72 h dropped", 2, rows.size());
        assertTrue(rows.stream().noneMatch(a -> a.id == 7));
        // 50 more rows make 52; cleanup keeps 42, newest first, so ids 149 down to 108 stay while
        // 100 to 107 and the older 5 and 8 are dropped.
        for (int id = 100; id < 150; id++) add(list, alarm(id, "R" + id, "UserNotification", now));
        ReflectionHelpers.callInstanceMethod(list, "cleanupAlarmList");
        assertEquals(42, rows.size());
        assertEquals(149, rows.get(0).id);
        assertEquals(108, rows.get(41).id);
    }

    @Test
    public void aRecreatedListDrawsItsRowsThroughTheNewActivity() {
        // After recreate the adapter must use the new activity as its context, not the one
        // recreate destroyed.
        NotificationList recreated = Robolectric.buildActivity(NotificationList.class).setup().recreate().get();
        assertSame(recreated, ((ArrayAdapter<?>) recreated.getListAdapter()).getContext());
    }

    @Test
    public void aReceiverRegisteredByShortNamesHearsThem() {
        List<IntentEvents> heard = new ArrayList<>();
        IntentReceiver<IntentEvents> receiver = new IntentReceiver<>(app, IntentEvents.class);
        // The true flag, as the test name says, lets the receiver hear each IntentEvents constant
        // by its short name, so the bare action "DownloadedNotifications" reaches the callback as
        // that constant once the main looper runs.
        receiver.registerCallbacks((event, extras) -> heard.add(event), true);
        app.sendBroadcast(new Intent("DownloadedNotifications"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(IntentEvents.DownloadedNotifications), heard);
    }

    private static void add(NotificationList list, Alarm alarm) {
        ReflectionHelpers.callInstanceMethod(list, "addAlarm", ClassParameter.from(Alarm.class, alarm));
    }
}
