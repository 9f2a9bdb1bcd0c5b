/*
 * Opens a HostSession for a host, choosing the implementation from its access method.
 */
package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.HostAccessMethod;
import com.torrotro.deployit.hostsession.local.LocalHostSession;

/**
 * Opens a session on a host according to its access method.
 */
public class HostSessionFactory {

	public static HostSession getHostSession(Host host) {
		if (host.getAccessMethod() == HostAccessMethod.LOCAL) {
			return new LocalHostSession(host.getOperatingSystemFamily());
		}
		// Only LOCAL is handled. Every other access method, including null, ends here with an
		// IllegalArgumentException.
		throw new IllegalArgumentException("Cannot open a session on host " + host + ": access method " + host.getAccessMethod() + " is not supported");
	}
}
