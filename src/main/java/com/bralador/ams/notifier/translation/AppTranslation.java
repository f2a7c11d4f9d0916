/*
 * Static lookup of UI texts by language and Key, backed by a flat map that ServerResponse parses
 * from a server reply. Until setTranslations runs, every lookup returns the key in braces.
 * currentLanguage starts as English, and setLanguage changes it for all later calls.
 */
package com.bralador.ams.notifier.translation;

import android.text.Html;
import android.text.Spanned;

import com.bralador.android.http.ServerResponse;

import java.util.HashMap;

public class AppTranslation {
    private static HashMap<String, String> translations = null;
    private static String currentLanguage = "English";

    public enum Key {
        Animal,
        FilterAlarms,
        SelectLanguage,
        Dismiss,
        New,
        Delete,
        Starting,
        FarmLinked,
        AlarmServiceStarted,
        DownloadingLanguageTexts,
        DownloadingLanguage,
        CommunicatingWithServer,
        BadQrCodeReading,
        PoorPictureQuality,
        PhotoInstruction,
        StartCamera,
        UnitCelsius,
        UnitBar,
        UnitYield,
        UnitKiloPascal,
        NotificationDetailTitle,
        NotificationLabel,
        SeedError
    }

    /**
     * True once setTranslations has stored a map.
     */
    public static boolean ok() {
        return translations != null;
    }

    public static void setTranslations(String translationsXML) {
        translations = new ServerResponse(translationsXML).values;
    }

    public static void setLanguage(String tolanguage) {
        currentLanguage = tolanguage;
    }

    public static Spanned getTranslationAsHtml(Key key) {
        if (key == null) {
            return Html.fromHtml("<html>");
        }
        String translation = getTranslation(currentLanguage, key.toString());
        return Html.fromHtml(translation);
    }

    public static String getTranslation(Key key) {
        if (key == null)
            return "";

        return getTranslation(currentLanguage, key.toString());
    }

    /**
     * Tries "lan_key", then "English_key", then returns "{key}"; e.g. German with Dismiss checks
     * German_Dismiss and then English_Dismiss. getFormatedParameter spots a missing text by its
     * brace.
     */
    public static String getTranslation(String lan, String key) {
        if (translations == null) {
            return "{" + key + "}";
        }

        key = key.trim(); // Strip off leading/trailing spaces and line feeds
        String languageKey = lan + "_" + key;

        if (!translations.containsKey(languageKey))
            languageKey = "English_" + key;

        String t = "{" + key + "}";
        if (translations.containsKey(languageKey))
            t = translations.get(languageKey);

        return t;
    }


}
