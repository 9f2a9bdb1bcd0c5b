package com.torrotro.deployit.plugin.credentials;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** User name and password a host connects with, kept apart from the host so that several hosts share them. */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, virtual = true, description = "Credentials to log in to a host")
public abstract class HostCredentials extends BaseConfigurationItem {
    @Property(required = false, description = "User name to log in with")
    private String username;

    @Property(required = false, password = true, description = "Password of the user")
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
