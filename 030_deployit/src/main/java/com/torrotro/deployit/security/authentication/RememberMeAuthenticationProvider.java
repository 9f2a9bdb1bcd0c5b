/*
 * Answers username/password logins from the RememberMe cache without touching the repository.
 */
package com.torrotro.deployit.security.authentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class RememberMeAuthenticationProvider implements AuthenticationProvider {

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        logger.debug("Checking whether [{}] was already logged in.", authentication.getPrincipal());

        String username = authentication.getPrincipal().toString();

        // The key is rebuilt from the name and password as sent, so a different password misses
        // the cache.
        Authentication remembered = RememberMe.getRemembered(username, authentication.getCredentials().toString());
        if (remembered != null) {
            logger.trace("User [{}] was remembered.", username);
            return remembered;
        }
        // Returning null tells Spring's ProviderManager that this provider cannot decide, so the
        // next configured provider gets the request.
        return null;
    }

    @Override
    public boolean supports(Class<? extends Object> authentication) {
        // Same rule as in JcrAuthenticationProvider: the token class and its subclasses.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    private static final Logger logger = LoggerFactory.getLogger(RememberMeAuthenticationProvider.class);
}
