/*
 * Stand-in for Crashlytics crash reporting, which is not served: it logs what it is given.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Logcat only, unlike Crashlytics, which reports it.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
