/**
 * Applies the Prefix annotation with value "python" to this whole package.
 */
@Prefix("python")
package com.torrotro.deployit.plugin.python;

import com.torrotro.deployit.plugin.api.udm.Prefix;
