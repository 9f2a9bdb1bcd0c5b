/*
 * Decides and edits named permissions stored as multi-valued string properties
 * "permission-to-<name>" on the /$configuration node, where each value is a user or group name. A
 * check passes at once for an admin principal. Otherwise it collects the principal's group names
 * from the Jackrabbit PrincipalManager and grants the permission if any stored value equals the
 * principal's name or one of those groups. Granting merges names into the stored set and denying
 * filters names out; both rewrite the whole property and save the session. A missing property
 * reads as an empty list, so nobody but an admin has that permission.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;
import javax.security.auth.Subject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.principal.PrincipalIterator;
import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.security.principal.AdminPrincipal;
import org.apache.jackrabbit.value.StringValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("permissionService")
public class JcrPermissionService implements PermissionService {

    @Autowired
    protected JcrTemplate jcrTemplate;

    @Override
    public boolean hasPermission(final String permissionName, final String principalName) {
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(Session session) throws RepositoryException {
                PrincipalManager principalManager = ((JackrabbitSession) session).getPrincipalManager();
                Principal principal = principalManager.getPrincipal(principalName);
                if (isAdmin(principal, permissionName)) {
                    return true;
                }
                List<String> groups = getGroupMemberships(principalManager, principal);
                // The user name match uses the name passed in, while groups come from the
                // principal the manager resolved.
                return checkHasPermission(session, groups, principalName, permissionName);
            }
        });
    }

    @Override
    public boolean hasPermission(final String permissionName) {
        // The authentication is read on the calling thread, before the callback runs, because
        // SecurityContextHolder holds it per thread.
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(Session session) throws RepositoryException {
                // Each principal in the session's subject is checked for admin, and each
                // contributes its group memberships, so the session's group principals count as
                // well as its user.
                Subject subject = ((SessionImpl) session).getSubject();
                PrincipalManager principalManager = ((JackrabbitSession) session).getPrincipalManager();
                List<String> groups = Lists.newArrayList();
                for (Principal eachPrincipal : subject.getPrincipals()) {
                    if (isAdmin(eachPrincipal, permissionName)) {
                        return true;
                    }
                    groups.addAll(getGroupMemberships(principalManager, eachPrincipal));
                }
                // The direct name match uses the Spring Security name, not a name taken from the
                // JCR subject.
                String principalName = auth.getName();
                return checkHasPermission(session, groups, principalName, permissionName);
            }
        });
    }

    private boolean isAdmin(Principal eachPrincipal, String permissionName) {
        if (eachPrincipal instanceof AdminPrincipal) {
            logger.debug("Granted {} because user is admin.", permissionName);
            return true;
        }
        return false;
    }

    /**
     * The first matching value wins. With stored values ["deployers", "alice"] and user bob in
     * group deployers, the first value already grants the permission.
     */
    private Boolean checkHasPermission(Session session, List<String> groups, final String principalName, final String permissionName) throws RepositoryException {
        Node configNode = Preconditions.checkNotNull(session.getNode("/$configuration"));
        Value[] allowedPrincipals = getAllowedPrincipals(configNode, permissionName);
        for (Value each : allowedPrincipals) {
            String stringValue = each.getString();
            if (stringValue.equals(principalName)) {
                logger.debug("Granted {} because user {} has the permission.", permissionName, principalName);
                return true;
            }
            if (groups.contains(stringValue)) {
                logger.debug("Granted {} because group {} has the permission.", permissionName, stringValue);
                return true;
            }
        }
        return false;
    }

    @Override
    public void grantPermission(final String permissionName, final String... principals) {
        logger.debug("Granting {} to {}", permissionName, Arrays.toString(principals));
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                Node configNode = Preconditions.checkNotNull(session.getNode("/$configuration"));
                // The HashSet removes duplicates: stored [alice] plus granted alice and bob gives
                // {alice, bob}, and the original order is not kept.
                Set<String> newPrincipalsList = Sets.newHashSet();
                for (Value each : getAllowedPrincipals(configNode, permissionName)) {
                    newPrincipalsList.add(each.getString());
                }
                CollectionUtils.addAll(newPrincipalsList, principals);
                // Collections2.transform returns a lazy view; toArray below turns it into the
                // value array.
                Collection<Value> newValueCollection = Collections2.transform(newPrincipalsList, new Function<String, Value>() {
                    @Override
                    public Value apply(String from) {
                        return new StringValue(from);
                    }
                });
                Value[] newValues = newValueCollection.toArray(new Value[newValueCollection.size()]);
                // The property is rewritten even if nothing changed; granting no names to a
                // permission with no stored values writes an empty multi-valued property.
                configNode.setProperty("permission-to-" + permissionName, newValues);

                session.save();
                return null;
            }
        });
    }

    @Override
    public void denyPermission(final String permissionName, final String... principals) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                Node configNode = Preconditions.checkNotNull(session.getNode("/$configuration"));
                // Values are removed by exact string match and names that are not stored are
                // ignored; removing every name leaves an empty property instead of deleting it.
                Value[] oldValues = getAllowedPrincipals(configNode, permissionName);
                List<Value> newValueList = Lists.newArrayList();
                for (Value oldValue : oldValues) {
                    if (!ArrayUtils.contains(principals, oldValue.getString())) {
                        newValueList.add(oldValue);
                    }
                }
                Value[] newValues = newValueList.toArray(new Value[newValueList.size()]);
                configNode.setProperty("permission-to-" + permissionName, newValues);

                session.save();
                return null;
            }
        });
    }

    /**
     * A missing property reads as an empty array; a single-valued property of that name fails in
     * getValues with ValueFormatException.
     */
    protected Value[] getAllowedPrincipals(Node configNode, String permissionName) throws RepositoryException, ValueFormatException {
        Value[] oldValues;
        try {
            Property permissionProperty = configNode.getProperty("permission-to-" + permissionName);
            oldValues = permissionProperty.getValues();
        } catch (PathNotFoundException exc) {
            oldValues = new Value[0];
        }
        return oldValues;
    }

    private static final Logger logger = LoggerFactory.getLogger(JcrPermissionService.class);

    /**
     * Only group names are kept, as strings, because checkHasPermission compares them with the
     * stored values.
     */
    private List<String> getGroupMemberships(PrincipalManager principalManager, Principal principal) {
        PrincipalIterator groupPrincipals = principalManager.getGroupMembership(principal);
        List<String> groups = Lists.newArrayList();
        while (groupPrincipals.hasNext()) {
            Principal group = groupPrincipals.nextPrincipal();
            groups.add(group.getName());
        }
        return groups;
    }

}
