/*
 * Drives NotificationList and the screens it opens through AppHost's activity stack against the
 * local alarm server, checking what a user sees and what reaches the server. openList pairs the
 * phone in English, launches the list and waits for the six rows of the server's alarms.txt; row,
 * rowAt and tap find rows through the adapter, while text, image and background read a row's texts
 * and the drawable resources it was built from. Each test then goes on through a dismissal, the
 * settings screen, the hidden reset, a language change or an unknown device, waiting wherever a
 * background poll or server call must finish.
 */
package com.bralador.ams.notifier.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralador.ams.notifier.AppHost;
import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.settings.SilentTime;
import com.bralador.ams.notifier.start.LinqSystem;
import com.bralador.ams.notifier.start.Startup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4 to 7 and the list's way into job 2: polling, rows, dismiss, settings, reset, language. */
public class AlarmListTest extends AppHost {
    private NotificationList list;
    private ListView rows;

    /**
     * The rows come from the background poll, so the test waits until all six alarms of
     * alarms.txt, copied fresh by freshApp, are listed.
     */
    private void openList() throws Exception {
        pairedWithEnglish();
        list = launch(NotificationList.class);
        rows = list.getListView();
        waitFor("the farm's alarms", () -> rows.getCount() == 6);
    }

    /** The row the list's adapter shows at this position. */
    private View rowAt(int position) {
        // A null convertView makes the adapter build a new view on every call, so two calls for
        // one position give different objects; for that reason tap matches rows by their text.
        return rows.getAdapter().getView(position, null, rows);
    }

