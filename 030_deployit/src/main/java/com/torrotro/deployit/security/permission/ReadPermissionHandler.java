package com.torrotro.deployit.security.permission;

import com.google.common.collect.Lists;
import com.torrotro.deployit.security.SecurityServiceLocator;

/**
 * Checks read permission against managed CIs. The read permission is implied by managed permissions.
 */
public class ReadPermissionHandler extends PermissionHandler {
    public ReadPermissionHandler() {
        super(Permission.READ);
    }

    /**
     * READ is passed together with the deploy and import permissions, so that holding a managing
     * permission on the CI can imply read, as the class comment states.
     */
    @Override
    public boolean hasPermission(final String ciId) {
        return SecurityServiceLocator.getPermissionEnforcer().hasLoggedInUserPermission(Lists.newArrayList(Permission.READ, Permission.DEPLOY_INITIAL, Permission.DEPLOY_UPGRADE, Permission.UNDEPLOY, Permission.IMPORT_INITIAL, Permission.IMPORT_UPGRADE, Permission.IMPORT_REMOVE), ciId);
    }
}
