package com.torrotro.deployit.security;

/**
 * Checks whether users should have certain permission, and optionally assigns permissions to users and groups.
 * A user is granted the permission when:
 * 1. the user is listed with the permission
 * 2. a group that the user is a member of is listed with the permission
 * 3. the user is logged in as a system account.
 */
public interface PermissionService {

    /**
     * Check whether a user or group has a certain permission.
     * @param permissionName the name of the permission to check
     * @return true if the user can perform the operation, false if not
     */
    public boolean hasPermission(String permissionName, String principals);

    /**
     * Check whether the currently logged in user has the permission to perform the operation.
     * @param permissionName the name of the permission to check
     * @return true if the user can perform the operation, false if not
     */
    public boolean hasPermission(String permissionName);

    /**
     * Grant a permission to one or more users or groups.
     * @param permissionName the name of the permission to check
     * @param principals the principals to grant the permission to
     */
    public void grantPermission(String permissionName, String...principals);

    /**
     * Remove a permission for one ore more users or groups.
     * Note that if a user is denied some permission this does not mean that the user does not have this
     * permission: if a group that the user is part of has this permission, the user still has it. To make sure
     * that the user does not have a permission, check the group membership and deny the permission for the groups.
     * @param permissionName the name of the permission to check
     * @param principal the principal to deny the permission to
     */
    public void denyPermission(String permissionName, String...principal);
}
