/*
 * Restarts the servers in a domain that need a restart, by running the restart-required-servers
 * script.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;

public class RestartServersThatRequireRestartStep extends SimpleWlstExecutingStep {

    public RestartServersThatRequireRestartStep(WlsDomain weblogicDomain) {
        // The admin server name is read from the domain when the step is constructed, not when it
        // runs.
        super("Restart servers that require restart in WebLogic domain " + weblogicDomain, weblogicDomain,
                "com/torrotro/deployit/plugin/wls/step/restart-required-servers.py",
                asArguments(weblogicDomain.getAdminServerName()));
    }
}
