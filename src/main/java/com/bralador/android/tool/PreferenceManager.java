/*
 * Stores string settings in one private SharedPreferences file named by PREFS_NAME. The handle is
 * static: it is opened from the first instance's Context and then shared by every instance.
 * setParameter writes the value, plus the current time in milliseconds under key + "_last_write_",
 * and commits both together. Every read or write that throws falls back to the default value or a
 * log line.
 */
package com.bralador.android.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralador.ams.notifier.log.Log;

public class PreferenceManager {

	public static final String PREFS_NAME = "BralaDorPreferences";

	private Context context;

	private static SharedPreferences sharedPreferences ;

	public PreferenceManager(Context parent) {
		this.context = parent;
	}

	public String getParameter(String key, String defaultValue) {
		try {
			return getSharedPreferences(context).getString(key, defaultValue);
		}
		catch (Exception e){
			return defaultValue;
		}
	}

	private static SharedPreferences getSharedPreferences(Context parent) {
		// Mode 0 is MODE_PRIVATE, so only this app can read the file.
		if (sharedPreferences == null) sharedPreferences = parent.getSharedPreferences(PREFS_NAME, 0);
		return sharedPreferences;
	}
	public void clear() {
		try	{
			SharedPreferences.Editor editor = getSharedPreferences(context).edit();
			editor.clear();
			editor.commit();
		}
		catch (Exception e)	{
			Log.e("VMS", "Failed to clear");
		}
	}

	public void setParameter(String key, String value) {
		SharedPreferences.Editor editor;
		try {
			editor = getSharedPreferences(context).edit();
			editor.putString(key, value);
			long lastWriteTicks = DateTime.GetActualUTCDate().getTime();
			// The timestamp is stored as a long. Reading it through getParameter makes getString
			// throw a ClassCastException, which returns the default.
			editor.putLong(key + "_last_write_", lastWriteTicks);
			editor.commit();
		} catch (Exception e) {
			Log.e("VMS", "Failed to commit " + key);
		}
	}
}
