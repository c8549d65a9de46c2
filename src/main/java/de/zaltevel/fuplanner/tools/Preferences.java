/*
 * Static helpers for the app's default SharedPreferences, where every key is given as a string
 * resource id instead of a literal. Reads fall back to null, 0 or false when a key is unset.
 * Writes use apply, which updates the in-memory values at once and saves them to disk in the
 * background.
 */
package de.zaltevel.fuplanner.tools;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Preferences {

    /**
     * Expects a string-array resource whose item 0 is the preference key and whose item 1 is the
     * value returned while that key is unset; any further items are ignored.
     */
    public static String getStringArray(Context context, int resKey) {
        String[] res = context.getResources().getStringArray(resKey);
        String key = res[0];
        String fallback = res[1];
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, fallback);
    }

    public static String getString(Context context, int resKey) {
        String key = context.getResources().getString(resKey);
        String fallback = null;
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, fallback);
    }
    public static void setString(Context context, int resKey, String value) {
        String key = context.getResources().getString(resKey);
        // apply does not report failures; later reads in the same process already see the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }


    public static long getLong(Context context, int resKey) {
        String key = context.getResources().getString(resKey);
        long fallback = 0L;
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, fallback);
    }
    public static void setLong(Context context, int resKey, long value) {
        String key = context.getResources().getString(resKey);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }


    public static boolean getBoolean(Context context, int resKey) {
        String key = context.getResources().getString(resKey);
        boolean fallback = false;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, fallback);
    }
    public static void setBoolean(Context context, int resKey, boolean value) {
        String key = context.getResources().getString(resKey);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

}
