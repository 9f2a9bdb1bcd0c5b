/*
 * Static helpers shared by the permission editor, enforcer and lister. Role ids are encoded as a
 * comma-separated string, stored per permission name in a node's securityPermissions map property.
 * The helpers read and write that map, test whether a node's configuration item type is securable,
 * expand a CI id into its ancestor ids, and turn a Spring Security authentication into a set of
 * principal names.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Securable;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class Permissions {

    private static final Logger logger = LoggerFactory.getLogger(Permissions.class);

    /**
     * Empty pieces are dropped, so "1,,2" splits to 1 and 2. The joiner skips null ids instead of
     * writing "null".
     */
    static final Splitter PERMISSION_SPLITTER = Splitter.on(',').omitEmptyStrings();
    static final Joiner PERMISSION_JOINER = Joiner.on(",").skipNulls();

    /**
     * A null value, such as an absent map entry, becomes an empty list, so callers can iterate
     * without a null check.
     */
    static Iterable<String> splitPrincipals(String mapValue) {
        if (mapValue == null)
            return Lists.newArrayList();

        return PERMISSION_SPLITTER.split(mapValue);
    }

    /**
     * The transform is lazy, so Integer.valueOf runs during iteration. It is there that a
     * non-numeric or space-padded piece such as " 2" throws NumberFormatException.
     */
    static Iterable<Integer> splitRoles(String mapValue) {
        return Iterables.transform(splitPrincipals(mapValue), new Function<String, Integer>() {
            @Override
            public Integer apply(String input) {
                return Integer.valueOf(input);
            }
        });
    }

    static String joinRoles(Iterable<Integer> roleIds) {
        return PERMISSION_JOINER.join(roleIds);
    }

    static String joinRoles(Integer... roleIds) {
        return PERMISSION_JOINER.join(roleIds);
    }

    /**
     * Returns a lazy view, which is why callers copy it into a list before using it in
     * Predicates.in.
     */
    static Iterable<Integer> rolesToIds(Iterable<Role> roles) {
        return Iterables.transform(roles, new Function<Role, Integer>() {
            @Override
            public Integer apply(final Role roleName) {
                return roleName.getId();
            }
        });
    }

    /**
     * Guava's uniqueIndex throws IllegalArgumentException if two roles share an id.
     */
    public static ImmutableMap<Integer, Role> buildLookup(List<Role> allRoles) {
        return Maps.uniqueIndex(allRoles, new Function<Role, Integer>() {
            @Override
            public Integer apply(Role role) {
                return role.getId();
            }
        });
    }

    /**
     * An id without a slash yields a one-element list. A null id throws NullPointerException at
     * indexOf.
     */
    static List<String> getFullTreeAsSeparateNodesInChildToRootOrder(String id) {
        List<String> list = Lists.newArrayList();

        int pathIndex = id.indexOf('/');
        while (pathIndex > -1) {
            list.add(id.substring(0, pathIndex));

            pathIndex = id.indexOf('/', pathIndex + 1);
        }

        list.add(id);

        // child first, e.g. a/b/c becomes [a/b/c, a/b, a]
        Collections.reverse(list);

        logger.debug("Split off tree: {} to {}", id, list);

        return list;
    }

    /**
     * Returns null when nothing is authenticated in the current thread's context.
     * authenticationToPrincipals needs a non-null authentication.
     */
    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    public static Collection<String> authenticationToPrincipals(Authentication authentication) {
        final String name = authentication.getName();

        // Principals are kept in a set, so a user name equal to one of the authority strings
        // appears once.
        Collection<String> allPrincipals = Sets.newHashSet(getAuthorities(authentication));
        allPrincipals.add(name);

        logger.debug("All principals for user [{}] are: {}", authentication.getName(), allPrincipals);
        return allPrincipals;
    }

    private static Iterable<String> getAuthorities(Authentication authentication) {
        return Iterables.transform(authentication.getAuthorities(), new Function<GrantedAuthority, String>() {
            @Override
            public String apply(final GrantedAuthority input) {
                return input.getAuthority();
            }
        });
    }

    /**
     * The type string is read only for the error message. A node without the type property makes
     * getProperty throw PathNotFoundException.
     */
    static void checkSecurable(final Node node) throws RepositoryException {
        String type = node.getProperty("$configuration.item.type").getString();
        Checks.checkArgument(isSecurable(node), "Cannot set permission on [%s] because it is not a Directory or Root [%s]",
                JcrPathHelper.getIdFromAbsolutePath(node.getPath()), type);
    }

    static boolean isSecurable(final Node node) throws RepositoryException {
        // This is a subtype test against Securable, so subtypes of securable types also qualify.
        return Type.valueOf(node.getProperty("$configuration.item.type").getString()).isSubTypeOf(Type.valueOf(Securable.class));
    }

    static Map<String, String> readPermissionMap(Node node) throws RepositoryException {
        Map<String, String> storedMap = Maps.newHashMap();
        // A missing property gives an empty map, which the enforcer treats as no permissions set
        // on this node.
        if (node.hasProperty("securityPermissions")) {
            storedMap = JcrUtils.readMap(node.getProperty("securityPermissions"));
        }

        return storedMap;
    }

    static void writePermissionMap(final Node node, final Map<String, String> permissions) throws RepositoryException {
        JcrUtils.writeMap(node, "securityPermissions", permissions);
    }

    static Node readSecurable(String nodeId, final Session session) throws RepositoryException {
        String absPath = JcrPathHelper.getAbsolutePathFromId(nodeId);
        Node node = session.getNode(absPath);
        Permissions.checkSecurable(node);
        return node;
    }

    /**
     * Despite its name, this returns a lazy filtered view of the permissions that are not
     * applicable to the id. An empty result means all of them apply.
     */
    public static Collection<Permission> isApplicableTo(Collection<Permission> permissions, final String id) {
        return Collections2.filter(permissions, new Predicate<Permission>() {
            @Override
            public boolean apply(Permission input) {
                return !input.isApplicableTo(id);
            }
        });
    }
}
