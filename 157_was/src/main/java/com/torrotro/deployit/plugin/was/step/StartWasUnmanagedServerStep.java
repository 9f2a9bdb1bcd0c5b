/*
 * Starts an unmanaged server over a session to its admin host, unless the inherited
 * isServerStarted check says it is already running. In that case it returns success without
 * running anything, which makes the step safe to repeat. Otherwise it runs the server's start
 * command with the server name. The session is closed on every exit path.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.ci.WasUnmanagedServer;

import java.util.ArrayList;
import java.util.List;

public class StartWasUnmanagedServerStep extends WasUnmanagedServerStepBase {

	public StartWasUnmanagedServerStep(final WasUnmanagedServer server) {
		super(server);
		setDescription("Start unmanaged server " + server);
	}

	@Override
    public boolean execute(StepExecutionContext ctx) {
		HostSession s = server.connectToAdminHost();
		try {
			if (isServerStarted(ctx, s)) {
				ctx.logOutput("Server " + server + " is already started");
				return true;
			}
			else {
				// The command is the start path followed by the server name as a single argument.
				// A result of 0 from the host session counts as success.
				List<String> cmd = new ArrayList<String>();
				cmd.add(server.getStartServerPath());
				cmd.add(server.getName());
				String[] cmdArray = (String[]) cmd.toArray(new String[cmd.size()]);
				int res = s.execute(new StepExecutionContextCallbackHandler(ctx), cmdArray);
                return res == 0;
			}
		}
		finally {
			// Runs after either branch returns or throws, so the admin-host session never outlives
			// the step.
			s.close();
		}
	}

}
