/**
 * Applies the plugin API Prefix annotation "secrets.azure.keyvault" to the Key Vault package.
 */
@Prefix("secrets.azure.keyvault")
package com.torrotro.deployit.plugin.azure.keyvault;

import com.torrotro.deployit.plugin.api.udm.Prefix;
