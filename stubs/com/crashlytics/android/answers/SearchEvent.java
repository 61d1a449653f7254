/*
 * Stand-in for an Answers search event (not served): its query, for the log.
 */
package com.crashlytics.android.answers;

public final class SearchEvent {
    String query;

    public SearchEvent putQuery(String query) {
        this.query = query;
        return this;
    }
}
