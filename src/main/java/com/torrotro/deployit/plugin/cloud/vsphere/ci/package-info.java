/**
 * Annotates this package with the Prefix annotation, value vsphere.
 */
@Prefix("vsphere")
package com.torrotro.deployit.plugin.cloud.vsphere.ci;

import com.torrotro.deployit.plugin.api.udm.Prefix;
