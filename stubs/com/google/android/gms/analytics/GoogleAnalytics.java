/*
 * Stand-in for Google Analytics, which is not served: it hands out trackers that only log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /**
     * Ignores the context, unlike the real GoogleAnalytics.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker() {
        return new Tracker();
    }
}
