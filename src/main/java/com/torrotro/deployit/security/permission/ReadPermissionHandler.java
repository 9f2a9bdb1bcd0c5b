package com.torrotro.deployit.security.permission;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The handler of the repository permissions (read, write, delete): a CI that is not stored yet, such as one
 * about to be created, is checked on its parent.
 */
public class ReadPermissionHandler extends PermissionHandler {
    @Override
    public boolean hasPermission(List<String> ids) {
        return super.hasPermission(ids.stream().map(ReadPermissionHandler::stored).collect(Collectors.toList()));
    }

    private static String stored(String id) {
        if (id == null || id.isEmpty() || com.torrotro.deployit.security.sql.CiResolver.isStored(id)) {
            return id;
        }
        int slash = id.lastIndexOf('/');
        return slash < 0 ? id : stored(id.substring(0, slash));
    }
}
