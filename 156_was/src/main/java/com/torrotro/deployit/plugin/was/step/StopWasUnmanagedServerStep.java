/*
 * Stops an unmanaged server by running its stop-server command on the admin host with the server's
 * credentials, treating an already stopped server as success.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.ci.WasUnmanagedServer;

import java.util.ArrayList;
import java.util.List;

public class StopWasUnmanagedServerStep extends WasUnmanagedServerStepBase {

    public StopWasUnmanagedServerStep(WasUnmanagedServer server) {
        super(server);
        setDescription("Stop unmanaged server " + server);
    }

    public boolean execute(StepExecutionContext ctx) {
        // The session is closed in the finally block whether the step returns early, finishes or
        // throws.
        HostSession s = server.connectToAdminHost();
        try {
            if (!isServerStarted(ctx, s)) {
                ctx.logOutput("Server " + server + " is already stopped");
                return true;
            }

            List<String> cmd = new ArrayList<String>();
            cmd.add(server.getStopServerPath());
            cmd.add(server.getName());

            // Credentials follow the server name as flag pairs, so the command reads: stop path,
            // name, -username, user, -password, password.
            cmd.add("-username");
            cmd.add(server.getUsername());
            cmd.add("-password");
            cmd.add(server.getPassword());
            String[] cmdArray = cmd.toArray(new String[cmd.size()]);

            int res = s.execute(new StepExecutionContextCallbackHandler(ctx), cmdArray);
            return res == 0;
        } finally {
            s.close();
        }
    }

}
