package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.torrotro.deployit.checks.Checks;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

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
import javax.naming.ldap.LdapName;

import org.apache.jackrabbit.api.security.principal.PrincipalIterator;
import org.apache.jackrabbit.core.security.principal.PrincipalIteratorAdapter;
import org.apache.jackrabbit.core.security.principal.PrincipalProvider;
import org.apache.jackrabbit.core.security.principal.UnknownPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a JCR Principle provider that users LDAP for searching for principals.
 *
 * The only way this principal provider can be used is in combination of {@link LdapLoginModule}. This is because
 * in order to create a {@link LdapPrincipal} that models a user in LDAP the module needs to authenticate
 * the user first, and it needs to use this method to search for the 'groups' for this user.
 *
 * If the principal is of class {@link LdapPrincipal} this class will return a list of LDAP groups to which this
 * 'uid' belongs. It will do this this assuming the groups are to be found either relative to the root or
 * relative to a separate base DN.
 */
public class LdapPrincipalProvider implements PrincipalProvider {

    private String userProvider;
    /**
     * DN_TOKEN is a compile-time constant, so it is already set here despite being declared below.
     * By default this matches groups whose uniqueMember is the member's DN.
     */
    private String groupFilter = "uniqueMember="+DN_TOKEN;
    private String groupSearchBase;

    private static final String DN_TOKEN = "{DN}";
    private static final String NESTED_GROUPS = "nestedGroups";
    private static final String GROUP_SEARCH_BASE = "groupSearchBase";
    /**
     * Seconds an entry lives without being read or written.
     */
    private static final int DEFAULT_CACHE_TIMEOUT_SECS = 10;

    private Hashtable<String, String> ldapEnvironment;
    private boolean includeGroupsOfGroups = true;

    /**
     * Static, so one cache is shared by all provider instances. The first init fixes its TTL, and
     * later cacheTTL values are ignored.
     */
    private static AtomicReference<Map<Principal, List<Principal>>> groupCache = new AtomicReference<Map<Principal, List<Principal>>>();

    @Override
    public void init(Properties options) {
        initGroupCache(options.getProperty("cacheTTL"));
        userProvider = (String) options.get("userProvider");
        logger.debug("Initialized with userProvider={}", userProvider);

        if(options.containsKey("groupFilter")) {
            groupFilter = (String) options.get("groupFilter");
        }
        logger.debug("Configured groupFilter: " + groupFilter);

        // Any value other than "true" turns the nested lookup off.
        if (options.containsKey(NESTED_GROUPS)) {
            includeGroupsOfGroups = Boolean.valueOf(options.getProperty(NESTED_GROUPS));
        }
        logger.debug("Nested groups? {}", includeGroupsOfGroups);

        // An empty base makes the search start at the context named by the provider URL.
        groupSearchBase = Strings.nullToEmpty(options.getProperty(GROUP_SEARCH_BASE));
        logger.debug("Setting group search base: '{}'", groupSearchBase);

        ldapEnvironment = new Hashtable<String, String>();
        ldapEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, LdapContextFactory.class.getName());
        // The dotted options are copied after this line, so a java.naming.provider.url option
        // overrides userProvider here.
        ldapEnvironment.put(Context.PROVIDER_URL, userProvider);

