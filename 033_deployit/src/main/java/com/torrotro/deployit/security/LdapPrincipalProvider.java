/*
 * Jackrabbit principal provider backed by an LDAP directory whose URL comes from the
 * "userProvider" option given to init. Principal lookup is purely syntactic: a name that parses as
 * an LDAP distinguished name becomes an LdapPrincipal and any other name becomes an
 * UnknownPrincipal, without contacting the server. Group membership queries the directory on
 * demand: it searches for entries whose uniquemember holds the principal's DN, then recursively
 * for groups that contain those groups, and returns each one as an LdapGroup. Listing and
 * searching principals are not supported and throw UnsupportedOperationException.
 */
package com.torrotro.deployit.security;

import com.google.common.collect.Lists;
import com.sun.security.auth.LdapPrincipal;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jcr.Session;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.apache.jackrabbit.api.security.principal.PrincipalIterator;
import org.apache.jackrabbit.core.security.principal.PrincipalIteratorAdapter;
import org.apache.jackrabbit.core.security.principal.PrincipalProvider;
import org.apache.jackrabbit.core.security.principal.UnknownPrincipal;

public class LdapPrincipalProvider implements PrincipalProvider {
    /**
     * Null until init runs; used as the JNDI provider URL for each group lookup.
     */
    private String userProvider;


    @Override
    public void init(Properties options) {
        // A missing option leaves the URL null, and a non-String value fails the cast.
        userProvider = (String) options.get("userProvider");
    }

    @Override
    public void close() {
    }

    @Override
    public Principal getPrincipal(String principalName) {
        Principal principal;
        try {
            // The constructor parses the name as a distinguished name, so "uid=admin,ou=people"
            // becomes an LdapPrincipal while a bare "admin" throws InvalidNameException and falls
            // through to UnknownPrincipal.
            principal = new LdapPrincipal(principalName);
        } catch (InvalidNameException e) {
            principal = new UnknownPrincipal(principalName);
        }
        return principal;
    }

    @Override
    public PrincipalIterator getPrincipals(int searchType) {
        throw new UnsupportedOperationException("Cannot invoke getPrincipals(int) on LdapPrincipalProvider: not implemented.");
    }

    @Override
    public boolean canReadPrincipal(Session session, Principal principalToRead) {
        // Every session may read every principal this provider returns.
        return true;
    }

    @Override
    public PrincipalIterator findPrincipals(String simpleFilter) {
        throw new UnsupportedOperationException("Cannot invoke findPrincipals(String) on LdapPrincipalProvider: not implemented.");
    }

    @Override
    public PrincipalIterator findPrincipals(String simpleFilter, int searchType) {
        throw new UnsupportedOperationException("Cannot invoke findPrincipals(String, int) on LdapPrincipalProvider: not implemented.");
    }

    @Override
    public PrincipalIterator getGroupMembership(Principal principal) {
        // Only names that parsed as DNs get a directory lookup; any other principal gets an empty
        // iterator without contacting the server.
        if (!(principal instanceof LdapPrincipal)) {
            return PrincipalIteratorAdapter.EMPTY;
        }
        // A new connection is opened for each call, and no security credentials are set in the
        // environment.
        Hashtable<String, String> ldapEnvironment = new Hashtable<String, String>();
        ldapEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapEnvironment.put(Context.PROVIDER_URL, userProvider);
        try {
            DirContext dc = new InitialDirContext(ldapEnvironment);
            try {
                List<Principal> groupPrincipals = Lists.newArrayList();
                // The principal's name is the DN it was created from, and it is the starting point
                // of the membership search.
                String memberName = principal.getName();
                collectGroupsForMember(principal, dc, memberName, groupPrincipals);
                return new PrincipalIteratorAdapter(groupPrincipals);
            } finally {
                // Closing in finally releases the connection even when a search fails.
                dc.close();
            }
        } catch (NamingException exc) {
            // The checked NamingException is wrapped so the PrincipalProvider method signature
            // stays unchanged.
            throw new RuntimeException("Cannot retrieve groups from LDAP server", exc);
        }
    }

    protected void collectGroupsForMember(Principal principal, DirContext dc, String memberDn, List<Principal> groupPrincipalsCollector) throws NamingException {
        // Starts the recursion with an empty visited set; the member's own DN is not added to it.
        collectGroupsForMember(principal, dc, memberDn, groupPrincipalsCollector, new HashSet<String>());
    }

    private void collectGroupsForMember(Principal principal, DirContext dc, String memberDn, List<Principal> groupPrincipalsCollector, Set<String> visitedDns) throws NamingException {
        List<String> dnsFound = Lists.newArrayList();
        // Subtree scope with zero count and time limits means no result limit and no timeout; the
        // null attribute list returns every attribute, which includes the cn read below.
        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, (long) 0, 0, null, false, false);
        // The member DN is passed as a filter argument so that it gets escaped
        NamingEnumeration<SearchResult> groupsFound = dc.search("", "uniquemember={0}", new Object[] { memberDn }, controls);
        try {
            while (groupsFound.hasMore()) {
                SearchResult group = groupsFound.next();
                // The full DN of each hit is kept so the next level can search for groups that
                // list this group as a member.
                dnsFound.add(group.getNameInNamespace());
                Attribute cn = group.getAttributes().get("cn");
                // The first cn value becomes the group name; an entry without a cn attribute
                // causes a NullPointerException.
                groupPrincipalsCollector.add(new LdapGroup(principal, (String) cn.get()));
            }
        } finally {
            groupsFound.close();
        }
        // Recursion starts only after the enumeration is closed, so one search result stays open
        // at a time. For a user in group A where A is in group B, the first pass finds A, the
        // search for A's DN finds B, and the search for B's DN finds nothing. A group reachable by
        // two paths is searched once but can be added to the collector twice.
        for (String each : dnsFound) {
            // Each group DN is searched as a member only once, so cyclic nesting terminates.
            if (visitedDns.add(each)) {
                collectGroupsForMember(principal, dc, each, groupPrincipalsCollector, visitedDns);
            }
        }
    }

    /**
     * A read-only Group view holding a cn and a single member, namely the principal whose lookup
     * found it, not the group's full membership as stored in the directory.
     */
    public static class LdapGroup implements Group {
        private Principal member;
        private String cn;

        public LdapGroup(Principal member, String cn) {
            this.member = member;
            this.cn = cn;
        }

        @Override
        public String getName() {
            return cn;
        }

        @Override
        public boolean addMember(Principal user) {
            throw new UnsupportedOperationException("Cannot add a member to an LdapGroup. Use LDAP directly.");
        }

        @Override
        public boolean removeMember(Principal user) {
            throw new UnsupportedOperationException("Cannot remove a member from an LdapGroup. Use LDAP directly.");
        }

        @Override
        public boolean isMember(Principal member) {
            // Membership is decided by comparing names with the one stored member; a null argument
            // throws NullPointerException.
            return member.getName().equals(this.member.getName());
        }

        @Override
        public Enumeration<? extends Principal> members() {
            // The enumeration always yields exactly one principal, the stored member.
            return new IteratorEnumeration(Collections.singleton(member).iterator());
        }
    }
}
