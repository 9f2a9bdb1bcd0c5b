/*
 * Edits the access control entries of one repository node for one principal through
 * AccessControlService. Each operation reads the node's current entries, changes one or more of
 * them or adds one, and then writes the whole collection back. Within a principal, an entry is
 * picked by its allow flag and its transitivity. Grant and deny merge into a matching entry when
 * one exists and add a new entry otherwise. Revoke strips privileges from all of the principal's
 * entries that have the given transitivity.
 */
package com.torrotro.deployit.security.permission;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.torrotro.deployit.security.AccessControlService;
import com.torrotro.deployit.security.JcrAccessControlEntry;
import com.torrotro.deployit.security.SecurityServiceLocator;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

import static com.google.common.collect.Collections2.filter;
import static org.slf4j.LoggerFactory.getLogger;

public class PrivilegesHelper {

    /**
     * The logger is registered under PermissionHandler's class, so its output appears under that
     * name.
     */
    private static final Logger logger = getLogger(PermissionHandler.class);

    /**
     * Privileges are added with addAll to the first allow entry that has the same transitivity;
     * whether repeated names collapse depends on the entry's privilege collection.
     */
    static void grantPrivileges(List<String> privileges, String principal, String node, boolean transitive) {
        AccessControlService accessControlService = SecurityServiceLocator.getAccessControlService();
        Collection<JcrAccessControlEntry> acls = accessControlService.getAccessControlEntries(node);

        JcrAccessControlEntry found = findAclForPrincipal(principal, acls, true, transitive);

        if (found == null) {
            found = new JcrAccessControlEntry(principal, true, privileges, transitive);
            // This relies on the collection returned by getAccessControlEntries accepting add.
            acls.add(found);
        } else {
            found.getPrivileges().addAll(privileges);
        }

        // The full array replaces the node's entries, and it includes the other principals'
        // entries unchanged.
        accessControlService.setAccessControlEntries(node, Iterables.toArray(acls, JcrAccessControlEntry.class));
    }

    /**
     * Mirrors grantPrivileges with allow set to false; a deny entry is kept apart from any allow
     * entry that holds the same privileges.
     */
    static void denyPrivileges(List<String> privileges, String principal, String node, boolean transitive) {
        AccessControlService accessControlService = SecurityServiceLocator.getAccessControlService();
        Collection<JcrAccessControlEntry> acls = accessControlService.getAccessControlEntries(node);

        JcrAccessControlEntry found = findAclForPrincipal(principal, acls, false, transitive);

        if (found == null) {
            found = new JcrAccessControlEntry(principal, false, privileges, transitive);
            acls.add(found);
        } else {
            found.getPrivileges().addAll(privileges);
        }

        accessControlService.setAccessControlEntries(node, Iterables.toArray(acls, JcrAccessControlEntry.class));
    }

    /**
     * Example: after a LoginHandler grant, revoking jcr:read transitively on Environments removes
     * it from the deny entry there and leaves the non-transitive allow entry alone. Entries left
     * with no privileges are still written back.
     */
    static void revokePrivileges(List<String> privileges, String principal, String node, boolean transitive) {
        AccessControlService accessControlService = SecurityServiceLocator.getAccessControlService();
        Collection<JcrAccessControlEntry> acls = accessControlService.getAccessControlEntries(node);
        // Collections2.filter returns a live view of acls, so changes to the entries found here
        // are changes to the entries that get written back.
        Collection<JcrAccessControlEntry> found = findAclsForPrincipal(principal, acls);
        for (JcrAccessControlEntry entry : found) {
            if (entry.isTransitive() == transitive) {
                entry.getPrivileges().removeAll(privileges);
            }
        }

        accessControlService.setAccessControlEntries(node, Iterables.toArray(acls, JcrAccessControlEntry.class));
    }

    /**
     * Returns the first entry in iteration order that matches both flags, or null when none
     * matches.
     */
    static JcrAccessControlEntry findAclForPrincipal(final String principal, Collection<JcrAccessControlEntry> acls, boolean granted, boolean transitive) {
        Collection<JcrAccessControlEntry> aclsForPrincipal = findAclsForPrincipal(principal, acls);
        JcrAccessControlEntry found = null;
        for (JcrAccessControlEntry jcrAccessControlEntry : aclsForPrincipal) {
            if (jcrAccessControlEntry.isAllow() == granted && jcrAccessControlEntry.isTransitive() == transitive) {
                found = jcrAccessControlEntry;
                break;
            }
        }
        return found;
    }

    static Collection<JcrAccessControlEntry> findAclsForPrincipal(final String principal, Collection<JcrAccessControlEntry> acls) {
        Collection<JcrAccessControlEntry> aclsForPrincipal = filter(acls, new Predicate<JcrAccessControlEntry>() {
            @Override
            public boolean apply(JcrAccessControlEntry input) {
                // Principals are compared with equals, so the match is case-sensitive and exact.
                return input.getPrincipalName().equals(principal);
            }
        });
        logger.debug("Found [{}] acls for principal {}", aclsForPrincipal, principal);
        return aclsForPrincipal;
    }

}
