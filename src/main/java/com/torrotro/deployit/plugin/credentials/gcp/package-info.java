/**
 * Assigns the prefix "credentials.gcp" to the types declared in this package.
 */
@Prefix("credentials.gcp")
package com.torrotro.deployit.plugin.credentials.gcp;

import com.torrotro.deployit.plugin.api.udm.Prefix;
