/*
 * Authenticates username/password tokens against users stored in the Jackrabbit repository.
 * authenticate passes the principal and credentials as strings to doAuthentication. That method
 * rejects a blank username, opens a session through JcrTemplate, looks the user up in the
 * UserManager and checks the password against the user's stored hashed credentials. Failures
 * inside the callback are raised as AuthenticationFailureException, and one that reaches the catch
 * becomes a BadCredentialsException. Success returns a new token that carries the plain password
 * and has ROLE_ADMIN when the repository marks the user as admin.
 */
package com.torrotro.deployit.security.authentication;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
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
import org.springframework.security.core.authority.GrantedAuthorityImpl;

public class JcrAuthenticationProvider implements AuthenticationProvider {

	@Autowired
	private JcrTemplate jcrTemplate;

	@Override
	public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
		logger.debug("Authenticating for Deployit: {}", authentication.getPrincipal());
		return doAuthentication(authentication.getPrincipal().toString(), authentication.getCredentials().toString());
	}

	private Authentication doAuthentication(final String username, final String password) {
		// Null, empty and whitespace-only names are refused before any repository access.
		if (Strings.nullToEmpty(username).trim().isEmpty()) {
			throw new BadCredentialsException("Cannot authenticate with empty username");
		}
		try {
			logger.trace("Authenticating [{}]", username);
			return jcrTemplate.execute(new JcrCallback<Authentication>() {
				@Override
				public Authentication doInJcr(final Session session) throws IOException, RepositoryException {
					final UserManager userManager = ((JackrabbitSession) session).getUserManager();
					final Authorizable found = userManager.getAuthorizable(username);
					// An authorizable that is a group rather than a user is treated like a missing
					// name.
					final User user = found instanceof User ? (User) found : null;
					if (user == null) {
						throw new AuthenticationFailureException("User with username [%s] does not exist,", username);
					}

					final Credentials credentials = user.getCredentials();
					validateCredentials(credentials, username, password);

					List<GrantedAuthority> authorities = Lists.newArrayList();
					if (user.isAdmin()) {
						authorities.add(new GrantedAuthorityImpl("ROLE_ADMIN"));
					}
					// The three-argument constructor marks the token authenticated, and the plain
					// password stays as its credentials.
					return new UsernamePasswordAuthenticationToken(username, password, authorities);
				}
			});

		} catch (AuthenticationFailureException e) {
			// The cause is kept, so the repository-level message survives inside Spring's
			// exception type.
			throw new BadCredentialsException("Cannot authenticate " + username, e);
		}
	}

	private void validateCredentials(final Credentials credentials, final String username, final String password) throws UnsupportedEncodingException {
		// Any other credentials type fails here with IllegalStateException rather than
		// AuthenticationFailureException.
		Preconditions.checkState(credentials instanceof CryptedSimpleCredentials, "Should have an instance of CryptedSimpleCredentials");
		CryptedSimpleCredentials jcrCreds = (CryptedSimpleCredentials) credentials;
		SimpleCredentials deployitCreds = new SimpleCredentials(username, password.toCharArray());
		try {
			// matches compares the supplied plain password with the stored hashed form. An
			// unavailable hash algorithm surfaces as NoSuchAlgorithmException and is reported as a
			// login failure.
			if (!jcrCreds.matches(deployitCreds)) {
				throw new AuthenticationFailureException("Wrong credentials supplied for user [%s]", username);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new AuthenticationFailureException(e);
		}
	}

	@Override
	public boolean supports(Class<? extends Object> authentication) {
		// True for UsernamePasswordAuthenticationToken and its subclasses.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}

	private static final Logger logger = LoggerFactory.getLogger(JcrAuthenticationProvider.class);
}
