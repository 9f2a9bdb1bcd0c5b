/** The command plugin's deployed: a command line run on a host. */
@Prefix("cmd")
package com.torrotro.deployit.plugin.cmd.deployed;

import com.torrotro.deployit.plugin.api.udm.Prefix;
