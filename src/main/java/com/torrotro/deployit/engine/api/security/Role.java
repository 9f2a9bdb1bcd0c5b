package com.torrotro.deployit.engine.api.security;

/**
 * A role as sent over REST: its id (null for a role not stored yet) and name.
 */
public class Role {
    private String id;
    private String name;

    public Role() {
    }

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
