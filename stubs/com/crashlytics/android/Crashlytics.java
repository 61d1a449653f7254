/*
 * Stand-in for Crashlytics, which is not served: it writes each call to the log and sends nothing.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    /**
     * Real Crashlytics also records this line for crash reports.
     */
    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void setUserEmail(String email) {
        Log.d("Crashlytics", "User email: " + email);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d("Crashlytics", "User identifier: " + identifier);
    }
}
