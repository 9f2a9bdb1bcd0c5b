/*
 * Runs a WebLogic server's configured start command on its host as one deployment step, and
 * reports success from the command's exit code.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;

import org.apache.commons.lang.StringUtils;

public class StartWlsServerWithScriptStep implements Step {

    private final WlsServer server;

    public StartWlsServerWithScriptStep(WlsServer server) {
        this.server = server;
    }

    @Override
    public String getDescription() {
        return "Start Weblogic server " + server + " using " + server.getStartCommand();
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        HostSession hostSession = server.getHost().getHostSession();

        try {
            // The command is split on whitespace only, so "bin/start.sh -v" becomes two arguments,
            // and quoted arguments containing spaces are not kept together.
            String cmd[] = StringUtils.split(server.getStartCommand());

            int res = hostSession.execute(new StepExecutionContextCallbackHandler(ctx), cmd);
            // Only exit code zero counts as success.
            return (res == 0);
        } finally {
            // The session is closed whether execution returns or throws.
            hostSession.close();
        }
    }
}
