// Stand-in for the maker's test-results plugin API: one event of a test run, a map of properties whose "run_id"
// names the run.
package com.torrotro.xlt.plugin.api.testrun;

import java.util.HashMap;
import java.util.Map;

public class Event {
    public static final String RUN_ID = "run_id";
    private final Map<String, Object> properties;

    public Event(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public String getTestRunId() {
        return (String) properties.get(RUN_ID);
    }

    /** Adds the properties, replacing those of the same name. */
    public void updateWithProperties(Map<String, Object> update) {
        properties.putAll(update);
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
