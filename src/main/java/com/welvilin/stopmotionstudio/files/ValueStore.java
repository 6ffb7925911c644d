package com.welvilin.stopmotionstudio.files;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects handed from one screen to the next in this process (the open project under "CAProject").
 */
public class ValueStore {

    private static ValueStore instance;
    private final Map<String, Object> values = new HashMap<>();

    public static ValueStore getInstance() {
        if (instance == null) {
            instance = new ValueStore();
        }
        return instance;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }
}
