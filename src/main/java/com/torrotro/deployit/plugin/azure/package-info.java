/**
 * Types of the Azure cloud connection get the azure prefix.
 */
@Prefix("azure")
package com.torrotro.deployit.plugin.azure;

import com.torrotro.deployit.plugin.api.udm.Prefix;
