package com.torrotro.deployit.plugin.api.udm;

/** A version whose deployables provision infrastructure. */
@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS, description = "A package that provisions infrastructure.")
public class ProvisioningPackage extends Version {
}
