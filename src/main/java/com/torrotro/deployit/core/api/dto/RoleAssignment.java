/*
 * Pairs a Role with the names of its principals, each written as a <principal> element. The
 * two-argument constructor and the setter keep the caller's list itself, so changes on either side
 * show on the other, and a null list is returned as null.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

/**
 * A role and the principals (users or groups) that hold it.
 */
public class RoleAssignment extends AbstractDTO {

    private Role role;
    private List<String> principals = new ArrayList<>();

    public RoleAssignment() {
    }

    public RoleAssignment(Role role, List<String> principals) {
        this.role = role;
        this.principals = principals;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    @XmlElement(name = "principal")
    public List<String> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<String> principals) {
        this.principals = principals;
    }
}
