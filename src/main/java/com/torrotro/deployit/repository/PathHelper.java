package com.torrotro.deployit.repository;

/** Ids of configuration items are their repository paths without the leading '/'. */
public final class PathHelper {
    private PathHelper() {
    }

    public static String getIdFromAbsolutePath(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    public static String getAbsolutePathFromId(String id) {
        return id.startsWith("/") ? id : "/" + id;
    }

    /** The id of the parent: "Environments/dev/env" gives "Environments/dev"; an id without '/' gives "". */
    public static String getParentId(String id) {
        return JcrPathHelper.getParentId(id);
    }
}
