package com.torrotro.deployit.core.api.dto;

import java.util.Calendar;

/**
 * A stored version of a configuration item: its name, when and by whom it was made.
 */
public class Revision {
    private String revisionName;
    private Calendar createdAt;
    private String username;

    public Revision() {
    }

    public Revision(String revisionName, Calendar createdAt, String username) {
        this.revisionName = revisionName;
        this.createdAt = createdAt;
        this.username = username;
    }

    public String getRevisionName() {
        return revisionName;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public String getUsername() {
        return username;
    }
}
