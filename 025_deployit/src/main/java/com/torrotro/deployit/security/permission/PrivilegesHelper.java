/*
 * Edits one node's access control entries for a single principal. Grant and deny merge the
 * privileges into a matching allow or deny entry, or append a new entry, while revoke strips them
 * from matching entries. Each operation reads the node's entries from the AccessControlService,
 * changes them, then writes the whole collection back, so other principals' entries are kept.
 */
package com.torrotro.deployit.security.permission;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.torrotro.deployit.security.AccessControlService;
import com.torrotro.deployit.security.JcrAccessControlEntry;
import com.torrotro.deployit.security.SecurityServiceLocator;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivilegesHelper {
	private static final Logger logger = LoggerFactory.getLogger(PermissionHandler.class);

	/**
	 * An entry matches only with allow true and the same transitive flag. For example, an existing
	 * non-transitive allow entry does not absorb a transitive grant, so a second entry is
	 * appended.
	 */
	static void grantPrivileges(List<String> privileges, String principal, String node, boolean transitive) {
		AccessControlService accessControlService = SecurityServiceLocator.getAccessControlService();
		Collection<JcrAccessControlEntry> acls = accessControlService.getAccessControlEntries(node);
		JcrAccessControlEntry found = findAclForPrincipal(principal, acls, true, transitive);
		if (found == null) {
			found = new JcrAccessControlEntry(principal, true, privileges, transitive);
			acls.add(found);
		} else {
			found.getPrivileges().addAll(privileges);
		}

		accessControlService.setAccessControlEntries(node, Iterables.toArray(acls, JcrAccessControlEntry.class));
	}

	/**
	 * Mirrors grantPrivileges for deny entries (allow false). Allow entries for the principal are
	 * left untouched, so a privilege can end up both allowed and denied.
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
	 * Removes the privileges from every entry of the principal whose transitive flag matches,
	 * whether it allows or denies. Entries emptied this way stay in the collection and are written
	 * back.
	 */
	static void revokePrivileges(List<String> privileges, String principal, String node, boolean transitive) {
		AccessControlService accessControlService = SecurityServiceLocator.getAccessControlService();
		Collection<JcrAccessControlEntry> acls = accessControlService.getAccessControlEntries(node);
		Collection<JcrAccessControlEntry> found = findAclsForPrincipal(principal, acls);
		for (JcrAccessControlEntry entry : found) {
			if (entry.isTransitive() == transitive) {
				entry.getPrivileges().removeAll(privileges);
			}
		}
		accessControlService.setAccessControlEntries(node, Iterables.toArray(acls, JcrAccessControlEntry.class));
	}

	/**
	 * Returns the first of the principal's entries whose allow and transitive flags both match, or
	 * null when none does.
	 */
	static JcrAccessControlEntry findAclForPrincipal(String principal, Collection<JcrAccessControlEntry> acls, boolean granted, boolean transitive) {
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

	/**
	 * Guava's filter returns a lazy live view over acls, so the returned entries are the same
	 * objects held in acls, and edits to them appear in the collection written back.
	 */
	static Collection<JcrAccessControlEntry> findAclsForPrincipal(final String principal, Collection<JcrAccessControlEntry> acls) {
		Collection<JcrAccessControlEntry> aclsForPrincipal = Collections2.filter(acls, new Predicate<JcrAccessControlEntry>() {
			@Override
			public boolean apply(JcrAccessControlEntry input) {
				return input.getPrincipalName().equals(principal);
			}
		});

		logger.debug("Found [{}] acls for principal {}", aclsForPrincipal, principal);
		return aclsForPrincipal;
	}
}
