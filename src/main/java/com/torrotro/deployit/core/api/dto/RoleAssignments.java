/*
 * Manages a list of role-to-principals assignments that marshal as XML. assignRole replaces or
 * adds the assignment for a role name, and removeRole deletes it. Both methods find the entry by
 * comparing the role's name.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RoleAssignments extends AbstractDTO {

    /**
     * Starts empty, so assignRole can add to it before any setter is called.
     */
    private List<RoleAssignment> assignments = Lists.newArrayList();

    public RoleAssignments() {
    }

    public RoleAssignments(List<RoleAssignment> assignments) {
        // Keeps the caller's list, so assignRole and removeRole change that list directly.
        this.assignments = assignments;
    }

    @XmlElement
    public List<RoleAssignment> getAssignments() {
        return assignments;
    }

    public void setAssignments(List<RoleAssignment> assignments) {
        this.assignments = assignments;
    }

    public void assignRole(final String role, List<String> principals) {
        // The filtered collection is a live view of the list, used here only to find the first
        // assignment with this role name.
        Collection<RoleAssignment> roleAssignments = Collections2.filter(assignments, new Predicate<RoleAssignment>() {
            @Override
            public boolean apply(RoleAssignment roleAssignment) {
                return roleAssignment.getRole().getName().equals(role);
            }
        });

        if (!roleAssignments.isEmpty()) {
            // If the role already has an assignment, its principals are replaced, not merged. Only
            // the first matching entry is changed.
            roleAssignments.iterator().next().setPrincipals(principals);
        } else {
            assignments.add(new RoleAssignment(new Role(role), principals));
        }
    }

    public void removeRole(String role) {
        // The loop stops after the first match, so any later duplicates of the role stay in the
        // list.
        for (Iterator<RoleAssignment> iterator = assignments.iterator(); iterator.hasNext();) {
            RoleAssignment roleAssignment = iterator.next();
            if (roleAssignment.getRole().getName().equals(role)) {
                iterator.remove();
                break;
            }
        }
    }
}
