// Stand-in for the Hytale server's page event data (not the real server): the keys an event sends.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {

    private final Map<String, String> values = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        values.put(key, value);
        return this;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
