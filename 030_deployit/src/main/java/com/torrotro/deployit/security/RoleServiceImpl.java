/*
 * Stores role definitions and principal-to-role assignments in the JCR repository, reading and
 * rewriting them through JcrTemplate callbacks. Roles are properties of /$configuration/roles,
 * named by the numeric role id, with the role name as value. Assignments are properties of
 * /$configuration/roleAssignments, named by the principal, whose value joins that principal's role
 * ids. A write replaces both nodes: roles first so that new roles get ids, then assignments
 * rebuilt from each role's principal list, then one save. New ids come from a static counter
 * shared by every instance.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.jcr.JcrUtils.clearProperties;
import static com.torrotro.deployit.jcr.JcrUtils.forEachNonJcrProperty;
import static com.torrotro.deployit.security.Permissions.authenticationToPrincipals;
import static com.torrotro.deployit.security.Permissions.buildLookup;
import static com.torrotro.deployit.security.Permissions.joinRoles;
import static com.torrotro.deployit.security.Permissions.splitRoles;

@Component
public class RoleServiceImpl implements RoleService {

    /**
     * Next id for a role written without one, with -1 meaning not yet seeded. writeRoles seeds it
     * once and the shown code never resets it, so ids keep rising while the class is loaded, even
     * after roles are deleted.
     */
    private static final AtomicInteger groupNumber = new AtomicInteger(-1);

    private JcrTemplate jcrTemplate;

    @Autowired
    public RoleServiceImpl(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Override
    public List<Role> readRoles() {
        return jcrTemplate.execute(new JcrCallback<List<Role>>() {
            @Override
            public List<Role> doInJcr(Session session) throws IOException, RepositoryException {
                return readRoles(session);
            }
        });
    }

    @Override
    public List<Role> readRoleAssignments() {
        return jcrTemplate.execute(new JcrCallback<List<Role>>() {
            @Override
            public List<Role> doInJcr(Session session) throws IOException, RepositoryException {
                return readRoleAssignments(session);
            }
        });
    }

    @Override
    public void writeRoleAssignments(final List<Role> roles) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                // Must run before the assignment write, because it gives each role with a null id
                // a number and the assignment values are built from role ids.
                writeRoles(session, roles);
                writeRoleAssignments(session, roles);
                // One save persists the rewritten roles and assignments together.
                session.save();

                return null;
            }
        });
    }

    @Override
    public Role getRoleForRoleName(String roleName) {
        // Reads the full role list on every call, and the first role whose name equals roleName is
        // returned.
        for (Role role : readRoles()) {
            if (role.getName().equals(roleName)) {
                return role;
            }
        }
        throw new NotFoundException("Could not find the role [%s]", roleName);
    }

    @Override
    public List<Role> getRolesFor(Authentication authentication) {
        return getRolesFor(authenticationToPrincipals(authentication));
    }

    @Override
    public List<Role> getRolesFor(String user) {
        return getRolesFor(newArrayList(user));
    }

    private List<Role> readRoles(Session session) throws RepositoryException {
        Node roles = session.getNode("/$configuration/roles");
        final List<Role> result = newArrayList();
        forEachNonJcrProperty(roles, new JcrUtils.Callback<Property>() {
            @Override
            public void apply(Property property) throws RepositoryException {
                // The property name is the role id, so a name that is not a decimal integer makes
                // Integer.valueOf throw NumberFormatException.
                result.add(new Role(Integer.valueOf(property.getName()), property.getString()));
            }
        });
        return result;
    }

    /**
     * Returns every role with the principals assigned to it added. An id in an assignment
     * property that names no role is skipped.
     */
    private List<Role> readRoleAssignments(Session session) throws RepositoryException {
        Node roles = session.getNode("/$configuration/roleAssignments");
        // The roles come from the public readRoles(), which runs its own template call instead of
        // using this session.
        final List<Role> allRoles = readRoles();
        final ImmutableMap<Integer, Role> lookup = buildLookup(allRoles);

        forEachNonJcrProperty(roles, new JcrUtils.Callback<Property>() {
            @Override
            public void apply(Property property) throws RepositoryException {
                String principal = property.getName();
                for (Integer groupId : splitRoles(property.getString())) {
                    if (lookup.containsKey(groupId)) {
                        lookup.get(groupId).getPrincipalsAssigned().add(principal);
                    }
                }
            }
        });
        return allRoles;
    }

    private void writeRoles(final Session session, List<Role> roles) throws RepositoryException {
        Node rolesNode = session.getNode("/$configuration/roles");
        // Seeds the counter only on the first write. If two first writes race, compareAndSet
        // stores just one value. Example: stored ids 0 and 3 give a seed of 4. With no stored
        // roles, readMaxRole returns -1 and the first new id is 0.
        if (groupNumber.get() == -1) {
            groupNumber.compareAndSet(-1, readMaxRole(rolesNode) + 1);
        }

        // Clearing first means any role missing from the given list is deleted from the
        // repository.
        clearProperties(rolesNode);
        for (Role r : roles) {
            if (r.getId() == null) {
                // Sets the id on the caller's Role object, which writeRoleAssignments then reads.
                // Two new roles after the example above get 4 and 5.
                r.setId(groupNumber.getAndIncrement());
            }
            rolesNode.setProperty(r.getId().toString(), r.getName());
        }
    }

    private int readMaxRole(Node rolesNode) throws RepositoryException {
        // The one-element array lets the callback update the maximum, and the start value of -1 is
        // what an empty node returns.
        final int[] maxDbId = {-1};
        JcrUtils.forEachNonJcrProperty(rolesNode, new JcrUtils.Callback<Property>() {
            @Override
            public void apply(Property property) throws RepositoryException {
                int propertyName = Integer.valueOf(property.getName());
                if (propertyName > maxDbId[0]) {
                    maxDbId[0] = propertyName;
                }
            }
        });

        return maxDbId[0];
    }

    private List<Role> getRolesFor(final Collection<String> principals) {
        return jcrTemplate.execute(new JcrCallback<List<Role>>() {
            @Override
            public List<Role> doInJcr(Session session) throws IOException, RepositoryException {
                return principalsToRoles(session, principals);
            }
        });
    }

    private List<Role> principalsToRoles(Session session, Collection<String> principals) throws RepositoryException {
        Node roles = session.getNode("/$configuration/roleAssignments");
        final ImmutableMap<Integer, Role> lookup = buildLookup(readRoles());
        Function<Integer, Role> roleFunction = new Function<Integer, Role>() {
            @Override
            public Role apply(Integer id) {
                // ImmutableMap.get returns null for an unknown id, so a stale id in an assignment
                // adds a null entry here rather than being skipped.
                return lookup.get(id);
            }
        };
        List<Role> result = newArrayList();
        // A principal without an assignment property adds nothing, and a role held by several of
        // the given principals is added once per principal.
        for (String principal : principals) {
            if (roles.hasProperty(principal)) {
                Property property = roles.getProperty(principal);
                Iterable<Role> transform = Iterables.transform(splitRoles(property.getString()), roleFunction);
                result.addAll(newArrayList(transform));
            }
        }
        logger.debug("Found roles {} for principals {}", result, principals);
        return result;
    }

    private void writeRoleAssignments(final Session session, List<Role> roles) throws RepositoryException {
        Node roleAssigmentsNode = session.getNode("/$configuration/roleAssignments");
        // Assignments are rebuilt from scratch, and only principals that buildMap finds get a
        // property.
        clearProperties(roleAssigmentsNode);
        ListMultimap<String, Role> map = buildMap(roles);

        for (String principal : map.keySet()) {
            Function<Role, Integer> roleFunction = new Function<Role, Integer>() {
                @Override
                public Integer apply(Role role) {
                    return role.getId();
                }
            };
            roleAssigmentsNode.setProperty(principal, joinRoles(Iterables.transform(map.get(principal), roleFunction)));
        }
    }

    /**
     * Inverts role-to-principals into principal-to-roles, keeping roles in list order per
     * principal.
     */
    private ListMultimap<String, Role> buildMap(List<Role> roles) {
        ListMultimap<String, Role> map = ArrayListMultimap.create();
        for (Role role : roles) {
            for (String principal : role.getPrincipalsAssigned()) {
                map.put(principal, role);
            }
        }
        return map;
    }

    private static final Logger logger = LoggerFactory.getLogger(RoleServiceImpl.class);
}
