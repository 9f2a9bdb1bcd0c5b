package com.torrotro.xltest.domain;

import java.util.HashMap;
import java.util.Map;

/** An event of a test run: a map of properties; "type" says what happened, "run_id" names the run. */
public class Event {
    private final Map<String, Object> properties;

    public Event(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    /** A property map from alternating keys and values. */
    public static Map<String, Object> props(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    public String getType() {
        return (String) properties.get("type");
    }

    public TestRunId getTestRunId() {
        return new TestRunId((String) properties.get(TestRun.ID));
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
