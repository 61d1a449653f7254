/*
 * Stand-in for ActionBarSherlock's MenuInflater: the platform inflater under the Sherlock type.
 */
package com.actionbarsherlock.view;

/**
 * No inflate method, unlike the library.
 */
public final class MenuInflater {
    final android.view.MenuInflater inflater;

    public MenuInflater(android.view.MenuInflater inflater) {
        this.inflater = inflater;
    }
}
