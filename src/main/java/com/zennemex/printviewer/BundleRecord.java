/*
 * Mutable holder for a registry row: every field is public and non-final, so a caller can change
 * the state or a path after construction.
 */
package com.zennemex.printviewer;

/**
 * One row of the bundle registry: the bundle's id, its state name and the paths of its installed
 * directory, its zip and its unpacked copy (each null while unset).
 */
public final class BundleRecord {
    public String id;
    /**
     * Kept as the state's name, the text that the tests compare, such as "Usable" or "Error".
     */
    public String state;
    public String path;
    public String tempPathPacked;
    public String tempPathUnpacked;

    public BundleRecord(String id, String state, String path, String tempPathPacked, String tempPathUnpacked) {
        this.id = id;
        this.state = state;
        this.path = path;
        this.tempPathPacked = tempPathPacked;
        this.tempPathUnpacked = tempPathUnpacked;
    }
}
