/*
 * Models role permissions in two shapes. The JAXB-mapped list holds RolePermission entries, each
 * looked up by its role's name. The second shape is one engine Role with a list of permission
 * names, set only through its own constructor.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RolePermissions extends AbstractDTO {

    /**
     * Starts empty, so get can append entries even when no list was supplied.
     */
    private List<RolePermission> rolePermissions = Lists.newArrayList();

    public RolePermissions() {
    }

    public RolePermissions(List<RolePermission> rolePermissions) {
        // Keeps the caller's list, so entries that get adds go into that list.
        this.rolePermissions = rolePermissions;
    }

    // The newer shape (InternalSecurityProxy): one role and the names of its permissions.
    private com.torrotro.deployit.engine.api.security.Role role;
    /**
     * Stays null unless the two-argument constructor is used.
     */
    private List<String> permissions;

    public RolePermissions(com.torrotro.deployit.engine.api.security.Role role, List<String> permissions) {
        // This constructor leaves rolePermissions as the empty list set at its declaration.
        this.role = role;
        this.permissions = permissions;
    }

    public com.torrotro.deployit.engine.api.security.Role getRole() {
        return role;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    @XmlElement
    public List<RolePermission> getRolePermissions() {
        return rolePermissions;
    }

    public void setRolePermissions(List<RolePermission> rolePermissions) {
        this.rolePermissions = rolePermissions;
    }

    // Returns the permissions of the given role, adding an empty entry if the role has none yet
    public RolePermission get(final String role) {
        // The filter is lazy and its iterator walks the list. If two entries share a role name,
        // the first one wins.
        Iterator<RolePermission> iterator = Iterables.filter(rolePermissions, new Predicate<RolePermission>() {
            public boolean apply(RolePermission rolePermission) {
                return rolePermission.getRole().getName().equals(role);
            }
        }).iterator();

        // A lookup with no match changes the list as a side effect. For example, get("deployer")
        // on an empty list appends a RolePermission for Role("deployer") with no permissions. A
        // second call then returns that same object.
        if (!iterator.hasNext()) {
            RolePermission rp = new RolePermission(new Role(role), Lists.<String>newArrayList());
            rolePermissions.add(rp);
            return rp;
        }

        return iterator.next();
    }

}
