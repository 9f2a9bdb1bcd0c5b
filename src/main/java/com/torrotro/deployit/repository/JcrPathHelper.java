/*
 * Converts between repository ids and absolute paths, which differ only by a leading slash, and
 * builds and splits slash-separated ids.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.udm.Metadata;

public class JcrPathHelper {

    public static String getAbsolutePathFromId(String path) {
        return path.startsWith("/") ? path : ("/" + path);
    }

    public static String getIdFromAbsolutePath(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    public static String toValidNodeName(String nodeName) {
        // Replaces every slash so the name is not read as a path: "a/b" becomes "a_b".
        return nodeName.replace('/', '_');
    }

    public static String buildId(Metadata.ConfigurationItemRoot root, String... fragments) {
        return buildId(root.getRootNodeName(), fragments);
    }

    public static String buildId(String root, String... fragments) {
        StringBuilder path = new StringBuilder();
        path.append(root);
        for (String fragment : fragments) {
            // buildId("Applications", "app", "1.0") gives "Applications/app/1.0"; with no
            // fragments it gives the root alone.
            path.append('/').append(fragment);
        }
        return path.toString();
    }

    public static String getParentId(String path) {
        int lastSlashIndex = Strings.nullToEmpty(path).lastIndexOf('/');
        // A path with no slash, a slash only at index 0, or a null path gives an empty parent:
        // "a/b/c" gives "a/b", and "/a" gives "".
        if (lastSlashIndex > 0) {
            return path.substring(0, lastSlashIndex);
        } else {
            return "";
        }
    }

}
