/*
 * Static wrappers over one private SharedPreferences file. Each setter saves with apply(), which
 * updates the in-memory copy at once and writes to disk in the background, so a get straight after
 * a set already sees the new value.
 */
package com.example.wblegacydfu.Common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings file. Utils stores the form's values here under the keys in Protocol.
 */
public class Sharedpreferences {

    private static final String PREF_NAME = "wblegacydfu_settings";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanPref(String key, Context context) {
        // A key that was never stored reads as false.
        return getPref(context).getBoolean(key, false);
    }

    public static void setBooleanPref(String key, boolean value, Context context) {
        getPref(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringPref(String key, Context context) {
        // A key that was never stored reads as the empty string, not null.
        return getPref(context).getString(key, "");
    }

    public static void setStringPref(String key, String value, Context context) {
        getPref(context).edit().putString(key, value).apply();
    }

    public static int getIntPref(String key, int defaultValue, Context context) {
        return getPref(context).getInt(key, defaultValue);
    }

    public static void setIntPref(String key, int value, Context context) {
        getPref(context).edit().putInt(key, value).apply();
    }
}
