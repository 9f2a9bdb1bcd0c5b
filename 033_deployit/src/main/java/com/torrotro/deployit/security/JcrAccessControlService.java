/*
 * Reads, replaces and checks JCR access control entries on the node that a repository id maps to,
 * each operation running inside a JcrTemplate callback that supplies the Session. Reading flattens
 * every Jackrabbit access control list on the node into JcrAccessControlEntry values and marks an
 * entry non-transitive when it carries a rep:glob restriction. Writing first tries the policies
 * already bound to the node and falls back to applicable ones only when none of those was a
 * Jackrabbit list. tryAndSetAccessControlPolicy clears the list, adds the new entries and binds
 * it, and the session is saved once at the end. Non-transitive entries are written with an empty
 * rep:glob restriction, which is the marker the read side recognises.
 */
package com.torrotro.deployit.security;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.JcrPathHelper;

import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.AccessControlPolicyIterator;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.core.security.principal.PrincipalImpl;
import org.apache.jackrabbit.value.ValueFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("accessControlService")
public class JcrAccessControlService implements AccessControlService {

    @Autowired
    JcrTemplate jcrTemplate;

    @Override
    public Collection<JcrAccessControlEntry> getAccessControlEntries(final String id) {
        // Policies that are not Jackrabbit lists are ignored, so a node without such a list yields
        // an empty collection rather than an error.
        return jcrTemplate.execute(new JcrCallback<Collection<JcrAccessControlEntry>>() {
            @Override
            public Collection<JcrAccessControlEntry> doInJcr(Session session) throws IOException, RepositoryException {
                AccessControlManager acm = session.getAccessControlManager();
                List<JcrAccessControlEntry> entries = Lists.newArrayList();
                for (AccessControlPolicy eachPolicy : acm.getPolicies(JcrPathHelper.getAbsolutePathFromId(id))) {
                    if (eachPolicy instanceof JackrabbitAccessControlList) {
                        JackrabbitAccessControlList acl = (JackrabbitAccessControlList) eachPolicy;
                        for (AccessControlEntry eachEntry : acl.getAccessControlEntries()) {
                            // Entries are cast so their restrictions can be read, not just their
                            // privileges and principal.
                            JackrabbitAccessControlEntry entry = (JackrabbitAccessControlEntry) eachEntry;
                            List<String> permissions = Lists.newArrayList();
                            for (Privilege eachPrivilege : entry.getPrivileges()) {
                                permissions.add(eachPrivilege.getName());
                            }
                            // Any rep:glob restriction, whatever its value, counts as
                            // non-transitive; the write path stores an empty glob for that case,
                            // so an entry written with isTransitive false reads back with the same
                            // flag.
                            boolean isTransitive = true;
                            if (((JackrabbitAccessControlEntry) eachEntry).getRestriction("rep:glob") != null) {
                                isTransitive = false;
                            }
                            // Only the principal's name and the privilege names are kept, so the
                            // result carries no repository objects out of the session.
                            entries.add(new JcrAccessControlEntry(entry.getPrincipal().getName(), entry.isAllow(), permissions, isTransitive));
                        }
                    }
                }
                return entries;
            }
        });
    }

