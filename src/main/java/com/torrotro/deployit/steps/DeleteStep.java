package com.torrotro.deployit.steps;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

/**
 * Deletes a file or directory tree on a host; a location that is already gone counts as done.
 */
public class DeleteStep extends HostSessionStep {

	private final String location;

	public DeleteStep(Host host, String location) {
		super(host);
		this.location = location;
		setDescription("Delete " + location + " on " + host);
	}

	public boolean execute(StepExecutionContext ctx) {
		HostSession session = getHostSession();
		try {
			HostFile file = session.getFile(location);
			if (!file.exists()) {
				ctx.logOutput(location + " does not exist on " + host);
				return true;
			}
			return file.deleteRecursively();
		} finally {
			session.close();
		}
	}
}
