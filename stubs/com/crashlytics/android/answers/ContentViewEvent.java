/*
 * Stand-in for an Answers content view event (not served): its type and id, for the log.
 */
package com.crashlytics.android.answers;

public final class ContentViewEvent {
    String contentType;
    String contentId;

    public ContentViewEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }
}
