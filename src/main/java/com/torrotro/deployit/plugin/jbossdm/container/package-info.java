/**
 * Types declared in this package are registered under the jbossdm prefix.
 */
@Prefix("jbossdm")
package com.torrotro.deployit.plugin.jbossdm.container;

import com.torrotro.deployit.plugin.api.udm.Prefix;
