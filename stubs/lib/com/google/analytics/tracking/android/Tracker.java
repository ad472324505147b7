/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no repository
 * serves: only the members the app calls. Nothing leaves the device; the events sent are kept in
 * memory, in order, so that they can be read back.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Takes the hits built with MapBuilder and records them.
 */
public class Tracker {

    private final List<Map<String, String>> sent = new ArrayList<>();

    /**
     * Records one hit.
     */
    public synchronized void send(Map<String, String> hit) {
        sent.add(Collections.unmodifiableMap(hit));
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getSent() {
        return new ArrayList<>(sent);
    }
}
