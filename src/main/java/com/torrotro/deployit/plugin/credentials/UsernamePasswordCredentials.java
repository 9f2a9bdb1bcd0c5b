package com.torrotro.deployit.plugin.credentials;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/** A user name and password saved under Configuration through the credential resource; at most one of them is the default. */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "User name and password credentials")
public class UsernamePasswordCredentials extends HostCredentials implements Credentials {
    /** "true" for the default credentials; a string, as the repository's property search matches string values. */
    @Property(required = false, defaultValue = "false", description = "Whether these are the default credentials (true or false)")
    private String defaultCi;
}
