package com.torrotro.deployit.core;

/**
 * Utilities to convert and manipulate config items.
 */
public abstract class CiUtils {

    private CiUtils() {
    }
    
    /**
     * Returns the ID without its root, i.e. the part after the first forward slash.
     * 
     * @param id
     *            ID as string
     * @return ID without the root segment, or the ID itself if it contains no forward slash
     */
    public static String getIdWithoutRoot(String id) {
        // Limit 2 keeps later slashes, so "a/b/c" gives "b/c".
        String[] split = id.split("/", 2);

        // Note that when split of a String containing no / returns the same string
        return split.length == 1 ? id : split[1];
    }

    /**
     * @return the part of id after the last slash (/)
     */
    public static String getName(String id) {
        // With no slash, lastIndexOf gives -1, so the whole id is returned; a trailing slash
        // yields an empty name.
        return id.substring(id.lastIndexOf('/') + 1);
    }

}
