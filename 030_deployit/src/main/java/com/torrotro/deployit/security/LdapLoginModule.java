/*
 * Authenticates a user against LDAP as a JAAS login module and, on commit, puts the user's
 * principals and group principals on the subject. initialize builds the LDAP environment and
 * search settings from the options. login then runs a fixed sequence on a fresh per-attempt state:
 * read the name and password from the callback handler, open a context, find the user's DN, rebind
 * as that DN to check the password, and build the principals. commit adds those principals, the
 * groups from a lazily created LdapPrincipalProvider and the everyone group, and records which
 * groups it added so that logout and abort can remove them. The LDAP context and the password live
 * in the state object, whose clear method closes the one and overwrites the other.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.jackrabbit.api.security.principal.PrincipalIterator;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the JAAS Login Module for Jackrabbit using LDAP to actually authenticate users.
 *
 * The module supports the following options:
 * <ul>
 *     <li><em>userProvider</em>: The URL where to find the LDAP user provider.</li>
 *     <li><em>userSearchBase</em>: The base DN for searching for users</li>
 *     <li><em>userFilter</em>: The filter to use when searching for users on 'userSearchBase'</li>
 *     <li><em>principalProvider</em>: The class implement the logic to retrieve the principals for a user</li>
 *     <li><em>groupSearchBase</em>: The base DN for searching for groups for a particular user</li>
 *     <li><em>groupFilter</em>: The filter to use when searching for groups
 *     (it must contain <code>{DN}</code>, which will be substituted by the Distinguished Name of the found user</li>
 *     <li><em>nestedGroups</em>: Whether we want the nested groups also</li>
 *     <li><em>useSSL</em>: Whether the LDAP connection uses SSL</li>
 *     <li>Any other property whose name contains a dot (e.g. <code>java.naming.*</code>) is passed
 *     to the LDAP connection. See {@link LdapContextFactory} for more information.</li>
 * </ul>
 */
public class LdapLoginModule implements LoginModule {

    private static final String USER_PROVIDER = "userProvider";
    private static final String USER_FILTER = "userFilter";
    private static final String PRINCIPAL_PROVIDER = "principalProvider";
    private static final String USER_SEARCH_BASE = "userSearchBase";
    /**
     * Placeholder in userFilter that is replaced by the escaped username; the default filter below
     * contains it once.
     */
    private static final String USERNAME_TOKEN = "{USERNAME}";
    private static final String USE_SSL = "useSSL";

    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map<String, ?> options;

    /**
     * JNDI environment used for each login's context: the factory class, any dotted option, the
     * provider URL and optionally the SSL protocol; it is filled once in initialize and reused.
     */
    private Hashtable<String, Object> ldap = new Hashtable<String, Object>();

    // Default for user filter is a simple one
    private String ldapUrl;
    private String userSearchBase;
    /**
     * For username jdoe this searches (&(uid=jdoe)(objectclass=inetOrgPerson)); a userFilter
     * option replaces it entirely.
     */
    private String userFilter = "(&(uid=" + USERNAME_TOKEN + ")(objectclass=inetOrgPerson))";
    private SearchControls constraints;

    /**
     * Loaded through the context class loader and cast, so the named class must be
     * LdapPrincipalProvider or a subclass.
     */
    private String principalProviderClass = LdapPrincipalProvider.class.getName();
    /**
     * Holds the provider once it is created, so its init runs for the first commit of this module
     * instance only.
     */
    private AtomicReference<LdapPrincipalProvider> ldapPrincipalProvider = new AtomicReference<LdapPrincipalProvider>();
    /**
     * Per-attempt state; it stays null until login is first called, which abort and logout check
     * for.
     */
    private LdapLoginState state;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;

