/*
 * Polls the alarm server on a daemon thread for alarms after a stored last-alarm id. In looping
 * mode (start), each round queues up to the last 500 returned alarms for getNextAlarm to drain and
 * tracks a connection state. A DownloadedNotifications broadcast goes out when that state changes,
 * alarms arrive or an update was requested, and the round then sleeps; forceUpdate cuts the sleep
 * short. In one-shot mode (startOnce), a single fetch posts up to the last five alarms as
 * notifications and keeps its own last-alarm setting. The worker field stops a second thread from
 * starting and is cleared when run ends.
 */
package com.bralador.ams.notifier.gui;

import android.content.Context;
import android.content.Intent;

import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.alarm.Alarm;
import com.bralador.ams.notifier.alarm.AlarmParameters;
import com.bralador.ams.notifier.log.Log;
import com.bralador.ams.notifier.net.URLBuilderVcAlarm;
import com.bralador.ams.notifier.notification.NotificationHandler;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.android.http.Server;
import com.bralador.android.http.ServerResponse;
import com.bralador.android.messaging.IntentReceiver;
import com.bralador.android.tool.DateTime;
import com.bralador.android.tool.Parse;

import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

public class GetAlarmsWorker implements Runnable {

    /**
     * Filled by the worker thread and drained by getNextAlarm from other threads; the unbounded
     * concurrent queue needs no extra locking.
     */
    private LinkedBlockingQueue<Alarm> alarmQueue = new LinkedBlockingQueue<Alarm>();
    private Context serviceContext;
    private int failCount = 0;
    /**
     * failCount must exceed this, so the sixth failed round in a row, not the fifth, marks the
     * connection as down.
     */
    private int maxFailCount = 5;
    /**
     * Pause after every looping round: ten times DateTime.MilliSecPerSecond.
     */
    private long updateInterval = 10 * DateTime.MilliSecPerSecond;
    private boolean shouldBeRunning = true;
    private boolean runOnce = false;

    private Thread worker;
    /**
     * Stays null until an ok response, a missing-device reply or too many failures sets it.
     */
    private Boolean connectionState = null;
    /**
     * Value from the end of the previous round; null forces a broadcast in the next round.
     */
    private Boolean lastConnectionState = null;
    /**
     * Volatile because other threads set it through requestConnectionStateUpdate while the worker
     * reads and clears it.
     */
    private volatile boolean connectionStateUpdateRequested = false;

    /**
     * Set when id or seed are missing, or when a response reports fail with no alarms. A one-shot
     * fetch clears it only if it got past the credential check.
     */
    public boolean error =false;
    
    /**
     * Returns false while a thread is running. Resetting both states makes the new thread's first
     * round broadcast.
     */
    public synchronized boolean start() {
        if (worker != null)
            return false;
        lastConnectionState = null;
        connectionState = null;
        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.setDaemon(true);
        worker.setName("_GetAlarmsService_");
        worker.start();
        return true;
    }

    /**
     * Keeps normal priority and stores the context used to post notifications. runOnce is never
     * reset, so a later start on this instance also does a single fetch.
     */
    public synchronized boolean startOnce(Context context) {
        if (worker != null)
            return false;
        serviceContext = context;
        runOnce = true;
        worker = new Thread(this);
        worker.setDaemon(true);
        worker.setName("_GetAlarmsService_ONCE_");
        worker.start();
        return true;
    }

    @Override
    public void run() {
        
        Log.d("AMS_NOTIFIER", "GAS Started.");

        try {

            if (runOnce) {
                FetchAlarmsBackground();
            } else {
                // Each FetchAlarms call ends with its own sleep, so this loop does not spin.
                while (shouldBeRunning && NotifierApplication.isActive()) {
                    FetchAlarms();
                }
            }

        } catch (Exception e) {
            Log.v("AMS_NOTIFIER", "Exception in gas:" + e.toString());
        } finally {
            // Clearing worker in finally lets start or startOnce launch a new thread after this
            // one ends, even after an exception.
            worker = null;
        }
        Log.d("AMS_NOTIFIER", "GAS Halted.");
    }

