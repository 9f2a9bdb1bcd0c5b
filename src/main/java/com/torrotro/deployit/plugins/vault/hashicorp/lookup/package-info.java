/**
 * Annotates the lookup package with the Prefix value secrets.hashicorp.vault.lookup, which is the
 * parent package's prefix plus lookup.
 */
@Prefix("secrets.hashicorp.vault.lookup")
package com.torrotro.deployit.plugins.vault.hashicorp.lookup;

import com.torrotro.deployit.plugin.api.udm.Prefix;
