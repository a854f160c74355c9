/*
 * Wraps the default SharedPreferences of the given context with typed getters and setters. Each
 * setter commits its single change through apply, so a read right after a write sees the new value
 * in memory while the disk write may still be pending.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences, the same ones the settings screen writes.
 */
public class PreferenceCache {

    private final SharedPreferences prefs;

    public PreferenceCache(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    // A null value removes the key.
    public void setString(String key, String value) {
        // SharedPreferences.Editor.putString with a null value removes the key.
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    // A null value removes the key.
    public void setBoolean(String key, Boolean value) {
        // The boxed Boolean is what lets callers ask for removal.
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putBoolean(key, value.booleanValue()).apply();
        }
    }
}
