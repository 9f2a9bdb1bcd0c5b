/** Base classes of the configuration item classes. */
@Prefix("udm")
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Prefix;
