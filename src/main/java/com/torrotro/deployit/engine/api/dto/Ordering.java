package com.torrotro.deployit.engine.api.dto;

import com.google.common.base.Preconditions;
import java.util.Set;

/**
 * A sort order read from the query form {@code field:asc} or {@code field:desc} (case ignored); a
 * bare {@code field} sorts ascending.
 */
public class Ordering {

    private final String field;
    private final boolean ascending;

    public Ordering(String ordering) {
        int colon = ordering.indexOf(':');
        this.field = colon < 0 ? ordering : ordering.substring(0, colon);
        String direction = colon < 0 ? "asc" : ordering.substring(colon + 1);
        Preconditions.checkArgument(direction.equalsIgnoreCase("asc") || direction.equalsIgnoreCase("desc"),
                "Ordering direction must be asc or desc, but is %s", direction);
        this.ascending = direction.equalsIgnoreCase("asc");
    }

    public String field() {
        return field;
    }

    public boolean isAscending() {
        return ascending;
    }

    /** Rejects a field that is not among the fields the listing can be sorted on. */
    public void validate(Set<String> allowedSortFields) {
        Preconditions.checkArgument(allowedSortFields.contains(field), "Ordering field must be one of " + allowedSortFields);
    }

    @Override
    public String toString() {
        return field + (ascending ? ":asc" : ":desc");
    }
}
