/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no repository
 * serves: only the members the app calls. Nothing leaves the device and nothing is kept.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * Takes the hits built with MapBuilder and drops them.
 */
public class Tracker {

    /**
     * Drops one hit.
     */
    public void send(Map<String, String> hit) {
    }
}
