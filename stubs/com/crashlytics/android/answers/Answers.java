/*
 * Stand-in for Crashlytics Answers, which is not served: it writes each event to the log and
 * sends nothing.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public final class Answers {
    private static final Answers INSTANCE = new Answers();

    /**
     * Works without Fabric.with; the real getInstance needs Fabric started first.
     */
    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "Custom event: " + event.name + " " + event.attributes);
    }

    public void logContentView(ContentViewEvent event) {
        Log.d("Answers", "Content view: " + event.contentType + " " + event.contentId);
    }

    public void logSearch(SearchEvent event) {
        Log.d("Answers", "Search: " + event.query);
    }
}
