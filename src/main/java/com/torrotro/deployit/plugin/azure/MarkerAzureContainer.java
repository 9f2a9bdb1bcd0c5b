package com.torrotro.deployit.plugin.azure;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

/**
 * Marks the Azure cloud connection that Azure services (such as Key Vault) refer to. Its settings
 * (authMethod, tenantId, clientId, clientKey, subscriptionId, userName, userPassword, proxy*) are the
 * synthetic properties of the azure.Cloud type and are read by name.
 */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, description = "An Azure cloud connection.")
public class MarkerAzureContainer extends BaseContainer {
}
