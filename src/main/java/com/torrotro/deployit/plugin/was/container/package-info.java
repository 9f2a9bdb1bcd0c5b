/**
 * WebSphere containers, registered under the "was" prefix.
 */
@Prefix("was")
package com.torrotro.deployit.plugin.was.container;

import com.torrotro.deployit.plugin.api.udm.Prefix;
