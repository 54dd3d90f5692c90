/*
 * Turns any mix of values into one line separated by spaces and writes it to android.util.Log
 * under TAG. Throwables become full stack traces. log, debug and logValues all write at debug
 * level; error and logError write at error level.
 */
package com.baidu.mobads.remote.util;

import android.util.Log;

/**
 * The SDK's log: every level goes to android.util.Log under one tag.
 */
public final class AdLogger {
    public static final String TAG = "RemoteAdSdk";

    /**
     * The private constructor stops instances; every member is static.
     */
    private AdLogger() {
    }

    private static String join(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // The check is on the builder's length, so an empty first value gets no space after
            // it: join("", "x") gives "x".
            if (sb.length() > 0) sb.append(' ');
            // String.valueOf writes null as "null", so log("a", null, 3) gives "a null 3".
            sb.append(value instanceof Throwable ? Log.getStackTraceString((Throwable) value) : String.valueOf(value));
        }
        return sb.toString();
    }

    public static void log(Object... values) {
        Log.d(TAG, join(values));
    }

    public static void debug(Object... values) {
        Log.d(TAG, join(values));
    }

    public static void info(Object... values) {
        Log.i(TAG, join(values));
    }

    public static void warn(Object... values) {
        Log.w(TAG, join(values));
    }

    public static void error(Object... values) {
        Log.e(TAG, join(values));
    }

    public static void logError(Object... values) {
        Log.e(TAG, join(values));
    }

    public static void logException(Throwable e) {
        Log.e(TAG, join(e));
    }

    public static void logMessage(String message) {
        // The message is written as given, with no join.
        Log.i(TAG, message);
    }

    public static void logValues(Object... values) {
        Log.d(TAG, join(values));
    }
}
