package com.torrotro.deployit.core;

public abstract class CiUtils {

    /**
     * Returns the ID inside a certain root folder.
     */
    public static String getIdWithoutRoot(String id) {
        // Limit 2 splits only at the first slash: "a/b/c" gives "b/c".
        String[] split = id.split("/", 2);
        return split.length == 1 ? id : split[1];
    }

    /**
     * Returns the name of the CI (which is the last part of the ID).
     */
    public static String getName(String id) {
        // Without a slash idx is -1, so the whole id is returned.
        int idx = id.lastIndexOf("/");
        return id.substring(idx + 1);
    }
}
