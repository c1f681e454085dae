/*
 * Reads and writes int settings in one private SharedPreferences file.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;

/**
 * Int settings of the assets-only network code, kept in SharedPreferences.
 */
public class SettingsStore {
    /**
     * Name of the preferences file shared by both methods.
     */
    private static final String PREFS_NAME = "galtenor_assetsonly";

    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply writes in the background, and a getInt made right after already sees the new
        // value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
