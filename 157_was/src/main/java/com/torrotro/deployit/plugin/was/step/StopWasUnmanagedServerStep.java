/*
 * Stops an unmanaged server over an admin-host session. When the inherited isServerStarted check
 * reports it already stopped, the step succeeds without action. Otherwise it runs the server's
 * stop command with the server name and credential options. The session is closed in a finally
 * block on every path.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.ci.WasUnmanagedServer;

import java.util.ArrayList;
import java.util.List;

public class StopWasUnmanagedServerStep extends WasUnmanagedServerStepBase {

	public StopWasUnmanagedServerStep(final WasUnmanagedServer server) {
		super(server);
		setDescription("Stop unmanaged server " + server);
	}

	@Override
    public boolean execute(StepExecutionContext ctx) {
		HostSession s = server.connectToAdminHost();
		try {
			if (!isServerStarted(ctx, s)) {
				ctx.logOutput("Server " + server + " is already stopped");
				return true;
			}
			else {
				// Resulting argument order: stop path, server name, "-username", user,
				// "-password", password. Each option name is immediately followed by its value.
				List<String> cmd = new ArrayList<String>();
				cmd.add(server.getStopServerPath());
				cmd.add(server.getName());
				cmd.add("-username");
				cmd.add(server.getUsername());
				cmd.add("-password");
				cmd.add(server.getPassword());
				String[] cmdArray = (String[]) cmd.toArray(new String[cmd.size()]);
				int res = s.execute(new StepExecutionContextCallbackHandler(ctx), cmdArray);
                // Success depends only on an exit status of 0 from the host session.
                return res == 0;
			}
		}
		finally {
			s.close();
		}
	}

}
