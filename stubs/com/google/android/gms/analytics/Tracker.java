/*
 * Stand-in for a Google Analytics tracker (not served): it keeps the fields that are set and
 * writes each hit, with those fields, to the log. It sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Tracker {
    private final Map<String, String> fields = new TreeMap<>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<>(fields);
        all.putAll(hit);
        Log.d("Tracker", "Hit: " + all);
    }
}
