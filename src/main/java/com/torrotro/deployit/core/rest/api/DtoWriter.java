package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.security.Permission;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Writes the server's objects as the API's transfer objects. */
public final class DtoWriter {

    private DtoWriter() {
    }

    /** Each permission as name and level; the permissions of this server apply to no one root, so the root is null. */
    public static List<Permission> writeReferenceDataPermissions(Collection<com.torrotro.deployit.security.permission.Permission> permissions) {
        return permissions.stream()
                .map(p -> new Permission(p.getPermissionName(), p.getLevel().name(), null))
                .collect(Collectors.toList());
    }
}
