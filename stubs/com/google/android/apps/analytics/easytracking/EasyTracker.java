/*
 * Stand-in for the old Google Analytics EasyTracker (not served): it writes each page view to the
 * log and sends nothing.
 */
package com.google.android.apps.analytics.easytracking;

import android.util.Log;

public final class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getTracker() {
        return INSTANCE;
    }

    public void trackPageView(String page) {
        Log.d("EasyTracker", "Page view: " + page);
    }
}