        for(Object key: options.keySet()) {
            if(((String)key).contains(".")) {
                logger.debug("Adding key to ldapEnvironment: {}", key);
                ldapEnvironment.put((String)key, options.getProperty((String)key));
            }
        }
    }

    /**
     * Entries expire a TTL after their last access. With the default 10, a user's groups are
     * fetched again after 10 seconds without use.
     */
    private static void initGroupCache(String cacheTimeToLiveSecs) {
        int cacheTimeToLive = getCacheTimeout(cacheTimeToLiveSecs);
        if (groupCache.compareAndSet(null,
                new MapMaker().expireAfterAccess(cacheTimeToLive, TimeUnit.SECONDS).makeMap())) {
            logger.debug("Initialized cache with TTL (secs): {}", cacheTimeToLive);
        }
        else {
            logger.debug("Cache already initialized");
        }
    }

    private static int getCacheTimeout(String cacheTimeoutSecs) {
        try {
            // A null value gives the default of 10. A non-numeric value logs a warning and also
            // gives 10.
            return cacheTimeoutSecs != null ? Integer.parseInt(cacheTimeoutSecs) : DEFAULT_CACHE_TIMEOUT_SECS;
        }
        catch (NumberFormatException exception) {
            logger.warn("Invalid value for configuration option 'cacheTimeout': {}. A numeric value is required", cacheTimeoutSecs);
            return DEFAULT_CACHE_TIMEOUT_SECS;
        }
    }

    @Override
    public void close() {
    }

    @Override
    public Principal getPrincipal(String principalName) {
        logger.debug("Getting principal for {}", principalName);
        try {
            // Any name that parses as an LDAP DN becomes an LdapPrincipal; any other name becomes
            // an UnknownPrincipal.
            return new LdapPrincipal(principalName);
        } catch (InvalidNameException e) {
            logger.debug("Could not create LdapPrincipal for {}, returning UnknownPrincipal", principalName);
            return new UnknownPrincipal(principalName);
        }
    }

    @Override
    public PrincipalIterator getPrincipals(int searchType) {
        throw new UnsupportedOperationException("Cannot invoke getPrincipals(int) on LdapPrincipalProvider: not implemented.");
    }

    @Override
    public boolean canReadPrincipal(Session session, Principal principalToRead) {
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
    public PrincipalIterator getGroupMembership(final Principal principal) {
        logger.trace("getGroupMembership invoked with {}", principal);

        // A cached list is returned as is, even when it is empty. Only a cache miss queries LDAP.
        List<Principal> cachedGroups = groupCache.get().get(principal);
        if (cachedGroups != null) {
            logger.debug("Cache hit for {}", principal);

            return new PrincipalIteratorAdapter(cachedGroups);
        }

        return new PrincipalIteratorAdapter(getLoginGroupMembership(principal));
    }

    /**
     * Queries LDAP for the groups of an LdapPrincipal and caches the result. Any other principal
     * gets an empty list, which is not cached.
     */
    public Collection<? extends Principal> getLoginGroupMembership(Principal principal) {
        logger.trace("Getting group membership for principal {}", principal);

        if(!(principal instanceof LdapPrincipal)) {
            logger.debug("Expected principal of type {} but was of type {}, so returning empty set", LdapPrincipal.class, principal.getClass());
            return ImmutableList.of();
        }

        try {

            logger.trace("Opening initial dir context to {}", userProvider);
            // Each lookup opens its own context from a copy of the environment and closes it
            // before returning.
            DirContext dc = new InitialDirContext(new Hashtable(ldapEnvironment));

            try {
                List<Principal> groupPrincipals = Lists.newArrayList();

                String memberName = principal.getName();

                collectGroupsForMember(principal, dc, memberName, groupPrincipals);

                // Keyed by principal. LdapPrincipal equality compares parsed DNs, so equivalent
                // spellings of one DN share an entry.
                groupCache.get().put(principal, groupPrincipals);
                logger.trace("Found the following groups for user [{}]: {}", principal.getName(), principlesAsNames(groupPrincipals));

                return groupPrincipals;
            } finally {
                dc.close();
            }
        } catch (NamingException exc) {
            logger.error("NamingException occurred", exc);
            throw new RuntimeException("Cannot retrieve groups from LDAP server", exc);
        }
    }

    private List<Object> principlesAsNames(List<Principal> groupPrincipals) {
        return Lists.transform(groupPrincipals, new Function<Principal, Object>() {
            @Override
            public String apply(Principal input) {
                return input.getName();
            }
        });
    }

    protected void collectGroupsForMember(Principal principal, DirContext dc, String memberDn, List<Principal> groupPrincipalsCollector) throws NamingException {
        logger.trace("Getting groups for member dn {} of principal {} from dir context {} and adding it to collector {}", memberDn, dc, principal, groupPrincipalsCollector);
        List<String> dnsFound = Lists.newArrayList();

        // Subtree scope with no count or time limit. All attributes are returned, no objects, and
        // links are not dereferenced.
        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);

        // Escape backslashes e.g. in group name "XL Deploy\Some group"
        String filter = groupFilter.replace(DN_TOKEN, memberDn.replace("\\", "\\\\")
                .replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\u0000", "\\00"));

        logger.trace("Search dir context {} with name in namespace {} from base {} for filter {} with controls {}", dc, dc.getNameInNamespace(), groupSearchBase, filter, controls);
        NamingEnumeration<SearchResult> groupsFound = dc.search(groupSearchBase, filter, controls);

        try {
            while (groupsFound.hasMore()) {
                SearchResult group = groupsFound.next();
                logger.trace("Found group with dn {}, getting cn", group);

                String nameInNamespace = group.getNameInNamespace();

                logger.debug("Found group: {}", nameInNamespace);

                // The group's cn becomes the principal name; its DN is used only to search further
                // up.
                Attribute cn = group.getAttributes().get("cn");
                logger.trace("Found group with dn {} with cn {} with value {}", group, cn, cn.get());
                LdapGroup ldapGroup = new LdapGroup(principal, (String) cn.get());
                if (groupPrincipalsCollector.contains(ldapGroup)) {
                    continue;
                }
                dnsFound.add(nameInNamespace);
                groupPrincipalsCollector.add(ldapGroup);
            }
        }
        finally {
            groupsFound.close();
        }

        // Recurses depth first, using each found group's DN as the member. Groups of groups land
        // in the same list under the same user principal.
        if(includeGroupsOfGroups) {
            for(String each : dnsFound) {
                logger.trace("Finding 'supergroups' for group dn {}", each);
                collectGroupsForMember(principal, dc, each, groupPrincipalsCollector);
                logger.trace("End of 'supergroup' search for group dn {}", each);
            }
        }
    }

    /**
     * A group principal carrying the single member it was found for. Membership cannot be changed
     * through it.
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
            // Compares names only, whereas equals uses the member principal's own equals.
            return member.getName().equals(this.member.getName());
        }

        @Override
        public Enumeration<? extends Principal> members() {
            return new Vector<Principal>(Collections.singleton(member)).elements();
        }

        /**
         * Two groups are equal only when both cn and member match.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LdapGroup ldapGroup = (LdapGroup) o;

            if (cn != null ? !cn.equals(ldapGroup.cn) : ldapGroup.cn != null) return false;
            if (member != null ? !member.equals(ldapGroup.member) : ldapGroup.member != null) return false;

            return true;
        }

        public int hashCode() {
            int result = member != null ? member.hashCode() : 0;
            result = 31 * result + (cn != null ? cn.hashCode() : 0);
            return result;
        }

        public String toString() {
            return "LdapGroup["+ cn +": "+ member +"]";
        }
    }

    /**
     * Principal for a user DN. equals and hashCode use the parsed LdapName, while getName returns
     * the string as it was given.
     */
    public static final class LdapPrincipal implements Principal, Serializable {
        private final LdapName ldapName;
        private final String name;

        public LdapPrincipal(String name) throws InvalidNameException {
            Checks.checkNotNull(name, "Name of a principal cannot be null");
            ldapName = new LdapName(name);
            this.name = name;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            // Any Principal whose name parses to the same DN is equal, not only an LdapPrincipal.
            // A name that does not parse is never equal.
            if (object instanceof Principal) {
                try {
                    return ldapName.equals(new LdapName(((Principal) object).getName()));
                } catch (InvalidNameException e) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return ldapName.hashCode();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            // Unlike getName, this returns the LdapName form of the DN.
            return ldapName.toString();
        }
    }

    /**
     * Principal for the plain username. It equals only another SimplePrincipal with the same
     * case-sensitive name.
     */
    public static final class SimplePrincipal implements Principal {
        private String name;

        public SimplePrincipal(String name) {
            Checks.checkNotNull(name, "Name cannot be null");
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SimplePrincipal that = (SimplePrincipal) o;

            return name.equals(that.name);

        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(LdapPrincipalProvider.class);

}
