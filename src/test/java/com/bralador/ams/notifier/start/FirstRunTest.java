/*
 * Walks the first-run chain under Robolectric. Startup starts NotificationService and sends the
 * user to language choice, then to pairing in LinqSystem, then to NotificationList; on a later
 * start it goes straight to the list once language and pairing are stored. Scanner requests are
 * answered through AppHost's external-activity helpers, and the test server's answers decide
 * whether pairing succeeds. Lower-level tests call Startup's result handling with raw request
 * codes and LinqSystem's private code check through reflection. Others call the translation
 * classes directly, covering stored XML that does not parse, a language file that appears only
 * later, and the fallback rules for keys.
 */
package com.bralador.ams.notifier.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralador.ams.notifier.AppHost;
import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.R;
import com.bralador.ams.notifier.gui.LanguageSelectActivity;
import com.bralador.ams.notifier.gui.NotificationList;
import com.bralador.ams.notifier.service.NotificationService;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.translation.AlarmTextList;
import com.bralador.ams.notifier.translation.AppTranslation;
import com.bralador.ams.notifier.translation.Translations;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.nio.file.Path;


/** Jobs 1 to 3: the first screen chain, choosing the language, pairing with the farm. */
public class FirstRunTest extends AppHost {
    /**
     * A code that the test server is expected to accept. The same shape with other digits is
     * refused in the unknown-code test.
     */
    static final String KNOWN_CODE = "_FARMCODE000001_LINK_";

    /**
     * Reads the instruction text at the top of the current screen. The failure checks match only
     * its opening words.
     */
    private String instruction() {
        return ((TextView) top().findViewById(R.id.topText)).getText().toString();
    }

    /**
     * Taps the camera button and expects an intent whose action is SCANNER followed by .SCAN. It
     * answers with RESULT_OK and the code in SCAN_RESULT, the way the scanner app would.
     */
    private void scan(String code) {
        top().findViewById(R.id.buttonStartCamera).performClick();
        settle();
        assertEquals(SCANNER + ".SCAN", external.intent.getAction());
        answerExternal(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    @Test
    public void languageChoiceStoresTheLanguageAndItsTextsThenGoesOnToPairing() {
        // Launching Startup first starts NotificationService, before any screen appears.
        Startup startup = launch(Startup.class);
        assertEquals(NotificationService.class.getName(),
                shadowOf(startup).getNextStartedService().getComponent().getClassName());
        assertTrue(top() instanceof LanguageSelectActivity);
        ListView list = top().findViewById(android.R.id.list);
        // The list fills asynchronously, so the test waits for two rows. Swedish is the second
        // row, and the first row's English-name field is empty.
        waitFor("the language list", () -> list.getChildCount() == 2);
        View swedish = list.getChildAt(1);
        assertEquals("Svenska", ((TextView) swedish.findViewById(R.id.languagenative)).getText().toString());
        assertEquals("Swedish", ((TextView) swedish.findViewById(R.id.languageenglish)).getText().toString());
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.languageenglish)).getText().toString());