    public void FetchAlarms() {
        // Set only once new alarms have been queued
        boolean connectionStateUpdateAuto = false;

        try {
            long startTime = System.currentTimeMillis();
            String id = Settings.getId();
            String seed = Settings.getSeed();
            // No request is sent without credentials. The return still passes through finally, so
            // the broadcast check and the sleep still run.
            if (id == null || seed == null || id.length() == 0 || seed.length() == 0) {
                error = true;
                return;
            }

            int lastalarm = Settings.getSettingInt(Settings.Setting.lastalarm, 0);
            URL url = URLBuilderVcAlarm.getAlarmServiceURL(id, seed, lastalarm, "");
            
            ServerResponse response = new ServerResponse(Server.Query(url));

            long responseTime = System.currentTimeMillis();
            if (responseIsOk(response)) {
                failCount = 0;
                // A missing or unparsable count becomes -1 and is handled like zero alarms.
                int count = Parse.Integer(response.get("count"), -1);
                Log.d("AMS_NOTIFIER", "GetAlarmsWorker got server response (" + count + ")");
                boolean connected = Parse.Boolean(response.get("connection"));
                if (count > 0) {
                    // For count 1200, first is 700 and indexes 700 to 1199 are queued; for count
                    // 120, first is clamped to 0.
                    int first = count - 500; // only care about last alarms
                    if (first <= 0)
                        first = 0;
                    int maxid = 0;
                    for (int i = first; i < count; i++) {
                        Alarm alarm = getAlarmFromResponse(response, i);
                        alarmQueue.add(alarm);
                        // The saved id is the largest seen, not the last entry's; an unparsable id
                        // counts as 1.
                        int alarmId = Parse.Integer(response.get(AlarmParameters.id.getRestName(i)), 1);
                        if (alarmId > maxid)
                            maxid = alarmId;
                    }
                    // Sent as lastalarm in the next request URL.
                    Settings.setSetting(Settings.Setting.lastalarm, maxid);
                    connectionStateUpdateAuto = true;
                } else {
                    if (response.result == ServerResponse.Result.fail)
                        error = true;
                }
                // Only an ok response takes the connection flag from the server.
                connectionState = connected;
                long endTime = System.currentTimeMillis();
                Log.w("AMS_NOTIFIER", "rec: " + (responseTime - startTime) + " all:" + (endTime - startTime));
            } else {
                // A missing-device reply marks the connection down at once and broadcasts
                // DeviceLinqMissing without counting toward failCount.
                if (deviceIsMissing(response)) {
                    connectionState = false;
                    Log.e("AMS_NOTIFIER", "Get_AlarmsService got device missing response! START QR-CODE SCANNING");
                    Intent i = IntentReceiver.buildBroadcastIntent(IntentEvents.DeviceLinqMissing);
                    NotifierApplication.getAppContext().sendBroadcast(i);
                    connectionStateUpdateAuto = false;
                } else if (++failCount > maxFailCount) {
                    connectionState = false;
                    Log.e("AMS_NOTIFIER", "Get_AlarmsService got no server response! SEND DISCONNECT ");
                    connectionStateUpdateAuto = false;
                } else {
                    Log.e("AMS_NOTIFIER", "Get_AlarmsService got no server response! ");
                    connectionStateUpdateAuto = false;
                }
            }
        } catch (Exception e) {
            Log.e("AMS_NOTIFIER", "EXCEPTION: " + e + " @" + e.getStackTrace()[0]);
        } finally {

            try {
                if (shouldBeRunning) {
                    // Broadcasts on request, on the first round, when the state changed, or when
                    // alarms were queued.
                    if (connectionStateUpdateRequested || lastConnectionState == null || lastConnectionState != connectionState || connectionStateUpdateAuto) {
                        // Cleared before sending, so a request made after this line is kept for
                        // the next round.
                        connectionStateUpdateRequested = false;
                        Intent i = IntentReceiver.buildBroadcastIntent(IntentEvents.DownloadedNotifications);
                        NotifierApplication.getAppContext().sendBroadcast(i);
                    }
                    lastConnectionState = connectionState;

                    // An interrupt from forceUpdate ends this sleep early. The exception is only
                    // logged, so the loop goes straight to the next round.
                    Thread.sleep(updateInterval);
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException)
                    Log.i("AMS_NOTIFIER", "Alarm worker stopped");
                else
                    Log.e("AMS_NOTIFIER", "Get Alarm Worker Thread: " + e);
            }

        }

    }

