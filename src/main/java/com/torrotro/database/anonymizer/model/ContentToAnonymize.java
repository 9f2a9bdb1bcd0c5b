package com.torrotro.database.anonymizer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Text found anywhere in an exported value (key) and the text that replaces it (value). */
public final class ContentToAnonymize {
    private final String key;
    private final String value;

    ContentToAnonymize(@JsonProperty("key") String key, @JsonProperty("value") String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
