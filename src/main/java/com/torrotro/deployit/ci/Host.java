/*
 * A host configuration item: its address, how it is reached and its operating system family.
 * Access defaults to LOCAL and the family to UNIX. getLocalHost builds a host for the machine this
 * JVM runs on, and getHostSession hands the host to HostSessionFactory to get a session.
 */
package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.hostsession.HostSessionFactory;

@ConfigurationItem(category = "hosts", root = ConfigurationItemRoot.INFRASTRUCTURE, description = "A machine that runs middleware, reached through its access method.")
public class Host extends BaseConfigurationItem {

	@ConfigurationItemProperty(required = true, description = "Address of the host")
	private String address;

	@ConfigurationItemProperty(required = true, description = "How the host is reached")
	private HostAccessMethod accessMethod = HostAccessMethod.LOCAL;

	@ConfigurationItemProperty(required = true, description = "Operating system family of the host")
	private OperatingSystemFamily operatingSystemFamily = OperatingSystemFamily.UNIX;

	/**
	 * Builds the host for this JVM's machine. The access method keeps its LOCAL default, and the
	 * family comes from the os.name property: WINDOWS when it starts with "Windows", otherwise
	 * UNIX, never ZOS.
	 */
	public static Host getLocalHost() {
		Host h = new Host();
		// label is a field inherited from BaseConfigurationItem; it is set directly because Host
		// has no setter for it.
		h.label = "localhost";
		h.address = "localhost";
		h.operatingSystemFamily = OperatingSystemFamily.getLocalHostOperatingSystemFamily();
		return h;
	}

	/**
	 * Asks the factory for a session on every call, using this host's address, access method and
	 * family.
	 */
	public HostSession getHostSession() {
		return HostSessionFactory.getHostSession(this);
	}

	public String getAddress() {
		return address;
	}

	public HostAccessMethod getAccessMethod() {
		return accessMethod;
	}

	public void setAccessMethod(HostAccessMethod accessMethod) {
		this.accessMethod = accessMethod;
	}

	public OperatingSystemFamily getOperatingSystemFamily() {
		return operatingSystemFamily;
	}
}