        // Set before the dotted options are copied, so an option named java.naming.factory.initial
        // overrides it.
        ldap.put(Context.INITIAL_CONTEXT_FACTORY, LdapContextFactory.class.getName());
        // Keys containing a dot are copied as given, e.g. java.naming.security.authentication; the
        // plain option names read below have no dot and stay out.
        ldap.putAll(Maps.filterKeys(options, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return input.contains(".");
            }
        }));

        if (options.containsKey(USER_PROVIDER)) {
            ldapUrl = (String) options.get(USER_PROVIDER);
            // Put after the dotted options, so userProvider wins over a java.naming.provider.url
            // option.
            ldap.put(Context.PROVIDER_URL, ldapUrl);
        }

        // A missing base becomes the empty name, so the search starts at the context named by the
        // provider URL.
        userSearchBase = Strings.nullToEmpty((String) options.get(USER_SEARCH_BASE));

        if (options.containsKey(USER_FILTER)) {
            userFilter = (String) options.get(USER_FILTER);
        }

        // The whole subtree under the base is searched and no attributes are requested, since only
        // the entry's DN is used.
        constraints = new SearchControls();
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        constraints.setReturningAttributes(new String[0]);

        if (options.containsKey(PRINCIPAL_PROVIDER)) {
            principalProviderClass = (String) options.get(PRINCIPAL_PROVIDER);
        }

        // Only the string true, in any case, enables SSL; any other value removes a security
        // protocol that a dotted option may have set.
        if (options.containsKey(USE_SSL)) {
            boolean useSSL = Boolean.valueOf((String) options.get(USE_SSL));
            if (useSSL) {
                ldap.put(Context.SECURITY_PROTOCOL, "ssl");
            } else {
                ldap.remove(Context.SECURITY_PROTOCOL);
            }
        }

        logger.trace("LDAP options:\n URL: '{}'\n user search base: '{}'\n user filter: '{}'\n principal provider: '{}'\n SSL: {}\n",
                ldapUrl, userSearchBase, userFilter, principalProviderClass, options.get(USE_SSL));
    }


    @Override
    public boolean login() throws LoginException {
        // A fresh state per attempt, so flags and principals from an earlier attempt do not carry
        // over.
        state = new LdapLoginState();

        logger.trace("Connection to LDAP {}", ldapUrl);

        try {
            logger.trace("Retrieving username and password");
            retrieveUsernamePassword();
            // A null name also results when the callback handler threw, because those exceptions
            // are only printed.
            if (state.username == null) {
                throw new FailedLoginException("Cannot retrieve username and password", null);
            }

            // All required parts are available to connect.
            tryConnect();

            // Should find the user
            searchUser();

            // Should try to authenticate user.
            authenticateUser();

            // Create principals
            createPrincipals();

            state.loggedIn = true;

            logger.trace("Logged in successfully");

            return true;
        } catch (LoginException le) {
            // Closes any opened context and overwrites the password before rethrowing; loggedIn
            // stays false, so commit adds nothing.
            state.clear();

            logger.error("Login exception occurred: ", le);

            throw le;
        }
    }

    private void createPrincipals() throws FailedLoginException {
        // Both principals are built only after the bind succeeded, so only a verified user gets
        // them.
        state.principal = new LdapPrincipalProvider.SimplePrincipal(state.username);
        try {
            // This fails only if the DN taken from the search result does not parse as an LDAP
            // name.
            state.ldapPrincipal = new LdapPrincipalProvider.LdapPrincipal(state.userDN);
        } catch (InvalidNameException e) {
            throw new FailedLoginException("Cannot create LdapPrincipal from " + state.userDN, e);
        }
    }

    private void authenticateUser() throws FailedLoginException {
        // A simple bind with an empty password is an unauthenticated bind (RFC 4513), so it proves nothing.
        if (state.password == null || state.password.length == 0) {
            throw new FailedLoginException("Cannot authenticate user " + state.userDN + " without a password", null);
        }

        try {
            // An authentication type already given through a dotted option is kept; otherwise a
            // simple bind is used.
            if (!state.ctx.getEnvironment().containsKey(Context.SECURITY_AUTHENTICATION)) {
                state.ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
            }

            // The bind identity is the DN found by searchUser, not the name the user typed.
            state.ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, state.userDN);
            state.ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, state.password);

            // The call to reconnect will do an rebind with the given principal and credentials
            // that force the authentication itself.
            state.ctx.reconnect(null);
        } catch (NamingException e) {
            throw new FailedLoginException("Cannot authenticate user " + state.userDN, e);
        }
    }

    private void searchUser() throws FailedLoginException {
        try {
            // Every occurrence of the token is replaced with the escaped name, so for a name like
            // a*b the filter gets a\2ab and the star cannot act as a wildcard.
            NamingEnumeration<SearchResult> results = state.ctx.search(userSearchBase, userFilter.replace(USERNAME_TOKEN, escapeFilterValue(state.username)), constraints);

            try {
                // Only the first match is used; any further entries are ignored, and the
                // enumeration is closed in finally.
                if (results.hasMoreElements()) {
                    SearchResult result = results.nextElement();
                    // The full DN of the entry regardless of the search base, e.g.
                    // uid=jdoe,ou=people,dc=example,dc=com.
                    state.userDN = result.getNameInNamespace();

                    logger.debug("Found user: {}", state.userDN);
                } else {
                    throw new FailedLoginException("Cannot find user " + state.username + " in LDAP", null);
                }
            }
            finally {
                results.close();
            }
        } catch (NamingException e) {
            throw new FailedLoginException("Cannot find user in LDAP", e);
        }
    }

    // Escapes the characters that have a special meaning in an LDAP search filter
    private static String escapeFilterValue(String value) {
        // Null passes through unchanged; login already rejects a null username before any search.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        // Each special character becomes a backslash and its two hex digits, so a(b) becomes
        // a\28b\29; other characters are copied.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private void tryConnect() throws FailedLoginException {
        try {
            // Opened with the module-wide environment, before any credentials of the user are
            // added to the context.
            state.ctx = new InitialLdapContext(ldap, null);
        } catch (NamingException e) {
            throw new FailedLoginException("Cannot connect to LDAP " + ldapUrl, e);
        }
    }

    private void retrieveUsernamePassword() {
        try {
            Callback[] callbacks = new Callback[2];
            // The name is asked for first and the password second, and the results are read back
            // by these positions.
            callbacks[0] = new NameCallback("username; ");
            callbacks[1] = new PasswordCallback("password: ", false);

            callbackHandler.handle(callbacks);

            state.username = ((NameCallback) callbacks[0]).getName();
            state.password = ((PasswordCallback) callbacks[1]).getPassword();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnsupportedCallbackException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean commit() throws LoginException {
        // Only a successful login commits; otherwise false is returned so that JAAS ignores this
        // module.
        if (state.loggedIn) {
            // Throws, after clearing the state, when the subject is read-only, before anything is
            // added.
            checkSubject();

            Set<Principal> principals = subject.getPrincipals();
            // Adds only when no equal principal is present; an LdapPrincipal counts as equal to
            // any principal whose name parses to the same DN.
            addIfNotContained(principals, state.ldapPrincipal);
            addIfNotContained(principals, state.principal);
            // Groups come from the provider's own connection, since the login context has already
            // been closed by this point or is closed just after.
            getGroupPrincipals(principals);

            // All credentials are cleared.
            state.clear();

            // Lets abort tell a committed login apart, so that it logs out instead of only
            // clearing.
            state.committed = true;

            return true;
        }

        return false;
    }

    private void getGroupPrincipals(Set<Principal> principalsCollector) {
        logger.trace("Getting group principals for {}", state.ldapPrincipal);

        LdapPrincipalProvider ldapPrincipalProvider = getPrincipalProvider();
        // The lookup is keyed by the DN principal, so the provider may answer from its cache
        // instead of querying LDAP.
        PrincipalIterator groupMemberships = ldapPrincipalProvider.getGroupMembership(state.ldapPrincipal);
        while (groupMemberships.hasNext()) {
            Principal nextPrincipal = groupMemberships.nextPrincipal();
            logger.trace("Adding group principal {}", nextPrincipal.getName());
            addGroupIfNotContained(principalsCollector, nextPrincipal);
        }

        // As all users participate this group, we add it always.
        addGroupIfNotContained(principalsCollector, EveryonePrincipal.getInstance());
    }

    private LdapPrincipalProvider getPrincipalProvider() {
        LdapPrincipalProvider principalProvider = ldapPrincipalProvider.get();
        // If two threads both see null, each creates and initialises a provider, but compareAndSet
        // keeps only the first and both return that one through get.
        if (principalProvider == null) {
            logger.debug("Instantiating provider class '{}'", principalProviderClass);

            principalProvider = (LdapPrincipalProvider) newInstance(principalProviderClass);
            principalProvider.init(toProperties(options));

            ldapPrincipalProvider.compareAndSet(null, principalProvider);
        }
        return ldapPrincipalProvider.get();
    }

    private static Object newInstance(String className) {
        try {
            // The class needs a public no-argument constructor; any failure, including a missing
            // class, becomes an unchecked exception that escapes commit.
            return Thread.currentThread().getContextClassLoader().loadClass(className).newInstance();
        } catch (Exception exception) {
            throw new RuntimeException(String.format("Unable to instantiate principal provider class '%s'", className), exception);
        }
    }

    private static Properties toProperties(Map<String, ?> propertyEntries) {
        Properties properties = new Properties();
        // All module options, dotted or not, reach the provider, which reads groupFilter,
        // groupSearchBase, nestedGroups, cacheTTL and userProvider itself.
        properties.putAll(propertyEntries);
        return properties;
    }

    private void addIfNotContained(Set<Principal> principals, Principal principal) {
        if (!principals.contains(principal)) {
            principals.add(principal);
        }
    }

    /**
     * A group principal this module adds is remembered, so that logout takes it off the subject again.
     */
    private void addGroupIfNotContained(Set<Principal> principals, Principal principal) {
        // Recorded only if it was absent before, so a group the subject already held is not
        // removed on logout.
        if (!principals.contains(principal)) {
            state.groupPrincipals.add(principal);
        }
        addIfNotContained(principals, principal);
    }

    @Override
    public boolean abort() throws LoginException {
        // Abort before any login attempt leaves nothing to undo.
        if (state == null) {
            return false;
        }
        // After commit the principals are on the subject, so logout removes them.
        if (state.loggedIn && state.committed) {
            logout();
        } else if (!state.loggedIn) {
            return false;
        } else {
            // Login succeeded but commit did not run: the credentials are cleared and the
            // principals, never published, are dropped.
            state.loggedIn = false;
            state.clear();
            state.clearPrincipals();
        }

        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        // No login was attempted, so nothing was added to the subject.
        if(state==null) {
            return true;
        }
        checkSubject();

        Set<Principal> principals = subject.getPrincipals();
        if (principals != null) {
            // The two user principals are removed whatever their origin, but only groups recorded
            // as added by this module are removed.
            principals.remove(state.ldapPrincipal);
            principals.remove(state.principal);
            principals.removeAll(state.groupPrincipals);
        }

        state.clear();

        state.loggedIn = false;
        state.committed = false;

        // Principals are dropped only after they have been taken off the subject.
        state.clearPrincipals();

        return true;
    }

    private void checkSubject() throws LoginException {
        // The principal set of a read-only subject cannot be changed, so this fails early with the
        // credentials cleared.
        if (subject.isReadOnly()) {
            state.clear();
            throw new LoginException("Subject is readOnly");
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(LdapLoginModule.class);


    /**
     * Everything for one login attempt; clear releases the connection and the password but leaves
     * principals and flags, which clearPrincipals and the callers reset.
     */
    private class LdapLoginState {
        private String username;
        private char[] password;
        public InitialLdapContext ctx;
        public String userDN;
        public LdapPrincipalProvider.SimplePrincipal principal;
        public LdapPrincipalProvider.LdapPrincipal ldapPrincipal;
        public boolean loggedIn;
        public boolean committed;
        /**
         * Only the groups this module added to the subject, so that logout removes exactly those.
         */
        public Set<Principal> groupPrincipals = new HashSet<Principal>();

        public void clear() {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    // Ignore
                }
            }

            if (password != null) {
                // Overwrites the characters in place, so a six-character password becomes ******;
                // the array itself is kept.
                Arrays.fill(password, '*');
            }
        }

        public void clearPrincipals() {
            // Called only after the principals are off the subject or were never put on it.
            this.ldapPrincipal = null;
            this.principal = null;
            this.groupPrincipals.clear();
        }
    }

    /**
     * The cause is attached through initCause because LoginException has no constructor taking
     * one; a null cause leaves none.
     */
    private static class FailedLoginException extends LoginException {
        private FailedLoginException(String msg, Exception cause) {
            super(msg);
            this.initCause(cause);
        }
    }


}
