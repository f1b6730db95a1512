/*
 * Messages passed to logcat join no later crash report here, unlike Firebase.
 */
package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting, which no registry serves: it has only the two calls the
 * app makes, and writes them to logcat instead of sending them to a server.
 */
public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void logcat(int level, String tag, String message) {
        Log.println(level, tag, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
