package com.torrotro.deployit.engine.api.security;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A permission as listed over REST: its name, the level it is granted on (global or on a
 * configuration item) and the repository root it applies to.
 */
@XmlRootElement(name = "permission")
@XmlAccessorType(XmlAccessType.FIELD)
public class Permission {
    private String permissionName;
    private String level;
    private String root;

    public Permission() {
    }

    public Permission(String permissionName, String level, String root) {
        this.permissionName = permissionName;
        this.level = level;
        this.root = root;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getLevel() {
        return level;
    }

    public String getRoot() {
        return root;
    }
}
