/*
 * Spring Security provider that checks a username and password against a user stored in the
 * repository. authenticate takes the principal and credentials as strings and hands them to
 * doAuthentication. That method rejects blank names, then looks up the user inside a jcrTemplate
 * callback and lets validateCredentials compare the password with the stored hashed credentials.
 * On success it builds an authenticated token whose authorities pass through the configurable
 * authoritiesMapper. Lookup and password failures are raised as AuthenticationFailureException and
 * converted into BadCredentialsException when they leave the callback.
 */
package com.torrotro.deployit.security.authentication;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.core.security.authentication.CryptedSimpleCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.core.authority.mapping.NullAuthoritiesMapper;

public class JcrAuthenticationProvider implements AuthenticationProvider {

    @Autowired
    private JcrTemplate jcrTemplate;

    /**
     * NullAuthoritiesMapper returns the authorities unchanged, so by default a token carries
     * exactly the roles built in doAuthentication.
     */
    private GrantedAuthoritiesMapper authoritiesMapper = new NullAuthoritiesMapper();

    public Authentication authenticate(Authentication token) throws AuthenticationException {
        logger.debug("Authenticating for XL Deploy: {}", token.getPrincipal());

        // toString is called on both principal and credentials, so neither may be null.
        String username = token.getPrincipal().toString();
        String password = token.getCredentials().toString();

        return doAuthentication(username, password);
    }

    private Authentication doAuthentication(final String username, final String password) {
        // Null, empty and whitespace-only names are all refused before the repository is touched;
        // for example "  " trims to "" and is rejected.
        if (Strings.nullToEmpty(username).trim().isEmpty())
            throw new BadCredentialsException("Cannot authenticate with empty username");
        try {
            logger.trace("Authenticating [{}]", username);
            return jcrTemplate.execute(new JcrCallback<Authentication>() {
                public Authentication doInJcr(Session session) throws RepositoryException {
                    UserManager um = ((JackrabbitSession)session).getUserManager();

                    Authorizable found = um.getAuthorizable(username);
                    // The instanceof test turns both a missing name and a group into null, so both
                    // are reported as a user that does not exist.
                    User authorizable = found instanceof User ? (User) found : null;
                    if (authorizable == null) {
                        throw new AuthenticationFailureException("User with username [%s] does not exist,", username);
                    }

                    Credentials credentials = authorizable.getCredentials();
                    // validateCredentials throws on a mismatch, so the code below runs only after
                    // the password has matched.
                    validateCredentials(credentials, username, password);

                    List<GrantedAuthority> authorities = Lists.newArrayList();
                    // The admin flag is the only source of a role: an admin user gets ROLE_ADMIN,
                    // and any other user gets an empty list.
                    if (authorizable.isAdmin()) {
                        authorities.add(new SimpleGrantedAuthority("ROLE_ADMIN"));
                    }
                    Collection<? extends GrantedAuthority> mappedAuthorities = authoritiesMapper.mapAuthorities(authorities);
                    // The three-argument constructor creates a token that Spring Security treats
                    // as already authenticated.
                    return new UsernamePasswordAuthenticationToken(username, password, mappedAuthorities);
                }
            });
        } catch (AuthenticationFailureException exc) {
            // Only AuthenticationFailureException is converted here; other exceptions, such as the
            // IllegalStateException from checkState, propagate unchanged.
            throw new BadCredentialsException("Cannot authenticate " + username, exc);
        }
    }

    private void validateCredentials(Credentials credentials, String username, String password) {
        // The stored credentials must be CryptedSimpleCredentials, because only that type offers
        // the matches check below; any other type ends in an IllegalStateException.
        Preconditions.checkState(credentials instanceof CryptedSimpleCredentials, "Should have an instance of CryptedSimpleCredentials");
        try {
            // The plain password is wrapped in SimpleCredentials so that matches can hash it and
            // compare it with the stored value.
            if (!((CryptedSimpleCredentials) credentials).matches(new SimpleCredentials(username, password.toCharArray()))) {
                throw new AuthenticationFailureException("Wrong credentials supplied for user [%s]", username);
            }
        } catch (NoSuchAlgorithmException e) {
            // Hashing errors are wrapped in the same failure type as a wrong password, so they
            // also reach the caller as BadCredentialsException.
            throw new AuthenticationFailureException(e);
        } catch (UnsupportedEncodingException e) {
            throw new AuthenticationFailureException(e);
        }
    }

    public boolean supports(Class<? extends Object> authentication) {
        // Accepts UsernamePasswordAuthenticationToken and its subclasses, so other token types go
        // to other providers.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    public GrantedAuthoritiesMapper getAuthoritiesMapper() {
        return authoritiesMapper;
    }

    /**
     * The mapper must not be null, because doAuthentication calls it on every successful login.
     */
    public void setAuthoritiesMapper(GrantedAuthoritiesMapper authoritiesMapper) {
        this.authoritiesMapper = authoritiesMapper;
    }

    private static final Logger logger = LoggerFactory.getLogger(JcrAuthenticationProvider.class);
}
