/** The unified deployment model: the base types of configuration items. */
@Prefix("udm")
package com.torrotro.deployit.plugin.api.udm;
