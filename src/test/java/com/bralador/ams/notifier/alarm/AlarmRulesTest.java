/*
 * Checks the alarm model without the list or its screens: how a severity string maps to
 * Alarm.EnumSeverity, that toString and the string constructor round-trip a record and reject
 * broken ones, which drawable AlarmIcon picks for each major and minor pair in its white and black
 * sets, and how AlarmTextList fills a text from supporting data, units, teat data and the animal
 * number. Two factories build every alarm and fix the fields a test does not vary.
 */
package com.bralador.ams.notifier.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bralador.ams.notifier.AppHost;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.translation.AlarmTextList;
import com.bralador.ams.notifier.translation.AppTranslation;

import org.junit.Test;

/** Alarms as the server sends them, their icons and their texts. */
public class AlarmRulesTest extends AppHost {

    /**
     * Maps its arguments onto the 16 Alarm constructor arguments: id "9" first, then minor before
     * major, so alarm(5, 117) passes "117" then "5". sd1, sd4 and sd6 land in the eighth, eleventh
     * and thirteenth places, the other three of that run are null, and device "Robot 1", "VC1", a
     * fixed time and the message "Hot" complete the record.
     */
    static Alarm alarm(int major, int minor, String severity, String devicetype, String animal, String sd1, String sd4, String sd6) {
        return new Alarm("9", "" + minor, "" + major, severity, "Robot 1", devicetype, animal,
                sd1, null, null, sd4, null, sd6, "VC1", "2026-12-17T09:33:31.123Z", "Hot");
    }

    /**
     * Used where only major and minor vary, as in the icon table; the rest is UserNotification,
     * VmsRobot and empty strings.
     */
    static Alarm alarm(int major, int minor) {
        return alarm(major, minor, "UserNotification", "VmsRobot", "", "", "", "");
    }

    @Test
    public void severityComesByNameOrNumberElseUserNotification() {
        // Names match without regard to case, so "fatalerror" gives FatalError, while "2" is read
        // as a number.
        assertEquals(Alarm.EnumSeverity.FatalError, alarm(1, 1, "fatalerror", "", "", "", "", "").severity);
        assertEquals(Alarm.EnumSeverity.FailureReport, alarm(1, 1, "2", "", "", "", "", "").severity);
        // The numeric "9" and the unmatched "x" both come out as UserNotification.
        assertEquals(Alarm.EnumSeverity.UserNotification, alarm(1, 1, "9", "", "", "", "", "").severity);
        assertEquals(Alarm.EnumSeverity.UserNotification, alarm(1, 1, "x", "", "", "", "", "").severity);
    }

    @Test
    public void aSerializedAlarmComesBackWholeAndABadRecordIsRejected() {
        Alarm sent = alarm(5, 117, "FatalError", "VmsRobot", "12", "25.5", "3", "Teat");
        // The string constructor reads back what toString writes, a newline-separated record.
        Alarm back = new Alarm(sent.toString());
        assertTrue(back.isOk);
        // translatedMessage comes from the constructor's last argument, "Hot".
        assertEquals("the message given", "Hot", back.translatedMessage);
        assertEquals(sent.toString(), back.toString());
        assertEquals(sent.eventdatetime, back.eventdatetime);
        // devicetype is not part of the serialized record, so it comes back null although sent had
        // VmsRobot.
        assertNull(back.devicetype);
        // With the message emptied, the record no longer parses into the 16 parts the constructor
        // needs, so isOk is false.
        sent.translatedMessage = "";
        assertFalse("16 parts", new Alarm(sent.toString()).isOk);
        // Three lines are far short of a whole record.
        assertFalse(new Alarm("1\n2\n3").isOk);
        // The major, 5, sits on its own line; swapping it for "x" makes the record fail as having
        // no major.
        assertFalse("no major", new Alarm(sent.toString().replaceFirst("\n5\n", "\nx\n")).isOk);
    }

