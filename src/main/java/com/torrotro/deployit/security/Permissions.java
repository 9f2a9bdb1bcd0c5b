package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Access to the authentication of the current thread.
 */
public class Permissions {

    /**
     * The name of the user the current thread runs for, or null when nobody is authenticated.
     */
    public static String getAuthenticatedUserName() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /** The principals of an authentication: the user name plus every granted authority. */
    public static Collection<String> authenticationToPrincipals(Authentication authentication) {
        Set<String> principals = authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toSet());
        principals.add(authentication.getName());
        return principals;
    }

    /** The permissions of the collection that can NOT be set on the CI (an empty id: globally). */
    public static Collection<Permission> isApplicableTo(Collection<Permission> permissions, String id) {
        return permissions.stream().filter(p -> !p.isApplicableTo(id)).collect(Collectors.toList());
    }
}
