package com.torrotro.deployit.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

/**
 * A machine that runs middleware but cannot be directly accessed from the Deployit server. Used to find out how to connect to the machine
 * to run configuration and installation commands. Contains as its members the middleware CI's running on it (ApacheHttpd, WebSphereCell, etc.).
 */
@ConfigurationItem(category="hosts", description="A machine that runs middleware but cannot be directly accessed from the Deployit server. Used to find out how to connect to the machine to run configuration and installation commands. Contains as its members the middleware CI's running on it (ApacheHttpd, WebSphereCell, etc.).")
public class UnreachableHost extends Host {

	/**
	 * Typed as Host, so it may itself be an UnreachableHost. Being protected, subclasses can read
	 * and assign it without the accessors.
	 */
	@ConfigurationItemProperty(required=true, description="The host where the ssh tunnel will be started")
	protected Host jumpingStation;
	
	public Host getJumpingStation() {
		return jumpingStation;
	}

	/**
	 * Accepts null; the required flag is not checked here.
	 */
	public void setJumpingStation(Host jumpingStation) {
		this.jumpingStation = jumpingStation;
	}
}
