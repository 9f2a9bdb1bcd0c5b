/** WebLogic deployables, registered under the "wls" prefix. */
@Prefix("wls")
package com.torrotro.deployit.plugin.wls.resource;

import com.torrotro.deployit.plugin.api.udm.Prefix;
