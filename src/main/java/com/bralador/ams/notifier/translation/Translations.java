/*
 * Loads the alarm-text list for a language and keeps it in one static field for the whole app.
 * setLanguage downloads the XML, parses it and saves the raw XML in settings; setLanguageFromXML
 * later rebuilds the list from that saved copy without the network. parseLanguage turns any
 * failure into null.
 */
package com.bralador.ams.notifier.translation;

import android.util.Log;

import com.bralador.ams.notifier.net.URLBuilderVcAlarm;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.android.http.Server;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Translations {
    private static AlarmTextList alarmTextList = null;

    public static AlarmTextList getAlarmTextList() {
        return alarmTextList;
    }

    /**
     * Blocks until a download parses: a null parse waits 2 seconds before the next try, while a
     * thrown exception is caught and the loop tries again at once.
     */
    public static void setLanguage(String lang) {
        boolean loadedOK = false;

        //Keep trying to load and parse the language if anything goes wrong
        while (!loadedOK) {
            try {
                Log.d("AMS_NOTIFIER", "Start parsing " + lang);
                String queriedLanguage = Server.Query(URLBuilderVcAlarm.getTranslationsURL(lang));
                // The list in use is kept until the new language has parsed.
                AlarmTextList parsed = Translations.parseLanguage(queriedLanguage);
                loadedOK = parsed != null;
                if (loadedOK) {
                    alarmTextList = parsed;
                    Log.d("AMS_NOTIFIER", "Saving language [" + lang + "] to xml setting");
                    Settings.setSetting(Settings.Setting.translationXML, queriedLanguage);
                } else
                    Thread.sleep(2000);
            } catch (Exception e) {
            }
        }
    }

    public static boolean setLanguageFromXML() {
        // Once a list is loaded the saved XML is not read again, so this returns true whatever
        // language is set.
        if (alarmTextList != null) {
            Log.d("AMS_NOTIFIER", "Translations already loaded");
            return true;
        }

        Log.d("AMS_NOTIFIER", "Load language from xml setting");

        String xmlStr = Settings.getSetting(Settings.Setting.translationXML, null);
        // With no saved XML the null string throws inside parseLanguage, which returns null, so
        // this returns false.
        alarmTextList = Translations.parseLanguage(xmlStr);
        return alarmTextList != null;
    }

    private static AlarmTextList parseLanguage(String s) {
        AlarmTextList alarmtextlist = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            AlarmTextXMLHandler alarmTextHandler = new AlarmTextXMLHandler();
            xr.setContentHandler(alarmTextHandler);

            // Parses the text as UTF-8 bytes; the result is null if no messages element was seen
            // or if anything throws.
            ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes("UTF-8"));
            xr.parse(new InputSource(bais));
            alarmtextlist = alarmTextHandler.alarmTextList;
        } catch (Exception e) {
            Log.e("AMS_NOTIFIER", "XML Pasing Exception = " + e);
        }

        return alarmtextlist;
    }
}
