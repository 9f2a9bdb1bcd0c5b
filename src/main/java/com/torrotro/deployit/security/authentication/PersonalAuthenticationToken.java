package com.torrotro.deployit.security.authentication;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

import java.util.Collection;
import java.util.Set;

/**
 * A user authenticated by a personal access token. The token's scope limits what it may do: permission names
 * held globally, the items it covers and the permission names held on them. A legacy token (made before
 * scopes existed) has no scope limits.
 */
public class PersonalAuthenticationToken extends AbstractAuthenticationToken {
    private final Object principal;
    private final boolean legacyToken;
    private final Set<String> globalPermissions, configurationItems, configurationItemsPermissions;

    public PersonalAuthenticationToken(Object principal, Collection<? extends GrantedAuthority> authorities, boolean legacyToken,
                                       Set<String> globalPermissions, Set<String> configurationItems, Set<String> configurationItemsPermissions) {
        super(authorities);
        this.principal = principal;
        this.legacyToken = legacyToken;
        this.globalPermissions = globalPermissions;
        this.configurationItems = configurationItems;
        this.configurationItemsPermissions = configurationItemsPermissions;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() { return null; }

    @Override
    public Object getPrincipal() { return principal; }

    public boolean isLegacyToken() { return legacyToken; }

    public Set<String> getGlobalPermissions() { return globalPermissions; }

    public Set<String> getConfigurationItems() { return configurationItems; }

    public Set<String> getConfigurationItemsPermissions() { return configurationItemsPermissions; }
}
