/*
 * Stops a WebLogic server by running its configured stop command on the server's host through a
 * host session. It reports success only when the command exits with 0.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;

import org.apache.commons.lang.StringUtils;

public class StopWlsServerWithScriptStep implements Step {

    private final WlsServer server;


    public StopWlsServerWithScriptStep(WlsServer server) {
        this.server = server;
    }

    public String getDescription() {
        return "Stop Weblogic server " + server + " using " + server.getStopCommand();
    }

    public boolean execute(StepExecutionContext ctx) {
        HostSession session = server.getHost().getHostSession();
        try {
            // The command string is split on whitespace into program and arguments, so a quoted
            // argument that contains spaces is not kept together.
            String[] cmd = StringUtils.split(server.getStopCommand());
            int result = session.execute(new StepExecutionContextCallbackHandler(ctx), cmd);
            return result == 0;
        } finally {
            session.close();
        }
    }
}
