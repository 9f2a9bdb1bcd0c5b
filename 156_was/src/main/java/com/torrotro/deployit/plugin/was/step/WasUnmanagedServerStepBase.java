/*
 * Base for steps that act on a single unmanaged WebSphere server, bound to that server's cell.
 * isServerStarted runs the server's status command on a session the caller supplies, passing the
 * server name and credentials, and captures the command's output. It decides that the server is
 * running only from that captured text.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.hostsession.CapturingCommandExecutionCallbackHandler;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.ci.WasUnmanagedServer;

import java.util.ArrayList;
import java.util.List;

public abstract class WasUnmanagedServerStepBase extends WasStepBase {
	
	protected WasUnmanagedServer server;

	public WasUnmanagedServerStepBase(WasUnmanagedServer server) {
		super(server.getCell());
		this.server = server;
	}

    protected boolean isServerStarted(StepExecutionContext ctx, HostSession s) {
        ctx.logOutput("Checking status for server " + server);

        List<String> cmd = new ArrayList<String>();
        cmd.add(server.getServerStatusPath());        //server status
        cmd.add(server.getName());                    //server name (e.g.: server1)
        cmd.add("-username"); cmd.add(server.getUsername());        //user name
        cmd.add("-password"); cmd.add(server.getPassword());        //password

        // Example array: [statusPath, "server1", "-username", user, "-password", password], in
        // this fixed order.
        String[] cmdArray = cmd.toArray(new String[cmd.size()]);

        CapturingCommandExecutionCallbackHandler cHandler = new CapturingCommandExecutionCallbackHandler();
        s.execute(cHandler, cmdArray);
        String commandOuput = cHandler.getOutput();

    // A plain substring test: "STARTED" anywhere in the output counts as running; any other
    // output, empty output included, returns false.
    if (commandOuput.contains("STARTED")) {
        return true;
    } else {
        return false;
    }
    }
}
