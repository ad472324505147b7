/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no repository
 * serves: only the members the app calls. See Tracker.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the map of one hit. An event has the keys category, action, label and value; a null
 * argument leaves its key out.
 */
public class MapBuilder {

    private final Map<String, String> map = new HashMap<>();

    private MapBuilder() {
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.put("type", "event");
        builder.put("category", category);
        builder.put("action", action);
        builder.put("label", label);
        builder.put("value", value == null ? null : value.toString());
        return builder;
    }

    private void put(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}
