/** WebLogic deployeds, registered under the "wls" prefix. */
@Prefix("wls")
package com.torrotro.deployit.plugin.wls.deployed;

import com.torrotro.deployit.plugin.api.udm.Prefix;
