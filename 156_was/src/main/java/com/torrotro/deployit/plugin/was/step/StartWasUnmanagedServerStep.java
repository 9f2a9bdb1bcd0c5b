/*
 * Starts an unmanaged server by running its start-server command on the admin host, first checking
 * whether it already runs so that a repeated start counts as success.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.ci.WasUnmanagedServer;

import java.util.ArrayList;
import java.util.List;

public class StartWasUnmanagedServerStep extends WasUnmanagedServerStepBase {

    public StartWasUnmanagedServerStep(WasUnmanagedServer server) {
        super(server);
        setDescription("Start unmanaged server " + server);
    }

    public boolean execute(StepExecutionContext ctx) {
        // The session opened here is closed in the finally block on every return path, including
        // the early one.
        HostSession s = server.connectToAdminHost();
        try {
            if (isServerStarted(ctx, s)) {
                ctx.logOutput("Server " + server + " is already started");
                return true;
            }

            List<String> cmd = new ArrayList<String>();
            cmd.add(server.getStartServerPath());
            cmd.add(server.getName());
            String[] cmdArray = cmd.toArray(new String[cmd.size()]);

            // Output is forwarded to the step context through the callback handler; only exit code
            // 0 counts as success.
            int res = s.execute(new StepExecutionContextCallbackHandler(ctx), cmdArray);
            return res == 0;
        } finally {
            s.close();
        }
    }

}