    /**
     * Single fetch behind startOnce: it posts alarms as notifications through the stored context
     * instead of queuing them.
     */
    public void FetchAlarmsBackground() {
        try {
            String id = Settings.getId();
            String seed = Settings.getSeed();
            if (id == null || seed == null || id.length() == 0 || seed.length() == 0) {
                error = true;
                return;
            }

            int maxid = 0;
            int lastalarm_gui = Settings.getSettingInt(Settings.Setting.lastalarm, 0);
            int lastalarm_background = Settings.getSettingInt(Settings.Setting.lastalarmbackground, 0);

            int lastalarm;
            // Starts from the larger stored id; for gui 40 and background 35 it requests from 40
            // and also saves 40 as the background id.
            if (lastalarm_gui > lastalarm_background) {
                Log.d("AMS_NOTIFIER", "Updating background lastalarm[" + lastalarm_background + "] with value from gui ["+lastalarm_gui +"].");
                Settings.setSetting(Settings.Setting.lastalarmbackground, lastalarm_gui);
                lastalarm = lastalarm_gui;
            } else {
                lastalarm = lastalarm_background;
            }

            URL url = URLBuilderVcAlarm.getAlarmServiceURL(id, seed, lastalarm, "");
            ServerResponse response = new ServerResponse(Server.Query(url));

            if (responseIsOk(response)) {
                int count = Parse.Integer(response.get("count"), -1);
                Log.d("AMS_NOTIFIER", "BACKGROUND AlarmsWorker got server response (" + count + ")");
                if (count > 0) {
                    // Only the last five are posted: count 12 gives indexes 7 to 11.
                    int first = count - 5; // only care about last alarms
                    if (first <= 0)
                        first = 0;
                    try {
                        for (int i = first; i < count; i++) {
                            Alarm alarm = getAlarmFromResponse(response, i);

                            // Uses the parsed alarm.id, whereas FetchAlarms parses the raw
                            // response field.
                            if (alarm.id > maxid)
                                maxid = alarm.id;

                            Log.e("AMS_NOTIFIER", "BACKGROUND ALARM, SERVER TIME:" + alarm.serverTime);
                            NotificationHandler.handleMessage(serviceContext, alarm.severity.toString(), alarm.device);
                        }
                    } finally {
                        // Saves the largest id reached even when a later alarm fails to post, so
                        // progress made before the failure is kept.
                        if (maxid > 0) {
                            Settings.setSetting(Settings.Setting.lastalarmbackground, maxid);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("AMS_NOTIFIER", "EXCEPTION: " + e + " @" + e.getStackTrace()[0]);
        }

        // Also reached after a caught exception, but not after the early credential return.
        error = false;

    }

    public Alarm getNextAlarm() {
        // Returns null when the queue is empty and never blocks.
        return alarmQueue.poll();
    }

    /**
     * May be null; see connectionState.
     */
    public Boolean getConnectionState() {
        return connectionState;
    }

    public void requestConnectionStateUpdate() {
        connectionStateUpdateRequested = true;
    }

    private boolean responseIsOk(ServerResponse response) {
        // An OK result without a count field counts as a failure.
        return response.isOK(true) && response.get("count") != null;
    }

    private boolean deviceIsMissing(ServerResponse response) {
        return response.get("device") != null && response.get("device").equals("missing");
    }

    /**
     * Reads entry i's sixteen fields by their indexed REST names, in the order the Alarm
     * constructor takes them.
     */
    private Alarm getAlarmFromResponse(ServerResponse response, int i) {
        return new Alarm(
                response.get(AlarmParameters.id.getRestName(i)),
                response.get(AlarmParameters.mi.getRestName(i)),
                response.get(AlarmParameters.ma.getRestName(i)),
                response.get(AlarmParameters.se.getRestName(i)),
                response.get(AlarmParameters.de.getRestName(i)),
                response.get(AlarmParameters.dt.getRestName(i)),
                response.get(AlarmParameters.an.getRestName(i)),
                response.get(AlarmParameters.u1.getRestName(i)),
                response.get(AlarmParameters.u2.getRestName(i)),
                response.get(AlarmParameters.u3.getRestName(i)),
                response.get(AlarmParameters.u4.getRestName(i)),
                response.get(AlarmParameters.u5.getRestName(i)),
                response.get(AlarmParameters.u6.getRestName(i)),
                response.get(AlarmParameters.vc.getRestName(i)),
                response.get(AlarmParameters.ev.getRestName(i)),
                response.get(AlarmParameters.st.getRestName(i)));
    }

    /**
     * Interrupts the worker, cutting short its sleep between rounds. With no thread running,
     * worker is null and the resulting exception is caught and logged.
     */
    public void forceUpdate() {
        try {
            worker.interrupt();
        } catch (Exception e) {
            Log.e("AMS_NOTIFIER", "Exception in forceUpdate", e);
        }
    }


}
