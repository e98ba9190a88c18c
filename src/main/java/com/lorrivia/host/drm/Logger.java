/*
 * Writes debug and error lines, and whole stack traces as error lines, to the platform log under
 * one shared tag.
 */
package com.lorrivia.host.drm;

import android.util.Log;

class Logger {

    private static final String TAG = "lorrivia";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void printStackTrace(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
