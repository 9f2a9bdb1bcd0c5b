/**
 * WebLogic containers, registered under the "wls" prefix.
 */
@Prefix("wls")
package com.torrotro.deployit.plugin.wls.container;

import com.torrotro.deployit.plugin.api.udm.Prefix;
