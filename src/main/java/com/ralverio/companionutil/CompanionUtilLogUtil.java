/*
 * Five level methods, each prefixing the tag and forwarding to the android.util.Log method of the
 * same level. The debug flag is checked on every call.
 */
package com.ralverio.companionutil;

import android.util.Log;

/**
 * The library's log, written to the platform log while BuildConfig.DEBUG is set.
 */
public class CompanionUtilLogUtil {
    /**
     * Joined to each tag, so the tag "Manager" is logged as "CompanionUtil:Manager" and all of the
     * library's lines can be filtered together.
     */
    private static final String PREFIX = "CompanionUtil:";

    public static void v(String tag, String message) {
        if (BuildConfig.DEBUG) Log.v(PREFIX + tag, message);
    }

    public static void d(String tag, String message) {
        if (BuildConfig.DEBUG) Log.d(PREFIX + tag, message);
    }

    public static void i(String tag, String message) {
        if (BuildConfig.DEBUG) Log.i(PREFIX + tag, message);
    }

    public static void w(String tag, String message) {
        if (BuildConfig.DEBUG) Log.w(PREFIX + tag, message);
    }

    public static void e(String tag, String message) {
        if (BuildConfig.DEBUG) Log.e(PREFIX + tag, message);
    }
}
