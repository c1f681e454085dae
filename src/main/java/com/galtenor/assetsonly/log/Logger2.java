/*
 * Writes debug messages to Android's log, formatting them only when arguments are given.
 */
package com.galtenor.assetsonly.log;

import android.util.Log;

/**
 * Debug log of the assets-only network code.
 */
public class Logger2 {

    /** Logs msg as it is, or String.format(msg, args) when args are given. */
    public static void log(String tag, String msg, Object... args) {
        // With no arguments msg is logged as given, so a % in it is never treated as a format
        // code.
        Log.d(tag, args == null || args.length == 0 ? msg : String.format(msg, args));
    }
}
