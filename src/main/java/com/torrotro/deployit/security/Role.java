package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A role: an id, a name, and the principals (users or groups) it is assigned to. Roles are equal by id. */
public class Role {
    private String id;
    private final String name;
    private final List<String> principals;

    public Role(String id, String name) {
        this(id, name, new ArrayList<>());
    }

    public Role(String id, String name, List<String> principals) {
        this.id = id;
        this.name = name;
        this.principals = principals;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public List<String> getPrincipals() { return principals; }

    @Override
    public boolean equals(Object o) { return o instanceof Role && Objects.equals(id, ((Role) o).id); }

    @Override
    public int hashCode() { return Objects.hashCode(id); }

    @Override
    public String toString() { return name + "[" + id + "]"; }
}
