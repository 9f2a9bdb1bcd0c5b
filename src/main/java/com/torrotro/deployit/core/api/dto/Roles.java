/*
 * Wraps a list of Role as <roles> with one <role> child each. The constructor and setter keep the
 * caller's list; the no-argument constructor starts with an empty one.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The list of security roles.
 */
@XmlRootElement(name = "roles")
public class Roles extends AbstractDTO {

    private List<Role> roles = new ArrayList<>();

    public Roles() {
    }

    public Roles(List<Role> roles) {
        this.roles = roles;
    }

    @XmlElement(name = "role")
    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }
}
