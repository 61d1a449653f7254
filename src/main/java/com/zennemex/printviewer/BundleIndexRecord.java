/*
 * Immutable holder whose fields are set once by the constructor; the versions are boxed Integers,
 * so either may be null.
 */
package com.zennemex.printviewer;

/**
 * One row of the search index's bundles table: a bundle and the version it was indexed at.
 */
public final class BundleIndexRecord {
    public final String id;
    public final Integer majorVersion;
    public final Integer minorVersion;

    public BundleIndexRecord(String id, Integer majorVersion, Integer minorVersion) {
        this.id = id;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }
}
