/**
 * Puts the "jbossas" Prefix annotation on the whole container package.
 */
@Prefix("jbossas")
package com.torrotro.deployit.plugin.jbossas.container;

import com.torrotro.deployit.plugin.api.udm.Prefix;
