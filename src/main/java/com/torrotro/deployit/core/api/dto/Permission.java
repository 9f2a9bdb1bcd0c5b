package com.torrotro.deployit.core.api.dto;

/**
 * A permission of the reference data: its name, the level it is granted on, and the repository
 * root it applies to (null for a global permission).
 */
public class Permission extends AbstractDTO {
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

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }
}
