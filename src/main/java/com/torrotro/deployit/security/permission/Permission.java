package com.torrotro.deployit.security.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named permission, global or on CIs (or both). Permissions are defined once, as constants of classes such as
 * PlatformPermissions, and found again by name.
 */
public class Permission {
    private static final Map<String, Permission> DEFINED = new ConcurrentHashMap<>();

    private final String permissionName;
    private final PermissionHandler.Level level;
    private final PermissionHandler permissionHandler;
    private final boolean repositoryPermission;

    private Permission(String permissionName, PermissionHandler.Level level, PermissionHandler permissionHandler, boolean repositoryPermission) {
        this.permissionName = permissionName;
        this.level = level;
        this.permissionHandler = permissionHandler;
        this.repositoryPermission = repositoryPermission;
        permissionHandler.setPermission(this);
    }

    public static Permission definePermission(String permissionName, PermissionHandler.Level level) {
        return definePermission(permissionName, level, new PermissionHandler(), false);
    }

    /** `repositoryPermission`: a permission on reading and changing CIs themselves (read, write, delete). */
    public static Permission definePermission(String permissionName, PermissionHandler.Level level, PermissionHandler handler, boolean repositoryPermission) {
        Permission permission = new Permission(permissionName, level, handler, repositoryPermission);
        if (DEFINED.putIfAbsent(permissionName, permission) != null) {
            throw new IllegalStateException("Permission [" + permissionName + "] is defined twice");
        }
        return permission;
    }

    /** The permission of that name, or null. */
    public static Permission find(String permissionName) {
        return DEFINED.get(permissionName);
    }

    public static Collection<Permission> getAll() {
        return new ArrayList<>(DEFINED.values());
    }

    public String getPermissionName() { return permissionName; }
    public PermissionHandler.Level getLevel() { return level; }
    public PermissionHandler getPermissionHandler() { return permissionHandler; }

    /** Global permissions apply to the empty (or "global") id only, CI permissions to CI ids only, BOTH to either. */
    public boolean isApplicableTo(String id) {
        boolean global = id == null || id.isEmpty() || "global".equals(id);
        return level == PermissionHandler.Level.BOTH || (level == PermissionHandler.Level.GLOBAL) == global;
    }

    @Override
    public String toString() { return permissionName; }
}
