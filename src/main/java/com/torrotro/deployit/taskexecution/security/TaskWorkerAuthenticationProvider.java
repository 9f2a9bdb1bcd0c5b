/*
 * Authenticates task worker requests in Spring Security by reading the token's credential as a
 * task owner username and loading that user. It returns a new token whose authorities hold
 * ROLE_ADMIN for admins, or none for other users. Spring Security calls supports to decide which
 * tokens reach authenticate.
 */
package com.torrotro.deployit.taskexecution.security;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.User;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.authentication.AuthenticationFailureException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.core.authority.mapping.NullAuthoritiesMapper;
import org.springframework.stereotype.Component;

@Component
public class TaskWorkerAuthenticationProvider implements AuthenticationProvider {
    private static final Logger logger = LoggerFactory.getLogger(TaskWorkerAuthenticationProvider.class);
    private final UserService userService;
    /**
     * NullAuthoritiesMapper returns the authorities it is given unchanged, so the roles built
     * below pass through as they are.
     */
    private final GrantedAuthoritiesMapper authoritiesMapper = new NullAuthoritiesMapper();

    @Autowired
    public TaskWorkerAuthenticationProvider(final UserService userService) {
        this.userService = userService;
    }

    @Override
    public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
        // The cast relies on callers only passing tokens whose class supports accepted; any other
        // type throws ClassCastException.
        TaskWorkerAuthenticationToken tokenContainer = (TaskWorkerAuthenticationToken) authentication;
        String taskOwner = (String) tokenContainer.getCredentials();
        // A null or blank credential skips the lookup and returns null, which Spring Security
        // treats as this provider abstaining.
        if (StringUtils.isNotBlank(taskOwner)) {
            logger.debug("Received Task-Owner {}", taskOwner);
            try {
                User user = userService.read(taskOwner);
                List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
                // Either the admin flag or the exact username "admin" grants ROLE_ADMIN; otherwise
                // the authority list stays empty.
                if (user.isAdmin() || "admin".equals(user.getUsername())) {
                    authorities.add(new SimpleGrantedAuthority("ROLE_ADMIN"));
                }

                Collection<? extends GrantedAuthority> mappedAuthorities = authoritiesMapper.mapAuthorities(authorities);
                return new TaskWorkerAuthenticationToken(taskOwner, mappedAuthorities);
            } catch (AuthenticationFailureException | NotFoundException e) {
                throw new BadCredentialsException("Cannot authenticate " + taskOwner, e);
            }
        }

        return null;
    }

    @Override
    public boolean supports(final Class<?> authentication) {
        // This is true when the given class is TaskWorkerAuthenticationToken or one of its
        // supertypes, such as Authentication.
        return authentication.isAssignableFrom(TaskWorkerAuthenticationToken.class);
    }
}