        // Choosing Swedish stores the language name and the fetched alarm-text XML, then loads the
        // app texts, so Dismiss reads Kvittera.
        list.performItemClick(swedish, 1, 1);
        waitFor("pairing after the language", () -> top() instanceof LinqSystem);
        assertEquals("Swedish", Settings.getLanguage());
        assertTrue(Settings.getSetting(Settings.Setting.translationXML, "").contains("language=\"Swedish\""));
        assertEquals("Kvittera", AppTranslation.getTranslation(AppTranslation.Key.Dismiss));
    }

    @Test
    public void pairingWithAKnownCodeStoresIdAndSeedAndOpensTheList() throws Exception {
        englishChosen();
        // The push token is set before pairing so that a successful pairing sends id, seed and
        // token together.
        FirebaseInstanceId.getInstance().setToken("push-token-1");
        launch(Startup.class);
        assertTrue(top() instanceof LinqSystem);
        scan(KNOWN_CODE);
        waitFor("the alarm list", () -> top() instanceof NotificationList);
        assertTrue(Settings.isPaired());
        String device = Settings.getId() + "\t" + Settings.getSeed() + "\tpush-token-1";
        waitFor("the push token on the server", () -> serverFile("devices.txt").contains(device));
    }

    @Test
    public void pairingWithAnUnknownCodeShowsBadQrCodeReadingAndEnablesTheButton() throws Exception {
        englishChosen();
        launch(Startup.class);
        // The server refuses this code: the screen stays on LinqSystem with the camera button
        // enabled for another try, and no pairing is stored.
        scan("_FARMCODE999999_LINK_");
        waitFor("the server's refusal", () -> instruction().startsWith("The farm did not accept"));
        assertTrue(top() instanceof LinqSystem);
        assertTrue(top().findViewById(R.id.buttonStartCamera).isEnabled());
        assertFalse(Settings.isPaired());
    }

    @Test
    public void aSecondStartWithLanguageAndPairingKeptGoesStraightToTheList() throws Exception {
        englishChosen();
        launch(Startup.class);
        scan(KNOWN_CODE);
        waitFor("the alarm list", () -> top() instanceof NotificationList);
        String id = Settings.getId();
        // Changing the stored language after pairing checks that the next start reads the language
        // from storage.
        Settings.setSetting(Settings.Setting.Language, "Swedish");

        // After freshApp, launching Startup again must skip language and pairing and open the list
        // with the same id.
        freshApp();
        launch(Startup.class);
        assertTrue(top() instanceof NotificationList);
        assertEquals(id, Settings.getId());
        assertEquals("the stored language", "Kvittera", AppTranslation.getTranslation(AppTranslation.Key.Dismiss));
        // No push token was set in this test, so GOOGLE_SVC_EXISTS stays false.
        assertFalse("no push token: Google services missing", NotifierApplication.GOOGLE_SVC_EXISTS);
    }

    @Test
    public void startupRoutesEachResultByItsRequestCode() throws Exception {
        // With nothing stored, Startup opens language choice with LANGUAGE_REQ_CODE.
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        assertEquals(NotifierApplication.LANGUAGE_REQ_CODE, shadowOf(startup).getNextStartedActivityForResult().requestCode);

        // A result for request code 3, arriving while no usable language is stored, finishes
        // Startup.
        shadowOf(startup).callOnActivityResult(3, Activity.RESULT_OK, null);
        assertTrue("no usable language: the first screen closes", startup.isFinishing());

        englishChosen();
        startup = Robolectric.buildActivity(Startup.class).setup().get();
        assertEquals(NotifierApplication.LINQ_REQ_CODE, shadowOf(startup).getNextStartedActivityForResult().requestCode);
        // With English stored, a result for code 3 moves on to pairing. A result for code 5 while
        // still unpaired finishes Startup.
        shadowOf(startup).callOnActivityResult(3, Activity.RESULT_OK, null);
        assertEquals(NotifierApplication.LINQ_REQ_CODE, shadowOf(startup).getNextStartedActivityForResult().requestCode);
        shadowOf(startup).callOnActivityResult(5, Activity.RESULT_OK, null);
        assertTrue("not paired after pairing: closes", startup.isFinishing());

        // An id of 7 and the two-character seed ab count as paired, so Startup opens the list and
        // sets ExitOnNextActivityResult. The next result then finishes Startup, clears the flag
        // and opens nothing.
        Settings.setSetting(Settings.Setting.id, "7");
        Settings.setSetting(Settings.Setting.seed, "ab");
        startup = Robolectric.buildActivity(Startup.class).setup().get();
        assertEquals(NotifierApplication.NOTIFICATIONS_REQ_CODE, shadowOf(startup).getNextStartedActivityForResult().requestCode);
        assertTrue(Startup.ExitOnNextActivityResult);
        shadowOf(startup).callOnActivityResult(4, Activity.RESULT_OK, null);
        assertTrue("the list closed: the app closes", startup.isFinishing());
        assertFalse(Startup.ExitOnNextActivityResult);
        assertNull(shadowOf(startup).getNextStartedActivityForResult());

        startup = Robolectric.buildActivity(Startup.class).setup().get();
        shadowOf(startup).getNextStartedActivityForResult();
        // With the flag cleared, result code 4 for request 4 sends the user back to pairing, and a
        // pairing result then reopens the list.
        Startup.ExitOnNextActivityResult = false;
        shadowOf(startup).callOnActivityResult(4, 4, null);
        assertEquals("the list asked for pairing again", NotifierApplication.LINQ_REQ_CODE,
                shadowOf(startup).getNextStartedActivityForResult().requestCode);
        shadowOf(startup).callOnActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(NotifierApplication.NOTIFICATIONS_REQ_CODE, shadowOf(startup).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void pairedNeedsAnIdAndASeedOfTwoCharacters() {
        // isPaired needs a non-empty id and a two-character seed: an empty id with seed abc fails,
        // id 12 with seed a fails, and seed ab passes.
        Settings.setSetting(Settings.Setting.id, "");
        Settings.setSetting(Settings.Setting.seed, "abc");
        assertFalse(Settings.isPaired());
        Settings.setSetting(Settings.Setting.id, "12");
        Settings.setSetting(Settings.Setting.seed, "a");
        assertFalse(Settings.isPaired());
        Settings.setSetting(Settings.Setting.seed, "ab");
        assertTrue(Settings.isPaired());
    }

    @Test
    public void onlyWellShapedCodesGoToTheServer() {
        LinqSystem linq = launch(LinqSystem.class);
        // Each rejected code breaks the shape in one way: an extra character before the last
        // underscore, no leading underscore, no trailing underscore, no underscore before the X,
        // or too short. Each rejection shows the could-not-be-read text and keeps the camera
        // button enabled.
        for (String bad : new String[] {"_ABCDEFGHIJKLMN_X-_", "ABCDEFGHIJKLMNO_X_", "_ABCDEFGHIJKLMN_X", "_ABCDEFGHIJKLMNOX_", "_SHORT_"}) {
            assertFalse(bad, (Boolean) ReflectionHelpers.callInstanceMethod(linq, "validateAuthCode",
                    ClassParameter.from(String.class, bad)));
            assertTrue(instruction().startsWith("The code could not be read"));
            assertTrue(linq.findViewById(R.id.buttonStartCamera).isEnabled());
        }
        // An accepted code disables the camera button and shows the progress bar while the server
        // request runs.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(linq, "validateAuthCode",
                ClassParameter.from(String.class, "_ABCDEFGHIJKLMN_X_")));
        assertFalse("waiting for the server", linq.findViewById(R.id.buttonStartCamera).isEnabled());
        assertEquals(View.VISIBLE, linq.findViewById(R.id.progressbar_linqsystem).getVisibility());
    }

    @Test
    public void aMissingOrRefusingAnswerFailsThePairing() {
        LinqSystem linq = launch(LinqSystem.class);
        // Null extras, extras without an answer, and an answer with result=fail are each treated
        // as a refusal. The button is disabled first so the test can see each failure enable it
        // again.
        Bundle noAnswer = new Bundle();
        Bundle refused = new Bundle();
        refused.putString("extra", "id=-1\nresult=fail\n");
        Bundle[] failures = {null, noAnswer, refused};
        for (Bundle failure : failures) {
            linq.findViewById(R.id.buttonStartCamera).setEnabled(false);
            linq.handleCallBack(IntentEvents.LinqSystemResult, failure);
            assertTrue(instruction().startsWith("The farm did not accept"));
            assertTrue(linq.findViewById(R.id.buttonStartCamera).isEnabled());
            assertFalse(linq.isFinishing());
        }
        assertFalse(Settings.isPaired());
    }

    @Test
    public void storedAlarmTextsMustParseToCountAsALanguage() throws Exception {
        // Nothing stored, text without a messages element, and truncated XML all return false,
        // while the alarm texts stored by englishChosen return true.
        assertFalse("nothing stored", Translations.setLanguageFromXML());
        Settings.setSetting(Settings.Setting.translationXML, "<html>not alarm texts</html>");
        assertFalse("no messages element", Translations.setLanguageFromXML());
        Settings.setSetting(Settings.Setting.translationXML, "<messages");
        assertFalse("broken XML", Translations.setLanguageFromXML());
        englishChosen();
        assertTrue(Translations.setLanguageFromXML());
    }

    @Test
    public void aLanguageThatDoesNotLoadLeavesTheAlarmTextsInUse() throws Exception {
        englishChosen();
        Translations.setLanguageFromXML();
        AlarmTextList english = Translations.getAlarmTextList();
        // later.xml is removed first so that its load fails. The change thread then waits in a
        // timed sleep, which the test detects as TIMED_WAITING.
        Path later = SERVER_DIR.resolve("languagefiles/later.xml");
        Files.deleteIfExists(later);
        Thread change = new Thread(() -> Translations.setLanguage("later.xml"));
        change.start();
        waitFor("a failed load", () -> change.getState() == Thread.State.TIMED_WAITING);
        // While the new language fails to load, the alarm-text list loaded earlier stays in use.
        assertSame(english, Translations.getAlarmTextList());
        // Copying the Swedish file into place lets a later attempt succeed within the 30 s join
        // and replace the list. The file is deleted afterwards so other tests do not find it.
        Files.copy(SERVER_DIR.resolve("languagefiles/swedish.xml"), later);
        change.join(30000);
        Files.delete(later);
        assertNotSame(english, Translations.getAlarmTextList());
        assertNotNull(Translations.getAlarmTextList());
    }

    @Test
    public void textsFallBackToEnglishThenToTheKeyInBraces() {
        // Entries are lines of the form Language_Key=text. A lookup trims the key, as " Dismiss\n"
        // shows, falls back to the English entry when the language has none, and returns the key
        // in braces when neither entry exists.
        AppTranslation.setTranslations("English_Dismiss=Dismiss\nSwedish_Dismiss=Kvittera\nEnglish_New=New\n");
        assertEquals("Kvittera", AppTranslation.getTranslation("Swedish", " Dismiss\n"));
        assertEquals("New", AppTranslation.getTranslation("Swedish", "New"));
        assertEquals("{Delete}", AppTranslation.getTranslation("Swedish", "Delete"));
        AppTranslation.setLanguage("Swedish");
        assertEquals("Kvittera", AppTranslation.getTranslation(AppTranslation.Key.Dismiss));
    }
}
