/** Types of the generic plugin, whose behaviour comes from script templates named in their properties. */
@Prefix("generic")
package com.torrotro.deployit.plugin.generic.ci;

import com.torrotro.deployit.plugin.api.udm.Prefix;
