/*
 * Gives static getters and setters for each value type over one private SharedPreferences file,
 * and each call opens that file again through getPreferences. Every setter ends in apply(), so a
 * get made right after a set already sees the new value while the disk write finishes in the
 * background.
 */
package com.ixtator.fadu.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/******************************************************************************
 * This class reads and writes the app preferences
 * All of them are kept in one file, whatever context is passed
 *****************************************************************************/
public class SharedPreferenceHelper {

    /**
     * Renaming this file leaves values written under the old name unread.
     */
    private static final String PREFERENCES_FILE = "com.ixtator.fadu.preferences";

    private static SharedPreferences getPreferences(Context context) {
        // The system caches one instance per file name, so opening it on every call is cheap.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * defValue comes back only when the key is absent. A key saved as another type throws
     * ClassCastException instead, for example a key set with setSharedPreferenceInt and read here.
     */
    public static String getSharedPreferenceString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    /**
     * A null value removes the key, as SharedPreferences.Editor does for putString; apply()
     * reports no failed disk write.
     */
    public static void setSharedPreferenceString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getSharedPreferenceInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static long getSharedPreferenceLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    public static void setSharedPreferenceLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static void removeSharedPreference(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    // This function tells whether the key is stored
    public static boolean checkSharedPreference(Context context, String key) {
        return getPreferences(context).contains(key);
    }
}
