package com.torrotro.deployit.steps;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostSession;

/**
 * Base of the steps that work on one host; each execution opens its own session, which the step closes.
 */
public abstract class HostSessionStep implements Step {

	protected final Host host;
	private String description;

	protected HostSessionStep(Host host) {
		this.host = host;
	}

	protected HostSession getHostSession() {
		return host.getHostSession();
	}

	public String getDescription() {
		return description;
	}

	protected void setDescription(String description) {
		this.description = description;
	}
}
