/*
 * Sends the library's internal messages to CompanionUtilLogUtil under the one tag ErrorLogger, at
 * info, debug or error level; error and e log identically.
 */
package com.ralverio.companionutil;

/**
 * Log of the library's internal errors, under one tag.
 */
class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    static void log(String message) {
        CompanionUtilLogUtil.i(TAG, message);
    }

    static void debug(String message) {
        CompanionUtilLogUtil.d(TAG, message);
    }

    static void error(String message) {
        CompanionUtilLogUtil.e(TAG, message);
    }

    static void e(String message) {
        CompanionUtilLogUtil.e(TAG, message);
    }
}
