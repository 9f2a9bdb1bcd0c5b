/** Hosts reached through overthere, and the steps that check them. */
@Prefix("overthere")
package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.udm.Prefix;
