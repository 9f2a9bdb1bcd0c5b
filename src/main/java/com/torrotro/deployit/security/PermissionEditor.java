package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Map;
import java.util.Set;

/** Reads and writes the permissions roles hold on a CI ("global" or empty: the global permissions). */
public interface PermissionEditor {
    /** Roles matching the pattern (a substring of the name), ordered by name and paged; null for all. */
    Map<Role, Set<Permission>> readPermissions(String onConfigurationItem, String rolePattern, Paging paging, Ordering order);

    /** All roles' permissions on the CI. */
    default Map<Role, Set<Permission>> readPermissions(String onConfigurationItem) {
        return readPermissions(onConfigurationItem, null, null, null);
    }

    /** Makes these the permissions on the CI: roles given with fewer permissions, or not given, lose the others. */
    void editPermissions(String onConfigurationItem, Map<Role, Set<Permission>> permissions);
}
