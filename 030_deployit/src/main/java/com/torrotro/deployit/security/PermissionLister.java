/*
 * Collects the permission names granted to any of a set of roles. Results are keyed by where they
 * are stored: the empty string for the global security node, and the CI id for each Directory and
 * Root. listPermissions runs both readers in one JcrTemplate callback and fills a shared
 * HashMultimap through the closure rather than through the callback's return value. A permission
 * counts when any of its stored role ids equals the id of any given role. An empty role list
 * therefore yields an empty result.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.repository.internal.Root;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds all permissions on CIs for a particular role
 */
@Component
public class PermissionLister {
    private final JcrTemplate jcrTemplate;
    private final RepositoryService repositoryService;

    @Autowired
    public PermissionLister(JcrTemplate jcrTemplate, RepositoryService repositoryService) {
        this.jcrTemplate = jcrTemplate;
        this.repositoryService = repositoryService;
    }

    public Multimap<String, String> listPermissions(Role role) {
        return listPermissions(Lists.newArrayList(role));
    }

    public Multimap<String, String> listPermissions(final List<Role> roles) {
        // Being a HashMultimap, it collapses repeated id and permission pairs into one entry.
        final HashMultimap<String, String> permissions = HashMultimap.create();
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                readGlobalPermissions(session, permissions, roles);
                readCiLevelPermissions(session, permissions, roles);
                return null; // permissions is closure updated instead
            }
        });

        return permissions;
    }

    // only directories and roots are allowed to be securables
    private void readCiLevelPermissions(Session session, HashMultimap<String, String> permissions, List<Role> roles) throws RepositoryException {
        // The CIs are found by type search. Each result is then reopened as a node in this session
        // by readSecurable, which rejects any node whose type is not Securable.
        Iterable<ConfigurationItemData> directories = repositoryService.list(new SearchParameters().setType(Type.valueOf(Directory.class)));
        Iterable<ConfigurationItemData> roots = repositoryService.list(new SearchParameters().setType(Type.valueOf(Root.class)));
        for (ConfigurationItemData ciData : Iterables.concat(directories, roots)) {
            Node ciNode = Permissions.readSecurable(ciData.getId(), session);
            readPermissionsFromNode(permissions, roles, ciData.getId(), ciNode);
        }
    }

    private void readPermissionsFromNode(HashMultimap<String, String> permissions, final List<Role> roles, final String id, final Node node) throws RepositoryException {
        // Entries whose role list hits one of the roles are kept, and only their permission names
        // are added under the id. For example, the stored map {read:"1,3", edit:"2"} with a role
        // of id 3 adds (id, read).
        permissions.putAll(id, Collections2.transform(
                Sets.filter(Permissions.readPermissionMap(node).entrySet(), new Predicate<Map.Entry<String, String>>() {
                    @Override
                    public boolean apply(Map.Entry<String, String> entry) {
                        return checkAllowed(entry.getValue(), roles);
                    }
                }), new Function<Map.Entry<String, String>, String>() {
            @Override
            public String apply(Map.Entry<String, String> entry) {
                return entry.getKey();
            }
        }));
    }

    private void readGlobalPermissions(Session session, HashMultimap<String, String> permissions, List<Role> roles) throws RepositoryException {
        // Under the JCR API, getNode throws PathNotFoundException if the global security node does
        // not exist.
        Node node = session.getNode("/$configuration/security");
        readPermissionsFromNode(permissions, roles, "", node);
    }

    private boolean checkAllowed(String allRoles, List<Role> roles) {
        // Stored ids are parsed lazily, so a non-numeric entry throws NumberFormatException here
        // during matching.
        Iterable<Integer> ids = Permissions.splitRoles(allRoles);
        return Iterables.any(ids, Predicates.in(Lists.newArrayList(Permissions.rolesToIds(roles))));
    }
}
