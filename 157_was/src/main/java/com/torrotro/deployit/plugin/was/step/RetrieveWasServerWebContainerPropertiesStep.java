/*
 * Looks up the typed WebContainer object of one server and stores on the server whether servlet
 * caching is enabled. A null lookup is logged as the server being absent from the cell and fails
 * the step.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;

import java.util.Map;

public class RetrieveWasServerWebContainerPropertiesStep extends WasStepBase {
	private WasServer server;
	
	public RetrieveWasServerWebContainerPropertiesStep(final WasServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve WebContainer properties of server " + server);
    }

	@Override
	public boolean execute(StepExecutionContext ctx) {
		Map<String, String> webContainerProperties = cell.getObjectInfoWithSubLevelByType(ctx, "/Server:" + server.getName(), "WebContainer");
		if (webContainerProperties == null) {
			ctx.logError("Server " + server + "with technical name " + server.getName() + " does not exist in cell " + cell);
			return false;
		}
		else {
			// Case-insensitive match against "true". Null or any other value turns caching off on
			// the server object.
			server.setServletCaching("true".equalsIgnoreCase(webContainerProperties.get("enableServletCaching")));
			return true;
		}
	}

}
