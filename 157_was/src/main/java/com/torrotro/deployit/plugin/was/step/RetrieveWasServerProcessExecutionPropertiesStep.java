/*
 * Looks up the typed ProcessExecution object under one server in the cell configuration and copies
 * its umask value onto the server object. The step fails with a logged error when the lookup gives
 * no map, treating that as the server not existing in the cell.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;

import java.util.Map;

public class RetrieveWasServerProcessExecutionPropertiesStep extends WasStepBase {
	private WasServer server;
	
	public RetrieveWasServerProcessExecutionPropertiesStep(final WasServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve ProcessExecution properties of server " + server);
    }

	@Override
	public boolean execute(StepExecutionContext ctx) {
		Map<String, String> processExecutionProperties = cell.getObjectInfoWithSubLevelByType(ctx, "/Server:" + server.getName(), "ProcessExecution");
		if (processExecutionProperties == null) {
			ctx.logError("Server " + server + "with technical name " + server.getName() + " does not exist in cell " + cell);
			return false;
		}
		else {
			// A missing umask key stores null rather than keeping any earlier value.
			server.setUmask(processExecutionProperties.get("umask"));
			return true;
		}
	}

}
