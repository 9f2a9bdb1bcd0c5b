/*
 * Wraps a list of Permission as <permissions> with one <permission> child each. The constructor
 * keeps the given list itself and there is no setter, so the list changes only through that
 * reference or the getter.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The list of all permissions.
 */
@XmlRootElement(name = "permissions")
public class Permissions extends AbstractDTO {
    private List<Permission> permissions = new ArrayList<>();

    public Permissions() {
    }

    public Permissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    @XmlElement(name = "permission")
    public List<Permission> getPermissions() {
        return permissions;
    }
}
