/*
 * Reads and writes booleans and strings by key in the SharedPreferences passed to init.
 */
package net.jalrenex.util;

import android.content.SharedPreferences;

/**
 * Static access to one SharedPreferences; init must come first, and the last init wins. Writes are committed
 * at once.
 */
public class PersistentUtil {

    private static volatile SharedPreferences prefs;

    public static void init(SharedPreferences sharedPreferences) {
        prefs = sharedPreferences;
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        // commit writes to disk on the calling thread before it returns; its success flag is not
        // checked.
        prefs.edit().putBoolean(key, value).commit();
    }

    public static String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
