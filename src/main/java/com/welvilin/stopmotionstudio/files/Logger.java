/*
 * Sends the app's debug and error messages to the Android log under one tag; logFormat and
 * logDebugFormat both just delegate to log.
 */
package com.welvilin.stopmotionstudio.files;

import android.util.Log;

import java.util.Locale;

/**
 * The app's log: messages with format arguments go through String.format.
 */
public class Logger {

    private static final String TAG = "StopMotion";

    public static void log(String message, Object... args) {
        // Without arguments the message is logged as is, with null turned into "null"; with
        // arguments it is formatted in Locale.US, so decimals always use a dot.
        Log.d(TAG, args.length == 0 ? String.valueOf(message) : String.format(Locale.US, message, args));
    }

    public static void logFormat(String format, Object... args) {
        log(format, args);
    }

    public static void logDebugFormat(String format, Object... args) {
        log(format, args);
    }

    public static void logException(Throwable e) {
        // A null exception message is logged as "null", and the stack trace goes with it.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
