package com.torrotro.deployit.core.api.dto;

/**
 * A property filter of a query, read from the query form {@code name=value}.
 */
public class PropertyValue {

    private final String name;
    private final String value;

    public PropertyValue(String nameAndValue) {
        int equals = nameAndValue.indexOf('=');
        if (equals < 0) {
            throw new IllegalArgumentException("Property filter must read name=value, but is " + nameAndValue);
        }
        this.name = nameAndValue.substring(0, equals);
        this.value = nameAndValue.substring(equals + 1);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
