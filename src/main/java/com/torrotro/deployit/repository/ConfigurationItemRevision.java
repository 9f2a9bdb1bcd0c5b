/*
 * Holds one entry in a configuration item's revision history: a revision id, a creation time and a
 * username, set once by the constructor and read back only through getters.
 */
package com.torrotro.deployit.repository;

import java.util.Calendar;

public class ConfigurationItemRevision {

    private String revisionId;
    private Calendar createdAt;
    private String username;

    public ConfigurationItemRevision(String revisionId, Calendar createdAt, String username) {
        this.revisionId = revisionId;
        this.createdAt = createdAt;
        this.username = username;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public String getUsername() {
        return username;
    }
}
