/** Configuration items with file content. */
@Prefix("udm")
package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.Prefix;
