/**
 * Types declared in this package take the prefix "credentials".
 */
@Prefix("credentials")
package com.torrotro.deployit.plugin.credentials;

import com.torrotro.deployit.plugin.api.udm.Prefix;