    @Test
    public void iconsFollowMajorAndMinor() {
        // Each row is {major, minor, expected white drawable}; -1 gives the launcher icon, an
        // unlisted major such as 99 gives the cow, and under major 5 an unlisted minor such as 999
        // gives the cleaning icon.
        int[][] cases = {
            {-1, 0, R.drawable.ic_launcher}, {1, 15, R.drawable.list_cow_w}, {1, 119, R.drawable.list_cleaning_w},
            {1, 3, R.drawable.list_comerror_w}, {2, 0, R.drawable.list_cow_w}, {3, 0, R.drawable.list_cow_w},
            {4, 112, R.drawable.list_cow_w}, {4, 1, R.drawable.list_cow_w}, {5, 4, R.drawable.list_milktank_w},
            {5, 128, R.drawable.list_filter_w}, {5, 207, R.drawable.list_cow_w}, {5, 118, R.drawable.list_temp_w},
            {5, 130, R.drawable.list_cow_w}, {5, 121, R.drawable.list_comerror_w}, {5, 133, R.drawable.list_cleaning_w},
            {5, 999, R.drawable.list_cleaning_w}, {6, 0, R.drawable.list_comerror_w}, {7, 0, R.drawable.list_cleaning_w},
            {9, 1, R.drawable.list_cow_w}, {9, 2, R.drawable.list_comerror_w}, {9, 10, R.drawable.list_comerror_w},
            {9, 11, R.drawable.list_cow_w}, {9, 14, R.drawable.list_comerror_w}, {9, 15, R.drawable.list_cow_w},
            {9, 16, R.drawable.list_comerror_w}, {9, 17, R.drawable.list_cow_w}, {12, 0, R.drawable.list_milktank_w},
            {13, 0, R.drawable.list_vakuum2_w}, {14, 0, R.drawable.list_cleaning_w}, {205, 0, R.drawable.list_cleaning_w},
            {99, 0, R.drawable.list_cow_w},
        };
        for (int[] c : cases) {
            // false asks for the white (_w) set; the message names a failing pair as major_minor,
            // such as 5_128.
            assertEquals(c[0] + "_" + c[1], c[2], AlarmIcon.getAlarmIcon(alarm(c[0], c[1]), false));
        }
        // true switches to the black (_b) set, while major -1 keeps the launcher icon either way.
        assertEquals(R.drawable.list_vakuum2_b, AlarmIcon.getAlarmIcon(alarm(13, 0), true));
        assertEquals(R.drawable.list_temp_b, AlarmIcon.getAlarmIcon(alarm(5, 117), true));
        assertEquals(R.drawable.ic_launcher, AlarmIcon.getAlarmIcon(alarm(-1, 0), true));
    }

    @Test
    public void alarmTextsFillPlaceholdersUnitsTeatsAndAnimal() {
        // A text list built in code; each template names its value with {SupportingData1} or
        // {sourcename}, and the supportingdata1 property gives the unit or kind of that value.
        AlarmTextList texts = new AlarmTextList();
        texts.addAlarm("5", "117", "Hot: {SupportingData1}").addProperty("supportingdata1", "celsius");
        texts.addAlarm("12", "3", "Slow: {SupportingData1}").addProperty("supportingdata1", "litres");
        texts.addAlarm("12", "4", "Route {SupportingData1}").addProperty("supportingdata1", "MSMilkDestination");
        texts.addAlarm("5", "14", "Kicked off");
        texts.addAlarm("1", "2", "Stop!");
        // The template ends in a space and the expected text below has none, so the formatted
        // message comes out trimmed.
        texts.addAlarm("110", "1", "{sourcename} needs attention ");

        // alarms[i] pairs with expected[i]: no text for 7_7 gives "{7_7}", an AmrDevice or the
        // unlisted major 200 shows its sd6 text, celsius becomes °C, litres stays,
        // MSMilkDestination inserts the value as is, sd4 "53" with sd6 "teat" in either case adds
        // the teat part, sd4 "x" leaves empty parentheses, an empty sd6 leaves only the animal,
        // and a null sd1 with no animal gives just the template.
        Alarm[] alarms = {
            alarm(7, 7), alarm(5, 117, "UserNotification", "AmrDevice", "", "1", "", "Meter says hi"),
            alarm(200, 1, "UserNotification", "VmsRobot", "", "", "", "Own text"),
            alarm(5, 117, "UserNotification", "VmsRobot", "", "25", "", ""),
            alarm(12, 3, "UserNotification", "VmsRobot", "", "3.8", "", ""),
            alarm(12, 4, "UserNotification", "VmsRobot", "", "Tank 2", "", ""),
            alarm(5, 14, "UserNotification", "VmsRobot", "877", "", "53", "teat"),
            alarm(5, 14, "UserNotification", "VmsRobot", "877", "", "x", "Teat"),
            alarm(1, 2, "UserNotification", "VmsRobot", "5", "", "", ""),
            alarm(110, 1, "UserNotification", "VmsRobot", "", "", "", "Feeder 3"),
            alarm(5, 14, "UserNotification", "VmsRobot", "", null, "", ""),
        };
        String[] expected = {
            "{7_7}", "Meter says hi", "Own text", "Hot: 25 °C", "Slow: 3.8 litres", "Route Tank 2",
            "Kicked off. Animal 877 (Teat:LF LR Cup:1 2)", "Kicked off. Animal 877 ()", "Stop! Animal 5",
            "Feeder 3 needs attention", "Kicked off",
        };
        for (int i = 0; i < alarms.length; i++) {
            // The result is read from the alarm's translatedMessage, which formatAlarmMessage
            // sets.
            texts.formatAlarmMessage(alarms[i]);
            assertEquals(expected[i], alarms[i].translatedMessage);
        }

        // Replaces the translation table with a single Animal entry, so no text remains for the
        // celsius unit and the next format prints the unit name as written.
        AppTranslation.setTranslations("English_Animal=Animal %s\n");
        Alarm untranslated = alarm(5, 117, "UserNotification", "VmsRobot", "", "25", "", "");
        texts.formatAlarmMessage(untranslated);
        assertEquals("a unit without a text stays as written", "Hot: 25 celsius", untranslated.translatedMessage);
    }
}
