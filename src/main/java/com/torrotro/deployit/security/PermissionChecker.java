package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;
import org.springframework.security.core.Authentication;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Whether roles hold one of the permissions on a CI (an empty id: globally). */
public interface PermissionChecker {
    boolean checkPermission(List<Permission> permissions, String onConfigurationItem, List<Role> roles);

    boolean checkPermission(List<Permission> permissions, String onConfigurationItem, List<Role> roles, Authentication auth);

    /** The answer per CI. */
    default Map<String, Boolean> checkPermission(List<Permission> permissions, List<String> onConfigurationItems, List<Role> roles) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        onConfigurationItems.forEach(id -> result.put(id, checkPermission(permissions, id, roles)));
        return result;
    }
}
