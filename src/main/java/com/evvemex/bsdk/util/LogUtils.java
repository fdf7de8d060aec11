package com.evvemex.bsdk.util;

import android.util.Log;

/**
 * Debug logging for the face modules, switched off like SdkLogger.
 */
public class LogUtils {
    public static boolean Loggable = false;

    public static void debug(String tag, Object message) {
        if (Loggable) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void debug(String tag, String format, Object... args) {
        if (Loggable) {
            Log.d(tag, String.format(format, args));
        }
    }

    public static void info(String tag, String format, Object... args) {
        if (Loggable) {
            Log.i(tag, String.format(format, args));
        }
    }
}
