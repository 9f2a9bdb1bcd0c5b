/**
 * Tags the container package, including Server, with the plugin prefix wlp.
 */
@Prefix("wlp")
package com.torrotro.deployit.plugin.wlp.container;

import com.torrotro.deployit.plugin.api.udm.Prefix;