    /**
     * Clicks the list position whose message matches the given row, then runs the host so any
     * screen the click starts comes up; if no position matches it does nothing.
     */
    private void tap(View row) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (text(rowAt(i), R.id.messagetext).equals(text(row, R.id.messagetext))) {
                rows.performItemClick(row, i, i);
                settle();
                return;
            }
        }
    }

    private View row(String device, String message) {
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rowAt(i);
            // The message is matched by prefix, since formatted messages carry the animal, teats
            // or units after the text.
            if (text(row, R.id.devicetext).equals(device) && text(row, R.id.messagetext).startsWith(message)) return row;
        }
        throw new AssertionError("no row " + device + " " + message + " in\n" + screenText(list));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int image(View view, int id) {
        // The drawable's shadow reports the resource id it was created from, which the tests
        // compare with R.drawable ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(View row) {
        return shadowOf(row.findViewById(R.id.alarmlistitembackground).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theListShowsTheFarmsAlarmsAndFollowsNewOnes() throws Exception {
        openList();
        // Robot 2's kick-off row: white text, white cow icon and the plain gradient, with some
        // severity text shown.
        View kickOff = row("Robot 2", "Cup kicked off");
        assertEquals("Cup kicked off. Animal 1234", text(kickOff, R.id.messagetext));
        assertEquals(R.drawable.list_cow_w, image(kickOff, R.id.icon));
        assertEquals(R.drawable.alarmbackgroundgradient, background(kickOff));
        assertEquals(Color.WHITE, ((TextView) kickOff.findViewById(R.id.messagetext)).getCurrentTextColor());
        assertTrue(text(kickOff, R.id.severitytext).length() > 0);
        View teat = row("Robot 4", "Post milking");
        assertEquals("Post milking media operation failed. Animal 877 (Teat:LF LR)", text(teat, R.id.messagetext));
        // Robot 4's teat alarm gets the alert background and the filter icon.
        assertEquals(R.drawable.alarmbackgroundalertgradient, background(teat));
        assertEquals(R.drawable.list_filter_w, image(teat, R.id.icon));
        assertEquals("Milk temperature too high: 25.5 °C", text(row("Robot 1", "Milk"), R.id.messagetext));
        assertEquals(R.drawable.list_temp_w, image(row("Robot 1", "Milk"), R.id.icon));
        assertEquals("Vacuum level low: 45 kPa", text(row("Robot 3", "Vacuum"), R.id.messagetext));
        assertEquals("Tank cooling slow: 3.8 litres", text(row("Tank 1", "Tank"), R.id.messagetext));
        assertEquals("Feeder 3 needs attention", text(row("VC2", "Feeder"), R.id.messagetext));
        // The top row is Tank 1's, as rows are sorted newest first.
        assertEquals("newest first", "Tank 1", text(rowAt(0), R.id.devicetext));
        assertEquals(R.drawable.list_comerror_w, image(list.getWindow().getDecorView(), R.id.connectionstate));

        // The farm appends a new alarm to alarms.txt; after the ReceivedNotification broadcast the
        // list polls again and the new alarm, animal 55, comes out on top.
        raiseAlarm("Robot 5|VmsRobot|1|15|UserNotification|55|||||||VC1");
        NotifierApplication.sendBroadcast(IntentEvents.ReceivedNotification);
        waitFor("the new alarm", () -> rows.getCount() == 7);
        assertEquals("Cup kicked off. Animal 55", text(rowAt(0), R.id.messagetext));
    }

    @Test
    public void dismissingARowConfirmsItOnTheServerAndMarksTheDevicesRows() throws Exception {
        openList();
        View kickOff = row("Robot 2", "Cup kicked off");
        tap(kickOff);
        // Tapping a row opens DismissDialog, which shows device, severity, message and the Dismiss
        // button in that order.
        assertTrue(top() instanceof DismissDialog);
        assertEquals("Robot 2\n" + text(kickOff, R.id.severitytext) + "\nCup kicked off. Animal 1234\nDismiss\n",
                screenText(top()));
        top().findViewById(R.id.dismissbutton).performClick();
        settle();
        assertTrue(top() instanceof NotificationList);
        // The server's answer comes back in the background, so the test waits until Robot 2's rows
        // turn to the inactive gradient.
        waitFor("the device's rows confirmed", () -> background(row("Robot 2", "Cup")) == R.drawable.alarmbackgroundinactivegradient);
        View confirmed = row("Robot 2", "Cup kicked off");
        // Confirmed rows switch to black text and the black icon set, while Robot 3's row keeps
        // its alert background.
        assertEquals(Color.BLACK, ((TextView) confirmed.findViewById(R.id.messagetext)).getCurrentTextColor());
        assertEquals(R.drawable.list_cow_b, image(confirmed, R.id.icon));
        assertEquals(R.drawable.alarmbackgroundalertgradient, background(row("Robot 3", "Vacuum")));
        // The server records the confirmation as a RecoveryReport line for the same device, major,
        // minor and animal.
        assertTrue(serverFile("alarms.txt").contains("Robot 2|VmsRobot|1|15|RecoveryReport|1234"));

        // Line count before a second dialog is left by finish, as the back key would; no new line
        // may appear.
        int raised = serverFile("alarms.txt").split("\n").length;
        View other = row("Robot 3", "Vacuum");
        tap(other);
        top().finish();
        settle();
        assertEquals("back sends nothing", raised, serverFile("alarms.txt").split("\n").length);
    }

    @Test
    public void settingsAreStoredAndReadBackByTheListAndTheNextVisit() throws Exception {
        openList();
        list.findViewById(R.id.soundstate).performClick();
        settle();
        assertTrue(top() instanceof SettingsActivity);
        SettingsActivity settings = (SettingsActivity) top();
        ((SeekBar) settings.findViewById(R.id.volumebar)).setProgress(40);
        ((CheckBox) settings.findViewById(R.id.vibratecheck)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.vibratecheck)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.persistentcheck)).setChecked(false);
        // option2image picks the timed silent mode and shows its from and to times;
        // SilentTime.getMode reports it as 1 below.
        settings.findViewById(R.id.option2image).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.option2to).getVisibility());
        settings.findViewById(R.id.option2from).performClick();
        TimePickerDialog from = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 22:05 is stored as 22 × 60 + 5 = 1325 minutes and 06:30 as 6 × 60 + 30 = 390, the values
        // SilentTime returns below.
        from.updateTime(22, 5);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.findViewById(R.id.option2to).performClick();
        TimePickerDialog to = (TimePickerDialog) ShadowDialog.getLatestDialog();
        to.updateTime(6, 30);
        to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("22:05", text(settings.getWindow().getDecorView(), R.id.option2from));
        ((CheckBox) settings.findViewById(R.id.hidesilentnotificationcheck)).setChecked(true);
        // option, with everythinoff unchecked, leaves the dismiss and silent-settings layouts
        // hidden.
        settings.findViewById(R.id.option).performClick();
        ((CheckBox) settings.findViewById(R.id.everythinoffcheck)).setChecked(false);
        assertEquals(View.GONE, settings.findViewById(R.id.dismissdialoglayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.silentsettingsdialoglayout).getVisibility());
        // Finishing the settings screen returns to the list, which now shows the noalarms_white
        // sound icon.
        settings.finish();
        settle();

        assertTrue(top() instanceof NotificationList);
        assertEquals(R.drawable.noalarms_white, image(list.getWindow().getDecorView(), R.id.soundstate));
        assertEquals(1, SilentTime.getMode());
        assertEquals(22 * 60 + 5, SilentTime.getStartMinute());
        assertEquals(6 * 60 + 30, SilentTime.getEndMinute());
        assertEquals(40, Settings.getSettingInt(Settings.Setting.volume, 100));
        assertTrue(Settings.getSettingBoolean(Settings.Setting.hidesilentnotifications, "false"));
        assertFalse(Settings.getSettingBoolean(Settings.Setting.persistantSound, "true"));

        // A second visit reads everything back from storage: the checkboxes, the volume 40 kept
        // though its bar is disabled, and 06:30.
        list.findViewById(R.id.soundstate).performClick();
        settle();
        settings = (SettingsActivity) top();
        assertFalse(((CheckBox) settings.findViewById(R.id.everythinoffcheck)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.hidesilentnotificationcheck)).isChecked());
        assertEquals(40, ((SeekBar) settings.findViewById(R.id.volumebar)).getProgress());
        assertFalse("muted: no volume", settings.findViewById(R.id.volumebar).isEnabled());
        assertEquals("06:30", text(settings.getWindow().getDecorView(), R.id.option2to));
    }

    @Test
    public void tenTapsOnTheConnectionIconClearTheSettingsAndCloseTheList() throws Exception {
        openList();
        View connection = list.findViewById(R.id.connectionstate);
        // Six taps turn the connection icon red but leave the list open.
        for (int tap = 1; tap <= 6; tap++) connection.performClick();
        assertEquals(R.drawable.list_comerror_r, image(list.getWindow().getDecorView(), R.id.connectionstate));
        assertFalse(list.isFinishing());
        // Taps seven to ten finish the list and clear the stored id and language.
        for (int tap = 7; tap <= 10; tap++) connection.performClick();
        assertTrue(list.isFinishing());
        assertNull(Settings.getId());
        assertNull(Settings.getLanguage());
    }

    @Test
    public void aLanguageChangeTranslatesEveryRowAgain() throws Exception {
        openList();
        // The info button opens the language list, filled in the background, so the test waits for
        // its two entries.
        list.findViewById(R.id.info).performClick();
        settle();
        ListView languages = top().findViewById(android.R.id.list);
        waitFor("the language list", () -> languages.getChildCount() == 2);
        // Picking the second language brings the list back on top with every row translated again
        // into that language's texts.
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        waitFor("back on the list", () -> top() == list);
        assertEquals("Kopp avsparkad. Djur 1234", text(row("Robot 2", "Kopp"), R.id.messagetext));
    }

    @Test
    public void aDeviceTheServerDoesNotKnowGoesBackToPairing() throws Exception {
        pairedWithEnglish();
        // A seed the server does not match, so Startup's path into the list meets an unknown
        // device.
        Settings.setSetting(Settings.Setting.seed, "forgotten");
        launch(Startup.class);
        // The app closes the list and opens LinqSystem over Startup, so the stack holds just those
        // two.
        waitFor("pairing again", () -> top() instanceof LinqSystem);
        assertEquals("the list closed, Startup under the pairing screen", 2, stack.size());
    }
}
