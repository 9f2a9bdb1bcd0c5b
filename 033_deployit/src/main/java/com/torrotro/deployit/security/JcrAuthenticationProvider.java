/*
 * Spring Security authentication provider that accepts username and password tokens and checks
 * them in two steps: first it has the repository perform a login with the credentials through
 * JcrTemplate, then it runs as that user through SecurityTemplate and requires the LOGIN
 * permission. A missing LOGIN permission surfaces as BadCredentialsException. On success the
 * result is a UsernameAndPasswordCredentials that carries the username and the plain password.
 */
package com.torrotro.deployit.security;

import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.security.permission.Permission;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class JcrAuthenticationProvider implements AuthenticationProvider {
    @Autowired
    private JcrTemplate jcrTemplate;

    @Override
    public Authentication authenticate(Authentication token) throws AuthenticationException {
        logger.info("Authenticating for Deployit: {}", token.getPrincipal());
        // Returning null tells Spring Security that this provider abstains, so other providers may
        // still handle the token.
        if (!(token instanceof UsernamePasswordAuthenticationToken)) {
            return null;
        }
        // toString is called on the principal and the credentials, so a null value for either
        // throws NullPointerException here.
        String username = ((UsernamePasswordAuthenticationToken) token).getPrincipal().toString();
        String password = ((UsernamePasswordAuthenticationToken) token).getCredentials().toString();
        checkPrincipalAndCredentialsWithJcr(username, password);
        return new UsernameAndPasswordCredentials(username, password);
    }

    private void checkPrincipalAndCredentialsWithJcr(String username, String password) {
        // Blank means null, empty or whitespace only; such names are rejected before any
        // repository call.
        if (StringUtils.isBlank(username)) {
            throw new BadCredentialsException("Cannot authenticate with empty username");
        }
        try {
            // The callback does nothing; the call serves only to have the repository perform a
            // login with these credentials.
            jcrTemplate.execute(username, password, new JcrCallback<Object>() {
                @Override
                public Object doInJcr(Session session) throws IOException, RepositoryException {
                    return null;
                }
            });
            // The permission check runs after the repository login and executes as the given user,
            // with an empty argument list.
            SecurityTemplate.executeAs(username, password, new SecurityCallback<Object>() {
                @Override
                public Object doAs() {
                    if (Permission.LOGIN.getPermissionHandler().hasPermission(Lists.newArrayList())) {
                        return null;
                    }
                    throw new AuthenticationFailureException("Login permission not granted.");
                }
            });
        } catch (AuthenticationFailureException exc) {
            // The original failure is kept as the cause so the reason stays visible behind the
            // generic message.
            throw new BadCredentialsException("Cannot authenticate " + username, exc);
        }
    }

    @Override
    public boolean supports(Class<? extends Object> authentication) {
        // Matches the token type accepted in authenticate, including subclasses.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    private static final Logger logger = LoggerFactory.getLogger(JcrAuthenticationProvider.class);
}
