/**
 * Tags every type declared in this package with the "wps" prefix.
 */
@Prefix("wps")
package com.torrotro.deployit.plugin.wps.deployed;

import com.torrotro.deployit.plugin.api.udm.Prefix;
