/*
 * Immutable holder that ties one object and language of a bundle to its fulltext row; the id is a
 * boxed Integer and may be null.
 */
package com.zennemex.printviewer;

/**
 * One row of the search index's objects table: an object of a bundle in one language and the
 * rowid of its fulltext entry.
 */
public final class ObjectIndexRecord {
    public final String bundleId;
    public final String objectId;
    public final String language;
    public final Integer searchableTextId;

    public ObjectIndexRecord(String bundleId, String objectId, String language, Integer searchableTextId) {
        this.bundleId = bundleId;
        this.objectId = objectId;
        this.language = language;
        this.searchableTextId = searchableTextId;
    }
}
