package com.torrotro.database.anonymizer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A column of a table whose every non-null value is exported as the given value. */
public final class ValuesToAnonymize {
    private final String table;
    private final String column;
    private final String value;

    ValuesToAnonymize(@JsonProperty("table") String table, @JsonProperty("column") String column, @JsonProperty("value") String value) {
        this.table = table;
        this.column = column;
        this.value = value;
    }

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }
}
