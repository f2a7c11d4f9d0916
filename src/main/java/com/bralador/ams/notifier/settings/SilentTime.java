/*
 * Keeps the silent mode and the start and end of the silent period, in minutes of the day, in
 * Settings. matches decides whether an alarm at a given time falls inside that period. Mode 0 and
 * FatalError alarms are never silenced.
 */
package com.bralador.ams.notifier.settings;

import com.bralador.ams.notifier.alarm.Alarm;
import com.bralador.ams.notifier.log.Log;

import java.util.Calendar;

public class SilentTime {

    /**
     * Set silence mode
     * 0: silent mode off
     */

    public static void setMode(int silentMode) {
        // The int overload stores the mode as text; getMode returns 0 if nothing is set.
        Settings.setSetting(Settings.Setting.silentmode, silentMode);
    }

    public static int getMode() {
        return Settings.getSettingInt(Settings.Setting.silentmode, 0);
    }

    public static void setStartMinute(int minute) {
        Settings.setSetting(Settings.Setting.silentstart, minute);
    }

    public static int getStartMinute() {
        return Settings.getSettingInt(Settings.Setting.silentstart, 0);
    }

    public static void setEndMinute(int minute) {
        Settings.setSetting(Settings.Setting.silentend, minute);
    }

    public static int getEndMinute() {
        return Settings.getSettingInt(Settings.Setting.silentend, 0);
    }

    public static boolean matches(Calendar now, Alarm alarm) {
        if (getMode() == 0 || alarm.severity == Alarm.EnumSeverity.FatalError) {
            Log.i("AMS_NOTIFIER", "Silent mode is off");
            return false;
        }

        // Minute of day, for example 22:30 gives 22 * 60 + 30 = 1350.
        int currentMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int startMinute = SilentTime.getStartMinute();
        int endMinute = SilentTime.getEndMinute();


        boolean silence = false;

        // silent period spans midnight
        if (startMinute > endMinute) {
            // Start 1320 (22:00) and end 420 (07:00): 1350 is silent and 600 is not. Exactly 1320
            // or 420 is not silent, because both bounds are excluded.
            if (startMinute < currentMinute || endMinute > currentMinute)
                silence = true;
        } else {
            // Both bounds are excluded, so when start equals end no minute is ever silent.
            if (startMinute < currentMinute && endMinute > currentMinute)
                silence = true;
        }

        return silence;
    }
}
