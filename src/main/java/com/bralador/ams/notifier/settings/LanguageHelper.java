/*
 * Fetches the list of available languages from the server on a background thread into a static
 * table, then broadcasts LanguageResourceDefinitionsLoaded. getAvailableLanguages reads the
 * table's keys, and changeLanguage applies one entry on another thread, then broadcasts
 * LanguageLoaded. changeLanguage finds a language only after the loader has stored it, and returns
 * false before that.
 */
package com.bralador.ams.notifier.settings;

import com.bralador.ams.notifier.IntentEvents;
import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.log.Log;
import com.bralador.ams.notifier.net.URLBuilderVcAlarm;
import com.bralador.ams.notifier.translation.AppTranslation;
import com.bralador.ams.notifier.translation.Translations;
import com.bralador.android.http.Server;
import com.bralador.android.http.ServerResponse;

import java.util.Hashtable;
import java.util.Map;

public class LanguageHelper {

    /**
     * Maps the language name to its entry, which holds the name and the translation filename given
     * by the server.
     */
    private static Hashtable<String, LanguageResource> translationResources = new Hashtable<String, LanguageResource>();

    public static void updateTranslationResources() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                // Queries again at once after each failed response until one succeeds or the app
                // is no longer active. The broadcast after the loop is sent in both cases.
                while (!ok && NotifierApplication.isActive()) {
                    ServerResponse r = new ServerResponse(Server.Query(URLBuilderVcAlarm.getAlarmLanguagesURL()));
                    if (r.isOK()) {
                        ok = true;
                        for (Map.Entry<String, String> entry : r.values.entrySet()) {
                            Log.d("AMS_NOTIFIER", entry.getKey() + " " + entry.getValue());
                            // A key that already exists is replaced with the new filename.
                            translationResources.put(entry.getKey(), new LanguageResource(entry.getKey(), entry.getValue()));
                        }
                    }
                }
                NotifierApplication.sendBroadcast(IntentEvents.LanguageResourceDefinitionsLoaded);
            }
        });
        t.setName("LoadLanguageResources");
        t.start();
    }

    public static String[] getAvailableLanguages() {
        // Held against the loader thread's puts while the keys are counted and copied.
        synchronized (translationResources) {
            // The array follows the Hashtable's key order, which is not sorted.
            String languages[] = new String[translationResources.size()];
            int i = 0;
            for (String s : translationResources.keySet()) {
                languages[i++] = s;
            }
            return languages;
        }
    }

    /**
     * Returns true as soon as the worker thread starts, before the language is applied; the
     * LanguageLoaded broadcast marks completion.
     */
    public static boolean changeLanguage(final String language) {
        final LanguageResource languageResource = translationResources.get(language);
        if (languageResource == null)
            return false;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Any name containing "debug", in any case, turns the debug language flag on;
                // nothing here turns it off.
                if (language.toLowerCase().contains("debug")) {
                    Log.isDebugLanguage = true;
                }
                // The choice is saved first, then the translation file and app translation are
                // loaded, and only then are listeners told.
                Settings.setSetting(Settings.Setting.Language, languageResource.language);
                Translations.setLanguage(languageResource.filename);
                AppTranslation.setLanguage(languageResource.language);
                NotifierApplication.sendBroadcast(IntentEvents.LanguageLoaded);
            }
        });
        t.setName("setLanguage");
        t.start();
        return true;
    }

    private static class LanguageResource {
        String language;
        String filename;

        public LanguageResource(String language, String filename) {
            this.language = language;
            this.filename = filename;
        }
    }
}
