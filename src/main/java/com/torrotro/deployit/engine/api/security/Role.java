package com.torrotro.deployit.engine.api.security;

/**
 * A role as sent over REST: its id (null for a role not stored yet) and name.
 */
public class Role {
    private Integer id;
    private String name;

    public Role() {
    }

    public Role(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
