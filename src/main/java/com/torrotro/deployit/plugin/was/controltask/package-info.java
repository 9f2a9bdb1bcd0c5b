/**
 * Registers the types in this package under the was prefix.
 */
@Prefix("was")
package com.torrotro.deployit.plugin.was.controltask;

import com.torrotro.deployit.plugin.api.udm.Prefix;
