/*
 * Reads one server's TuningParams object and copies the in-memory session limit and the session
 * invalidation timeout onto the server object as integers. A null lookup fails the step with a
 * logged error. Keys that are absent leave the matching server properties untouched.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;

import java.util.Map;

public class RetrieveWasServerTuningPropertiesStep extends WasStepBase {
	private WasServer server;
	
	public RetrieveWasServerTuningPropertiesStep(final WasServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve TuningParams properties of server " + server);
    }

	@Override
	public boolean execute(StepExecutionContext ctx) {
		Map<String, String> webContainerProperties = cell.getObjectInfoWithSubLevelByType(ctx, "/Server:" + server.getName(), "TuningParams");
		if (webContainerProperties == null) {
			ctx.logError("Server " + server + "with technical name " + server.getName() + " does not exist in cell " + cell);
			return false;
		}
		else {
			// Only present values are parsed, so absent keys keep the server's current settings. A
			// non-numeric string such as "10s" makes Integer.parseInt throw NumberFormatException
			// out of execute instead of returning false. A value of "1000" sets 1000 sessions.
			String maxInMemorySessionCount = webContainerProperties.get("maxInMemorySessionCount");
			if (maxInMemorySessionCount != null) {
				server.setMaximumSessionsInMemory(Integer.parseInt(maxInMemorySessionCount));				
			}
			String invalidationTimeout = webContainerProperties.get("invalidationTimeout");
			if (invalidationTimeout != null) {
				// The timeout is passed through unchanged as parsed, so "30" becomes 30 with no
				// unit conversion.
				server.setSessionTimeout(Integer.parseInt(invalidationTimeout));
			}
			return true;
		}
	}

}