    @Override
    public void setAccessControlEntries(final String id, final JcrAccessControlEntry... entries) {
        // The path is resolved once and shared by both policy lookups; the exception message below
        // reports the original id instead.
        final String path = JcrPathHelper.getAbsolutePathFromId(id);
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                AccessControlManager acm = session.getAccessControlManager();
                boolean accessControlPolicyHasBeenSet = false;
                // getPolicies returns the policies already bound to the node; every Jackrabbit
                // list among them is rewritten with the same entries.
                for (AccessControlPolicy eachPolicy : acm.getPolicies(path)) {
                    if (tryAndSetAccessControlPolicy(path, session, eachPolicy, entries)) {
                        accessControlPolicyHasBeenSet = true;
                    }
                }
                // Applicable policies are only consulted when no bound policy was a Jackrabbit
                // list, for example on a node that has never had an access control list set.
                if (!accessControlPolicyHasBeenSet) {
                    AccessControlPolicyIterator applicablePolicies = acm.getApplicablePolicies(path);
                    while (applicablePolicies.hasNext()) {
                        AccessControlPolicy eachPolicy = applicablePolicies.nextAccessControlPolicy();
                        if (tryAndSetAccessControlPolicy(path, session, eachPolicy, entries)) {
                            accessControlPolicyHasBeenSet = true;
                        }
                    }
                }
                // Reaching this point means neither set held a Jackrabbit list, so nothing was
                // changed and the caller gets an exception instead of a silent no-op.
                if (!accessControlPolicyHasBeenSet) {
                    throw new IllegalStateException("Unable to set access control entries on " + id);
                }
                // setPolicy changes stay transient until this save, which persists every policy
                // modified above in one step.
                session.save();
                return null;
            }
        });
    }

    @Override
    public boolean hasPrivilege(final String id, final String privilege) {
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(Session session) throws IOException, RepositoryException {
                AccessControlManager acm = session.getAccessControlManager();
                Privilege aPrivilege = acm.privilegeFromName(privilege);
                // The check is for the session's own user, and privilegeFromName throws an
                // AccessControlException when the name is not a known privilege.
                return acm.hasPrivileges(JcrPathHelper.getAbsolutePathFromId(id), new Privilege[] { aPrivilege });
            }
        });
    }

    /**
     * Returns false without touching a policy that is not a Jackrabbit list, so callers can move
     * on to the next one. Otherwise the list is replaced rather than merged: all existing entries
     * are removed first, so passing no entries clears it.
     */
    private boolean tryAndSetAccessControlPolicy(final String path, Session session, AccessControlPolicy policy, final JcrAccessControlEntry... entries) throws RepositoryException {
        if (!(policy instanceof JackrabbitAccessControlList)) {
            return false;
        }
        AccessControlManager acm = session.getAccessControlManager();
        JackrabbitAccessControlList acl = (JackrabbitAccessControlList) policy;
        acl.getRestrictionNames();
        // getAccessControlEntries returns an array, so removing entries while looping over it does
        // not disturb the iteration.
        for (AccessControlEntry eachEntry : acl.getAccessControlEntries()) {
            acl.removeAccessControlEntry(eachEntry);
        }
        for (final JcrAccessControlEntry eachEntry : entries) {
            final String principalName = eachEntry.getPrincipalName();
            // Principals the session's PrincipalManager does not know are logged and skipped
            // instead of failing the whole update.
            if (((JackrabbitSession) session).getPrincipalManager().hasPrincipal(principalName)) {
                Principal principal = new PrincipalImpl(principalName);
                List<Privilege> privilegeList = Lists.newArrayList();
                for (String eachPrivilege : eachEntry.getPrivileges()) {
                    privilegeList.add(acm.privilegeFromName(eachPrivilege));
                }
                Privilege[] privileges = Iterables.toArray(privilegeList, Privilege.class);
                if (logger.isDebugEnabled()) {
                    for (Privilege privilege : privileges) {
                        logger.debug("{} {} for {} on {}", new Object[] { eachEntry.isAllow() ? "Adding" : "Denying", privilege.getName(), principalName, path });
                    }
                }
                // An entry with no privileges adds nothing and is dropped without a log line,
                // since the debug loop above had nothing to print.
                if (privileges.length > 0) {
                    if (eachEntry.isTransitive()) {
                        acl.addEntry(principal, privileges, eachEntry.isAllow());
                    } else {
                        // An empty rep:glob restriction limits the entry to the node itself
                        // instead of also its descendants, which is how a non-transitive entry is
                        // expressed.
                        Map<String, Value> restrictions = Maps.newHashMap();
                        restrictions.put("rep:glob", ValueFactoryImpl.getInstance().createValue(""));
                        acl.addEntry(principal, privileges, eachEntry.isAllow(), restrictions);
                    }
                }
            } else {
                logger.warn("Skipping {} because {} is not known.", eachEntry, principalName);
            }
        }
        // Binding the edited list is still transient; the caller saves the session afterwards.
        acm.setPolicy(path, acl);
        return true;
    }

    private static final Logger logger = LoggerFactory.getLogger(JcrAccessControlService.class);

}
