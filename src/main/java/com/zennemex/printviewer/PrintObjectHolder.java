/*
 * Contract for fragments that carry the print object they display, so the factory can hand the
 * object in and listeners can read it back.
 */
package com.zennemex.printviewer;

public interface PrintObjectHolder {
    void setPrintObject(PrintObject object);
    PrintObject getPrintObject();
}
