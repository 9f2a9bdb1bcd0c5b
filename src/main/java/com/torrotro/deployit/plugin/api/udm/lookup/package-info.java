/** Configuration items that provide values by lookup. */
@Prefix("udm")
package com.torrotro.deployit.plugin.api.udm.lookup;

import com.torrotro.deployit.plugin.api.udm.Prefix;
