/**
 * Applies the Prefix annotation, with the value credentials, to the whole proxy package.
 */
@Prefix("credentials")
package com.torrotro.deployit.plugin.proxy;

import com.torrotro.deployit.plugin.api.udm.Prefix;
