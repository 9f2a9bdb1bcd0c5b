/**
 * Annotates the hashicorp package with the Prefix value secrets.hashicorp.vault, which the lookup
 * subpackage's prefix extends.
 */
@Prefix("secrets.hashicorp.vault")
package com.torrotro.deployit.plugins.vault.hashicorp;

import com.torrotro.deployit.plugin.api.udm.Prefix;
