/*
 * Stores every value as a string in a PreferenceManager that is created on first use, and converts
 * it back on read. Keys are the names of the Setting constants. lastalarm is the exception: the
 * int setter and int getters keep it in a static field, so it lives only as long as the process.
 */
package com.bralador.ams.notifier.settings;

import com.bralador.ams.notifier.NotifierApplication;
import com.bralador.ams.notifier.log.Log;
import com.bralador.android.tool.Parse;
import com.bralador.android.tool.PreferenceManager;

/*
* Utility class for storing values in shared preferences.
* It provides methods for reading and writing values of various types
* through keys that are stored in Settings.Setting
*
 */

public class Settings {

    /**
     * Created on first access, which needs NotifierApplication's context to exist by then.
     */
    private static PreferenceManager preferenceManager;
    /**
     * In-memory value of lastalarm; it is never written to preferences.
     */
    private static int lastAlarm;

    public static PreferenceManager getPreferenceManager() {
        if (preferenceManager == null)
            preferenceManager = new PreferenceManager(NotifierApplication.getAppContext());
        return preferenceManager;
    }

    public static void setSetting(String key, String value) {
        setParameter(key, value);
    }

    public static void setSetting(Setting setting, String value) {
        setParameter(setting.toString(), value);
    }

    public static void setSetting(Setting setting, boolean value) {
        // Booleans are stored as "true" or "false", the text that getSettingBoolean passes to
        // Parse.Boolean.
        setParameter(setting.toString(), value ? "true" : "false");
    }

    public static void setSetting(Setting setting, int value) {
        // Only this int overload diverts lastalarm; the String overload would write it to
        // preferences, where the int getters never look.
        if (setting == Setting.lastalarm) {
            lastAlarm = value;
        } else {
            setParameter(setting.toString(), value + "");
        }
    }

    private static void setParameter(String key, String value) {
        getPreferenceManager().setParameter(key, value);
    }

    public static String getId() {
        return getSetting(Setting.id, null);
    }

    public static String getSeed() {
        return getSetting(Setting.seed, null);
    }

    public static int getSettingInt(String key, int defaultValue) {
        if (key.equals(Setting.lastalarm.toString()))
            return lastAlarm;
        // A missing key reads as an empty string, which is handed to Parse.Integer together with
        // defaultValue.
        String s = getParameter(key, "");
        return Parse.Integer(s, defaultValue);
    }

    public static int getSettingInt(Setting key, int defaultValue) {
        if (key == Setting.lastalarm)
            return lastAlarm;
        String s = getParameter(key.toString(), "");
        return Parse.Integer(s, defaultValue);
    }


    public static boolean getSettingBoolean(Setting key, String defaultValue) {
        // An empty stored string is treated like a missing one and falls back to defaultValue.
        String data = getParameter(key.toString(), defaultValue);
        if ((data == null) || (data.length() == 0))
            data = defaultValue;
        return Parse.Boolean(data);
    }

    public static String getSetting(String key, String defaultValue) {
        return getParameter(key, defaultValue);
    }

    public static String getSetting(Setting key, String defaultValue) {
        return getParameter(key.toString(), defaultValue);
    }

    private static String getParameter(String key, String defaultValue) {
        String ret = getPreferenceManager().getParameter(key, defaultValue);
        // If the store returns null, the caller's default is returned instead.
        if (ret == null) {
            ret = defaultValue;
        }
        return ret;
    }

    public static void clearPrefs() {
        Log.d("AMS", "Clearing prefs");
        getPreferenceManager().clear();
    }

    public static boolean isPaired() {
        String id = getId();
        String seed = getSeed();

        // Paired requires a non-empty id and a seed of at least two characters, so id "a" with
        // seed "x" is not paired.
        if (id != null && seed != null && !id.isEmpty() && seed.length() >= 2) {
            Log.d("AMS", "Already paired, id:[" + id + "]");
            return true;
        }

        Log.d("AMS", "Not Paired, id:[" + id + "]");
        return false;
    }

    public static String getLanguage() {
        return getSetting(Setting.Language, null);
    }

    /**
     * Constant names are the stored keys, so renaming a constant leaves its saved value behind
     * under the old name.
     */
    public enum Setting {
        Language,
        id,
        seed,
        mute,
        volume,
        lastalarm,
        silentstart,
        silentend,
        silentmode,
        fcmregid,
        vibrate,
        persistantSound,
        notifications,
        hidesilentnotifications,
        alarms,
        translationXML,
        lastalarmbackground

    }
}
