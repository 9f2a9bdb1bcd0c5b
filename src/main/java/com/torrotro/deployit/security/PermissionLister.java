package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Paging;

import java.util.List;
import java.util.Map;

/** The permission names roles hold, per CI id ("global" for the global ones). */
public interface PermissionLister {
    Map<String, List<String>> listGlobalPermissions(List<Role> roles, Paging paging);

    Map<String, List<String>> listPermissions(Role role, Paging paging);

    Map<String, List<String>> listPermissions(List<Role> roles, Paging paging);
}
