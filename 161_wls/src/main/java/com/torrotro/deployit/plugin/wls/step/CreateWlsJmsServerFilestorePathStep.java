/*
 * Makes sure the filestore directory of a JMS server exists on the WebLogic server's host, using a
 * host session rather than WLST. The directory is created only when it is missing, so running the
 * step again is harmless.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.steps.HostSessionStep;

/**
 * Creates JMS server filestore path.
 */
public class CreateWlsJmsServerFilestorePathStep extends HostSessionStep {
	
	private WlsJmsServer jmsServer;

	public CreateWlsJmsServerFilestorePathStep(final WlsServer server, final WlsJmsServer jmsServer) {
		super(server.getHost());
		this.jmsServer = jmsServer;
		
		setDescription("Create filestore path " + jmsServer.getFileStorePath() + " for JMS server " + jmsServer + " on host " + server.getHost() + ", if it does not already exist");
	}

	@Override
	public boolean execute(final StepExecutionContext ctx) {
		// The session is opened per execution and closed in the finally block, even when a file
		// operation throws.
		final HostSession s = getHostSession();
		
		try {
			final HostFile filestoreDir = s.getFile(jmsServer.getFileStorePath());
			if (!filestoreDir.exists()) {
				ctx.logOutput("Creating filestore path " + jmsServer.getFileStorePath() + " for JMS server " + jmsServer + " on host " + host);
				// mkdirs also creates any missing parent directories.
				filestoreDir.mkdirs();
			} else {
				ctx.logOutput("Filestore path " + jmsServer.getFileStorePath() + " for JMS server " + jmsServer + " on host " + host + " already exists");
			}
		} finally {
			s.close();
		}
		
		// The method returns true whether the directory was created or was already there.
		return true;
	}
}
