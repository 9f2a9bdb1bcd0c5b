/**
 * Applies the plugin API Prefix annotation "secrets.azure.keyvault.lookup" to the lookup package.
 */
@Prefix("secrets.azure.keyvault.lookup")
package com.torrotro.deployit.plugin.azure.keyvault.lookup;

import com.torrotro.deployit.plugin.api.udm.Prefix;
