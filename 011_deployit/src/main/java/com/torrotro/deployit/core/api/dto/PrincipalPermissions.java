/*
 * Holds one user's permissions as a map from permission name to the set of targets it covers,
 * where an empty-string target marks the grant as global. JAXB writes the username as an attribute
 * and the map, through an adapter, inside a security-settings root element. The query methods read
 * that map directly. asTargetsWithPermissions inverts it into target-to-permissions form, and
 * toString renders it as readable text.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.api.jaxb.PrincipalPermissionEntry;
import com.torrotro.deployit.core.api.jaxb.PrincipalPermissionList;
import com.torrotro.deployit.core.api.jaxb.PrincipalPermissionsMapAdapter;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "security-settings")
@XmlSeeAlso({PrincipalPermissionList.class, PrincipalPermissionEntry.class})
public class PrincipalPermissions extends AbstractDTO {
    @XmlAttribute
    private String username;

    @XmlElementRef
    @XmlJavaTypeAdapter(PrincipalPermissionsMapAdapter.class)
    private Map<String, Set<String>> principalPermissions = Maps.newTreeMap();

    public PrincipalPermissions() {
    }

    public PrincipalPermissions(String userName, Map<String, Set<String>> principalPermissions) {
        this.username = userName;
        this.principalPermissions = principalPermissions;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String userName) {
        this.username = userName;
    }

    public boolean hasPermissions() {
        return !principalPermissions.isEmpty();
    }

    public boolean hasPermission(String permission) {
        return principalPermissions.containsKey(permission);
    }

    // A target matches either by its own name or through a global "" entry; for example, with
    // {"deploy": [""]}, hasPermission("deploy", "app1") returns true.
    public boolean hasPermission(String permission, String target) {
        return principalPermissions.containsKey(permission) &&
                (principalPermissions.get(permission).contains(target) ||
                    principalPermissions.get(permission).contains(""));
    }

    // Weaker version of the above; only considers global permissions
    public boolean isPermissionGlobal(String permission) {
        return principalPermissions.containsKey(permission) && principalPermissions.get(permission).contains("");
    }

    public boolean setPermissions(String permission, Set<String> targets) {
        // A null permission or null targets leaves the map unchanged and returns false; otherwise
        // the new set replaces any targets already stored for that permission.
        boolean validMapping = permission != null && targets != null;
        if (validMapping) principalPermissions.put(permission, targets);
        return validMapping && principalPermissions.containsKey(permission);
    }

    // Returns the map's live key view, so removing keys from it also removes those permissions
    // here.
    public Set<String> getPermissions() {
        return principalPermissions.keySet();
    }

    public Set<String> getPermissionTargets(String permission) {
        // Returns null when the permission has no entry.
        return principalPermissions.get(permission);
    }

    // Hands out the backing map itself, so any change a caller makes is visible through this
    // object.
    public Map<String, Set<String>> getValues() {
        return principalPermissions;
    }

    public Set<Map.Entry<String, Set<String>>> getValuesAsSet() {
        return principalPermissions.entrySet();
    }

    // Returns a map with the structure {targetName, [ permissionList ] }.
    public Map<String, Set<String>> asTargetsWithPermissions() {
        return swapPermissionsTargetsMap(principalPermissions.entrySet());
    }

    @Override
    public String toString() {
        StringBuilder permissionString = new StringBuilder();
        if (principalPermissions != null && !principalPermissions.isEmpty()) {
            for (String permissionTarget : principalPermissions.keySet()) {
                // Any permission whose targets include "" is printed as global, and its other
                // targets are not listed.
                if (principalPermissions.get(permissionTarget).contains("")) {
                    permissionString.append(String.format("\nGranted global permission '%s'\n", permissionTarget) );
                } else {
                    permissionString.append(String.format("\nGranted permission '%s' on:\n", permissionTarget) );
                    for (String value : principalPermissions.get(permissionTarget)) {
                        permissionString.append(String.format("\t %s\n", value));
                    }
                    permissionString.append("\n");
                }
            }
        } else{
            // Reached both for an empty map and for a null one.
            permissionString.append("There are no permissions set for the requested user, or the requested user doesn't exist!\n");
        }
        return permissionString.toString();
    }

    private Map<String, Set<String>> swapPermissionsTargetsMap(Set<Map.Entry<String, Set<String>>> permissionsSet) {
        Map<String, Set<String>> targets = Maps.newTreeMap();
        for (Map.Entry<String, Set<String>> permission : permissionsSet) {
            for ( String target : permission.getValue() ) {
                // Creates each target's set on first sight; for example, {"deploy": ["a","b"],
                // "read": ["a"]} becomes {"a": ["deploy","read"], "b": ["deploy"]}, and global
                // grants gather under a "" key.
                if (!targets.containsKey(target)) targets.put(target, Sets.<String>newTreeSet());
                targets.get(target).add(permission.getKey());
            }
        }
        return targets;
    }

}
