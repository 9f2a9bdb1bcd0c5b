/*
 * Holds one user's permissions as a list of node entries, each with a node id and the permission
 * names granted on it. The entries are built from a multimap or filled by JAXB. The two
 * hasPermission methods search that list. An entry whose node is null or empty counts as global.
 * toString prints the same entries as readable text.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container of permissions of a particular principal represented in a node to permissions relationship.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "security-settings")
public class PrincipalPermissions extends AbstractDTO {

    /**
     * Written as an attribute of the security-settings element rather than as a child element.
     */
    @XmlAttribute
    private String username;
    @XmlElement
    private List<PrincipalPermission> permissions = Lists.newArrayList();

    public PrincipalPermissions() {
    }

    /**
     * @param username User name to whom the permissions apply
     * @param multimap the permissions
     */
    public PrincipalPermissions(String username, Multimap<String, String> multimap) {
        this.username = username;
        // A null multimap leaves the user with no permission entries.
        if (multimap != null) {
            convert(multimap);
        }
    }

    private void convert(Multimap<String, String> multimap) {
        // Adds one entry per distinct key, holding a copy of all values for that key. For example,
        // {"Env/a" -> [read, deploy], "" -> [login]} gives two entries, and the "" entry counts as
        // global.
        for (String node : multimap.keySet()) {
            permissions.add(new PrincipalPermission(node, Lists.newArrayList(multimap.get(node))));
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean hasPermissions() {
        return !permissions.isEmpty();
    }

    public boolean hasPermission(final String permission) {
        // True if any global entry, one with a null or empty node, lists the permission.
        // Permissions granted only on named nodes do not count here.
        return !Collections2.filter(permissions, new Predicate<PrincipalPermission>() {
            @Override
            public boolean apply(PrincipalPermission principalPermission) {
                return Strings.isNullOrEmpty(principalPermission.node) && principalPermission.permissions.contains(permission);
            }
        }).isEmpty();
    }

    public boolean hasPermission(final String node, final String permission) {
        return !Collections2.filter(permissions, new Predicate<PrincipalPermission>() {
            @Override
            public boolean apply(PrincipalPermission principalPermission) {
                // Matches nodes in a null-safe way. A null node matches only entries whose node is
                // null, not those with an empty string, unlike hasPermission(String). The
                // permission must then be in that entry's list.
                return (node == principalPermission.node || (node != null && node.equals(principalPermission.node))) && principalPermission.permissions.contains(permission);
            }
        }).isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the text output treats the user named "admin" specially. The hasPermission checks
        // apply no such shortcut.
        if ("admin".equals(username)) {
            sb.append("User admin has all permissions.\n");
        } else if (permissions == null || permissions.isEmpty()) {
            sb.append("No permissions found.\n");
        } else {
            for (PrincipalPermission principalPermission : permissions) {
                // A null or empty node marks the global permissions, the same convention
                // hasPermission(String) uses.
                if (Strings.isNullOrEmpty(principalPermission.node)) {
                    sb.append(String.format("\nGranted global permissions:\n"));
                    appendPermissions(sb, principalPermission.permissions);
                } else {
                    sb.append(String.format("\nGranted permissions on node '%s':\n", principalPermission.node));
                    appendPermissions(sb, principalPermission.permissions);
                }
            }
        }
        return sb.toString();
    }

    private void appendPermissions(StringBuilder sb, List<String> permissions) {
        for (String permission : permissions) {
            sb.append(String.format("\t- %s\n", permission));
        }
    }

    @XmlRootElement
    private static class PrincipalPermission {
        @XmlElement
        private String node;
        @XmlElement
        private List<String> permissions = Lists.newArrayList();

        private PrincipalPermission(String node, List<String> permissions) {
            this.node = node;
            this.permissions = permissions;
        }

        /**
         * JAXB needs this no-arg constructor to build entries when reading XML.
         */
        public PrincipalPermission() {

        }
    }
}
